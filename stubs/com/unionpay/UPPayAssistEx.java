// Stand-in for UnionPay's payment control (UPPayAssistEx): it starts UnionPay's pay screen for a result,
// which comes back to the calling activity as the extra "pay_result". Billing: no UnionPay wallet is
// installed and every payment ends not paid ("fail"), unless a test's own call says otherwise.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class UPPayAssistEx {
    public static final int REQUEST_CODE = 10;
    private static boolean walletInstalled;
    private static String nextPayResult;

    /** A test's own call: whether the wallet app is installed. */
    public static void setWalletInstalled(boolean installed) {
        walletInstalled = installed;
    }

    /** A test's own call: the next payment's pay_result ("success", "fail", "cancel"). */
    public static void answerNext(String payResult) {
        nextPayResult = payResult;
    }

    public static boolean checkWalletInstalled(Context context) {
        return walletInstalled;
    }

    public static void startPay(Activity activity, String serviceProviderId, String systemProvider, String tradeNumber, String mode) {
        activity.startActivityForResult(new Intent(activity, PayActivity.class)
                .putExtra("tn", tradeNumber).putExtra("mode", mode), REQUEST_CODE);
    }

    /** UnionPay's pay screen: it ends at once with the payment's result. */
    public static class PayActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String payResult = nextPayResult != null ? nextPayResult : "fail";
            nextPayResult = null;
            setResult(RESULT_OK, new Intent().putExtra("pay_result", payResult));
            finish();
        }
    }
}
