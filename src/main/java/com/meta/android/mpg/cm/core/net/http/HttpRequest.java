/*
 * Mutable request description, put together by HttpRequest.Builder and read by the client through
 * the Request interface. Builder sets the URL, params and method, and build() fills in defaults.
 * These are a sanitized User-Agent from the http.agent property, a JSON Content-Type for POST,
 * static globalParams merged into POST params, and query and (for GET) global parameters appended
 * to the URL. body() serializes params as JSON or form text depending on the exact Content-Type
 * string.
 */
package com.meta.android.mpg.cm.core.net.http;

import android.text.TextUtils;

import com.meta.android.mpg.cm.core.net.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequest implements Request {
    private String url;
    /**
     * Both timeouts are in milliseconds: 10 * 1000 = 10 seconds.
     */
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 10 * 1000;
    private String method = "GET";
    /**
     * ConcurrentHashMap rejects null keys and values, so all three maps are written only through
     * filtering paths.
     */
    private Map<String, String> headers = new ConcurrentHashMap<>();
    private Map<String, String> queryParams = new ConcurrentHashMap<>();
    private Map<String, Object> params = new ConcurrentHashMap<>();

    /**
     * Static and shared by every request; while it is null or empty, no global params are added
     * anywhere.
     */
    private static Map<String, Object> globalParams;
    /**
     * Caches the sanitized User-Agent after it is first built.
     */
    private static String userAgent;

    private HttpRequest() {

    }

    /**
     * 获取全局参数
     *
     * @return globalParams
     */
    private static Map<String, Object> globalParams() {
        return globalParams;
    }

    /**
     * Always returns a new non-null map, with values converted by toString and null values left
     * out; it is empty when there are no global params.
     */
    private static Map<String, String> globalParamsAsStrings() {
        Map<String, String> result;
        if (globalParams != null && globalParams.size() > 0) {
            result = new HashMap<>();
            Iterator<Map.Entry<String, Object>> iterator = globalParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                if (next.getValue() != null) {
                    result.put(next.getKey(), next.getValue().toString());
                }
            }
        } else {
            result = new HashMap<>();
        }
        return result;
    }

    private static String defaultUserAgent() {
        // An empty cached value counts as unset, so an empty or missing http.agent is read again
        // on each call.
        if (userAgent == null || userAgent.length() <= 0) {
            userAgent = System.getProperty("http.agent");
            StringBuilder sb = new StringBuilder();
            if (userAgent != null) {
                // 非可打印 ASCII 字符转义，保证请求头合法
                for (int i = 0, length = userAgent.length(); i < length; i++) {
                    char c = userAgent.charAt(i);
                    if (c <= '\u001f' || c >= '\u007f') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
            // A null property yields "", which is cached.
            userAgent = sb.toString();
            return sb.toString();
        } else
            return userAgent;
    }

    @Override
    public int connectTimeout() {
        return this.connectTimeout;
    }

    @Override
    public int readTimeout() {
        return readTimeout;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addHeader(String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so such headers are dropped without any
        // error.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.headers.put(key, value);
        }
    }

    public void addParams(Map<String, Object> params) {
        if(params != null && params.size() > 0) {
            // ConcurrentHashMap takes no null values, so null entries are dropped, as JSON bodies
            // and global params drop them.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    // Existing keys are overwritten, so the last map added wins on a duplicate
                    // key.
                    this.params.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    @Override
    public String url() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Map<String, String> headers() {
        return this.headers;
    }

    @Override
    public String body() {
        String postBody = null;
        // The match is an exact string compare, so any other Content-Type spelling gives a null
        // body; the Builder only sets these two exact values.
        if ("application/json; charset=utf-8".equals(headers.get("Content-Type"))) {
            if (params != null && params.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    try {
                        // JSONObject.put throws for NaN or infinite doubles, and such an entry is
                        // skipped while the rest are still written.
                        jsonObject.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                postBody = jsonObject.toString();
            }
        } else if ("application/x-www-form-urlencoded; charset=utf-8".equals(headers.get("Content-Type"))) {
            if (params != null && params.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // For params {a:1, b:2} this builds "a=1&b=2&", whose trailing '&' is removed
                    // below; the order follows map iteration, not insertion.
                    stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
                }
                // size() > 0 guarantees there is at least one trailing '&' to delete.
                postBody = stringBuilder.deleteCharAt(stringBuilder.length() - 1).toString();
            }
        }
        return postBody;
    }

    @Override
    public String method() {
        return this.method;
    }

    public Map<String, String> queryParams() {
        return this.queryParams;
    }

    public static class Builder {
        private HttpRequest request;

        /**
         * Only consulted for GET; POST always gets global params in its body in build().
         */
        private boolean skipGlobalParams;

        /**
         * 构建者默认为GET类型
         */
        public Builder() {
            this.request = new HttpRequest();
            this.request.setMethod("GET");
        }

        private String appendQuery(String url, Map<String, String> queryParams) {
            StringBuilder urlBuilder = new StringBuilder(url);
            if (url.contains("?")) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                urlBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            return urlBuilder.deleteCharAt(urlBuilder.length() - 1).toString();
        }

        private void addQueryParams() {
            Map<String, String> queryParams = this.request.queryParams();
            if (queryParams != null && queryParams.size() > 0) {
                if ("GET".equals(this.request.method())) {
                    if (!this.skipGlobalParams) {
                        // Global params overwrite query params that share a key before the URL is
                        // extended.
                        queryParams.putAll(globalParamsAsStrings());
                    }
                }
                this.request.setUrl(appendQuery(this.request.url(), queryParams));
            } else {
                // With no query params, GET gets only the global params and any other method keeps
                // its URL as it is.
                if ("GET".equals(this.request.method())) {
                    if (!this.skipGlobalParams) {
                        this.request.setUrl(appendQuery(this.request.url(), globalParamsAsStrings()));
                    }
                }
            }
        }

        /**
         * build() changes and returns the same request object, so a second call would append the
         * query string again; build each Builder once.
         */
        public Request build() {
            Map<String, String> headers = this.request.headers();
            if (TextUtils.isEmpty(headers.get("User-Agent"))) {
                headers.put("User-Agent", defaultUserAgent());
            }
            if ("POST".equals(this.request.method())) {
                // A Content-Type already set by postForm is kept, because a default is only
                // applied when the header is empty.
                if (TextUtils.isEmpty(headers.get("Content-Type"))) {
                    headers.put("Content-Type", "application/json; charset=utf-8");
                }
            }
            if ("POST".equals(this.request.method())) {
                // Global params are added after the caller's params, so on a shared key the global
                // value wins.
                this.request.addParams(globalParams());
            }
            addQueryParams();
            return this.request;
        }

        /**
         * @param url 接口地址
         * @return 请参考、{@link Builder#build()}
         */
        public Builder url(String url) {
            this.request.setUrl(url);
            return this;
        }

        /**
         * @param params 请求参数
         * @return 请参考、{@link Builder#build()}
         */
        public Builder params(Map<String, Object> params) {
            this.request.addParams(params);
            return this;
        }

        /**
         * @return 请参考、{@link Builder#build()}
         */
        public Builder postForm() {
            this.request.setMethod("POST");
            // The form Content-Type makes body() produce key=value pairs joined by '&' instead of
            // JSON.
            this.request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            return this;
        }
    }
}
