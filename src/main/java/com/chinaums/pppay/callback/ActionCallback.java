package com.chinaums.pppay.callback;

import android.content.Context;

import com.chinaums.pppay.net.base.BaseResponse;

/**
 * Receives the reply of a request sent through ActionDispatcher. Errors and timeouts are ignored
 * unless a screen overrides them.
 */
public abstract class ActionCallback {
	public abstract void onSuccess(Context context, BaseResponse response);

	public void onError(Context context, String code, String msg, BaseResponse response) {
	}

	public void onTimeout(Context context) {
	}
}
