package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadCardResult {
	public static final int NOCARD = 0, MAGCARD = 1, ICCARD = 2, RFCARD = 4, SWIPEERROR = 6;

	public CommEnum.COMMRET commResult;
	/** One of the card types above; -1 while the terminal has not answered. */
	public int cardType = -1;
	public String pan, expData, pansn, ksn, randomdata;
	/** Magnetic stripe: the encrypted tracks as hex, and the clear length of track 2. */
	public String track2, track3;
	public int track2Len;
	/** IC and contactless: the IC data and the encrypted PAN, as hex. */
	public String icData, encPAN;
	public String pinblock, mac, macrandom;

	public boolean isSucc() {
		return commResult == CommEnum.COMMRET.NOERROR
				&& (cardType == MAGCARD || cardType == ICCARD || cardType == RFCARD);
	}

	public String getCartTypeName() {
		switch (cardType) {
			case NOCARD: return "无卡";
			case MAGCARD: return "磁条卡";
			case ICCARD: return "IC卡";
			case RFCARD: return "非接卡";
			case SWIPEERROR: return "刷卡错误";
			default: return commResult == null ? "未知" : commResult.toDisplayName();
		}
	}
}
