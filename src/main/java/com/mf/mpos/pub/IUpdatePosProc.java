package com.mf.mpos.pub;

import java.io.IOException;

/** The firmware image that Controler.UpdatePos sends, and where it reports its progress. */
public interface IUpdatePosProc {
	int totalsize() throws IOException;
	int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;
	void UpdateProcess(int totalSize, int alreadySize);
}
