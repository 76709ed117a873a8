/*
 * Singleton NetClient that runs a request synchronously over HttpURLConnection and delivers the
 * outcome on the main thread. enqueue refuses to run on the main looper, calls execute, then posts
 * onSuccess or onFailure through the static main-thread Handler. execute configures the connection
 * from the Request (method, timeouts, headers, POST body) and reads the body as UTF-8. It maps the
 * body to an HttpResponse: a JSON object holding "return_code" is unwrapped into code, message and
 * data, and any other body keeps the HTTP status. Exceptions become code 1001 for parse failures
 * or 1000 for anything else, and every path calls report before returning.
 */
package com.meta.android.mpg.cm.core.net.http;

import android.os.Handler;
import android.os.Looper;

import com.meta.android.mpg.cm.core.net.Call;
import com.meta.android.mpg.cm.core.net.Callback;
import com.meta.android.mpg.cm.core.net.DataParser;
import com.meta.android.mpg.cm.core.net.NetClient;
import com.meta.android.mpg.cm.core.net.Request;
import com.meta.android.mpg.cm.core.net.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpClient implements NetClient {

    /**
     * Bound to the main looper when the class loads, so every callback posted through it runs on
     * the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {

        private static final HttpClient INSTANCE = new HttpClient();
    }

    private HttpClient() {

    }

    private long startTime(Request req) {
        return System.currentTimeMillis();
    }

    public static NetClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private <T> Response<T> execute(Request req, DataParser<T> dataParser) {
        long start = startTime(req);
        HttpURLConnection connection = null;
        Response<T> result = null;
        OutputStream os = null;
        BufferedReader br = null;
        // Starts at 200, so a failure before getResponseCode (bad URL, connect timeout) is
        // reported with 200 as its status.
        int resCode = HttpURLConnection.HTTP_OK;
        String resMessage = null;
        try {
            URL url = new URL(req.url());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(req.method());
            connection.setConnectTimeout(req.connectTimeout());
            connection.setReadTimeout(req.readTimeout());
            Map<String, String> headers = req.headers();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // Entries with a null key or value are skipped, because setRequestProperty
                    // rejects a null key.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            String body = null;
            boolean writeToStream = false;
            // Only a POST with a non-null body writes output; a POST whose body() is null is sent
            // with no body, like a GET.
            if ("POST".equals(req.method())) {
                body = req.body();
                if (body != null) {
                    connection.setDoOutput(true);
                    writeToStream = true;
                }
            } else {
                connection.setDoOutput(false);
            }
            connection.setDoInput(true);
            connection.connect();
            if (writeToStream) {
                //POST body
                os = connection.getOutputStream();
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                os.write(body.getBytes());
                os.flush();
            }
            //response
            resCode = connection.getResponseCode();
            // Only exactly 200 counts as success here; 201 or 204 take the error-stream branch
            // below.
            if (resCode == HttpURLConnection.HTTP_OK) {
                StringBuilder responseBuilder = new StringBuilder();
                br = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charset.forName("UTF-8")));
                String line;
                // readLine drops line terminators, so a body of "{\n"a":1\n}" is joined into
                // {"a":1}.
                while ((line = br.readLine()) != null) {
                    responseBuilder.append(line);
                }
                resMessage = responseBuilder.toString();
                if (!resMessage.isEmpty()) {
                    // nextValue yields a JSONObject, a JSONArray or a scalar; malformed text
                    // throws JSONException, which becomes code 1001.
                    Object parsedContent = new JSONTokener(resMessage).nextValue();
                    if (parsedContent instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) parsedContent;
                        // Envelope form: {"return_code":200,"return_msg":"ok","data":{...}} gives
                        // HttpResponse(200, "ok", parsed data), so the response code becomes the
                        // server's return_code instead of the HTTP status.
                        if (jsonObject.has("return_code")) {
                            // optInt yields 0 when return_code is not numeric.
                            int returnCode = jsonObject.optInt("return_code");
                            String returnMsg = jsonObject.has("return_msg") ? jsonObject.optString("return_msg") : "";
                            T data = null;
                            if (jsonObject.has("data")) {
                                if (dataParser != null) {
                                    // optString turns a nested object or array into its JSON text,
                                    // which is tokenized again below; a scalar "data" such as 5
                                    // matches neither branch, so data stays null.
                                    String dataString = jsonObject.optString("data");
                                    if (dataParser.expectsJson()) {
                                        parsedContent = new JSONTokener(dataString).nextValue();
                                        if (parsedContent instanceof JSONArray) {
                                            data = dataParser.parse((JSONArray) parsedContent);
                                        } else if (parsedContent instanceof JSONObject) {
                                            data = dataParser.parse((JSONObject) parsedContent);
                                        }
                                    } else {
                                        data = dataParser.parse(dataString);
                                    }
                                } else {
                                    try {
                                        // Generics are erased, so this cast cannot fail here; data
                                        // is the raw value (JSONObject, JSONArray, String, number
                                        // or JSONObject.NULL). enqueue passes no parser, so it
                                        // always takes this path.
                                        data = (T) jsonObject.opt("data");
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                            result = new HttpResponse<>(returnCode, returnMsg, data);
                            report(req, start, resCode, resMessage, result);
                        } else {
                            // Without an envelope, the code stays at the HTTP status, the message
                            // is the raw body, and a parser receives the whole object.
                            if (dataParser != null) {
                                result = new HttpResponse<>(resCode, resMessage, dataParser.parse(jsonObject));
                                report(req, start, resCode, resMessage, result);
                            } else {
                                result = new HttpResponse<>(resCode, resMessage, null);
                                report(req, start, resCode, resMessage, result);
                            }
                        }
                    } else if (parsedContent instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) parsedContent;
                        if (dataParser != null) {
                            result = new HttpResponse<>(resCode, resMessage, dataParser.parse(jsonArray));
                            report(req, start, resCode, resMessage, result);
                        } else {
                            result = new HttpResponse<>(resCode, resMessage, null);
                            report(req, start, resCode, resMessage, result);
                        }
                    } else {
                        // A top-level scalar body such as "true" gives 200 with the raw text and
                        // no data.
                        result = new HttpResponse<>(resCode, resMessage, null);
                        report(req, start, resCode, resMessage, result);
                    }
                } else {
                    // An empty 200 body gives code 200 with an empty message.
                    result = new HttpResponse<>(resCode, resMessage, null);
                    report(req, start, resCode, resMessage, result);
                }
            } else {
                //HTTP error
                StringBuilder responseBuilder = new StringBuilder();
                // The error body, if any, becomes the message, and data is null. A status with no
                // error body, such as 204 or a redirect, has no error stream and an empty message.
                if (connection.getErrorStream() != null) {
                    // br is kept in the shared variable so that the finally block closes the error
                    // stream too.
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), Charset.forName("UTF-8")));
                    String line;
                    while ((line = br.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                }
                resMessage = responseBuilder.toString();
                result = new HttpResponse<>(resCode, resMessage, null);
                report(req, start, resCode, resMessage, result);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            result = new HttpResponse<>(1001, "parse data exception", null);
            // resMessage is still null here when parsing failed before the body was fully read.
            report(req, start, resCode, resMessage, result);
            return result;
        } catch (ClassCastException e) {
            e.printStackTrace();
            result = new HttpResponse<>(1001, "parse data exception", null);
            report(req, start, resCode, resMessage, result);
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            result = new HttpResponse<>(1000, "network abnormal", null);
            report(req, start, resCode, resMessage, result);
            return result;
        } finally {
            // The finally block runs after every return above, so streams and the connection are
            // released on both success and failure.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Called exactly once on each path through execute, with the start time, HTTP status, raw body
     * and built response.
     */
    private void report(Request request, long start, int resCode, String resMessage, Response result) {
        long end = System.currentTimeMillis();
    }

    @Override
    public void enqueue(final Call req, final Callback<Response> cb) {
        // execute does blocking network I/O, so callers must run enqueue on a background thread;
        // despite its name it blocks until the request finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new UnsupportedOperationException("can't request in main thread");
        }
        final Response response = execute(req.request(), null);
        // With a null callback the request still runs, and the result is discarded.
        if(cb != null) {
            // Only code 200 reaches onSuccess; 1000, 1001, other HTTP statuses and any envelope
            // return_code other than 200 go to onFailure.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onSuccess(response);
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onFailure(response.code(), response.message());
                    }
                });
            }
        }
    }

}
