/*
 * Filled by Controler.ReadPosInfo2 only when commResult is NOERROR.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult {
	public CommEnum.COMMRET commResult;
	public String sn;
	/** Battery level, 0 to 4. */
	public int btype;
	public String posVer;
}
