/*
 * Exercises the payment plugin's xs_payment_plugin channel on a Flutter engine attached to a
 * Robolectric FlutterActivity, with send() acting as the Dart side. Every payRequest reply is a
 * JSON string shaped like answer(): code 0 for paid, -2 for cancelled and -1 for failure or bad
 * input, plus a message and the channel as sent. UnifyPayPlugin and UPPayAssistEx are primed with
 * answerNext before a payment. A UNIONPAY request replies only after returnFromPayScreen hands the
 * pay screen's result back to the activity.
 */
package com.ixmeto.payment.xs_payment_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.unionpay.UPPayAssistEx;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class XsPaymentPluginTest {
    private static final String ORDER = "{\"orderId\":\"A-1\"}";
    private DartExecutor dart;
    /**
     * The activity that payments start their screens from, for result; returnFromPayScreen reads
     * and answers on it.
     */
    private Activity activity;

    @Before
    public void attach() {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        GeneratedPluginRegistrant.registerWith(engine);
        activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        // Without the attachment the plugin has no activity to start pay screens from or to
        // receive their results.
        engine.getPlugins().attachToActivity(activity);
        dart = engine.getDartExecutor();
    }

    @Test
    public void getPlatformVersion() {
        assertEquals("Android " + Build.VERSION.RELEASE, reply(send("getPlatformVersion", null)));
    }

    /**
     * Trace: with nothing installed, all three channels answer false. Then ALP is found through an
     * app that can view the startApp URI, WXP through an installed package and UNIONPAY through
     * the wallet flag, and mixed case still matches. An unknown name stays false. The flag is
     * static state, so finally resets it for the next test.
     */
    @Test
    public void checkAppInstalledAsksByChannelNameIgnoringCase() {
        for (String channel : new String[]{"ALP", "WXP", "UNIONPAY"}) assertEquals(false, reply(send("checkAppInstalled", channel)));
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.alipay.example";
        alipay.activityInfo.name = "com.alipay.example.Pay";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        packages.installPackage(wechat);
        UPPayAssistEx.setWalletInstalled(true);
        try {
            for (String channel : new String[]{"alp", "WXP", "UnionPay"}) assertEquals(true, reply(send("checkAppInstalled", channel)));
            assertEquals(false, reply(send("checkAppInstalled", "PAYPAL")));
        } finally {
            UPPayAssistEx.setWalletInstalled(false);
        }
    }

    /**
     * With no answer primed, ALP fails with the no-wallet message. Result code 0000 gives 0 and
     * 1000 gives -2, with the message passed through. payData that is not JSON is refused before
     * any pay call, and UMS is handled the same way as ALP.
     */
    @Test
    public void alipayAndUmsPayThroughUnifyPay() {
        assertEquals(answer(-1, "not paid: no wallet app", "ALP"), reply(pay("ALP", ORDER)));
        UnifyPayPlugin.answerNext("0000", "paid");
        assertEquals(answer(0, "paid", "ALP"), reply(pay("ALP", ORDER)));
        UnifyPayPlugin.answerNext("1000", "cancelled");
        assertEquals(answer(-2, "cancelled", "UMS"), reply(pay("UMS", ORDER)));
        assertEquals(answer(-1, "参数错误", "ALP"), reply(pay("ALP", "not json")));
        assertEquals(answer(-1, "参数错误", "UMS"), reply(pay("UMS", "not json")));
    }

    /**
     * With no result primed, the pay screen's outcome counts as failure; success and cancel give 0
     * and -2.
     */
    @Test
    public void unionPayAnswersWithThePayScreensResult() {
        assertEquals(answer(-1, "云闪付支付失败", "unionpay"), reply(unionPay(null)));
        assertEquals(answer(0, "云闪付支付成功", "unionpay"), reply(unionPay("success")));
        assertEquals(answer(-2, "用户取消了云闪付支付", "unionpay"), reply(unionPay("cancel")));
    }

    /**
     * Unlike checkAppInstalled, payRequest matches channel names by exact case, so alp is refused.
     * Empty payData is refused too, and WXP is a known channel that gets its own refusal message.
     */
    @Test
    public void payRequestRefusesUnknownChannelsEmptyDataAndWeChat() {
        assertEquals(answer(-1, "参数错误", "PAYPAL"), reply(pay("PAYPAL", ORDER)));
        assertEquals(answer(-1, "参数错误", "alp"), reply(pay("alp", ORDER)));
        assertEquals(answer(-1, "参数错误", "ALP"), reply(pay("ALP", "")));
        assertEquals(answer(-1, "不支持该支付类型", "WXP"), reply(pay("WXP", ORDER)));
    }

    @Test
    public void resetContextDropsThePendingUnionPay() {
        UPPayAssistEx.answerNext("success");
        DartExecutor.Pending pending = pay("UNIONPAY", "tn-1");
        assertEquals(null, reply(send("resetContext", null)));
        returnFromPayScreen();
        assertFalse(pending.done);
    }

    private DartExecutor.Pending unionPay(String payResult) {
        if (payResult != null) UPPayAssistEx.answerNext(payResult);
        DartExecutor.Pending pending = pay("UNIONPAY", "tn-1");
        // The reply is still open here, which shows that the request waits for the pay screen.
        assertFalse(pending.done);
        returnFromPayScreen();
        return pending;
    }

    /** UnionPay's pay screen runs and its result goes back to the Flutter activity, as Android does. */
    private void returnFromPayScreen() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity payScreen = Robolectric.buildActivity(UPPayAssistEx.PayActivity.class, started.intent).setup().get();
        // The pay screen's own result code and intent are delivered to the activity, as a real
        // return would deliver them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(payScreen).getResultCode(), shadowOf(payScreen).getResultIntent());
    }

    private DartExecutor.Pending pay(String channel, String payData) {
        return send("payRequest", Map.of("channel", channel, "payData", payData));
    }

    private DartExecutor.Pending send(String method, Object arguments) {
        DartExecutor.Pending pending = dart.invokeFromDart("xs_payment_plugin", method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return pending;
    }

    /**
     * Assumes a success envelope, a one-element list, and returns its element.
     */
    private static Object reply(DartExecutor.Pending pending) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((List<?>) pending.reply).get(0);
    }

    /**
     * Example: answer(-2, "cancelled", "UMS") gives
     * {"code":-2,"message":"cancelled","channel":"UMS"}. Nothing is escaped, so messages must not
     * contain quotes.
     */
    private static String answer(int code, String message, String channel) {
        return String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", code, message, channel);
    }
}
