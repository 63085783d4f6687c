// Stand-in for Tencent X5 (com.tencent.tbs:tbssdk), whose served SDK reaches Tencent's servers when it
// starts: this is the X5 API over the system android.webkit.WebView (see sdk/WebView).
package com.tencent.smtt.export.external.interfaces;

public interface WebResourceError {
    int getErrorCode();

    CharSequence getDescription();
}
