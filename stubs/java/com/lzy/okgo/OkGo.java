/*
 * Stand-in for OkGo 3's entry point (com.lzy.okgo.OkGo), which no registry serves. Written from
 * the app's calls: get/post, headers, params (a form body) and execute, run on the OkHttpClient
 * that the Application hands over.
 */
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private OkHttpClient client;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public void setOkHttpClient(OkHttpClient client) {
        this.client = client;
    }

    public static Request get(String url) {
        return new Request(url, "GET");
    }

    public static Request post(String url) {
        return new Request(url, "POST");
    }

    public static class Request {
        private final okhttp3.Request.Builder builder;
        private final String method;
        private HttpParams params;

        Request(String url, String method) {
            this.builder = new okhttp3.Request.Builder().url(url);
            this.method = method;
        }

        public Request headers(String key, String value) {
            builder.header(key, value);
            return this;
        }

        public Request params(HttpParams params) {
            this.params = params;
            return this;
        }

        /**
         * Sends the request; a 2xx reply's body text reaches onSuccess, a failure or any other
         * status reaches onError, on the main thread.
         */
        public void execute(StringCallback callback) {
            FormBody.Builder form = null;
            if (method.equals("POST")) {
                form = new FormBody.Builder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        form.add(e.getKey(), e.getValue());
                    }
                }
            }
            builder.method(method, form == null ? null : form.build());
            INSTANCE.client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> callback.onError(new Response<>(null)));
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new Response<>(body)));
                    } else {
                        new Handler(Looper.getMainLooper()).post(() -> callback.onError(new Response<>(null)));
                    }
                }
            });
        }
    }
}
