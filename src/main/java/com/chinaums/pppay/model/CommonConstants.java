package com.chinaums.pppay.model;

/**
 * The signed-in payer: mobile number and account number.
 */
public class CommonConstants {
	public static String mobile;
	public static String accountNo;
}
