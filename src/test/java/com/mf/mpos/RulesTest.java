/*
 * Checks the hex text helpers, and the way MessageComm.blue_comm_prc classifies replies, using
 * in-memory streams in place of a socket.
 */
package com.mf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.util.Misc;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class RulesTest {
	@After
	public void unlink() {
		// The link is static, so it is cleared to keep one test's streams out of the next.
		MessageComm.setLink(null, null);
	}

	@Test
	public void hexTextWithAnOddLengthIsPaddedOnTheRight() {
		// "abc" has an odd length, so its last nibble is padded with 0 to give AB C0. Offset 2
		// with length 3 takes "123", giving 12 30.
		assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xC0}, Misc.asc2hex("abc", 3, 0));
		assertArrayEquals(new byte[] {0x12, 0x30}, Misc.asc2hex("xx123yy", 2, 3, 0));
		assertEquals("00FF7F80", Misc.hex2asc(new byte[] {0, -1, 127, -128}));
	}

	/** The reply as the terminal would send it, readable only once the command has gone out. */
	private static CommEnum.COMMRET reply(byte[] frame) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		MessageComm.setLink(new ByteArrayInputStream(frame) {
			@Override
			public synchronized int available() {
				// Reports nothing until the command has been written, so the reply cannot be read
				// before it is sent.
				return out.size() == 0 ? 0 : super.available();
			}
		}, out);
		return MessageComm.blue_comm_prc(new MessageSend(0x0102), 200).getCommRet();
	}

	@Test
	public void tornCorruptMissingAndForeignRepliesAreSeenAsSuch() {
		MessageSend answer = new MessageSend(0x0102);
		answer.Add((byte) 0);
		byte[] frame = answer.toFrame();
		assertEquals(CommEnum.COMMRET.NOERROR, reply(frame));
		// Dropping the final 2 bytes leaves a torn frame.
		assertEquals(CommEnum.COMMRET.ERRFRAME, reply(Arrays.copyOf(frame, frame.length - 2)));
		// Flipping one bit in byte 4 must also be detected as a bad frame.
		frame[4] ^= 0x10;
		assertEquals(CommEnum.COMMRET.ERRFRAME, reply(frame));
		// A well-formed frame for command 0x0101 does not answer a request for 0x0102.
		assertEquals(CommEnum.COMMRET.ERRFRAME, reply(new MessageSend(0x0101).toFrame()));
		assertEquals(CommEnum.COMMRET.TIMEOUT, reply(new byte[0]));
		MessageComm.setLink(null, null);
		assertEquals(CommEnum.COMMRET.NOTCONNECTED, MessageComm.blue_comm_prc(new MessageSend(0x0102)).getCommRet());
	}
}
