package com.mf.mpos.zfzf.entity;

public class CardReadEntity {
	/** Amount in the smallest currency unit, as decimal text. */
	private String amount;
	private boolean supportFallback;
	/** 1 is a sale; any other value a balance query. */
	private int tradeType;

	public String getAmount() { return amount; }
	public void setAmount(String amount) { this.amount = amount; }
	public boolean isSupportFallback() { return supportFallback; }
	public void setSupportFallback(boolean supportFallback) { this.supportFallback = supportFallback; }
	public int getTradeType() { return tradeType; }
	public void setTradeType(int tradeType) { this.tradeType = tradeType; }
}
