// Stand-in for the Xiaomi MiPush SDK's MiPushClient (com.xiaomi.mipush.sdk), the vendor push channel of
// MIUI devices, which can't be had here. The code only reads the registration id; nothing in the app registers
// with MiPush, so there is none.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static String getRegId(Context context) {
        return null;
    }
}
