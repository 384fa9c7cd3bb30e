package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

/** For ENCRYPTION_MAC_X99 both arrays hold hex text; for EBC they hold raw bytes. */
public class CalMacResult {
	public CommEnum.COMMRET commResult;
	public byte[] macvalue;
	public byte[] macrandom;
}
