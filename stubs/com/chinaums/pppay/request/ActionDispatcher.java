// Stand-in for the UMS pppay network layer, which sends an action to UMS's payment servers and calls
// back with the reply. Billing: there is no UMS server here, so it keeps what it is sent and refuses
// every request (respCode "9999"), unless a test's own call (answerNext) sets the next reply's code.
package com.chinaums.pppay.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.chinaums.pppay.callback.ActionCallback;
import com.chinaums.pppay.net.base.BaseResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDispatcher {
    public enum ExecuteMode { SLOW }

    /** The actions sent, oldest first. */
    public static final List<Object> sent = new ArrayList<>();
    private static final Map<Class<?>, String> nextCodes = new HashMap<>();

    /** A test's own call: the next reply of this type carries respCode. */
    public static void answerNext(Class<? extends BaseResponse> type, String respCode) {
        nextCodes.put(type, respCode);
    }

    public static void send(Context context, Object action, ExecuteMode mode, Class<? extends BaseResponse> type, ActionCallback callback) {
        send(context, action, mode, type, false, callback);
    }

    /** The reply comes later, on the main thread. */
    public static void send(Context context, Object action, ExecuteMode mode, Class<? extends BaseResponse> type, boolean option, ActionCallback callback) {
        sent.add(action);
        BaseResponse response;
        try {
            response = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        String code = nextCodes.remove(type);
        response.respCode = code != null ? code : "9999";
        response.errMsg = code != null ? null : "refused: no UMS payment service";
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(context, response));
    }
}
