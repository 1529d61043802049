/*
 * Each public call names a path and an optional parser. post() builds a URL-encoded body and sends
 * it from a new thread per request. It then posts success or failure back through a main-looper
 * handler.
 */
package com.fenranix.auth.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenranix.auth.Logger;
import com.fenranix.auth.SuperSDKManager;
import com.fenranix.auth.api.response.LoginResponse;
import com.fenranix.auth.listener.HttpCallBack;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The ican account server's API: each call is a form POST made on a worker thread; the JSON answer,
 * {"code": "0", ...} on success, comes back to the callback on the main thread. The server's address
 * is the setting {@link #BASE_URL_SETTING} (a system property), else the production one.
 */
public class ApiComponent {
    public static final String BASE_URL_SETTING = "ican.api.url";
    private static final String DEFAULT_BASE_URL = "https://api.auth-provider.example/";
    /** The code reported when the server cannot be reached or answers what is not JSON. */
    public static final String NO_CONNECTION = "-2";

    /**
     * Turns a successful body into the object passed to onSuccess; with no parser the caller gets
     * the parsed JSONObject instead.
     */
    private interface Parser {
        Object parse(String body);
    }

    private final Logger logger;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread creates the
     * component.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Uses the SDK-wide logger, so output follows the level set at initialisation.
     */
    public ApiComponent() {
        this(null, SuperSDKManager.mLogger);
    }

    public ApiComponent(Context context, Logger logger) {
        this.logger = logger;
    }

    public void regBindApi(Map<String, String> form, HttpCallBack callBack) {
        // Success hands over a LoginResponse, built by Gson from the same body already checked for
        // code "0".
        post("member/regBind", form, callBack, new Parser() {
            @Override
            public Object parse(String body) {
                return new Gson().fromJson(body, LoginResponse.class);
            }
        });
    }

    public void callPaymentVerifyApi(Map<String, String> form, HttpCallBack callBack) {
        post("payment/verify", form, callBack, null);
    }

    public void sendSidApi(Map<String, String> form, HttpCallBack callBack) {
        post("member/sendSid", form, callBack, null);
    }

    public void getProductListApi(Map<String, String> form, HttpCallBack callBack) {
        post("product/list", form, callBack, null);
    }

    private void post(final String path, final Map<String, String> form, final HttpCallBack callBack, final Parser parser) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read on every request, so setting the property redirects the next call without a
                // new component.
                String url = System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL) + path;
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> field : form.entrySet()) {
                        // Fields join in the map's iteration order, and a null value is sent
                        // empty: account "a b" with sid null gives account=a+b&sid=.
                        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // A connect or read that exceeds 15 seconds throws and is reported as
                    // NO_CONNECTION.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Statuses 400 and above read the error body, so a JSON error from the server
                    // still reports its own code and message.
                    final String answer = read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
                    logger.showLog(2, "POST " + url + " -> " + answer);
                    JSONObject json = new JSONObject(answer);
                    final String code = json.optString("code");
                    // Only the string "0" counts as success; a missing code reads as an empty
                    // string and is reported as a failure with that code.
                    if ("0".equals(code)) {
                        // Parsing runs here on the worker thread, and a parser exception falls to
                        // the catch below.
                        final Object result = parser == null ? json : parser.parse(answer);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(result);
                            }
                        });
                    } else {
                        fail(callBack, code, json.optString("message"));
                    }
                } catch (Exception e) {
                    // Any failure before or during parsing, including a body that is not JSON,
                    // ends here.
                    logger.showLog(0, "POST " + url + " failed: " + e);
                    fail(callBack, NO_CONNECTION, e.toString());
                }
            }
        }).start();
    }

    /**
     * Posts too, so success and failure both reach the callback on the main thread.
     */
    private void fail(final HttpCallBack callBack, final String code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFail(code, message);
            }
        });
    }

    /**
     * Closes the stream when done and decodes all bytes read as UTF-8.
     */
    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
