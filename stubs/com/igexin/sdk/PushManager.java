// Stand-in for the Getui push SDK's PushManager (com.igexin.sdk): a push service, which can't be had
// here. It keeps what its callers set (push turned on or off, the debug logger, the badge number), gives
// the device a client id when it is first initialised, and hands the app's Getui intent service (the
// GTIntentService subclass that the manifest registers) what the push service sends: on each initialise
// the service pid, the client id and the online state; command results; and, from the push server's
// side (sendTransmission, sendNotification: the example and the tests call them), messages and
// notifications with their clicks. While push is turned off nothing is delivered.
package com.igexin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private String clientId;
    private boolean turnedOn;
    private int badgeNum;
    private int sequence;
    private IUserLoggerInterface logger;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        log("initialize");
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            turnedOn = true;
        }
        deliver(context, (service) -> service.onReceiveServicePid(context, Process.myPid()));
        deliver(context, (service) -> service.onReceiveClientId(context, clientId));
        deliver(context, (service) -> service.onReceiveOnlineState(context, true));
    }

    public String getClientid(Context context) {
        return clientId;
    }

    public void turnOnPush(Context context) {
        log("turnOnPush");
        turnedOn = true;
        deliver(context, (service) -> service.onReceiveOnlineState(context, true));
        deliver(context, (service) -> service.onReceiveCommandResult(context, new GTCmdMessage("turnOnPush")));
    }

    public void turnOffPush(Context context) {
        log("turnOffPush");
        deliver(context, (service) -> service.onReceiveCommandResult(context, new GTCmdMessage("turnOffPush")));
        deliver(context, (service) -> service.onReceiveOnlineState(context, false));
        turnedOn = false;
    }

    public boolean isPushTurnedOn(Context context) {
        return turnedOn;
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        this.logger = logger;
    }

    /** Logs, through the debug logger, which intent service the manifest registers. */
    public void checkManifest(Context context) {
        ServiceInfo info = intentService(context);
        log(info == null ? "checkManifest: no GTIntentService in the manifest" : "checkManifest: intent service " + info.name);
    }

    public void setHwBadgeNum(Context context, int badgeNum) {
        this.badgeNum = badgeNum;
        log("setHwBadgeNum " + badgeNum);
    }

    /** The push server sends a transmitted message whose payload is this text. */
    public void sendTransmission(Context context, String payload) {
        String taskId = "task-" + (++sequence);
        String appId = null;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (app.metaData != null) appId = app.metaData.getString("GETUI_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            log("sendTransmission: " + e);
        }
        GTTransmitMessage message = new GTTransmitMessage(payload.getBytes(StandardCharsets.UTF_8), taskId,
                clientId + "-" + sequence, taskId + "-payload", appId, clientId, context.getPackageName());
        deliver(context, (service) -> service.onReceiveMessageData(context, message));
    }

    /** The push server shows a notification; when clicked is true, the user then clicks it. */
    public void sendNotification(Context context, String title, String content, boolean clicked) {
        String taskId = "task-" + (++sequence);
        GTNotificationMessage message = new GTNotificationMessage(title, content, clientId + "-" + sequence, taskId);
        deliver(context, (service) -> service.onNotificationMessageArrived(context, message));
        if (clicked) deliver(context, (service) -> service.onNotificationMessageClicked(context, message));
    }

    private void deliver(Context context, Consumer<GTIntentService> callback) {
        if (clientId == null || !turnedOn) {
            log("not delivered: push is " + (clientId == null ? "not initialized" : "turned off"));
            return;
        }
        ServiceInfo info = intentService(context);
        if (info == null) return;
        try {
            callback.accept((GTIntentService) Class.forName(info.name).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            log("not delivered: " + e);
        }
    }

    private ServiceInfo intentService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                if (GTIntentService.class.isAssignableFrom(Class.forName(info.name))) return info;
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            log("intent service: " + e);
        }
        return null;
    }

    private void log(String message) {
        if (logger != null) logger.log(message);
    }
}
