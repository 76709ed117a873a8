/*
 * Serves interstitial and rewarded video ads for the host through MetaAdApi. The constructor
 * parses the leyuan233_params JSON from the service config. init_ad then fills the ad map on the
 * main thread with one list of ADInfo entries per placement code. exec answers has_ad and get_ad
 * requests by drawing one entry of the requested code at random, weighted by each entry's count.
 * For get_ad it shows that entry's pos on the UI thread and forwards each SDK event as a JSON
 * reply through service_callback, and a request for a code not yet in the map gets no reply.
 */
package com.eq4096.up.leyuan233;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.debug.debug;
import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.IAdCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * java 调用 leyuan233
 * */
public class Leyuan233Plugin implements IPlugin  {
    private static final int POSITION_BOTTOM = 1;
    private static final int POSITION_BOTTOM_LEFT = 4;
    private static final int POSITION_BOTTOM_RIGHT = 5;
    private static final int POSITION_TOP = 0;
    private static final int POSITION_TOP_LEFT = 2;
    private static final int POSITION_TOP_RIGHT = 3;
    /**
     * Cached result of getInfo; it is returned unchanged when building the JSON fails, so it stays
     * null until one build succeeds.
     */
    String info;
    /**
     * Parsed leyuan233_params; it stays null when the service config has no such value, and
     * init_ad reads its ad_config array.
     */
    JSONObject config;
    /**
     * Set to 1 by the posted init task only after every code in ad_config was parsed; onResume and
     * onPause retry init_ad only while it is 0 and the map is empty.
     */
    public int init_flag=0;

    /**
     * Maps each placement code to its ad entries; init_ad fills it on the main thread and exec
     * reads it. A code listed twice keeps only its last list.
     */
    HashMap<String, List<ADInfo>> ad  = new HashMap<>();

    /**
     * Any failure here is swallowed, leaving the plugin with no config or no loaded codes; exec
     * then finds no list for any code.
     */
    public Leyuan233Plugin(){
        try { //广告商不同，可以根据情况初始化
            String config_s = service.config.optString("leyuan233_params","");
            // An empty or absent value leaves config null and skips all setup.
            if(!"".equals(config_s)){
                config = new JSONObject(config_s);
                // Without an activity, loading waits for onResume or onPause, which call init_ad
                // while nothing is loaded.
                if(UP.act!=null){
                    init_ad();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts work only while the map is empty, and the parsing runs 50 ms later on the main looper.
     * Calls made before that task runs each post their own task, and a later task replaces the
     * lists of the same codes.
     */
    public void init_ad() throws Exception{
        if(ad.size()==0){
            Handler mainhandler = new Handler(Looper.getMainLooper());
            mainhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        debug.out("aaaaaaaad_config="+config.toString());
                        // The expected shape is an ad_config array of objects, each with a code
                        // string and an ad array of entry objects. A missing key throws and ends
                        // the task in its catch.
                        JSONArray ad_config = config.getJSONArray("ad_config");
                        debug.out("aaaaaaaad_config="+ad_config.toString());
                        if(ad_config!=null){
                            int ad_config_count = ad_config.length();//不同代码位的广告配置
                            for (int i = 0; i < ad_config_count; i++) {
                                JSONObject code_config = ad_config.getJSONObject(i);
                                String code = code_config.getString("code");
                                JSONArray adpos = code_config.getJSONArray("ad");//所需要加载的广告内容配置

                                debug.out("code_config="+code_config.toString());
                                int adpos_count = adpos.length();
                                List<ADInfo> ad_list = new ArrayList<>();//公共加载广告配置信息
                                for (int j = 0; j < adpos_count; j++) {
                                    // Each entry object becomes an ADInfo that shares the whole
                                    // code object as config and keeps its own object as adconfig,
                                    // which later supplies count and pos.
                                    ADInfo info = new ADInfo();//需要加载的广告的临时信息
                                    info.config = code_config;
                                    info.adconfig = adpos.getJSONObject(j);
                                    ad_list.add(info);
                                }
                                // If a later code fails to parse, the codes already put stay in
                                // the map while init_flag stays 0.
                                ad.put(code,ad_list);
                            }

                            init_flag=1;
                        }
                    }catch(Exception ee){
                        ee.printStackTrace();
                    }
                }
            }, 50);
        }
    }

