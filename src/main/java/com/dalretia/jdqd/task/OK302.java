/*
 * Runs one HTTP task per instance. The constructor rewrites the URL, builds a client that never
 * follows redirects, and at once sends a GET or a POST asynchronously. Both request paths copy the
 * caller's headers, add fixed extra headers when a token header is present, and add a default
 * User-Agent when none is given. On a response they gather Set-Cookie name=value pairs, unwrap
 * gzip, decode text with a charset picked from the encoding field, and hand an Oknet with id,
 * code, result and cookies to the Callback. A GET reports the Location header instead of the body
 * when one exists, which is how redirect targets are captured.
 */
package com.dalretia.jdqd.task;

import android.util.Log;

import com.dalretia.jdqd.Callback;
import com.dalretia.jdqd.Oknet;
import com.dalretia.jdqd.net.NetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 基于OKHttp的任务执行工具
 */
public class OK302 {
    /**
     * Raw bytes sent as the POST body; the GET path never reads them.
     */
    private byte[] body;
    private String method;
    private Callback callback;
    private int taskId;
    /**
     * Sets the request charset and also how the response is decoded. GBKK, GBKKU, GBKKUU and utf-9
     * are handled as special names below; any other value is handed to the reader as a charset
     * name.
     */
    private String encoding;
    private OkHttpClient client;
    /**
     * Address actually requested, after the host rewriting in the constructor; baseUrl keeps the
     * caller's original string.
     */
    private String url;
    private String baseUrl;
    private String[] headerKey;
    private String[] headerValues;
    /**
     * When true, a GET reports the decoded body even if the response carries a Location header.
     */
    private boolean forceResult;
    private int[] options;
    private int delayed;


    /**
     * 构造函数
     * @param taskId 任务编号
     * @param baseUrl 任务URL
     * @param body http body消息体
     * @param headerKey 请求头的key数值
     * @param headerValues 请求头的Value数值
     * @param encoding 返回数据的编码方式
     * @param delayed 延迟调用任务
     * @param callback 回调对象
     * @param method 请求方法 GET POST
     * @param forceResult 是否忽略302跳转
     * @param options 配置信息，保存一些配置
     */
    public OK302(int taskId, String baseUrl, byte[] body, String[] headerKey, String[] headerValues, String encoding, int delayed, Callback callback, String method, boolean forceResult, int[] options) {

        String url = baseUrl;
        if (url.contains(".1235k.com")) {
            url = OK302Util.replaceSafe(url, "https:", "http:");
        }
        url = OK302Util.replaceSafe(url,".1235k.com",".url66.cn");
        this.url = url;
        this.taskId = taskId;
        this.baseUrl = baseUrl;
        this.body = body;
        this.headerKey = headerKey;
        this.headerValues = headerValues;
        this.encoding = encoding;
        this.delayed = delayed;
        this.callback = callback;
        this.method = method;
        this.forceResult = forceResult;
        this.options = options;
        // Must come last, because initNet reads method, url and the headers and starts the network
        // call; constructing an instance is what sends the request.
        initNet();
    }

    private void initNet() {
        // Derives the client from the shared NetUtil client so its other settings carry over, then
        // overrides timeouts, proxy, redirect handling and the pool.
        OkHttpClient.Builder builder = NetUtil.getInstance().getClient().newBuilder();
        //设置读取超时时间
        builder.readTimeout(10, TimeUnit.SECONDS);
        //设置连接超时时间
        builder.connectTimeout(6, TimeUnit.SECONDS);
        //设置写的超时时间
        builder.writeTimeout(60, TimeUnit.SECONDS);
        // Ignores any system proxy configuration for this client.
        builder.proxy(Proxy.NO_PROXY);
        // Redirects are not followed, so a 3xx response and its Location header reach onResponse
        // unchanged.
        builder.followRedirects(false);
        // A dedicated pool keeps at most 5 idle connections and evicts them after one second,
        // instead of sharing the base client's pool.
        builder.connectionPool(new ConnectionPool(5, 1L, TimeUnit.SECONDS));

        client = builder.build();
        // Any method other than exactly "GET", including "get", is sent as a POST.
        if (method.equals("GET")) {
            requestGet();
        } else {
            requestPost();
        }
    }

