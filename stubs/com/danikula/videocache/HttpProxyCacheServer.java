// Stand-in for AndroidVideoCache's HttpProxyCacheServer (com.danikula:videocache, not on a registry):
// a video that was played once is played again from a disk copy. The first time, the player gets the
// video's own url while a copy is saved in the background.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class HttpProxyCacheServer {
    private final File cacheDir;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (file.isFile()) return Uri.fromFile(file).toString();
        new Thread(() -> {
            File part = new File(file.getPath() + ".part");
            try (InputStream in = new URL(url).openStream()) {
                cacheDir.mkdirs();
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                part.delete();
            }
        }, "video-cache").start();
        return url;
    }
}
