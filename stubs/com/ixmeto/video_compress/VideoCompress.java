// Stand-in for the video compressor com.ixmeto.video_compress, which needs the device's video codecs:
// without a codec the video cannot be re-encoded, so the "compressed" file is a copy of the source.
package com.ixmeto.video_compress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoCompress {
    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        new Thread(() -> {
            listener.onStart();
            try {
                Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                listener.onProgress(100f);
                listener.onSuccess();
            } catch (Exception e) {
                listener.onFail();
            }
        }, "video-compress").start();
    }

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }
}