    /**
     * The content type is JSON if any header value equals application/json and form-urlencoded
     * otherwise; both use encoding as the charset.
     */
    public void requestPost() {
        Request.Builder builder = new Request.Builder();
        boolean isJson = false;
        boolean isJdRequest = false;
        boolean hasAgent = false;
        // The loop is bounded by headerValues, so headerKey must have at least as many entries.
        for (int i = 0; i < headerValues.length; i++) {
            builder.addHeader(headerKey[i], headerValues[i]);
            // The value must match exactly, so "application/json; charset=utf-8" does not switch
            // the body to JSON.
            if (headerValues[i].equals("application/json")) {
                isJson = true;
            }
            if (headerKey[i].equals("token")) {
                isJdRequest = true;
            }
            // Any header name containing "agent", in any case, counts as a caller-supplied
            // User-Agent.
            if (headerKey[i].toLowerCase().contains("agent")) {
                hasAgent = true;
            }
        }
        RequestBody requestBody;
        if (isJson) {
            requestBody = RequestBody.create(MediaType.parse("application/json; charset=" + encoding), body);
        } else {
            requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=" + encoding), body);
        }
        if (isJdRequest) {
            builder.addHeader("isios", "0");
            builder.addHeader("vvv", "1.0");
            builder.addHeader("istest", "0");
        }
        // Added only when the caller sent none, so a caller's own User-Agent is kept and no second
        // one is added.
        if (!hasAgent) {
            builder.addHeader("User-Agent", "okhttp/3.8.1");
        }
        client.newCall(builder.post(requestBody).url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //返回失败
                Oknet oknet = new Oknet();
                // On failure only the id and the exception message are set on the Oknet.
                oknet.setId(taskId);
                oknet.setCallback(e.getMessage());
                callback.callBack(oknet);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream inputStream;
                inputStream = response.body().byteStream();
                //处理响应体，拿到Cookie
                Headers headers = response.headers();
                String setCookie = "";
                // Keeps only the part before the first semicolon of each Set-Cookie and joins the
                // parts with trailing semicolons: "a=1; Path=/" and "b=2" give "a=1;b=2;".
                Iterator<String> iterator = headers.values("Set-Cookie").iterator();
                while (iterator.hasNext()) {
                    String t = iterator.next();
                    String cookiePair = t.split(";")[0];
                    setCookie = setCookie + cookiePair + ";";
                }


                // Any Content-Encoding value containing gzip turns on decompression; other
                // encodings are read as they arrive.
                boolean isGZip = false;
                List<String> res = headers.values("Content-Encoding");
                for (int i = 0; i < res.size(); i++) {
                    if (res.get(i).contains("gzip")) {
                        isGZip = true;
                    }
                }
                if (isGZip) {
                    inputStream = new GZIPInputStream(inputStream);
                }

                InputStreamReader isReader;
                // GBKK decodes as GBK and the other three special names as UTF-8. Any other value
                // must be a charset name the platform knows, or the reader constructor throws out
                // of onResponse and no callback is made.
                switch (encoding) {
                    case "GBKK":
                        isReader = new InputStreamReader(inputStream, "GBK");
                        break;
                    case "GBKKU":
                        isReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                        break;
                    case "GBKKUU":
                        isReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                        break;
                    case "utf-9":
                        isReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                        break;
                    default:
                        isReader = new InputStreamReader(inputStream, encoding);
                }

                BufferedReader reader = new BufferedReader(isReader);
                StringBuffer sb = new StringBuffer();
                String str;
                // readLine drops line terminators, so the lines of a multi-line body are joined
                // with no separator.
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                inputStream.close();
                str = sb.toString();

                // GBKK and GBKKU turn each pair of backslashes into one; GBKKUU removes every
                // backslash.
                if (encoding.equals("GBKK") || encoding.equals("GBKKU")) {
                    str = stringReplace(str, "\\\\", "\\");
                }
                if (encoding.equals("GBKKUU")) {
                    str = stringReplace(str, "\\", "");
                }
                int responseCode = response.code();
                Oknet oknet = new Oknet();
                oknet.setResult(str);
                // A success carries this fixed marker in the callback field, whereas a failure
                // carries the exception message there.
                oknet.setCallback("OK302.this.f25858j");
                oknet.setCookie(setCookie);
                oknet.setCode(responseCode);
                oknet.setId(taskId);
                callback.callBack(oknet);

            }
        });
    }

    /**
     * Sends a bodyless GET. Header handling matches requestPost, except that a header the builder
     * rejects is printed and skipped instead of aborting the request, and the loop is bounded by
     * headerKey.
     */
    public void requestGet() {
        Request.Builder builder = new Request.Builder();
        boolean isJdRequest = false;
        boolean hasAgent = false;
        for (int i = 0; i < headerKey.length; i++) {
            try {
                builder.addHeader(headerKey[i], headerValues[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (headerKey[i].equals("token")) {
                isJdRequest = true;
            }
            if (headerKey[i].toLowerCase().contains("agent")) {
                hasAgent = true;
            }
        }
        if (isJdRequest) {
            builder.addHeader("isios", "0");
            builder.addHeader("vvv", "1.0");
            builder.addHeader("istest", "0");
        }
        if (!hasAgent) {
            builder.addHeader("User-Agent", "okhttp/3.8.1");
        }

        client.newCall(builder.get().url(url).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //返回失败
                e.printStackTrace();
                Oknet oknet = new Oknet();
                oknet.setId(taskId);
                oknet.setCallback(e.getMessage());
                callback.callBack(oknet);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //处理响应体，拿到Cookie
                InputStream inputStream = response.body().byteStream();
                StringBuilder cookies = new StringBuilder();
                Headers headers = response.headers();
                // Read before decoding so that a GBK content type can choose the charset further
                // down.
                String ct = headers.get("content-type");
                Iterator<String> iterator = headers.values("Set-Cookie").iterator();
                while (iterator.hasNext()) {
                    String string = iterator.next();
                    cookies.append(string.split(";")[0]).append(";");
                }

                // Present on the 3xx responses that this client does not follow.
                String location = headers.get("location");
                boolean gzip = false;
                for (String string : headers.values("Content-Encoding")) {
                    if (string.contains("gzip")) {
                        gzip = true;
                        break;
                    }
                }
                if (gzip) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                InputStreamReader isReader;
                if (encoding.equals("GBKK")) {
                    isReader = new InputStreamReader(inputStream, "GBK");
                } else if (encoding.equals("GBKKU")) {
                    isReader = new InputStreamReader(inputStream, "utf-8");
                } else if (encoding.equals("GBKKUU")) {
                    isReader = new InputStreamReader(inputStream, "utf-8");
                } else if (encoding.equals("utf-9")) {
                    isReader = new InputStreamReader(inputStream, "utf-8");
                } else {
                    // The response content type is consulted only when encoding is not a special
                    // name; any content type mentioning GBK or gbk decodes as GBK.
                    if (ct != null && (ct.contains("GBK") || ct.contains("gbk"))) {
                        isReader = new InputStreamReader(inputStream, "GBK");
                    } else {
                        isReader = new InputStreamReader(inputStream, encoding);
                    }
                }

                BufferedReader reader = new BufferedReader(isReader);
                StringBuffer sb = new StringBuffer();
                String str;
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                inputStream.close();
                str = sb.toString();

                if (encoding.equals("GBKK") || encoding.equals("GBKKU")) {
                    str = stringReplace(str, "\\\\", "\\");
                }
                if (encoding.equals("GBKKUU")) {
                    str = stringReplace(str, "\\", "");
                }
                str = str == null ? "" : str;
                if (forceResult || location == null || location.length() <= 0) {
                    location = str;
                }

                int responseCode = response.code();
                Oknet oknet = new Oknet();
                oknet.setCode(responseCode);
                oknet.setResult(location);
                // Logs the full result at error level on every response.
                Log.e("OK302", location);
                oknet.setCallback("OK302.this.f25858j");
                oknet.setCookie(cookies.toString());
                oknet.setId(taskId);
                callback.callBack(oknet);
            }
        });
    }

    /**
     * Builds a TLS socket factory with the default key and trust managers; it returns null if the
     * TLS setup throws.
     */
    public SSLSocketFactory getSSL() {
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());
            return sslContext.getSocketFactory();

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Replaces target with replacement as literal text, scanning left to right and restarting each
     * search just past the inserted replacement, so text produced by a replacement is never
     * rescanned. Example: ("xaax", "aa", "a") matches at 1, gives "xax", and moves from to 2; the
     * next search finds nothing, so the result is "xax". An empty target returns str unchanged.
     */
    public static String stringReplace(String str, String target, String replacement) {
        int targetLength = target.length();
        if (targetLength > 0 && str.contains(target)) {
            int from = 0;
            while (true) {
                if (str.indexOf(target, from) > -1) {
                    int length = str.length();
                    // A match at 0 can occur only while from is 0; it is handled separately and
                    // from moves to the end of the inserted replacement.
                    if (str.indexOf(target, from) == 0) {
                        str = replacement + str.substring(targetLength, length);
                        from = replacement.length();
                        continue;
                    }
                    int index = str.indexOf(target, from);
                    str = str.substring(0, index) + replacement + str.substring(index + targetLength, length);
                    from = index + replacement.length();
                    continue;
                }
                break;
            }
        }
        return str;
    }
}
