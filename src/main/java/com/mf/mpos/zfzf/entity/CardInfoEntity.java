/*
 * Plain card-read holder with one getter and one setter per field and no checks, so any field may
 * be null. The cardType codes equal ReadCardResult's MAGCARD, ICCARD and RFCARD constants.
 */
package com.mf.mpos.zfzf.entity;

/** A card read by the terminal; the tracks and IC data come encrypted, as hex. */
public class CardInfoEntity {
	/** 1 magnetic stripe, 2 IC chip, 4 contactless. */
	private int cardType;
	private String cardNumber;
	private String expDate;
	private String ksn;
	private String track2;
	private String track3;
	private String icData;

	public int getCardType() { return cardType; }
	public void setCardType(int cardType) { this.cardType = cardType; }
	public String getCardNumber() { return cardNumber; }
	public void setCardNumber(String cardNumber) { this.cardNumber = cardNumber; }
	public String getExpDate() { return expDate; }
	public void setExpDate(String expDate) { this.expDate = expDate; }
	public String getKsn() { return ksn; }
	public void setKsn(String ksn) { this.ksn = ksn; }
	public String getTrack2() { return track2; }
	public void setTrack2(String track2) { this.track2 = track2; }
	public String getTrack3() { return track3; }
	public void setTrack3(String track3) { this.track3 = track3; }
	public String getIcData() { return icData; }
	public void setIcData(String icData) { this.icData = icData; }
}
