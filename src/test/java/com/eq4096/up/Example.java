/*
 * Drives the leyuan233 plugin end to end as a host would, and prints its replies instead of
 * asserting them. The configs go in first, then init_leyuan233 starts the SDK, and UP.act is set
 * before the plugin is built, because the plugin tests show that a plugin built with no activity
 * stays unloaded until onResume. Idling the main looper for 50 ms lets the plugin finish its
 * delayed load before the exec calls.
 */
package com.eq4096.up;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.IPre_Init;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.leyuan233.Leyuan233Plugin;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part (game and UP framework) around the back end under Robolectric.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends Android log output, including the UP-tagged start-up lines, to the console.
        ShadowLog.stream = System.out;

        // The plugins entry carries plugin_param as JSON text, not as a nested object; its appkey
        // is what starts the SDK here.
        IPre_Init.offline_config = new JSONObject().put("plugins", new JSONArray().put(new JSONObject()
                .put("plugin_name", "LEYUAN233").put("plugin_param", "{\"appkey\":\"demo-key\"}")));
        // Two ad codes: video1 has two pos entries with counts 1 and 3, and inter1 has one entry
        // with no count.
        service.config = new JSONObject().put("leyuan233_params", "{\"ad_config\":["
                + "{\"code\":\"video1\",\"ad\":[{\"pos\":\"1001\",\"count\":1},{\"pos\":\"1002\",\"count\":3}]},"
                + "{\"code\":\"inter1\",\"ad\":[{\"pos\":\"2001\"}]}]}");

        new init_leyuan233().init(RuntimeEnvironment.getApplication());
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        IPlugin plugin = new Leyuan233Plugin();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        plugin.onResume("", null);

        System.out.println("info: " + plugin.getInfo());
        // Prints every reply; a single exec can produce several, such as the show, reward,
        // complete and close events of one video ad.
        service_callback reply = new service_callback() {
            @Override
            public void callback(String result, int ret) {
                System.out.println("reply ret=" + ret + ": " + result);
            }
        };
        plugin.exec("{\"method\":\"has_ad\",\"type\":\"video\",\"code\":\"video1\"}", reply);
        plugin.exec("{\"method\":\"get_ad\",\"type\":\"video\",\"code\":\"video1\"}", reply);
        plugin.exec("{\"method\":\"get_ad\",\"type\":\"interstitial\",\"code\":\"inter1\"}", reply);
    }
}
