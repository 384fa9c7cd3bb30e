package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class UpdatePosResult {
	public CommEnum.COMMRET commResult;
	/** Set once the terminal confirms that it holds the whole image. */
	public boolean complete;

	public boolean isComplete() {
		return complete;
	}
}
