/*
 * Connects a Flutter method channel named xs_payment_plugin to native payment SDKs and answers
 * each payment call with a JSON-formatted string holding code, message and channel. onMethodCall
 * sends payRequest through getPayChannel to one handler per supported code. The ALP and UMS
 * handlers use UnifyPayPlugin and reply from its listener, while the UNIONPAY handler launches
 * UPPayAssistEx and waits for onActivityResult to deliver the outcome. Between those two steps the
 * pending Result is held in unionPayResult. The install checks and SDK launches use the attached
 * activity, and attaching also registers the plugin as an activity-result listener.
 */
package com.ixmeto.payment.xs_payment_plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.unionpay.UPPayAssistEx;

import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XsPaymentPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Channel names that Dart sends and replies echo back; getPayChannel maps each to the code
     * that payRequest switches on.
     */
    public static final String CHANNEL_ALP = "ALP";
    public static final String CHANNEL_WXP = "WXP";
    public static final String CHANNEL_UNION_PAY = "UNIONPAY";
    public static final String CHANNEL_UMS_PAY = "UMS";


    private Context applicationContext;
    private MethodChannel methodChannel;
    private ActivityPluginBinding activityBinding;
    /**
     * Activity from the current binding, used by the install checks and to launch the payment
     * SDKs.
     */
    private Activity activity;
    /**
     * Result of a UnionPay payment still in progress. _handleUnionPay sets it, onActivityResult
     * answers it and resetContext clears it.
     */
    private MethodChannel.Result unionPayResult;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        XsPaymentPlugin plugin = new XsPaymentPlugin();
        // Goes through the same private setup as the new embedding, then adds the activity-result
        // listener directly on the registrar.
        plugin.onAttachedToEngine(registrar.context(), registrar.messenger());
        registrar.addActivityResultListener(plugin);
    }

    private void checkAppInstalled(String arguments, MethodChannel.Result result) {
        // Matching ignores case. WXP is checked against the installed package list, UNIONPAY by
        // the SDK's wallet check, and any other name, including UMS, answers false.
        result.success(arguments.equalsIgnoreCase(CHANNEL_ALP) ? isAlipayAppInstalled() : arguments.equalsIgnoreCase(CHANNEL_WXP) ? isWXAppInstalled(activity) : arguments.equalsIgnoreCase(CHANNEL_UNION_PAY) ? UPPayAssistEx.checkWalletInstalled(activity) : false);
    }

    private String getPayChannel(String channel) {
        // An unrecognised name gives an empty string, which payRequest rejects as a parameter
        // error. WXP maps to a code that has no handler, so it reaches the unsupported-type reply.
        switch (channel) {
            case CHANNEL_ALP:
                return "02";
            case CHANNEL_WXP:
                return "01";
            case CHANNEL_UNION_PAY:
                return "03";
            case CHANNEL_UMS_PAY:
                return "UMS";
            default:
                return "";
        }
    }

    /**
     * 验证手机上是否安装支付宝
     *
     * @return
     */
    private boolean isAlipayAppInstalled() {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app handles this URI scheme, which is
        // read as not installed.
        ComponentName comp = intent.resolveActivity(activity.getPackageManager());
        if (comp == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array; for example "{}" and "[1]"
     * pass and "abc" fails. The parsed values are thrown away.
     */
    private boolean isJSONValid(String src) {
        try {
            JSONObject jsonObject = new JSONObject(src);
        } catch (JSONException ex1) {
            try {
                JSONArray jsonArray = new JSONArray(src);
            } catch (JSONException ex2) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断手机上是否安装微信
     * @param context
     * @return
     */
    private boolean isWXAppInstalled(Context context) {
        // Flag 0 asks for basic package info only; the loop looks for one exact package-name
        // match.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                if (packageInfos.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void payRequest(String channel, String arguments, MethodChannel.Result result) {
        String payChannel = getPayChannel(channel);
        // Unknown channels and an empty payData are rejected with code -1 before any SDK call.
        if (payChannel.isEmpty() || arguments.isEmpty()) {
          result.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", -1, "参数错误", channel));
          return;
        }
        // Only three codes have handlers. Any other valid code drops out of the switch to the
        // unsupported-type reply.
        switch (payChannel) {
            /// 支付宝
            case "02":
                this._handleAliPay(arguments, result);
                return;
            /// 银联
            case "03":
                this._handleUnionPay(arguments, result);
                return;
            /// 云闪付
            case "UMS":
                this._handleUMSPay(arguments, result);
                return;
        }
        result.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", -1, "不支持该支付类型", channel));
    }

    private void _handleUnionPay(String arguments, MethodChannel.Result unionPayResult) {
      // Stored before launching because the outcome comes back later through onActivityResult, not
      // through this call.
      this.unionPayResult = unionPayResult;
        try {
            // The payData string goes in as the order data with the fixed mode string "00".
            UPPayAssistEx.startPay(this.activity, null, null, arguments, "00");
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
            // A failed launch replies at once with code -1 and the exception message.
            unionPayResult.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}",-1,  e.getLocalizedMessage(), CHANNEL_UNION_PAY));
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data is left to other listeners by returning false.
        if (data == null) {
            return false;
        }
        String str;
        String msg = "";
        Integer errorCode = -1;
        // A missing pay_result extra is treated the same as fail.
        if (data.getExtras() != null && data.getExtras().getString("pay_result") != null) {
            str = data.getExtras().getString("pay_result");
        } else {
            str = "fail";
        }
        // Maps the outcome to a code: success gives 0, cancel gives -2, and fail or any other
        // value gives -1, each with its own message.
        if (str.equalsIgnoreCase("success")) {
            msg = "云闪付支付成功";
            errorCode = 0;
        } else if (str.equalsIgnoreCase("fail")) {
            msg = "云闪付支付失败";
        } else if (str.equalsIgnoreCase("cancel")) {
            msg = "用户取消了云闪付支付";
            errorCode = -2;
        } else {
            msg = "支付失败";
        }
        if (this.unionPayResult != null) {
            this.unionPayResult.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", errorCode, msg, "unionpay"));
        }
        // Every result that carries data is consumed, whether or not a UnionPay request was
        // pending.
        return true;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding ActivityPluginBinding) {
        activityBinding = ActivityPluginBinding;
        activity = activityBinding.getActivity();
        // This registration is what lets onActivityResult receive the UnionPay outcome.
        activityBinding.addActivityResultListener(this);
        // Sets the handler again if the channel already exists.
        if (methodChannel != null) methodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        onAttachedToEngine(binding.getApplicationContext(), binding.getBinaryMessenger());
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) {
            // Removing the listener stops a detached activity from reporting results to this
            // plugin.
            activityBinding.removeActivityResultListener(this);
            activityBinding = null;
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A config change detaches the same way, and onReattachedToActivityForConfigChanges runs
        // the attach steps again with the new binding.
        onDetachedFromActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        applicationContext = null;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "getPlatformVersion":
                result.success("Android " + android.os.Build.VERSION.RELEASE);
                break;
            case "checkAppInstalled":
                // The whole argument is read as a channel-name string.
                checkAppInstalled(call.arguments.toString(), result);
                break;
            case "payRequest":
                // payRequest expects a map with channel and payData entries.
                payRequest(call.argument("channel"), call.argument("payData"), result);
                break;
            case "resetContext":
                // Drops any pending UnionPay Result so that a later activity result is not sent to
                // it.
                unionPayResult = null;
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding ActivityPluginBinding) {
        onAttachedToActivity(ActivityPluginBinding);
    }

    private void onAttachedToEngine(Context context, BinaryMessenger messenger) {

        // Shared by both embeddings: keeps the context and creates the channel with this instance
        // as its handler.
        applicationContext = context;
        methodChannel = new MethodChannel(messenger, "xs_payment_plugin");
        methodChannel.setMethodCallHandler(this);
    }

  private void _handleAliPay(String arguments, MethodChannel.Result callback) {
    // payData must parse as JSON before the SDK is called; otherwise the reply is code -1 for
    // channel ALP.
    if (!this.isJSONValid(arguments)) {
      callback.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", -1, "参数错误", CHANNEL_ALP));
      return;
    }
    try {
      UnifyPayPlugin mAlipay = UnifyPayPlugin.getInstance(activity);
      UnifyPayRequest taskParam = new UnifyPayRequest();
      taskParam.payData = arguments;
      taskParam.payChannel = "02";
      // 支付回调
      mAlipay.setListener(new UnifyPayListener() {
        public void onResult(String s, String s1) {
          Integer errorCode = -1;
          // Status "0000" becomes code 0 and "1000" becomes -2; any other status gives -1, and the
          // SDK's message is passed through as the reply message.
          if (s.equalsIgnoreCase("0000")) {
            errorCode = 0;
          } else if (s.equalsIgnoreCase("1000")) {
            errorCode = -2;
          }
          callback.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", errorCode, s1, CHANNEL_ALP));
        }
      });
      // 开始支付
      mAlipay.sendPayRequest(taskParam);
    } catch (Exception e) {
      // Exceptions during setup or sending reply with -1 and the exception message.
      callback.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", -1, e.getLocalizedMessage(), CHANNEL_ALP));
      System.out.println(e.getLocalizedMessage());
    }
  }

  /**
   * Follows the same flow as _handleAliPay, differing in the payChannel value set on the request
   * and in the channel named in replies.
   */
  private void _handleUMSPay(String arguments, MethodChannel.Result callback) {
    if (!this.isJSONValid(arguments)) {
      callback.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", -1, "参数错误", CHANNEL_UMS_PAY));
      return;
    }
    try {
      UnifyPayPlugin mAlipay = UnifyPayPlugin.getInstance(activity);
      UnifyPayRequest taskParam = new UnifyPayRequest();
      taskParam.payData = arguments;
      taskParam.payChannel = "03";
      // 支付回调
      mAlipay.setListener(new UnifyPayListener() {
        public void onResult(String s, String s1) {
          Integer errorCode = -1;
          if (s.equalsIgnoreCase("0000")) {
            errorCode = 0;
          } else if (s.equalsIgnoreCase("1000")) {
            errorCode = -2;
          }
          // The reply names channel UMS, matching the name Dart sent.
          callback.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", errorCode, s1, CHANNEL_UMS_PAY));
        }
      });
      // 开始支付
      mAlipay.sendPayRequest(taskParam);
    } catch (Exception e) {
      callback.success(String.format("{\"code\":%s,\"message\":\"%s\",\"channel\":\"%s\"}", -1, e.getLocalizedMessage(), CHANNEL_UMS_PAY));
      System.out.println(e.getLocalizedMessage());
    }
  }
}
