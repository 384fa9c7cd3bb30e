package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A reply from the terminal, or why there is none; its fields are read in order. */
public class MessageRecv {
	private final CommEnum.COMMRET commRet;
	private final ByteBuffer data;

	public MessageRecv(CommEnum.COMMRET commRet, byte[] body) {
		this.commRet = commRet;
		data = ByteBuffer.wrap(body == null ? new byte[0] : body);
	}

	public CommEnum.COMMRET getCommRet() {
		return commRet;
	}

	public byte readByte() {
		return data.get();
	}

	/** Two bytes, unsigned. */
	public int readShort() {
		return data.getShort() & 0xFFFF;
	}

	public int readInt() {
		return data.getInt();
	}

	public byte[] readLL() {
		byte[] b = new byte[readShort()];
		data.get(b);
		return b;
	}

	/** Length-prefixed UTF-8 text; empty is read as null. */
	public String readText() {
		byte[] b = readLL();
		return b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
	}
}
