/*
 * Forwards each Getui SDK callback one-to-one to the XsPushBridge singleton and keeps no state of
 * its own.
 */
package com.ixmeto.xs_push_plugin.service

import android.content.Context
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.ixmeto.xs_push_plugin.XsPushBridge

/**
 * Receives the Getui push SDK's callbacks (registered in AndroidManifest.xml) and hands each one to
 * XsPushBridge, which sends it to Dart.
 */
class XsPushIntentService : GTIntentService() {

    /**
     * The pid of the SDK's service process is passed on as is.
     */
    override fun onReceiveServicePid(context: Context, pid: Int) {
        XsPushBridge.getInstance().onReceiveServicePid(pid)
    }

    override fun onReceiveClientId(context: Context, clientid: String) {
        XsPushBridge.getInstance().onReceiveClientId(clientid)
    }

    /**
     * Pass-through messages are the only callback that also hands the Context to the bridge; the
     * other callbacks drop it.
     */
    override fun onReceiveMessageData(context: Context, message: GTTransmitMessage?) {
        XsPushBridge.getInstance().onReceiveMessageData(context, message)
    }

    /**
     * Gives the bridge the SDK's connection state as a plain Boolean.
     */
    override fun onReceiveOnlineState(context: Context, online: Boolean) {
        XsPushBridge.getInstance().onReceiveOnlineState(online)
    }

    override fun onReceiveCommandResult(context: Context, message: GTCmdMessage?) {
        XsPushBridge.getInstance().onReceiveCommandResult(message)
    }

    override fun onNotificationMessageArrived(context: Context, message: GTNotificationMessage?) {
        XsPushBridge.getInstance().onNotificationMessageArrived(message)
    }

    /**
     * Only clicks on notifications the SDK shows itself arrive here. Vendor-channel clicks reach
     * the bridge through RouteActivity, which calls another onNotificationMessageClicked with a
     * null message and its own msgId, pushType and payload.
     */
    override fun onNotificationMessageClicked(context: Context, message: GTNotificationMessage?) {
        XsPushBridge.getInstance().onNotificationMessageClicked(message)
    }
}
