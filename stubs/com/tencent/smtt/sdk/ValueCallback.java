// Stand-in for Tencent X5 (com.tencent.tbs:tbssdk), whose served SDK reaches Tencent's servers when it
// starts (QbSdk.initX5Environment): the X5 API over the system android.webkit.WebView, as X5 runs when
// its own core is absent.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
