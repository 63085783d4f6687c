package com.chinaums.pppay;

import android.app.Activity;

import com.chinaums.pppay.model.PayOrderModel;

/**
 * Base of the pppay screens. They share the order that is being paid.
 */
public class BasicActivity extends Activity {
	public static PayOrderModel currentOrder = new PayOrderModel();
}
