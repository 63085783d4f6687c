package com.ixmeto.xs_push_plugin.util

import android.os.Build

/**
 * Tells the phone's ROM by its manufacturer.
 */
object RomUtil {

    fun isMiui(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    fun isOppo(): Boolean = Build.MANUFACTURER.equals("OPPO", ignoreCase = true)

    fun isVivo(): Boolean = Build.MANUFACTURER.equals("vivo", ignoreCase = true)
}
