/*
 * Holds the settings that Controler.ReadCard writes into its command frame. Defaults are a sale, a
 * 60-second card wait, empty order id and lsh, PIN entry on with at most 12 digits, and fallback
 * off. Setters do no checking.
 */
package com.mf.mpos.pub.param;

import com.mf.mpos.pub.CommEnum;

public class ReadCardParam {
	/**
	 * Sent as decimal text, so 1200 goes as "1200".
	 */
	private long amount;
	private CommEnum.TRANSTYPE transType = CommEnum.TRANSTYPE.FUNC_SALE;
	/** Seconds to wait for a card. */
	private byte cardTimeout = 60;
	/**
	 * A null order id is sent as an empty field.
	 */
	private String orderid = "";
	private String lsh = "";
	private byte pinMaxLen = 12;
	private boolean pinInput = true;
	private boolean allowfallback;

	public long getAmount() { return amount; }
	public void setAmount(long amount) { this.amount = amount; }
	public CommEnum.TRANSTYPE getTransType() { return transType; }
	public void setTransType(CommEnum.TRANSTYPE transType) { this.transType = transType; }
	public byte getCardTimeout() { return cardTimeout; }
	public void setCardTimeout(byte cardTimeout) { this.cardTimeout = cardTimeout; }
	public String getOrderid() { return orderid; }
	public void setOrderid(String orderid) { this.orderid = orderid; }
	public String getLsh() { return lsh; }
	public void setLsh(String lsh) { this.lsh = lsh; }
	public byte getPinMaxLen() { return pinMaxLen; }
	public void setPinMaxLen(byte pinMaxLen) { this.pinMaxLen = pinMaxLen; }
	public boolean isPinInput() { return pinInput; }
	public void setPinInput(boolean pinInput) { this.pinInput = pinInput; }
	public boolean isAllowfallback() { return allowfallback; }
	public void setAllowfallback(boolean allowfallback) { this.allowfallback = allowfallback; }
}
