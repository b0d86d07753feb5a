/*
 * Singleton that passes each call straight to the WebView CookieManager and keeps no state of its
 * own.
 */
package com.dalretia.jdqd.cookie;

import android.webkit.CookieManager;

/**
 * The app's handle on the WebView cookie store.
 */
public class MyCookieManager {
    private static final MyCookieManager INSTANCE = new MyCookieManager();

    public static MyCookieManager getInstance() {
        return INSTANCE;
    }

    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public void removeAllCookie() {
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * The value is one cookie in Set-Cookie header form for that URL, so each cookie needs its own
     * call.
     */
    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }

    /**
     * Returns null when the store holds no cookie for the URL.
     */
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
