// Stand-in for CacheWebView's interceptor (ren.yale.android:cachewebviewlib, not on a registry): keeps a
// disk copy of the static files that a web page loads (scripts, styles, images, fonts) and answers
// later requests for them from it. Pages themselves, and requests other than GET, load as usual.
package ren.yale.android.cachewebviewlib;

import android.app.Application;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private static final List<String> STATIC_EXTENSIONS =
            Arrays.asList("js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2", "ttf");

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        if (!"GET".equalsIgnoreCase(request.getMethod()) || !STATIC_EXTENSIONS.contains(extension)
                || !url.startsWith("http")) {
            return null;
        }
        try {
            File file = new File(cacheDir(), Integer.toHexString(url.hashCode()) + "_" + url.length() + "." + extension);
            if (!file.isFile()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) return null;
                File part = new File(file.getPath() + ".part");
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension), null,
                    new FileInputStream(file));
        } catch (IOException | ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The library takes its cache settings from init with a builder; this stub has no init and
     * finds the Application through ActivityThread instead.
     */
    private static File cacheDir() throws ReflectiveOperationException {
        Application app = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        File dir = new File(app.getCacheDir(), "CacheWebViewCache");
        dir.mkdirs();
        return dir;
    }
}
