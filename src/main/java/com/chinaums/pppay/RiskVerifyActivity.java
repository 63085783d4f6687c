/*
 * Runs the SMS check that a quick payment goes through after a risk check, then submits the
 * payment. onCreate reads keyId, pageFrom and the extra_args bundle, binds the views and requests
 * an SMS code at once; the resend button repeats that request. The next button validates the code
 * and sends a QuickPayRequestAction. QuickPayResultCallback handles the reply, reading pageFrom
 * and finishing this screen.
 */
package com.chinaums.pppay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinaums.pppay.callback.ActionCallback;
import com.chinaums.pppay.model.CommonConstants;
import com.chinaums.pppay.model.PayOrderModel;
import com.chinaums.pppay.net.action.GetIdVerifySmsCodeAction;
import com.chinaums.pppay.net.action.RemoteQuickPayAction;
import com.chinaums.pppay.net.action.QuickPayRequestAction;
import com.chinaums.pppay.net.action.SmsCodeRequestAction;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.request.ActionDispatcher;
import com.chinaums.pppay.request.ActionDispatcher.ExecuteMode;
import com.chinaums.pppay.util.CommonUtil;
import com.chinaums.pppay.util.TimerButton;
import com.chinaums.pppay.util.ToastUtil;

/**
 * 快捷支付风控短信验证码界面
 *
 */
public class RiskVerifyActivity extends BasicActivity implements android.view.View.OnClickListener {
	private ImageView returnButton;
	private TextView promptText;
	private TextView titleText;
	private TimerButton countdownButton;
	EditText verifyCodeInput;
	Button nextButton;

	/**
	 * Replaced in onCreate by the inherited currentOrder; its payMode must be non-null when next
	 * is pressed.
	 */
	private PayOrderModel orderInfo = new PayOrderModel();

	private String verifyCode;
	private String umsOrderId = "";
	private String merchantId = "";

	/**
	 * Name of the calling screen, empty when absent; QuickPayResultCallback compares it with the
	 * password and SMS-code screen names.
	 */
	protected String pageFrom;

	/**
	 * Sent with each SMS request; empty when the intent has no keyId.
	 */
	protected String keyId;

