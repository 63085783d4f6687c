// Stand-in for the UMS pppay network layer's SMS-code request (billing; see request/ActionDispatcher).
package com.chinaums.pppay.net.action;

public class SmsCodeRequestAction {
    public static final String RISK_VERIFY_TYPE = "riskVerify";
    public String mobile;
    public String verifyType;
    public String keyId;
}
