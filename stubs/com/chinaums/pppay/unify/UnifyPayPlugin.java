// Stand-in for UMS UnifyPay, which hands a payment to the Alipay or UnionPay wallet app and reports to
// its listener how the payment ended. Billing: there is no wallet app here, so every payment ends not
// paid, unless a test's own call (answerNext) sets the next answer.
package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnifyPayPlugin {
    private static UnifyPayPlugin instance;
    private static String[] nextAnswer;
    private UnifyPayListener listener;

    public static UnifyPayPlugin getInstance(Context context) {
        if (instance == null) instance = new UnifyPayPlugin();
        return instance;
    }

    /** A test's own call: how the next payment ends. */
    public static void answerNext(String resultCode, String resultInfo) {
        nextAnswer = new String[]{resultCode, resultInfo};
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    /** The wallet answers later, on the main thread. */
    public void sendPayRequest(UnifyPayRequest request) {
        String[] answer = nextAnswer != null ? nextAnswer : new String[]{"9999", "not paid: no wallet app"};
        nextAnswer = null;
        UnifyPayListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> target.onResult(answer[0], answer[1]));
    }
}
