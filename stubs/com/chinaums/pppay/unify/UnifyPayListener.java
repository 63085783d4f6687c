// Stand-in for UMS UnifyPay's result listener (billing; see UnifyPayPlugin).
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
