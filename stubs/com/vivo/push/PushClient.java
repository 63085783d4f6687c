// Stand-in for the vivo push SDK's PushClient (com.vivo.push), the vendor push channel of vivo devices,
// which can't be had here. It keeps what its callers set: initialised, push turned on (which gives the
// device a registration id); it supports push only on a vivo device.
package com.vivo.push;

import android.content.Context;
import android.os.Build;
import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private boolean initialized;
    private String regId;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    /** Turns push on; the state is 0 when done, 1 when the client was not initialised first. */
    public void turnOnPush(IPushActionListener listener) {
        if (initialized && regId == null) regId = UUID.randomUUID().toString().replace("-", "");
        listener.onStateChanged(initialized ? 0 : 1);
    }

    public String getRegId() {
        return regId;
    }

    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
