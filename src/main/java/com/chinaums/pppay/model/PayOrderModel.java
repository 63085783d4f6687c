package com.chinaums.pppay.model;

/**
 * The order being paid. payMode "9" pays from the account, "8" and the others from a card.
 */
public class PayOrderModel {
	public String payMode = "";
	public String cardId;
	public String accountId;
	public String amount;
}
