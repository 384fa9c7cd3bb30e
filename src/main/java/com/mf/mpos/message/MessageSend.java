package com.mf.mpos.message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** One command to the terminal: its code, then its fields in order. */
public class MessageSend {
	public final int cmd;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public MessageSend(int cmd) {
		this.cmd = cmd;
		Add((byte) (cmd >> 8));
		Add((byte) cmd);
	}

	public void Add(byte b) {
		body.write(b);
	}

	public void Add(byte[] data) {
		body.write(data, 0, data.length);
	}

	public void AddInt(int value) {
		Add(ByteBuffer.allocate(4).putInt(value).array());
	}

	/** data behind a two-byte length. */
	public void AddLL(byte[] data) {
		Add((byte) (data.length >> 8));
		Add((byte) data.length);
		Add(data);
	}

	/** UTF-8 text behind a two-byte length; null is sent as empty. */
	public void AddLL(String text) {
		AddLL(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
	}

	/** STX, the body's length (2 bytes), the body, ETX, then the XOR of the length and body bytes. */
	public byte[] toFrame() {
		byte[] data = body.toByteArray();
		ByteBuffer frame = ByteBuffer.allocate(data.length + 5);
		frame.put(MessageComm.STX).putShort((short) data.length).put(data).put(MessageComm.ETX);
		byte check = (byte) ((data.length >> 8) ^ data.length);
		for (byte b : data) {
			check ^= b;
		}
		return frame.put(check).array();
	}
}
