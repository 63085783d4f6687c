// Stand-in for UMS UnifyPay's payment request (billing; see UnifyPayPlugin): the payment channel's code
// and the order data as JSON text.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
