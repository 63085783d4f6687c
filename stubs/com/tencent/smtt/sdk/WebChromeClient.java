// Stand-in for Tencent X5 (com.tencent.tbs:tbssdk), whose served SDK reaches Tencent's servers when it
// starts (QbSdk.initX5Environment): the X5 API over the system android.webkit.WebView, as X5 runs when
// its own core is absent.
package com.tencent.smtt.sdk;

import android.net.Uri;

public class WebChromeClient {
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        return false;
    }

    public abstract static class FileChooserParams {
    }
}
