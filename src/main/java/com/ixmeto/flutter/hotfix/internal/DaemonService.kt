/*
 * Runs a service that triggers patch checks through XsHotFixEngine. While it exists, it listens
 * for connectivity changes: a default network callback on API 24 and up, a CONNECTIVITY_ACTION
 * receiver below that. When a network becomes available, it replaces any pending check with one
 * posted five seconds later on the main handler, and losing the network cancels the pending one.
 * The companion's start launches the service. polling arms an alarm timer with an intent carrying
 * ACTION_START_CHECK, and onStartCommand turns that intent into a check with isStartDaemon false.
 */
package com.ixmeto.flutter.hotfix.internal

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import com.ixmeto.flutter.hotfix.utils.Logger
import com.ixmeto.flutter.hotfix.utils.cancelAlarmTimer
import com.ixmeto.flutter.hotfix.utils.mainHandler
import com.ixmeto.flutter.hotfix.utils.setAlarmTimer

class DaemonService : Service() {

    private var connectivityManager: ConnectivityManager? = null
    private var netChangeReceiver: NetChangeReceiver? = null
    private var netChangeCallback: NetChangeCallback? = null
    /**
     * A single instance, so removeCallbacks can drop an earlier post before the next one is
     * queued; it checks with isStartDaemon true.
     */
    private val patchCheckTask = Runnable { XsHotFixEngine.checkUpdate(true) }

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "onCreate()")
        registerNetworkReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand() -> action=${intent?.action}")
        // Only the START_CHECK action runs a check; a plain start, or the null intent of a sticky
        // restart, only logs.
        if (ACTION_START_CHECK == intent?.action) {
            XsHotFixEngine.checkUpdate(false)
        }
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY
    }

    private fun registerNetworkReceiver() {
        try {
            connectivityManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                application.getSystemService(ConnectivityManager::class.java)
            } else {
                application.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
            }
            // The default-network callback needs API 24; older devices fall back to the deprecated
            // broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                netChangeCallback = NetChangeCallback()
                // netChangeCallback was assigned just above, so the !! cannot fail here.
                connectivityManager?.registerDefaultNetworkCallback(netChangeCallback!!)
            } else {
                netChangeReceiver = NetChangeReceiver()
                application.registerReceiver(netChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun unregisterNetworkReceiver() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The null checks skip unregistering when registration never got as far as
                // creating the listener.
                if (netChangeCallback != null) {
                    connectivityManager?.unregisterNetworkCallback(netChangeCallback!!)
                }
            } else {
                if (netChangeReceiver != null) {
                    application.unregisterReceiver(netChangeReceiver)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    inner class NetChangeCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            Logger.d(TAG, "network change -> onAvailable")
            mainHandler.removeCallbacks(patchCheckTask)
            // Example: three onAvailable calls within five seconds leave one check, which runs
            // 5000 ms after the last call.
            mainHandler.postDelayed(patchCheckTask, NETWORK_AVAILABLE_CHECK_DELAY)
        }

        override fun onUnavailable() {
            Logger.d(TAG, "network change -> onUnavailable")
            mainHandler.removeCallbacks(patchCheckTask)
        }

        override fun onLost(network: Network) {
            Logger.d(TAG, "network change -> onLost")
            mainHandler.removeCallbacks(patchCheckTask)
        }
    }

    inner class NetChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null context ends handling with no effect on the pending check.
            context ?: return
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val networkInfo: NetworkInfo? = manager?.activeNetworkInfo
            // With no active network at all, nothing is cancelled, so an already posted check
            // still runs.
            if (networkInfo != null) {
                if (networkInfo.isAvailable && networkInfo.isConnected) {
                    Logger.d(TAG, "network change -> connected")
                    mainHandler.removeCallbacks(patchCheckTask)
                    mainHandler.postDelayed(patchCheckTask, NETWORK_AVAILABLE_CHECK_DELAY)
                } else {
                    Logger.d(TAG, "network change -> disconnect")
                    mainHandler.removeCallbacks(patchCheckTask)
                }
            }
        }
    }

    companion object {
        private const val TAG = "DaemonService"
        private const val ACTION_START_CHECK = "hotfix.intent.action.START_CHECK"
        /**
         * 5 * 1000 = 5000 ms between a network becoming available and the check.
         */
        private const val NETWORK_AVAILABLE_CHECK_DELAY: Long = 5 * 1000L

        fun start() {
            try {
                // Any exception from startService is only logged, and the caller carries on.
                XsHotFixStarter.flutterApp.startService(Intent(XsHotFixStarter.flutterApp, DaemonService::class.java))
            } catch (e: Exception) {
                Logger.w(TAG, "start() -> exception=${e.message}")
            }
        }

        fun polling() {
            val intent = Intent(XsHotFixStarter.flutterApp, DaemonService::class.java)
            intent.action = ACTION_START_CHECK
            // Any timer for the same intent is cancelled before a new one is set with 5 * 60 *
            // 1000 = 300000 ms.
            cancelAlarmTimer(XsHotFixStarter.flutterApp, intent)
            setAlarmTimer(XsHotFixStarter.flutterApp, 5 * 60 * 1000L, intent)
        }
    }
}