    /*
     * 获取插件基础信息。具体内容，格式见插件流程。
     * @ param no,该函数无参数
     * @ return 返回json 格式的字符串，格式见插件常规流程。
     **/
    public String getInfo(){
        // Builds the capability JSON from fixed values and caches it in info before returning it.
        try{
            JSONObject o = new JSONObject();
            o.put("name","LEYUAN233");
            JSONArray support_type = new JSONArray();
            support_type.put("interstitial");
            support_type.put("video");

            JSONArray support = new JSONArray();
            support.put("start_app");
            support.put("get_ad");
            support.put("has_ad");
            o.put("support",support);
            o.put("supporttype",support_type);
            info = o.toString();
            debug.out("Leyuan233Plugin getinfo");
        }catch(Exception e){
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Gives the entry a new FrameLayout created on the current activity as its container, so
     * UP.act must already be set.
     */
    public void createviewgroup(ADInfo adInfo, JSONObject adconfig){
        FrameLayout nativeAdContainer = new FrameLayout(UP.act);
        adInfo.container = nativeAdContainer;
    }

    /*
     * api调用函数。json格式字符串为api函数（文档）中，定义好请求字符串内容。
     * @ param src,json格式字符串。具体详情见leyuan233文档。
     * @ return 无返回。回调函数形式返回。详情见leyuan233文档。
     **/
    public void exec(String src, Object reply){
        // Any exception before the UI task is posted lands in the outer catch, which replies once
        // with ret -2. Examples are a missing type or code, or a total weight of zero.
        try {
            JSONObject r = new JSONObject(src);
            // A missing method falls back to "unknow", which matches neither branch below, so such
            // a request only runs the draw and gets no reply.
            String method = r.optString("method", "unknow");
            debug.out("leyuan233 src==="+src);

            // Only the video and interstitial types are handled; any other type returns with no
            // reply.
            String type = r.getString("type");
            if("video".equals(type)||"interstitial".equals(type)){
                // code is required for both types; a missing code throws into the outer catch.
                String code = r.getString("code");
                {
                    if(ad==null){
                        debug.out("ad====null");
                    }else{
                        debug.out("ad=!==null");
                        // A code absent from the map, including one requested before init_ad
                        // finished, gets no reply.
                        List<ADInfo> list = ad.get(code);
                        if(list!=null){
                            debug.out("leyuan233 ad======list====ready"+list.size());
                            // The ranges start at list.size() rather than 0, so the running total
                            // begins there.
                            int max = list.size();

                            ADInfo select = null;
                            // Lays out consecutive half-open ranges [count_a, count_b), one per
                            // entry, each sized by its count (default 1). With two entries of
                            // counts 1 and 3 the total starts at 2, so the first covers [2,3), the
                            // second [3,6) and max ends at 6.
                            for(ADInfo one:list){
                                debug.out("leyuan233 ad======check====ready"+one.adconfig.toString());
                                one.count_a = max;
                                debug.out("count=="+one.adconfig.optInt("count",1));
                                max += one.adconfig.optInt("count",1);
                                one.count_b = max;
                            }
                            // max stays 0 only for an empty list, which leaves select null. If
                            // every count is 0, max equals list.size(), so nextInt gets 0 and
                            // throws into the outer catch.
                            if(max>0){
                                Random random = new Random();
                                // sel falls in [list.size(), max), for example 2..5 when max is
                                // 6, so each entry is drawn in proportion to its count. The
                                // matched entry also keeps this request and callback.
                                int sel = random.nextInt(max-list.size())+list.size();
                                debug.out("sel="+sel+";max="+max);
                                for(ADInfo one:list){
                                    debug.out("count_a=="+one.count_a+";count_b="+one.count_b);
                                    // The ranges are contiguous and together cover [list.size(),
                                    // max), so exactly one entry matches when all counts are
                                    // positive.
                                    if(one.count_a<=sel&&sel<one.count_b){
                                        one.req = r;
                                        one.callback = reply;
                                        select = one;
                                        debug.out("select=="+select);
                                        debug.out("select.adconfig=="+select.adconfig.toString());
                                        break;
                                    }
                                }
                            }

                            // has_ad runs the same draw, so it only reports whether the code has a
                            // drawable entry. A later get_ad draws again on its own and may pick a
                            // different entry.
                            if("has_ad".equals(method)){
                                int ret = select!=null?0:-2;
                                r.put("ret", ret);
                                // Echoes the request with ret added; the numeric argument to
                                // service_callback matches the ret field here and in every other
                                // reply.
                                service_callback.callback(reply, r.toString(), ret);
                            } else
                            if ("get_ad".equals(method)) {
                                // select is reassigned in the loop and cannot be captured by the
                                // Runnable, so it is copied into this local first.
                                ADInfo info = select;
                                // The show call runs on the UI thread. When nothing was drawn,
                                // info is null: the catch below logs the error and replies with ret
                                // -2 and an "error". A non-numeric "pos" ends the same way.
                                UP.act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // type was already limited to video or interstitial,
                                            // so one of the two branches always runs.
                                            if ("video".equals(type)) {
                                                debug.out("video show:" + info.adconfig.toString());
                                                // pos is read as a string and must parse as an int
                                                // placement id for MetaAdApi.
                                                String pos = info.adconfig.getString("pos");

                                                int posid = Integer.parseInt(pos);
                                                // Each event callback below replies with a fresh
                                                // copy of the request plus ret and event, so one
                                                // get_ad can produce several replies, one per event
                                                // the SDK reports.
                                                MetaAdApi.get().showVideoAd(posid, new IAdCallback.IVideoIAdCallback() {
                                                    @Override
                                                    public void onAdShow() {
                                                        try{
                                                            debug.out("leyuan233 onVideoShow");
                                                            // Parsing src anew for each event keeps fields from
                                                            // earlier events out of later replies.
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "show");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdClick() {
                                                        try{
                                                            debug.out("leyuan233 onVideoClick");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "click");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdClickSkip() {
                                                        try{
                                                            debug.out("leyuan233 onVideoSkip");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "skip");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdComplete() {
                                                        try{
                                                            debug.out("leyuan233 onAdComplete");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "clomplete");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdClose(Boolean rewarded) {

                                                    }

                                                    @Override
                                                    public void onAdShowFailed(int error_code, String error_msg) {
                                                        try{
                                                            // A failed show also carries event "show", so the
                                                            // host tells it apart from a successful show by ret
                                                            // -2 and the error text.
                                                            debug.out("leyuan233 onVideoShowFail: code="+error_code+";error="+error_msg);
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", -2);
                                                            res.put("event", "show");
                                                            res.put("error", "code="+error_code+";error="+error_msg);
                                                            service_callback.callback(reply, res.toString(),-2);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdReward() {
                                                        try{
                                                            debug.out("leyuan233 onVideoReward");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "reward");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdClose() {
                                                        try{
                                                            debug.out("leyuan233 onVideoClose:");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "close");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }else
                                            if("interstitial".equals(type)){
                                                debug.out("interstitial show:"+info.adconfig.toString());
                                                String pos = info.adconfig.getString("pos");

                                                int posid = Integer.parseInt(pos);
                                                // Interstitials report only show, click, failed show
                                                // and close, with no reward events.
                                                MetaAdApi.get().showInterstitialAd(posid, new IAdCallback() {
                                                    @Override
                                                    public void onAdShow() {
                                                        try{
                                                            debug.out("leyuan233 onVideoShow");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "show");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdClick() {
                                                        try{
                                                            debug.out("leyuan233 onVideoSkip");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "click");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdShowFailed(int error_code, String error_msg) {
                                                        try{
                                                            debug.out("leyuan233 onAdShowFail: code="+error_code+"error:"+error_msg);
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", -2);
                                                            res.put("event", "show");
                                                            res.put("error", "code="+error_code+";error="+error_msg);
                                                            service_callback.callback(reply, res.toString(),-2);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAdClose() {
                                                        try{
                                                            debug.out("leyuan233 onVideoReward");
                                                            JSONObject res = new JSONObject(src);
                                                            res.put("ret", 0);
                                                            res.put("event", "close");
                                                            service_callback.callback(reply, res.toString(),0);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }catch(Exception e){
                                            // This code runs after exec has returned, so the outer
                                            // catch cannot see its errors and this catch sends its
                                            // own ret -2 reply. If src cannot be parsed again,
                                            // nothing is sent.
                                            e.printStackTrace();
                                            try{
                                                JSONObject res = new JSONObject(src);
                                                res.put("ret", -2);
                                                res.put("error", "leyuan233 exception");
                                                service_callback.callback(reply, res.toString(),-2);
                                            }catch(Exception ee){
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Rebuilds the reply from the original request; a pay request is relabelled pay_result
            // with exception order fields.
            e.printStackTrace();
            try {
                // If src is not valid JSON, this parse fails too and no reply is sent at all.
                JSONObject r = new JSONObject(src);
                String method = r.optString("method", "unknow");
                if ("pay".equals(method)) {
                    r.put("method", "pay_result");
                    r.put("order", "exception");
                    r.put("orderId", "exception");
                }
                r.put("error", "leyuan233 exception");
                r.put("ret", -2);
                service_callback.callback(reply, r.toString(), -2);
            } catch (Exception ee) {
            }
        }
    }

    /*
     * activity/Fragment activity prompt callback
     * */
    public void onResume(String src,Object reply){
        // Retries loading when the constructor skipped it because UP.act was unset, or when an
        // earlier task failed before putting any code.
        try{
            if(init_flag==0&&ad.size()==0)init_ad();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
     * activity/Fragment activity prompt callback
     * */
    public void onPause(String src,Object reply){
        try{
            // Same retry as onResume, so loading starts on whichever lifecycle call comes first.
            if(init_flag==0&&ad.size()==0)init_ad();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
     * activity/Fragment activity prompt callback
     * */
    public void onDestroy(String src,Object reply){
    }

    /*
     * activity/Fragment activity prompt callback
     * */
    public void onNewIntent(String src,Object reply){
    }

    /*
     * activity/Fragment activity prompt callback
     * */
    public void onActivityResult(String src,Object reply){
    }
}
