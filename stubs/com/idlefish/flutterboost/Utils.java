// Stand-in for FlutterBoost 1.x (part of the Flutter host; no registry serves it): its URL helper.
package com.idlefish.flutterboost;

import android.net.Uri;
import java.util.Map;

public class Utils {
    /** The url with each parameter appended as a query pair: "page" and {a:1} give "page?a=1". */
    public static String assembleUrl(String url, Map<String, Object> urlParams) {
        if (urlParams == null || urlParams.isEmpty()) return url;
        StringBuilder builder = new StringBuilder(url);
        for (Map.Entry<String, Object> entry : urlParams.entrySet()) {
            builder.append(builder.indexOf("?") < 0 ? '?' : '&')
                    .append(Uri.encode(entry.getKey())).append('=')
                    .append(Uri.encode(String.valueOf(entry.getValue())));
        }
        return builder.toString();
    }
}
