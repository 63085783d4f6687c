package com.chinaums.pppay.util;

import android.content.Context;
import android.text.TextUtils;

import com.chinaums.pppay.R;

public class CommonUtil {
	/**
	 * True for a code of exactly length digits. Otherwise it tells the user and returns false.
	 */
	public static boolean checkVerifyCode(Context context, String code, int length) {
		if (code != null && code.length() == length && TextUtils.isDigitsOnly(code)) {
			return true;
		}
		ToastUtil.show(context, context.getString(R.string.ppplugin_verifycode_invalid_prompt, length));
		return false;
	}

	/**
	 * Masks the middle of a phone number: "13812345678" gives "138****5678".
	 */
	public static String formatPhone(String phone) {
		if (isEmpty(phone) || phone.length() < 7) {
			return phone == null ? "" : phone;
		}
		return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