	/**
	 * 发送短信验证码请求
	 */
	private void sendVerifySmsCode() {
		SmsCodeRequestAction action = new SmsCodeRequestAction();

		action.mobile = CommonConstants.mobile;
		action.verifyType = SmsCodeRequestAction.RISK_VERIFY_TYPE;
		action.keyId = keyId;

		ActionDispatcher.send(this, action, ExecuteMode.SLOW,
				GetIdVerifySmsCodeAction.Response.class, new ActionCallback() {

					@Override
					public void onSuccess(Context activity, final BaseResponse response) {
						GetIdVerifySmsCodeAction.Response responseInfo = (GetIdVerifySmsCodeAction.Response) response;
						if (responseInfo.respCode.equals("0000")) {
							// Only a "0000" reply starts the resend countdown, which gets 60 and
							// the code input.
							countdownButton.startCountdown(RiskVerifyActivity.this, 60, verifyCodeInput, null);
							ToastUtil.show(activity,
									activity.getResources().getString(R.string.ppplugin_getsmscode_ok_prompt));

						} else {
							// A failed reply without errMsg shows nothing.
							if (!TextUtils.isEmpty(responseInfo.errMsg)) {
								ToastUtil.show(activity, responseInfo.errMsg);
							}
						}
					}

					@Override
					public void onError(Context activity, String code, String msg, BaseResponse response) {
						ToastUtil.show(activity, msg);
					}

					@Override
					public void onTimeout(Context activity) {
						ToastUtil.show(activity, activity.getResources().getString(R.string.connect_timeout));
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.uptl_return) {
			finish();
		} else if (v.getId() == R.id.ppplugin_get_verifycode_again_btn) {
			Toast.makeText(this, "开始倒计时", Toast.LENGTH_SHORT).show();
			sendVerifySmsCode();
		} else if (v.getId() == R.id.ppplugin_input_verifycode_btn_next) {

			// The watcher inserts space separators while typing, so spaces are removed before the
			// code is checked and sent.
			verifyCode = verifyCodeInput.getText().toString().trim().replace(" ", "");
			if (TextUtils.isEmpty(verifyCode)) {
				ToastUtil.show(this, getResources().getString(R.string.ppplugin_verifycode_empty_prompt));
				return;
			}

			// checkVerifyCode is called with 6; when it returns false no payment request is sent.
			if (!CommonUtil.checkVerifyCode(RiskVerifyActivity.this, verifyCode, 6)) {
				return;
			}

			QuickPayRequestAction action = new QuickPayRequestAction();

			action.msgType = "21000189";
			// "9" pays from the global account number with no card id; "8" and every other value
			// send the order's card and account, differing only in payType (42 versus 36).
			if (orderInfo.payMode.equals("9")) {
				action.payAccountId = CommonConstants.accountNo;
				action.payType = "37";
			} else if (orderInfo.payMode.equals("8")) {
				action.cardId = orderInfo.cardId;
				action.payAccountId = orderInfo.accountId;
				action.payType = "42";
			} else {
				action.cardId = orderInfo.cardId;
				action.payAccountId = orderInfo.accountId;
				action.payType = "36";
			}
			action.mobile = CommonConstants.mobile;
			action.bindMobile = CommonConstants.mobile;
			// The same code fills verifyCode and smsCode, and the global mobile fills all three
			// mobile fields.
			action.verifyCode = verifyCode;
			action.accountNo = CommonConstants.accountNo;
			action.amount = orderInfo.amount;
			action.orderId = umsOrderId;
			action.merchantId = merchantId;
			action.payerMobile = CommonConstants.mobile;
			action.smsCode = verifyCode;

			// The reply is parsed as RemoteQuickPayAction.Response and handed to
			// QuickPayResultCallback.
			ActionDispatcher.send(this, action, ExecuteMode.SLOW, RemoteQuickPayAction.Response.class, true,
					new QuickPayResultCallback(this));
		}
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_risk_verify);
		orderInfo = currentOrder;
		Intent intent = getIntent();

		keyId = intent.hasExtra("keyId") ? intent.getStringExtra("keyId") : "";

		if (intent.hasExtra("password")) {
			intent.getStringExtra("password");
		}

		pageFrom = intent.hasExtra("pageFrom") ? intent.getStringExtra("pageFrom") : "";

		// The intent must carry an extra_args bundle; its umsOrderId and merchantId go into every
		// payment request.
		Bundle argsBundle = intent.getBundleExtra("extra_args");
		umsOrderId = argsBundle.getString("umsOrderId");
		merchantId = argsBundle.getString("merchantId");
		argsBundle.getString("merchantUserId");
		argsBundle.getString("notifyUrl", "");
		argsBundle.getString("appendMemo");
		argsBundle.getString("timeOut");

		titleText = (TextView) findViewById(R.id.uptl_title);
		titleText.getPaint().setFakeBoldText(true);
		titleText.setTextSize(16);
		titleText.setText(R.string.ppplugin_input_smscode_title);

		returnButton = (ImageView) findViewById(R.id.uptl_return);
		returnButton.setVisibility(View.VISIBLE);
		returnButton.setOnClickListener(this);

		promptText = (TextView) findViewById(R.id.ppplugin_input_verifycode_prompt);
		promptText.setText(getResources().getString(R.string.ppplugin_smsphone_prompt_left)
				+ CommonUtil.formatPhone(CommonConstants.mobile)
				+ getResources().getString(R.string.ppplugin_smsphone_prompt_right));

		countdownButton = (TimerButton) findViewById(R.id.ppplugin_get_verifycode_again_btn);
		countdownButton.setOnClickListener(this);

		verifyCodeInput = (EditText) findViewById(R.id.ppplugin_input_verifycode);
		verifyCodeInput.addTextChangedListener(new VerifyCodeTextWatcher(this));

		nextButton = (Button) findViewById(R.id.ppplugin_input_verifycode_btn_next);
		nextButton.setOnClickListener(this);
		// Starts disabled; VerifyCodeTextWatcher enables it once the input has text.
		nextButton.setClickable(false);
		nextButton.setBackgroundResource(R.drawable.button_initail);

		// A code is requested as soon as the screen opens, before any tap.
		sendVerifySmsCode();

	}

}
