/*
 * Holds the one lazily built OkHttpClient that every HTTP path in the app shares, with an
 * interceptor that can send all requests to another server. get and post build a request from
 * paired header arrays, and send enqueues it. The response text reaches OnNetworkCallBack on the
 * main thread together with the caller's code. A failure produces no callback, so a caller waiting
 * for an answer gets none.
 */
package com.dalretia.jdqd.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP requests on one OkHttpClient. Each answer reaches its callback once, on the main
 * thread; a request that fails (no answer, or an HTTP error status) is only logged.
 */
public class NetUtil {
    /** System property with a base URL (e.g. http://127.0.0.1:8080) that every request goes to. */
    public static final String SERVER = "jdqd.server";

    /**
     * Created on the first getInstance, which App calls in onCreate.
     */
    private static NetUtil instance;
    private final OkHttpClient client;

    private NetUtil() {
        client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            // Read on every request, so a changed property takes effect without a new client. An
            // unset or empty property does not parse, and the request goes out unchanged.
            HttpUrl base = HttpUrl.parse(System.getProperty(SERVER, ""));
            if (base != null) {
                // Keeps path and query, takes scheme, host and port from the setting.
                HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }).build();
    }

    /**
     * synchronized so two first calls on different threads cannot build two clients.
     */
    public static synchronized NetUtil getInstance() {
        if (instance == null) {
            instance = new NetUtil();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    public void get(int code, String url, OnNetworkCallBack callBack) {
        get(code, url, new String[]{}, new String[]{}, callBack);
    }

    public void get(int code, String url, String[] keys, String[] values, OnNetworkCallBack callBack) {
        send(code, builder(url, keys, values).get().build(), callBack);
    }

    public void post(String url, byte[] body, OnNetworkCallBack callBack) {
        // Callers of this overload always get code 0 back.
        post(0, url, body, new String[]{}, new String[]{}, callBack);
    }

    public void post(int code, String url, byte[] body, String[] keys, String[] values, OnNetworkCallBack callBack) {
        // A JSON object, or a request whose headers name JSON, is sent as JSON; anything else as a form.
        boolean json = isJsonObject(new String(body));
        for (String value : values) {
            // Any header value containing application/json counts, not only Content-Type.
            json |= value.contains("application/json");
        }
        // The bytes are sent as given; the charset parameter only labels them.
        MediaType type = MediaType.parse(json ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8");
        send(code, builder(url, keys, values).post(RequestBody.create(type, body)).build(), callBack);
    }

    private static boolean isJsonObject(String text) {
        try {
            // Throws JSONException for anything but an object, so "[1]", "a=1" and "" all give
            // false.
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static Request.Builder builder(String url, String[] keys, String[] values) {
        Request.Builder builder = new Request.Builder().url(url);
        for (int i = 0; i < keys.length; i++) {
            // addHeader keeps duplicates, so a repeated key sends two headers. values must be at
            // least as long as keys, or values[i] throws.
            builder.addHeader(keys[i], values[i]);
        }
        return builder;
    }

    private void send(int code, Request request, OnNetworkCallBack callBack) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("NetUtil", request.url() + " failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check, so error replies are logged with their text.
                String text = response.body().string();
                response.close();
                // A non-2xx status returns after logging, without touching callBack.
                if (!response.isSuccessful()) {
                    Log.e("NetUtil", request.url() + " failed: " + response.code() + " " + text);
                    return;
                }
                // onResponse runs on an OkHttp thread, so this post is what moves callBack onto
                // the main thread.
                new Handler(Looper.getMainLooper()).post(() -> callBack.callback(code, text));
            }
        });
    }
}
