/*
 * Drives RiskVerifyActivity under Robolectric through its SMS-code request, code entry, validation
 * and quick-pay submission. Each test opens the screen with open(). open() can first queue a
 * canned reply in ActionDispatcher, then launches the activity and idles the main looper so that
 * reply is handled. lastSent() reads the newest action ActionDispatcher recorded, so assertions
 * check what the screen actually sent. The tests change static state shared with other tests
 * (CommonConstants.accountNo, BasicActivity.currentOrder, ScanCodePayActivity.isRemotePay) and
 * reset part of it when they finish.
 */
package com.chinaums.pppay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import com.chinaums.pppay.model.CommonConstants;
import com.chinaums.pppay.net.action.GetIdVerifySmsCodeAction;
import com.chinaums.pppay.net.action.QuickPayRequestAction;
import com.chinaums.pppay.net.action.RemoteQuickPayAction;
import com.chinaums.pppay.net.action.SmsCodeRequestAction;
import com.chinaums.pppay.quickpay.ScanCodePayActivity;
import com.chinaums.pppay.request.ActionDispatcher;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RiskVerifyActivityTest {

    @Test
    public void startRequestsTheSmsCodeAndCountsDownOnlyWhenItIsSent() {
        // With no reply queued, the SMS-code request comes back refused. The refusal text is
        // toasted and the resend button stays enabled so the user can try again.
        RiskVerifyActivity refused = open("", null);
        Button again = refused.findViewById(R.id.ppplugin_get_verifycode_again_btn);
        SmsCodeRequestAction request = (SmsCodeRequestAction) lastSent();
        assertEquals(SmsCodeRequestAction.RISK_VERIFY_TYPE + " key-1", request.verifyType + " " + request.keyId);
        assertEquals("refused: no UMS payment service", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isEnabled());

        // A "0000" reply counts as sent: the button turns into a 60-second countdown and is
        // disabled until it ends.
        again = open("", "0000").findViewById(R.id.ppplugin_get_verifycode_again_btn);
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("60秒", again.getText().toString());
        assertFalse(again.isEnabled());
        // Idling 61 simulated seconds runs the whole countdown plus one second of margin, after
        // which the label resets and the button is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", again.getText().toString());
        assertTrue(again.isEnabled());
    }

    @Test
    public void codeIsFormattedAndEnablesNext() {
        RiskVerifyActivity screen = open("", null);
        assertFalse(screen.nextButton.isClickable());
        // Six digits typed one key at a time come out grouped 3+3 with a space, and Next becomes
        // clickable.
        type(screen, "123456");
        assertEquals("123 456", screen.verifyCodeInput.getText().toString());
        assertTrue(screen.nextButton.isClickable());
        // A code of only whitespace counts as empty and makes Next unclickable again.
        screen.verifyCodeInput.setText(" ");
        assertFalse(screen.nextButton.isClickable());
    }

    @Test
    public void nextRefusesBadCodesAndSendsTheQuickPayByPayMode() {
        RiskVerifyActivity screen = open("", null);
        // Each pair is an input and the toast it must raise. The empty input has its own message,
        // while five digits, seven digits or a non-digit all get the six-digit message.
        String[][] refusals = {{"", "请输入验证码"}, {"12345", "请输入6位数字验证码"}, {"1234567", "请输入6位数字验证码"}, {"12a456", "请输入6位数字验证码"}};
        for (String[] refusal : refusals) {
            Object before = lastSent();
            screen.verifyCodeInput.setText(refusal[0]);
            screen.nextButton.performClick();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            // Comparing with the action recorded before the click proves that a refused code sends
            // nothing.
            assertEquals(before, lastSent());
        }
        CommonConstants.accountNo = "acc-9";
        BasicActivity.currentOrder.accountId = "acc-8";
        // payMode "9" gives payType 37 with CommonConstants.accountNo, "8" gives 42 and "1" gives
        // 36, both with currentOrder.accountId. The orderId is the umsOrderId passed in
        // extra_args.
        for (String[] modeAndPayType : new String[][]{{"9", "37 acc-9"}, {"8", "42 acc-8"}, {"1", "36 acc-8"}}) {
            BasicActivity.currentOrder.payMode = modeAndPayType[0];
            screen.verifyCodeInput.setText("123456");
            screen.nextButton.performClick();
            QuickPayRequestAction quickPay = (QuickPayRequestAction) lastSent();
            assertEquals(modeAndPayType[1] + " 123456 UMS-1", quickPay.payType + " " + quickPay.payAccountId + " " + quickPay.smsCode + " " + quickPay.orderId);
            shadowOf(Looper.getMainLooper()).idle();
            // No reply was queued for the quick pay, so the screen toasts "9999" and stays open.
            assertEquals("9999", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        }
        // currentOrder is static, so payMode is cleared here to keep it from leaking into later
        // tests.
        BasicActivity.currentOrder.payMode = "";
    }

    @Test
    public void quickPayAcceptedFinishesWithResult100() {
        RiskVerifyActivity screen = open("", null);
        quickPayAccepted(screen);
        assertEquals(100, shadowOf(screen).getResultCode());

        // isRemotePay is static; the finally block turns it off again even if an assertion fails.
        ScanCodePayActivity.isRemotePay = true;
        try {
            // When opened from SetPasswordActivity during a remote pay, acceptance also starts
            // AddCardActivity with isFinishCurPage set, and the screen still finishes with result
            // 100.
            screen = open(SetPasswordActivity.class.getSimpleName(), null);
            quickPayAccepted(screen);
            Intent addCard = shadowOf(screen).getNextStartedActivity();
            assertEquals(AddCardActivity.class.getName(), addCard.getComponent().getClassName());
            assertTrue(addCard.getBooleanExtra("isFinishCurPage", false));
            assertEquals(100, shadowOf(screen).getResultCode());
        } finally {
            ScanCodePayActivity.isRemotePay = false;
        }
    }

    private static void quickPayAccepted(RiskVerifyActivity screen) {
        // Queues "0000" as the next RemoteQuickPayAction response, so the submit below is
        // accepted.
        ActionDispatcher.answerNext(RemoteQuickPayAction.Response.class, "0000");
        type(screen, "654321");
        screen.nextButton.performClick();
        // The reply arrives through the main looper, so it must be idled before isFinishing() can
        // turn true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    /** Types text into the code field one key at a time, at the cursor. */
    private static void type(RiskVerifyActivity screen, String text) {
        for (char c : text.toCharArray()) {
            screen.verifyCodeInput.getText().replace(screen.verifyCodeInput.getSelectionStart(), screen.verifyCodeInput.getSelectionEnd(), String.valueOf(c));
        }
    }

    private static RiskVerifyActivity open(String pageFrom, String smsRespCode) {
        // A null code queues nothing, which the first test shows ends in a refused SMS request.
        if (smsRespCode != null) ActionDispatcher.answerNext(GetIdVerifySmsCodeAction.Response.class, smsRespCode);
        Bundle args = new Bundle();
        args.putString("umsOrderId", "UMS-1");
        args.putString("merchantId", "M-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiskVerifyActivity.class)
                .putExtra("keyId", "key-1").putExtra("pageFrom", pageFrom).putExtra("extra_args", args);
        // setup() runs the activity through create, start and resume. The idle afterwards delivers
        // the SMS request's reply before the caller looks at the screen.
        RiskVerifyActivity screen = Robolectric.buildActivity(RiskVerifyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Object lastSent() {
        // Throws if nothing was sent yet; every caller opens a screen first, and opening it sends
        // the SMS-code request.
        return ActionDispatcher.sent.get(ActionDispatcher.sent.size() - 1);
    }
}
