package com.mf.mpos.yj;

/** Takes a front's task result on the main thread. */
public interface IApiReturn {
	void OnReturn(Object obj);
}
