// Stand-in for Tencent X5 (com.tencent.tbs:tbssdk), whose served SDK reaches Tencent's servers when it
// starts (QbSdk.initX5Environment): the X5 API over the system android.webkit.WebView, as X5 runs when
// its own core is absent.
// The settings go to the system WebView's settings; the plugin state, which the system WebView no longer
// has, is kept here.
package com.tencent.smtt.sdk;

public class WebSettings {
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;
    private final android.webkit.WebSettings system;
    /**
     * Only getPluginState reads this back; the system WebView never receives it, so setting it
     * changes nothing about how pages load in this stub.
     */
    private PluginState pluginState = PluginState.OFF;

    WebSettings(android.webkit.WebSettings system) {
        this.system = system;
    }

    public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS }

    public enum PluginState { ON, ON_DEMAND, OFF }

    public boolean getJavaScriptEnabled() { return system.getJavaScriptEnabled(); }
    public void setJavaScriptEnabled(boolean enabled) { system.setJavaScriptEnabled(enabled); }
    public boolean getUseWideViewPort() { return system.getUseWideViewPort(); }
    public void setUseWideViewPort(boolean use) { system.setUseWideViewPort(use); }
    public LayoutAlgorithm getLayoutAlgorithm() { return LayoutAlgorithm.valueOf(system.getLayoutAlgorithm().name()); }
    public void setLayoutAlgorithm(LayoutAlgorithm l) { system.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(l.name())); }
    public void setSupportZoom(boolean support) { system.setSupportZoom(support); }
    public boolean getBuiltInZoomControls() { return system.getBuiltInZoomControls(); }
    public void setBuiltInZoomControls(boolean enabled) { system.setBuiltInZoomControls(enabled); }
    public boolean getJavaScriptCanOpenWindowsAutomatically() { return system.getJavaScriptCanOpenWindowsAutomatically(); }
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) { system.setJavaScriptCanOpenWindowsAutomatically(flag); }
    public void setSupportMultipleWindows(boolean support) { system.setSupportMultipleWindows(support); }
    public boolean getAllowFileAccess() { return system.getAllowFileAccess(); }
    public void setAllowFileAccess(boolean allow) { system.setAllowFileAccess(allow); }
    public boolean getAllowContentAccess() { return system.getAllowContentAccess(); }
    public void setAllowContentAccess(boolean allow) { system.setAllowContentAccess(allow); }
    public boolean getDomStorageEnabled() { return system.getDomStorageEnabled(); }
    public void setDomStorageEnabled(boolean flag) { system.setDomStorageEnabled(flag); }
    public void setAppCacheEnabled(boolean flag) { system.setAppCacheEnabled(flag); }
    public void setAppCacheMaxSize(long size) { system.setAppCacheMaxSize(size); }
    public void setAppCachePath(String path) { system.setAppCachePath(path); }
    public void setDatabasePath(String path) { system.setDatabasePath(path); }
    public void setGeolocationEnabled(boolean flag) { system.setGeolocationEnabled(flag); }
    public void setGeolocationDatabasePath(String path) { system.setGeolocationDatabasePath(path); }
    public PluginState getPluginState() { return pluginState; }
    public void setPluginState(PluginState state) { pluginState = state; }
    public int getCacheMode() { return system.getCacheMode(); }
    public void setCacheMode(int mode) { system.setCacheMode(mode); }
    public boolean getBlockNetworkImage() { return system.getBlockNetworkImage(); }
    public void setBlockNetworkImage(boolean flag) { system.setBlockNetworkImage(flag); }
    public String getUserAgentString() { return system.getUserAgentString(); }
    public void setUserAgent(String ua) { system.setUserAgentString(ua); }
    public void setMixedContentMode(int mode) { system.setMixedContentMode(mode); }
}
