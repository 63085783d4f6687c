// Stand-in for the UMS pppay network layer's SMS-code reply (billing; see request/ActionDispatcher).
package com.chinaums.pppay.net.action;

import com.chinaums.pppay.net.base.BaseResponse;

public class GetIdVerifySmsCodeAction {
    public static class Response extends BaseResponse {
    }
}
