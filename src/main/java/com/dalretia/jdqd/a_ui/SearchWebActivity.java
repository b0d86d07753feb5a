/*
 * Shows a single page in a WebView. onCreate applies the settings in initWebViewSettings before
 * loading the URL passed in the intent, so scripting and storage settings are already in force for
 * that first load.
 */
package com.dalretia.jdqd.a_ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;

/**
 * Hosts a WebView that loads the "url" extra.
 */
public class SearchWebActivity extends AppCompatActivity {

    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_web);
        myWebView = findViewById(R.id.web_view);
        initWebViewSettings();
        // The page comes only from the intent's "url" extra, and no WebViewClient is set on this
        // view.
        myWebView.loadUrl(getIntent().getStringExtra("url"));
    }
    //这个方法是专门用来同步cookie操作的
    private void syncCookie(Context context,String url){
        try
        {
            Log.d("Nat: webView.syncCookie.url",url);
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            //先移除全部cookie，不然下次登陆的时候会一直是上次登陆的用户信息
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            String oldCookie = cookieManager.getCookie(url);
            if (oldCookie != null)
            {
                Log.d("Nat: webView.syncCookieOutter.oldCookie",oldCookie);
            }
            //拼接cookie
            String newCookie = String.format("JSESSIONID=%s","INPUT YOUR JSESSIONID STRING");
            newCookie += String.format(";domain=%s","INPUT YOUR DOMAIN STRING");
            newCookie += String.format(";path=%s","INPUT YOUR PATH STRING");

            cookieManager.setCookie(url, newCookie);
            //这个方法和CookieSyncManager.createInstance(context)配对使用
            CookieSyncManager.getInstance().sync();
            String readCookie = cookieManager.getCookie(url);
            if (readCookie != null)
            {
                Log.d("Nat: webView.syncCookie.newCookie",readCookie);
            }
        }
        catch(Exception e)
        {
            Log.e("Nat: webView.syncCookie failed",e.toString());
        }
    }

    private void initWebViewSettings() {
        myWebView.getSettings().setAllowFileAccess(true);
//支持js
        myWebView.getSettings().setJavaScriptEnabled(true);
//不使用缓存:

        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAppCacheEnabled(true);
        // DOM storage and database storage are turned on for pages that keep state in localStorage
        // or in web databases.
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setDatabaseEnabled(true);
    }
}
