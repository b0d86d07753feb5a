/*
 * Opens a page in a WebView with the current account's cookies attached. onCreate reads the url
 * and optional title extras, configures the view, copies cookies in syncCookie and then loads the
 * page. syncCookie writes cookies only for http or https URLs whose host passes isJdUrl; when no
 * account is stored, it opens JDAccountActivity and finishes. The WebView is destroyed in
 * onBackPressed or onDestroy, whichever runs first, and the field is set to null so the other one
 * skips it.
 */
package com.dalretia.jdqd.a_ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.jd_login.JDAccountActivity;

import java.util.Locale;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * onCreate replaces this initial value with the url extra.
     */
    String url = "https://u.jd.com/3MHcFy7";
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webView = findViewById(R.id.web_view);
        url = getIntent().getStringExtra("url");
        setWebView(webView);
        if(url.contains("priceprophone")){
            ((TextView) findViewById(R.id.title)).setText("一键价保");
        }
        // An explicit title extra is applied after the URL-based title, so it takes precedence.
        String title = getIntent().getStringExtra("title");
        if(title != null){
            ((TextView) findViewById(R.id.title)).setText(title);
        }
        // Cookies are set before loadUrl so that they go with the first request.
        syncCookie(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        webView.loadUrl(url);
    }

    public void syncCookie(String url){
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if(SPUtil.getInstance().getCurrentAccount()!=null) {
            if (isJdUrl(url)) {
                // The stored cookie string is split on ';' and each piece is set with its own
                // setCookie call; "a=1; b=2" gives "a=1" and " b=2".
                String[] cookies = SPUtil.getInstance().getCurrentAccount().getCookie().split(";");
                for (String cook : cookies) {
                    cookieManager.setCookie(url, cook);
                }
            }
            CookieSyncManager.getInstance().sync();
        } else {
            // Without a stored account, the user is sent to the account screen and this activity
            // finishes.
            startActivity(new Intent(this, JDAccountActivity.class));
            finish();
        }
    }

    private static boolean isJdUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        // Locale.ROOT keeps lowercasing independent of the device language, so letters such as 'I'
        // map the same way everywhere.
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("jd.com") || host.endsWith(".jd.com");
    }

    public void setWebView(WebView webView) {

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        //自动加载图片
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(false);
        //开启 Database storage
        webView.getSettings().setDatabaseEnabled(true);
        //开启 Geolocation
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);        // 设置是否允许 WebView 使用 File 协议
        // 设置图片的时候有些时候是自适应的但是图片会超出屏幕,现在解决的是让页面自适应屏幕
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // 是否允许缩放,默认支持缩放(只有支持缩放,才能支持双击缩放)
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Third-party cookies are accepted for this WebView instance only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);      // https 页面不加载 http 资源
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);           //支持视频自动播放
        webView.getSettings().setAllowFileAccessFromFileURLs(false);                //设置是否允许通过 file url 加载的 Javascript 读取其他的本地文件
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);           //设置是否允许通过 file url 加载的 Javascript 读取全部资源(包括文件,http,https)
    }

    //返回
    public void back(View v) {
        canJump = false;
        this.finish();
    }

    @Override
    public void onBackPressed() {
        if(webView!=null){
            // Setting the field to null lets onDestroy skip a second destroy call.
            webView.destroy();
            webView = null;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // back(View) finishes without onBackPressed, so the WebView is also destroyed here.
        if(webView!=null){
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    private boolean canJump = true;
}
