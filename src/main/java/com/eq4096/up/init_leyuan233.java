/*
 * Finds a parameter string for the ad SDK and, if one is found, starts the SDK with its key. It
 * first reads global_config's "leyuan233_params" and falls back to the first "LEYUAN233" entry in
 * offline_config's "plugins" array. It then parses the string as JSON and passes its "appkey" to
 * MetaAdApi.get().init, logging the outcome through out.
 */
package com.eq4096.up;

import android.app.Application;

import com.eq4096.up.core.IPre_Init;
import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.InitCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class init_leyuan233 extends IPre_Init {
    @Override
    public void init(Application cxt) {
        try{
            // The "" default treats a missing key and an explicit empty value alike, and both lead
            // to the offline fallback.
            String leyuan233_param = global_config.optString("leyuan233_params","");
            if("".equals(leyuan233_param)){
                try {
                    // If "plugins" is absent, plugin_array is null and length() throws; the inner
                    // catch absorbs it, the parameter stays empty and init is skipped.
                    JSONArray plugin_array = offline_config.optJSONArray("plugins");
                    for(int i = 0,sz = plugin_array.length();i<sz;++i){
                        JSONObject obj = plugin_array.getJSONObject(i);
                        if("LEYUAN233".equals(obj.optString("plugin_name",""))){
                            leyuan233_param = obj.optString("plugin_param","");
                            // The first matching plugin wins, and later duplicates are ignored.
                            break;
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(!"".equals(leyuan233_param)){
                // Malformed JSON or a missing "appkey" throws JSONException, which the outer catch
                // logs, so the SDK is not initialized.
                JSONObject jsonObject = new JSONObject(leyuan233_param);
                MetaAdApi.get().init(cxt, jsonObject.getString("appkey"), new InitCallback() {
                    @Override
                    public void onInitSuccess() {
                        out("leyuan233 init success");
                    }

                    @Override
                    public void onInitFailed(int code, String msg) {
                        out("leyuan233 init code="+code+"result:"+msg);
                        if ("success".equals(msg)) {

                        } else if ("verification failed".equals(msg)) {

                        }
                    }
                });
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
