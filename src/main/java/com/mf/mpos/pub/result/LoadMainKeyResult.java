/*
 * loadResult is true only with NOERROR and status 0.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class LoadMainKeyResult {
	public CommEnum.COMMRET commResult;
	public boolean loadResult;
}
