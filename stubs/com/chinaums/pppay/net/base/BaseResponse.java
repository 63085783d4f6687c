// Stand-in for the UMS pppay network layer's response base (billing; see request/ActionDispatcher).
package com.chinaums.pppay.net.base;

public class BaseResponse {
    public String respCode;
    public String errMsg;
}
