package com.mf.mpos.util;

public class Misc {
	/** Bytes to upper-case hex text. */
	public static String hex2asc(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static byte[] asc2hex(String text, int len, int flag) {
		return asc2hex(text, 0, len, flag);
	}

	/**
	 * len hex characters of text, from offset, to bytes. With flag 0 an odd length is padded with
	 * a 0 nibble on the right.
	 */
	public static byte[] asc2hex(String text, int offset, int len, int flag) {
		byte[] out = new byte[(len + 1) / 2];
		for (int i = 0; i < len; i++) {
			out[i / 2] |= (Character.digit(text.charAt(offset + i), 16) & 0x0F) << (i % 2 == 0 ? 4 : 0);
		}
		return out;
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void memcpy(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}
}
