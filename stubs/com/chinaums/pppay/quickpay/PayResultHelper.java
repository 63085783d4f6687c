// Stand-in for the UMS pppay SDK's link back to the app that asked for a remote payment (an AIDL call).
// Billing: no such app is bound here, so there is no one to send the result to.
package com.chinaums.pppay.quickpay;

import android.os.Bundle;
import android.os.RemoteException;

public class PayResultHelper {
    public static void sendResult(Bundle result) throws RemoteException {
    }
}
