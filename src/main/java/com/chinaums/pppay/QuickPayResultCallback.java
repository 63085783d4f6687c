/*
 * Handles the reply to the quick-pay request from the risk SMS verification screen. A reply code
 * other than "0000" is shown as a toast and the screen stays open. On success it reports the
 * result through PayResultHelper when a remote payment is running, then finishes the screen with
 * result 100.
 */
package com.chinaums.pppay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.chinaums.pppay.net.action.RemoteQuickPayAction;
import com.chinaums.pppay.net.base.BaseResponse;
import com.chinaums.pppay.quickpay.PayResultHelper;
import com.chinaums.pppay.quickpay.ScanCodePayActivity;
import com.chinaums.pppay.util.CommonUtil;
import com.chinaums.pppay.util.ToastUtil;

final class QuickPayResultCallback extends com.chinaums.pppay.callback.ActionCallback {
	
	/**
	 * Screen whose pageFrom, resources and lifecycle this callback drives.
	 */
	final RiskVerifyActivity activity;

	QuickPayResultCallback(RiskVerifyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(final Context fragment, BaseResponse response) {
		RemoteQuickPayAction.Response responseInfo = (RemoteQuickPayAction.Response) response;
		if (!responseInfo.respCode.equals("0000")) {
			ToastUtil.show(fragment, responseInfo.respCode);
			return;
		}

		if (ScanCodePayActivity.isRemotePay) {
			Bundle bundle = new Bundle();
			bundle.putString("errCode", "0000");
			bundle.putString("errInfo",
					activity.getResources().getString(R.string.param_success));
			try {
				// If sendResult throws RemoteException, the remaining steps are skipped, so no
				// result is set and the screen stays open.
				PayResultHelper.sendResult(bundle);
				if (!CommonUtil.isEmpty(activity.pageFrom)) {
					// 从设置支付密码或短信验证界面进入时，成功后跳转到绑卡界面
					if (SetPasswordActivity.class.getSimpleName().equals(activity.pageFrom)
							|| VerifySmsCodeActivity.class.getSimpleName().equals(
									activity.pageFrom)) {
						Intent intent = new Intent(activity,
								AddCardActivity.class);
						intent.putExtra("isFinishCurPage", true);
						// CLEAR_TOP reuses an add-card screen already in the task and closes the
						// screens above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
					}
				}

				activity.setResult(100);
				activity.finish();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			activity.setResult(100);
			activity.finish();
		}
	}
}
