package com.chinaums.pppay;

/**
 * 设置支付密码界面
 */
public class SetPasswordActivity extends BasicActivity {
}
