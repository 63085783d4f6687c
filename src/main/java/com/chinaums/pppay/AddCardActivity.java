package com.chinaums.pppay;

/**
 * 绑卡界面
 */
public class AddCardActivity extends BasicActivity {
}
