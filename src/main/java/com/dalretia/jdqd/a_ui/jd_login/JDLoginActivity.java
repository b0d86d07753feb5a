/*
 * Runs a WebView login flow: onCreate clears stored cookies, sets a rebuilt mobile user agent,
 * enables scripting through setWebView and loads the no-password login URL. After every page load
 * the WebViewClient injects script that hides the page header and quick-login blocks, and on the
 * password login page it switches which form sections are shown. When the home-page URL finishes
 * loading and the activity has already resumed, the cookie for that URL is passed to userInfo.js
 * from the app's files directory. Its getUserInfo callback parses the JSON into a JDAccountBean,
 * stores it as the current account, sets result 201 and finishes.
 */
package com.dalretia.jdqd.a_ui.jd_login;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dalretia.jdqd.CommonUtil;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.auto.ScriptFile;
import com.dalretia.jdqd.auto.Scripts;
import com.dalretia.jdqd.cookie.MyCookieManager;
import com.dalretia.jdqd.cookie.MyCookieSyncManager;
import com.stardust.OnMessageCallback;

public class JDLoginActivity extends AppCompatActivity {

    /**
     * Starting page, and also the URL that gets an empty unick cookie after the store is cleared.
     */
    private String loginUrl = "https://plogin.m.jd.com/login/nopassword";
    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout progressLayout;
    /**
     * Set in onResume and never reset, so account capture in onPageFinished is skipped for any
     * page that finishes before the first resume.
     */
    private boolean isResume = false;

    @Override
    public void onResume() {
        super.onResume();
        isResume = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd_login);

        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        progressLayout = findViewById(R.id.progress_Layout);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        WebSettings webSettings = webView.getSettings();
        // Keeps the version tokens of the device's default agent but places them in a fixed
        // template; see getUserAgent.
        String userAgent = getUserAgent();
        Log.e("userAgent", userAgent);
        webSettings.setUserAgentString(userAgent);

