// Stand-in for the Getui push SDK's notification message (a notification shown, or clicked).
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String title, content, messageId, taskId;

    public GTNotificationMessage(String title, String content, String messageId, String taskId) {
        this.title = title;
        this.content = content;
        this.messageId = messageId;
        this.taskId = taskId;
    }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public String getMessageId() { return messageId; }

    public String getTaskId() { return taskId; }
}
