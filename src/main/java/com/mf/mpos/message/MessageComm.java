package com.mf.mpos.message;

import com.mf.mpos.pub.CommEnum;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ProtocolException;

/** The frames on the link to the terminal: one command out, its reply back. */
public class MessageComm {
	static final byte STX = 0x02, ETX = 0x03;
	/** How long a reply may take, in milliseconds; Controler.Init sets it. */
	public static int timeout = 10000;
	private static final Object commLock = new Object();
	private static final Object writeLock = new Object();
	private static volatile InputStream in;
	private static volatile OutputStream out;

	/** The link's streams; null, null when there is none. */
	public static void setLink(InputStream input, OutputStream output) {
		in = input;
		out = output;
	}

	public static MessageRecv blue_comm_prc(MessageSend send) {
		return blue_comm_prc(send, timeout);
	}

	public static MessageRecv blue_comm_prc(MessageSend send, int timeoutMs) {
		synchronized (commLock) {
			InputStream input = in;
			try {
				if (input == null) {
					return new MessageRecv(CommEnum.COMMRET.NOTCONNECTED, null);
				}
				input.skip(input.available()); // a late reply to an earlier command
				if (!send(send)) {
					return new MessageRecv(CommEnum.COMMRET.NOTCONNECTED, null);
				}
				MessageRecv recv = new MessageRecv(CommEnum.COMMRET.NOERROR,
						readFrame(input, System.nanoTime() + timeoutMs * 1000000L));
				if (recv.readShort() != send.cmd) {
					return new MessageRecv(CommEnum.COMMRET.ERRFRAME, null);
				}
				return recv;
			} catch (InterruptedIOException e) {
				return new MessageRecv(CommEnum.COMMRET.TIMEOUT, null);
			} catch (ProtocolException e) {
				return new MessageRecv(CommEnum.COMMRET.ERRFRAME, null);
			} catch (IOException e) {
				return new MessageRecv(CommEnum.COMMRET.NOTCONNECTED, null);
			}
		}
	}

	/** Sends a command that has no reply; false without a link. */
	public static boolean send(MessageSend send) {
		synchronized (writeLock) {
			OutputStream output = out;
			try {
				if (output != null) {
					output.write(send.toFrame());
					output.flush();
					return true;
				}
			} catch (IOException e) {
				return false;
			}
			return false;
		}
	}

	/**
	 * Reads one frame and returns its body. A deadline of 0 waits for ever; otherwise no reply by
	 * then throws InterruptedIOException, and a torn or corrupt frame ProtocolException.
	 */
	public static byte[] readFrame(InputStream input, long deadline) throws IOException {
		if (next(input, deadline) != STX) {
			throw new ProtocolException("no frame start");
		}
		try {
			int len = next(input, deadline) << 8 | next(input, deadline);
			int check = (len >> 8) ^ len;
			byte[] body = new byte[len];
			for (int i = 0; i < len; i++) {
				body[i] = (byte) next(input, deadline);
				check ^= body[i];
			}
			if (next(input, deadline) != ETX || ((next(input, deadline) ^ check) & 0xFF) != 0 || len < 2) {
				throw new ProtocolException("corrupt frame");
			}
			return body;
		} catch (InterruptedIOException e) {
			throw new ProtocolException("torn frame");
		}
	}

	private static int next(InputStream input, long deadline) throws IOException {
		while (deadline != 0 && input.available() == 0) {
			if (input != in) {
				throw new EOFException("link closed");
			}
			if (System.nanoTime() - deadline > 0) {
				throw new InterruptedIOException("no reply");
			}
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("interrupted");
			}
		}
		int b = input.read();
		if (b < 0) {
			throw new EOFException("link closed");
		}
		return b;
	}
}
