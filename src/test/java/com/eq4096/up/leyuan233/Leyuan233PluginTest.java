/*
 * Tests the leyuan233 plugin and its start-up under Robolectric, with the host's statics reset
 * before each test. Replies are kept as raw JSON text in arrival order, and events() reduces them
 * to event:ret pairs for comparison. The start-up outcome is read back from UP-tagged log lines.
 * The plugin's delayed load is driven by idling the main looper for 50 ms. Tests that expect ads
 * to play call startSdk with a non-empty key first, because MetaAdApi here answers every show with
 * a failure until it has been started that way.
 */
package com.eq4096.up.leyuan233;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.eq4096.up.core.IPlugin;
import com.eq4096.up.core.IPre_Init;
import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.eq4096.up.init_leyuan233;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Leyuan233PluginTest {
    /**
     * v1 has two entries weighted 1 and 3, i1 has one entry with no count, and x1's pos is not a
     * number, which the tests use to get an error reply from get_ad.
     */
    private static final String PARAMS = "{\"ad_config\":["
            + "{\"code\":\"v1\",\"ad\":[{\"pos\":\"11\",\"count\":1},{\"pos\":\"12\",\"count\":3}]},"
            + "{\"code\":\"i1\",\"ad\":[{\"pos\":\"21\"}]},"
            + "{\"code\":\"x1\",\"ad\":[{\"pos\":\"none\"}]}]}";

    /**
     * The text of every reply in arrival order; reply(i) and events() index into it, so a test
     * that checks a second phase clears it first.
     */
    private final List<String> replies = new ArrayList<>();
    private final service_callback reply = new service_callback() {
        @Override
        public void callback(String result, int ret) {
            replies.add(result);
        }
    };

    /**
     * The configs and UP.act are static and would carry over from the previous test, so each one
     * is replaced; a fresh activity is set before any plugin is built.
     */
    @Before
    public void host() throws Exception {
        IPre_Init.global_config = new JSONObject();
        IPre_Init.offline_config = new JSONObject();
        service.config = new JSONObject().put("leyuan233_params", PARAMS);
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void preInit() {
        new init_leyuan233().init(RuntimeEnvironment.getApplication());
    }

    /**
     * Puts the appkey into global_config as JSON text under leyuan233_params; the first test
     * expects this value to win over a plugins entry, even when it is empty.
     */
    private void startSdk(String appkey) throws Exception {
        IPre_Init.global_config.put("leyuan233_params", new JSONObject().put("appkey", appkey).toString());
        preInit();
    }

    /**
     * The plugin loads in a delayed main-looper task, and idling 50 ms runs it; without this, exec
     * gives no reply.
     */
    private static void runLoad() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private IPlugin loadedPlugin() {
        IPlugin plugin = new Leyuan233Plugin();
        runLoad();
        return plugin;
    }

    private void exec(IPlugin plugin, String method, String type, String code) throws Exception {
        plugin.exec(new JSONObject().put("method", method).put("type", type).put("code", code).toString(), reply);
    }

    /**
     * Parses the i-th reply; if fewer replies arrived, ArrayList.get throws and the test fails.
     */
    private JSONObject reply(int i) throws Exception {
        return new JSONObject(replies.get(i));
    }

    /**
     * Reduces each reply to event:ret, so a shown ad with ret 0 becomes show:0; a reply with no
     * event key makes getString throw JSONException.
     */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (int i = 0; i < replies.size(); i++) {
            events.add(reply(i).getString("event") + ":" + reply(i).getInt("ret"));
        }
        return events;
    }

    /**
     * Keeps only the start-up outcome lines logged under UP, so other log output does not change
     * the counts.
     */
    private static List<String> initLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UP")) {
            if (item.msg.startsWith("leyuan233 init")) lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void globalParamWinsOverPluginsAndEmptyKeyIsRefused() throws Exception {
        // The plugins entry holds appkey k, but startSdk then puts an empty key in global_config;
        // the single expected line shows that the global value was used and refused with code
        // 1001.
        IPre_Init.offline_config.put("plugins", new JSONArray().put(new JSONObject()
                .put("plugin_name", "LEYUAN233").put("plugin_param", "{\"appkey\":\"k\"}")));
        startSdk("");
        assertEquals(List.of("leyuan233 init code=1001result:verification failed"), initLines());

        // With the SDK not started, get_ad is expected to give one show reply with ret -2 and an
        // error field, instead of the ad events.
        exec(loadedPlugin(), "get_ad", "video", "v1");
        assertEquals(1, replies.size());
        assertEquals("show:-2", events().get(0));
        assertTrue(reply(0).has("error"));
    }

    @Test
    public void pluginsEntryStartsSdkAndKeylessParamNeverReachesIt() throws Exception {
        // The entry for another plugin name must be skipped; only the LEYUAN233 entry's appkey
        // starts the SDK and logs success.
        IPre_Init.offline_config.put("plugins", new JSONArray()
                .put(new JSONObject().put("plugin_name", "OTHER").put("plugin_param", "{\"appkey\":\"x\"}"))
                .put(new JSONObject().put("plugin_name", "LEYUAN233").put("plugin_param", "{\"appkey\":\"k\"}")));
        preInit();
        assertEquals(List.of("leyuan233 init success"), initLines());

        // A param keyed key instead of appkey, and then a config with no plugins at all, must each
        // log nothing, so the count stays at one.
        IPre_Init.offline_config.put("plugins", new JSONArray().put(new JSONObject()
                .put("plugin_name", "LEYUAN233").put("plugin_param", "{\"key\":\"k\"}")));
        preInit();
        IPre_Init.offline_config = new JSONObject();
        preInit();
        assertEquals(1, initLines().size());
    }

    @Test
    public void loadsAfter50msAndOnResumeWhenActWasUnset() throws Exception {
        Leyuan233Plugin plugin = new Leyuan233Plugin();
        // Before the delayed load has run, exec is expected to give no reply at all rather than an
        // error.
        exec(plugin, "has_ad", "video", "v1");
        assertTrue(replies.isEmpty());
        runLoad();
        assertEquals(1, plugin.init_flag);
        exec(plugin, "has_ad", "video", "v1");
        assertEquals(0, reply(0).getInt("ret"));

        // With no activity at construction, the load leaves init_flag at 0; onResume with an
        // activity set starts it again, and another 50 ms idle completes it.
        UP.act = null;
        Leyuan233Plugin late = new Leyuan233Plugin();
        runLoad();
        assertEquals(0, late.init_flag);
        UP.act = Robolectric.buildActivity(Activity.class).setup().get();
        late.onResume("", null);
        runLoad();
        assertEquals(1, late.init_flag);
    }

    @Test
    public void getInfoNamesTheSupportedCalls() {
        // The exact text is compared, so this test fixes the key order and spacing of getInfo's
        // JSON.
        assertEquals("{\"name\":\"LEYUAN233\",\"support\":[\"start_app\",\"get_ad\",\"has_ad\"],"
                + "\"supporttype\":[\"interstitial\",\"video\"]}", new Leyuan233Plugin().getInfo());
    }

    @Test
    public void hasAdDrawsAWeightedEntryEveryTimeAndIgnoresUnknownCodes() throws Exception {
        IPlugin plugin = loadedPlugin();
        // has_ad draws again on every call, so 50 calls exercise the weighted pick between pos 11
        // and 12; each must still answer with ret 0.
        for (int i = 0; i < 50; i++) {
            exec(plugin, "has_ad", "video", "v1");
            assertEquals(0, reply(i).getInt("ret"));
        }
        assertEquals("v1", reply(0).getString("code"));
        assertEquals("has_ad", reply(0).getString("method"));

        // An unknown code gives no reply at all, so the count stays at 50.
        exec(plugin, "has_ad", "interstitial", "nope");
        assertEquals(50, replies.size());
    }

    @Test
    public void getAdShowsVideoAndInterstitialWithTheirEvents() throws Exception {
        startSdk("key");
        IPlugin plugin = loadedPlugin();

        // The whole video plays within the call, so four replies arrive at once: show, reward, the
        // complete event under its literal name, then close.
        exec(plugin, "get_ad", "video", "v1");
        assertEquals(List.of("show:0", "reward:0", "clomplete:0", "close:0"), events());
        assertEquals("v1", reply(0).getString("code"));
        assertEquals("video", reply(3).getString("type"));

        replies.clear();
        // An interstitial gives only show and close, both with ret 0.
        exec(plugin, "get_ad", "interstitial", "i1");
        assertEquals(List.of("show:0", "close:0"), events());
        assertEquals("get_ad", reply(1).getString("method"));
    }

    @Test
    public void badRequestsGetTheErrorReply() throws Exception {
        IPlugin plugin = loadedPlugin();
        // A request with no type gets ret -2 and the error text rather than an exception.
        plugin.exec("{\"method\":\"has_ad\",\"code\":\"v1\"}", reply);
        assertEquals(-2, reply(0).getInt("ret"));
        assertEquals("leyuan233 exception", reply(0).getString("error"));

        // An unsupported method gets a payment-shaped failure reply, with order and orderId both
        // set to exception.
        plugin.exec("{\"method\":\"pay\",\"type\":\"video\"}", reply);
        assertEquals("pay_result", reply(1).getString("method"));
        assertEquals("exception", reply(1).getString("order"));
        assertEquals("exception", reply(1).getString("orderId"));
        assertEquals(-2, reply(1).getInt("ret"));

        exec(plugin, "get_ad", "video", "x1");
        assertEquals(-2, reply(2).getInt("ret"));
        assertEquals("leyuan233 exception", reply(2).getString("error"));
    }

    @Test
    public void createviewgroupGivesAContainerThatDestroyHides() {
        ADInfo info = new ADInfo();
        // The second argument is null here; the container must be a visible FrameLayout until
        // destroy sets it to GONE.
        new Leyuan233Plugin().createviewgroup(info, null);
        assertTrue(info.container instanceof FrameLayout);
        assertFalse(info.container.getVisibility() == View.GONE);
        info.destroy();
        assertEquals(View.GONE, info.container.getVisibility());
    }
}
