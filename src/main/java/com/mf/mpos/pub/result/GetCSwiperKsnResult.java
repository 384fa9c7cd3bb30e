/*
 * sn and padid stay null unless commResult is NOERROR.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class GetCSwiperKsnResult {
	public CommEnum.COMMRET commResult;
	public String sn;
	public String padid;
}
