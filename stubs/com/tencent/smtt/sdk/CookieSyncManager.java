// Stand-in for Tencent X5 (com.tencent.tbs:tbssdk), whose served SDK reaches Tencent's servers when it
// starts (QbSdk.initX5Environment): the X5 API over the system android.webkit.WebView, as X5 runs when
// its own core is absent.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieSyncManager {
    private static CookieSyncManager instance;

    public static synchronized CookieSyncManager createInstance(Context context) {
        if (instance == null) instance = new CookieSyncManager();
        return instance;
    }

    public static synchronized CookieSyncManager getInstance() {
        if (instance == null) throw new IllegalStateException("CookieSyncManager::createInstance() needs to be called first");
        return instance;
    }

    /** Writes the system WebView's cookies to storage. */
    public void sync() {
        CookieManager.getInstance().flush();
    }
}
