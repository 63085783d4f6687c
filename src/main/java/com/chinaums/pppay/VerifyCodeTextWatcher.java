/*
 * Watches the verification-code input and enables the next button only while there is text. It
 * also rewrites the text with the space separators from FormatUtil and restores the cursor.
 * beforeTextChanged saves the cursor position, and onTextChanged records where the change began
 * and how long it was, for afterTextChanged to use.
 */
package com.chinaums.pppay;

import android.text.Editable;
import android.text.TextWatcher;

import com.chinaums.pppay.util.FormatUtil;

final class VerifyCodeTextWatcher implements TextWatcher {
	
	final RiskVerifyActivity activity;
	
/**
 * Last string written back, which lets afterTextChanged skip the call caused by its own setText.
 */
String lastFormatted;
	
	int changeStart;
    int changeCount;
    
    VerifyCodeTextWatcher (RiskVerifyActivity activity) {
        this.activity = activity;
    }
	
	@Override
	public void afterTextChanged(Editable s) {
		String inputStr = s.toString().trim();
		int verifyCodeLenth = inputStr.length();
		
		// Uses the trimmed text, so input of only spaces keeps the button disabled.
		if (verifyCodeLenth <= 0) {
			activity.nextButton.setClickable(false);
			activity.nextButton.setBackgroundResource(R.drawable.button_initail);
		} else {
			activity.nextButton.setClickable(true);
			activity.nextButton.setBackgroundResource(R.drawable.bg_shape_btn_rounded_rect_red_selector);
		}
		
		
		String format = s.toString();// 获取当前输入框的内容
        // The setText below re-enters this watcher with lastFormatted, and this check ends that
        // nested call.
        if (lastFormatted != null && lastFormatted.equals(format)) {// 如果上次格式化的字符串和当前获取到的一致，就直接返回
            return;
        }
        lastFormatted = FormatUtil.addSeparator(format, 3, 3, ' ');// 格式化
        if (!lastFormatted.equals(format)) {// 如果格式化之后的字符串跟当前获取的字符串不一样
            activity.verifyCodeInput.setText(lastFormatted);// 就重新设置获取到的字符串
            // setText runs onTextChanged again, so changeStart and changeCount now describe that
            // replacement.
            if (changeStart == 0) {// 如果是从第一个字符开始变化的
                if (s.length() == changeCount - 1) {// 如果当前字符长度比新增字符数少一
                    activity.verifyCodeInput.setSelection(lastFormatted.length());// 把光标放到末尾
                } else if (s.length() == changeCount) {// 如果当前字符长度等于新增字符数
                	activity.verifyCodeInput.setSelection(selectionBeforeChange);// 那么把光标放到原来位置
                }
            }
        }
	}

	int selectionBeforeChange;//在编辑框内容变化前，光标所在的位置
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		selectionBeforeChange = activity.verifyCodeInput.getSelectionStart();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        changeStart = start;// 把起始位置变成全局变量用于判断
        changeCount = count;// 同上
	}
}
