// Stand-in for the Getui push SDK's transmitted (pass-through) message, as PushManager (the stand-in)
// hands it to the app's GTIntentService.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final byte[] payload;
    private final String taskId, messageId, payloadId, appid, clientId, pkgName;

    public GTTransmitMessage(byte[] payload, String taskId, String messageId, String payloadId, String appid,
                             String clientId, String pkgName) {
        this.payload = payload;
        this.taskId = taskId;
        this.messageId = messageId;
        this.payloadId = payloadId;
        this.appid = appid;
        this.clientId = clientId;
        this.pkgName = pkgName;
    }

    public byte[] getPayload() { return payload; }

    public String getTaskId() { return taskId; }

    public String getMessageId() { return messageId; }

    public String getPayloadId() { return payloadId; }

    public String getAppid() { return appid; }

    public String getClientId() { return clientId; }

    public String getPkgName() { return pkgName; }
}
