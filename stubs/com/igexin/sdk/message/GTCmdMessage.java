// Stand-in for the Getui push SDK's command result: which command of PushManager (the stand-in) ran.
package com.igexin.sdk.message;

public class GTCmdMessage {
    private final String action;

    public GTCmdMessage(String action) {
        this.action = action;
    }

    public String getAction() { return action; }
}
