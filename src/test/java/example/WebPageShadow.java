// Test-side stand-in for the device's WebView renderer, which Robolectric's WebView does not have: a
// page load asks the WebViewClient for the page as a renderer does (onPageStarted, shouldInterceptRequest
// for the main frame, onPageFinished), and the scripts that the app sends to the page are kept and told
// to the listener. The page's own scripts do not run.
package example;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebPageShadow extends ShadowWebView {
    /** Told of each page served by the app (url, body) and each script sent to a page (null, script). */
    public static volatile Listener listener;
    public final List<String> scripts = new ArrayList<>();
    public String servedPage;
    @RealObject private WebView webView;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("javascript:")) new Handler(Looper.getMainLooper()).post(() -> load(url));
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String sent = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
        scripts.add(sent);
        if (listener != null) listener.onPage(null, sent);
    }

    private void load(String url) {
        WebViewClient client = getWebViewClient();
        if (client == null) return;
        client.onPageStarted(webView, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(webView, mainFrame(url));
        servedPage = response == null ? null : read(response.getData());
        if (servedPage != null && listener != null) listener.onPage(url, servedPage);
        client.onPageFinished(webView, url);
    }

    private static String read(InputStream in) {
        try (InputStream data = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            data.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public interface Listener {
        void onPage(String url, String text);
    }
}
