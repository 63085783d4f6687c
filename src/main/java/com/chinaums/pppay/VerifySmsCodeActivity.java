package com.chinaums.pppay;

/**
 * 短信验证码校验界面
 */
public class VerifySmsCodeActivity extends BasicActivity {
}