        // The steps run in this order: flush, enable cookies, flush, remove all, then set unick.
        // Each visit to this screen therefore starts from a cleared store plus that one entry.
        MyCookieSyncManager.getInstance(this).flush();
        MyCookieManager cookieManager = MyCookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        MyCookieSyncManager.getInstance().flush();
        cookieManager.removeAllCookie();
        cookieManager.setCookie(loginUrl, "unick=;");

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setBlockNetworkImage(false);
        // Every JS alert, confirm and prompt is cancelled and reported as handled, so no dialog
        // appears and page scripts get the cancelled answer.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setMax(100);
                progressBar.setProgress(newProgress);
                // The bar hides only at exactly 100; a value such as 60 keeps it visible.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Shows the overlay, then delegates to the String overload, whose default returns
                // false so the WebView loads the URL itself. onPageFinished hides the overlay
                // again.
                progressLayout.setVisibility(View.VISIBLE);
                return shouldOverrideUrlLoading(webView, webResourceRequest.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Refuse pages whose certificate cannot be verified
                sslErrorHandler.cancel();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The first two loads only define hintTitle and hintQuickLogin in the page, and
                // the next two call them, so the definitions must come first.
                webView.loadUrl(hintTitle());
                webView.loadUrl(hintQuickLogin());
                webView.loadUrl("javascript:hintTitle();");
                webView.loadUrl("javascript:hintQuickLogin();");
                // On the password login page the quick-login and one-key sections are hidden, and
                // the regular form, its wrapper and the go button are shown.
                if (url.contains("https://plogin.m.jd.com/login/login")) {
                    webView.loadUrl("javascript:document.getElementById('q_login').style='display:none'");
                    webView.loadUrl("javascript:document.getElementById('web_login').style='display:block'");
                    webView.loadUrl("javascript:document.getElementById('go').style='display:block'");
                    webView.loadUrl("javascript:document.getElementById('form_outter_wrap').style='display:block'");
                    webView.loadUrl("javascript:document.getElementById('onekey').style='display:none'");
                }
                // Reaching the home URL after a resume is taken as the sign that login produced a
                // session cookie.
                if (url.contains("https://m.jd.com/") && isResume) {
                    progressLayout.setVisibility(View.VISIBLE);
                    String cookie = getCookie(url);
                    // The script runs with the captured cookie string. Only getUserInfo acts on
                    // its result: msgCallback just logs and taskComplete is empty.
                    Scripts.INSTANCE.run(new ScriptFile(getFilesDir()+"/userInfo.js"), cookie, new OnMessageCallback() {
                        @Override
                        public void msgCallback(String msg) {
                            Log.e("JD_Login_UserInfo", "msgCallback");
                        }

                        @Override
                        public void getUserInfo(String data) {
                            JDAccountBean jdAccountBean = new Gson().fromJson(data, JDAccountBean.class);
                            // The cookie comes from the value captured here, not from the script's
                            // JSON, so the stored account carries the session that was just
                            // created.
                            jdAccountBean.setCookie(cookie);
                            SPUtil.getInstance().setCurrentAccount(jdAccountBean);
                            Log.e("JD_Login_UserInfo", SPUtil.getInstance().getCurrentAccount().toString());
                            // Result code 201 tells the caller that a new current account was
                            // saved.
                            setResult(201);
                            finish();
                        }

                        @Override
                        public void taskComplete() {

                        }
                    });
                }
                // Reached on every page finish, including right after Scripts.INSTANCE.run
                // returns.
                progressLayout.setVisibility(View.GONE);
            }
        });
        // Turns on JavaScript before the first load; the javascript: URLs injected in
        // onPageFinished depend on it.
        setWebView();
        webView.loadUrl(loginUrl);
    }

    //进行webview 的基本设置
    public void setWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // File URLs may not read other file URLs or other origins, even though general file access
        // is turned on above.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

    }

    /**
     * Builds the agent from the default one: the Mozilla, AppleWebKit, Version and Chrome tokens
     * are copied, a token that is not found falls back to a hardcoded value, and the device model,
     * build ID and Android release are filled in.
     */
    private String getUserAgent() {
        String userAgent;
        try {
            userAgent = WebSettings.getDefaultUserAgent(this);
            Log.e("userAgent", userAgent);
        } catch (Exception e) {
            userAgent = System.getProperty("http.agent");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        String source = sb.toString();
        // An empty result from CommonUtil.subString selects the default, here 5.0.
        String mozilla = CommonUtil.subString(source, "Mozilla/", " ");
        if (mozilla.length() == 0) {
            mozilla = "5.0";
        }
        String webkit = CommonUtil.subString(source, "AppleWebKit/", " ");
        if (webkit.length() == 0) {
            webkit = "537.36";
        }
        String version = CommonUtil.subString(source, "Version/", " ");
        if (version.length() == 0) {
            version = "4.0";
        }
        String chrome = CommonUtil.subString(source, "Chrome/", " ");
        if (chrome.length() == 0) {
            chrome = "77.0.3865.120";
        }

        String device = Build.MODEL;
        String build = Build.ID;
        String release = Build.VERSION.RELEASE;
        String microMessenger = "Mozilla/ATJMozilla (Linux; U; Android ATJAZ; zh-cn; ATJXH Build/ATJXHID) AppleWebKit/ATJAppleWebKit (KHTML, like Gecko) Version/ATJVersion Chrome/ATJChrome MQQBrowser/11.8 Mobile Safari/ATJAppleWebKit";
        // ATJXHID must be replaced before ATJXH because ATJXH is its prefix. For example, model
        // Pixel 5, build RQ3A and release 11 yield "Android 11; zh-cn; Pixel 5 Build/RQ3A".
        microMessenger = microMessenger.
                replaceAll("ATJMozilla", mozilla).
                replaceAll("ATJAppleWebKit", webkit).
                replaceAll("ATJVersion", version).
                replaceAll("ATJChrome", chrome).
                replaceAll("ATJXHID", build).
                replaceAll("ATJXH", device).
                replaceAll("ATJAZ", release);
        return microMessenger;
    }

    /**
     * Flushes, then reads the cookie header stored for the URL, returning an empty string instead
     * of null when there is none.
     */
    public String getCookie(String url) {
        MyCookieSyncManager.getInstance(this).flush();
        MyCookieManager cookieManager = MyCookieManager.getInstance();
        String cookieStr = cookieManager.getCookie(url);
        if (cookieStr != null) {
            Log.e(url + "--cookie:", cookieStr);
        }
        if (cookieStr == null) {
            cookieStr = "";
        }
        return cookieStr;
    }

    /**
     * Returns a javascript: URL that only defines hintQuickLogin. The function hides each div
     * whose className is exactly quick-type or quick-btn, so a div carrying extra classes is left
     * visible.
     */
    private String hintQuickLogin() {
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:function hintQuickLogin(){");
        sb.append("var aEle=document.getElementsByTagName('div');");
        sb.append("var i=0;");
        sb.append("for(i<0;i<aEle.length;i++){");
        sb.append("if(aEle[i].className=='quick-type'||aEle[i].className=='quick-btn'){");
        sb.append("aEle[i].style.display='none';");
        sb.append("}};");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Defines hintTitle, which hides the element with id header. Nothing happens until the later
     * javascript:hintTitle() load calls it.
     */
    private String hintTitle() {
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:function hintTitle(){");
        sb.append("document.getElementById('header').style.display='none';");
        sb.append("}");
        return sb.toString();
    }
}
