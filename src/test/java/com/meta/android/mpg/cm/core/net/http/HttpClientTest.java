/*
 * Tests HttpClient and HttpRequest.Builder against a local JDK HttpServer on a free loopback port.
 * The server records the body and Content-Type it receives and answers by path: /ok and /denied
 * with a return_code envelope, /missing with a plain 404, and any other path with cut-off JSON.
 * send enqueues from a worker thread and then idles the main looper, so the callback fills got and
 * gotResponse there. The expectations show that an envelope's return_code becomes Response.code,
 * that a non-200 return_code or HTTP status goes to onFailure, and that unparseable text gives
 * code 1001.
 */
package com.meta.android.mpg.cm.core.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meta.android.mpg.cm.core.net.Callback;
import com.meta.android.mpg.cm.core.net.Request;
import com.meta.android.mpg.cm.core.net.Response;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * The body and Content-Type of the last request the server handled, overwritten by each new
     * request.
     */
    private String seenBody, seenType;

    /** What reached the callback: "ok" or "fail", the code and the message or data. */
    private final String[] got = new String[3];
    /**
     * The whole Response from the last success, kept for the data and message checks that the text
     * in got cannot hold.
     */
    private Response gotResponse;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; base reads it back once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole request body is read before replying, and try-with-resources closes the
            // stream afterwards.
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                seenBody = buf.toString(StandardCharsets.UTF_8);
            }
            seenType = exchange.getRequestHeaders().getFirst("Content-Type");
            String path = exchange.getRequestURI().getPath();
            // Only /missing gets an HTTP error status; /denied reports its failure inside a 200
            // body.
            int status = path.equals("/missing") ? 404 : 200;
            String reply = path.equals("/ok") ? "{\"return_code\":200,\"return_msg\":\"fine\",\"data\":{\"id\":7}}"
                    : path.equals("/denied") ? "{\"return_code\":403,\"return_msg\":\"no access\",\"data\":null}"
                    : path.equals("/missing") ? "not here"
                    : "{\"return_code\":";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 text, which is what sendResponseHeaders
            // expects, not the string's char count.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops at once with no grace delay, which frees the port before the next test starts its
        // own server.
        server.stop(0);
    }

    /** Enqueues from a worker thread, as the SDK does, then lets the main looper run the callback. */
    private void send(Request request) throws Exception {
        // The request is passed as a lambda, since Call has a single method.
        Thread worker = new Thread(() -> HttpClient.getInstance().enqueue(() -> request, new Callback<Response>() {
            @Override
            public void onSuccess(Response response) {
                gotResponse = response;
                got[0] = "ok";
                got[1] = String.valueOf(response.code());
                got[2] = String.valueOf(response.data());
            }

            @Override
            public void onFailure(int code, String message) {
                got[0] = "fail";
                got[1] = String.valueOf(code);
                got[2] = message;
            }
        }));
        worker.start();
        // Waits at most 20 s; if the request takes longer, idle may run before any callback is
        // posted and the asserts would read values left by an earlier send.
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buildsGetAndPostForm() {
        // A GET URL keeps its query string unchanged.
        assertEquals(base + "/ok?a=1", new HttpRequest.Builder().url(base + "/ok?a=1").build().url());

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("k", "v");
        // A param whose value is null is expected to be left out of the form body, which is why
        // the body is k=v alone.
        params.put("none", null);
        Request post = new HttpRequest.Builder().url(base + "/ok").params(params).postForm().build();
        assertEquals("POST", post.method());
        assertEquals("k=v", post.body());
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", post.headers().get("Content-Type"));
        // Only the presence of User-Agent is checked, not its value.
        assertTrue(post.headers().containsKey("User-Agent"));
    }

    @Test
    public void postFormReachesServerAndEnvelopeDataComesBack() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("k", "v");
        params.put("n", 2);
        send(new HttpRequest.Builder().url(base + "/ok").params(params).postForm().build());

        // Either order passes, so the test does not depend on the builder keeping insertion order.
        assertTrue(seenBody.equals("k=v&n=2") || seenBody.equals("n=2&k=v"));
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", seenType);
        assertEquals("ok", got[0]);
        assertEquals("200", got[1]);
        // data is the envelope's data object parsed to a JSONObject, and message comes from
        // return_msg.
        assertEquals(7, ((JSONObject) gotResponse.data()).getInt("id"));
        assertEquals("fine", gotResponse.message());
    }

    @Test
    public void failuresCarryTheirCodeAndMessage() throws Exception {
        // /denied arrives with HTTP 200 but return_code 403, so both the failure code and the
        // message must come from the envelope.
        send(new HttpRequest.Builder().url(base + "/denied").build());
        assertEquals("fail", got[0]);
        assertEquals("403", got[1]);
        assertEquals("no access", got[2]);

        // A plain 404 body is passed on as the message, with the HTTP status as the code.
        send(new HttpRequest.Builder().url(base + "/missing").build());
        assertEquals("fail", got[0]);
        assertEquals("404", got[1]);
        assertEquals("not here", got[2]);

        // The cut-off JSON is expected to give code 1001; its message is not checked.
        send(new HttpRequest.Builder().url(base + "/broken").build());
        assertEquals("fail", got[0]);
        assertEquals("1001", got[1]);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void enqueueOnMainThreadIsRefused() {
        // Under Robolectric the test thread is the main thread, so enqueue must throw here before
        // the null callback is ever used.
        HttpClient.getInstance().enqueue(() -> new HttpRequest.Builder().url(base + "/ok").build(), null);
    }
}
