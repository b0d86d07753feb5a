/*
 * Singleton whose only job is flushing the WebView cookie store to disk; both getInstance forms
 * return the same object.
 */
package com.dalretia.jdqd.cookie;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Writes the WebView cookie store's pending changes to storage.
 */
public class MyCookieSyncManager {
    private static final MyCookieSyncManager INSTANCE = new MyCookieSyncManager();

    /**
     * The context is ignored.
     */
    public static MyCookieSyncManager getInstance(Context context) {
        return INSTANCE;
    }

    public static MyCookieSyncManager getInstance() {
        return INSTANCE;
    }

    public void flush() {
        CookieManager.getInstance().flush();
    }
}
