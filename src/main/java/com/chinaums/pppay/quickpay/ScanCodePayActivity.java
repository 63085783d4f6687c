package com.chinaums.pppay.quickpay;

import com.chinaums.pppay.BasicActivity;

/**
 * 扫码支付界面. isRemotePay is set when another app started the payment; its result then goes back
 * to that app.
 */
public class ScanCodePayActivity extends BasicActivity {
	public static boolean isRemotePay;
}
