/*
 * Holds only the transport result; the terminal's status is not read.
 */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ICPublicKeyResult {
	public CommEnum.COMMRET commResult;
}
