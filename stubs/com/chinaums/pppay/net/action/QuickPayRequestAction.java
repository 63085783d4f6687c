// Stand-in for the UMS pppay network layer's quick-pay request (billing; see request/ActionDispatcher).
package com.chinaums.pppay.net.action;

public class QuickPayRequestAction {
    public String msgType;
    public String payAccountId;
    public String payType;
    public String cardId;
    public String mobile;
    public String bindMobile;
    public String verifyCode;
    public String accountNo;
    public String amount;
    public String orderId;
    public String merchantId;
    public String payerMobile;
    public String smsCode;
}
