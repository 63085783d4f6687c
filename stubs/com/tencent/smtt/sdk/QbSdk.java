// Stand-in for Tencent X5 (com.tencent.tbs:tbssdk), whose served SDK reaches Tencent's servers when it
// starts (QbSdk.initX5Environment): the X5 API over the system android.webkit.WebView, as X5 runs when
// its own core is absent.
// There is no X5 core to load or download here: initialisation reports that the system WebView is used,
// and the file reader hands the file to the app that views its type.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.util.HashMap;

public class QbSdk {
    private static boolean downloadWithoutWifi;

    public static void setDownloadWithoutWifi(boolean enabled) {
        downloadWithoutWifi = enabled;
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback == null) return;
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }

    /** The version of the loaded X5 core: 0, none. */
    public static int getTbsVersion(Context context) {
        return 0;
    }

    /** Opens the file in the viewer that the system has for its type; returns 0 when one was started, -1 if not. */
    public static int openFileReader(Context context, String filePath, HashMap<String, String> settings,
            ValueCallback<String> callback) {
        File file = new File(filePath);
        if (!file.isFile()) return -1;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) return -1;
        context.startActivity(intent);
        return 0;
    }

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }
}
