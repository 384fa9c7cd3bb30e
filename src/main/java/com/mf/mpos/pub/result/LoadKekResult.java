/*
 * loadResult is true only with NOERROR and status 0.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class LoadKekResult {
	public CommEnum.COMMRET commResult;
	public boolean loadResult;
}
