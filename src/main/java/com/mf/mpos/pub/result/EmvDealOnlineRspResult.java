/*
 * authResult stays null unless commResult is NOERROR.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvDealOnlineRspResult {
	public CommEnum.COMMRET commResult;
	public CommEnum.EMVDEALONLINERSP authResult;
}
