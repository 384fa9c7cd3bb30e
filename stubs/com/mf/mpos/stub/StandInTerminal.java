package com.mf.mpos.stub;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.util.Misc;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Bluetooth card terminal, under Robolectric only: not the device, a plain
 * replacement that answers the library's commands from what it is sent and what it holds. The two
 * shadows below, named in robolectric.properties, put it at ADDRESS: discovery finds it there, and
 * an RFCOMM socket to it is served by its own thread. Each test's application gets a fresh one.
 */
public class StandInTerminal {
	public static final String ADDRESS = "20:17:12:16:00:01";
	/** The keys it leaves the factory with. */
	public static final byte[] FACTORY_KEK = Misc.asc2hex("0123456789ABCDEFFEDCBA9876543210", 32, 0);
	public static final byte[] FACTORY_MAINKEY = Misc.asc2hex("11111111111111112222222222222222", 32, 0);

	private static StandInTerminal current;
	private static Application owner;

	public final String sn = "MF6000012345", psam = "PSAM00000088", version = "V2.1.6";
	public int battery = 3;
	public byte[] kek = FACTORY_KEK, mainKey = FACTORY_MAINKEY;
	public byte[] pinKey = Misc.asc2hex("33333333333333334444444444444444", 32, 0);
	public byte[] macKey = Misc.asc2hex("55555555555555555555555555555555", 32, 0);
	public final List<byte[]> aids = new ArrayList<>(), caKeys = new ArrayList<>();
	public byte[] image;
	private int received;
	public String qrText;
	private boolean inRange = true;
	private volatile Card card;
	private OutputStream feeder;
	private final SecureRandom random = new SecureRandom();

	/** A card that a test or the example holds to the terminal; type is a ReadCardResult type. */
	public static class Card {
		final int type;
		final String pan, seq, expiry, track2, track3, icData;

		public Card(int type, String pan, String seq, String expiry, String track2, String track3, String icData) {
			this.type = type;
			this.pan = pan;
			this.seq = seq;
			this.expiry = expiry;
			this.track2 = track2;
			this.track3 = track3;
			this.icData = icData;
		}
	}

	public static synchronized StandInTerminal get() {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			current = new StandInTerminal();
		}
		return current;
	}

	/** The next card read takes this card. */
	public void present(Card c) {
		card = c;
	}

	/** As a terminal switched off: the link drops and the terminal is no longer found. */
	public synchronized void takeAway() throws IOException {
		inRange = false;
		if (feeder != null) {
			feeder.close();
		}
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
	}

	private static void broadcast(String action, BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private synchronized void serve(BluetoothSocket socket, BluetoothDevice device) {
		ShadowBluetoothSocket s = Shadow.extract(socket);
		final InputStream sink = s.getOutputStreamSink();
		final OutputStream out = feeder = s.getInputStreamFeeder();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						MessageRecv r = new MessageRecv(CommEnum.COMMRET.NOERROR, MessageComm.readFrame(sink, 0));
						MessageSend a = answer(r, sink);
						if (a != null) {
							out.write(a.toFrame());
							out.flush();
						}
					}
				} catch (IOException | GeneralSecurityException e) {
					// the link is gone
				}
			}
		}, "StandInTerminal");
		t.setDaemon(true);
		t.start();
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device);
	}

	private MessageSend answer(MessageRecv r, InputStream sink) throws IOException, GeneralSecurityException {
		int cmd = r.readShort();
		MessageSend a = new MessageSend(cmd);
		switch (cmd) {
			case Controler.CMD_KSN:
				a.Add((byte) 0);
				a.AddLL(sn);
				a.AddLL(psam);
				break;
			case Controler.CMD_POSINFO:
				a.Add((byte) 0);
				a.AddLL(sn);
				a.Add((byte) battery);
				a.AddLL(version);
				break;
			case Controler.CMD_CALMAC:
				boolean x99 = r.readByte() == CommEnum.MACALG.ENCRYPTION_MAC_X99.ordinal();
				byte[] rnd = random(8);
				a.Add((byte) 0);
				a.AddLL(mac(x99, x99 ? join(rnd, r.readLL()) : r.readLL()));
				a.AddLL(rnd);
				break;
			case Controler.CMD_READCARD:
				readCard(r, sink, a);
				break;
			case Controler.CMD_59DATA:
				a.Add((byte) 0);
				a.AddLL(Misc.hex2asc(crypt(Cipher.ENCRYPT_MODE, pinKey, (sn + r.readText()).getBytes())));
				break;
			case Controler.CMD_LOADKEK:
				r.readByte();
				kek = status(a, kek, checked(null, r.readLL(), r.readLL()));
				break;
			case Controler.CMD_LOADMAINKEY:
				boolean underKek = r.readByte() == CommEnum.MAINKEYENCRYPT.KEK.ordinal();
				r.readShort(); // key index and type: it holds one double-length main key
				mainKey = status(a, mainKey, checked(underKek ? kek : null, r.readLL(), r.readLL()));
				break;
			case Controler.CMD_LOADWORKKEY:
				r.readShort(); // key index and type
				byte[] k = r.readLL();
				byte[] pin = checked(mainKey, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 20));
				byte[] mac = checked(mainKey, Arrays.copyOfRange(k, 20, 36), Arrays.copyOfRange(k, 36, 40));
				if (pin != null && mac != null) {
					pinKey = pin;
					macKey = mac;
				}
				a.Add((byte) (pin != null && mac != null ? 0 : 1));
				break;
			case Controler.CMD_ICAID:
			case Controler.CMD_ICPUBLICKEY:
				r.readByte();
				(cmd == Controler.CMD_ICAID ? aids : caKeys).add(r.readLL());
				a.Add((byte) 0);
				break;
			case Controler.CMD_EMVONLINERSP:
				a.Add((byte) (r.readByte() == 1 ? 0 : 1));
				break;
			case Controler.CMD_UPDATEPOS:
				int total = r.readInt();
				int offset = r.readInt();
				byte[] chunk = r.readLL();
				if (offset == 0) {
					image = new byte[total];
					received = 0;
				}
				System.arraycopy(chunk, 0, image, offset, chunk.length);
				received += chunk.length;
				a.Add((byte) 0);
				a.Add((byte) (received == image.length ? 1 : 0));
				break;
			case 32780: // QR code: display minutes, then the text
				r.readByte();
				qrText = r.readText();
				a.Add((byte) 0);
				break;
			default: // a cancel with no read waiting
				return null;
		}
		return a;
	}

	/** Waits for a card, the card timeout or a cancel, then answers with the card's data. */
	private void readCard(MessageRecv r, InputStream sink, MessageSend a) throws IOException, GeneralSecurityException {
		long end = System.nanoTime() + (r.readByte() & 0xFF) * 1000000000L;
		boolean cancelled = false;
		while (card == null && !cancelled && System.nanoTime() < end) {
			if (sink.available() > 0) {
				cancelled = new MessageRecv(null, MessageComm.readFrame(sink, 0)).readShort() == Controler.CMD_CANCEL;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		Card c = cancelled ? null : card;
		card = null;
		a.Add((byte) (c == null ? ReadCardResult.NOCARD : c.type));
		if (c == null || c.type == ReadCardResult.SWIPEERROR) {
			return;
		}
		a.AddLL(c.pan);
		a.AddLL(c.expiry);
		a.AddLL(c.seq);
		a.AddLL(Misc.hex2asc(sn.getBytes()));
		a.AddLL(Misc.hex2asc(random(8)));
		a.Add((byte) (c.track2 == null ? 0 : c.track2.length()));
		a.AddLL(packed(c.track2, 24));
		a.AddLL(packed(c.track3, 0));
		a.AddLL(c.icData);
		a.AddLL(c.type == ReadCardResult.MAGCARD ? null : packed(c.pan, 16));
		a.AddLL((String) null); // no PIN pad on the stand-in
	}

	/** Digits ('=' as D) packed in bytes, padded with F to size bytes or to whole blocks, encrypted as hex. */
	private String packed(String digits, int size) throws GeneralSecurityException {
		if (digits == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(digits.replace('=', 'D'));
		while (sb.length() < size * 2 || sb.length() % 16 != 0) {
			sb.append('F');
		}
		return Misc.hex2asc(crypt(Cipher.ENCRYPT_MODE, pinKey, Misc.asc2hex(sb.toString(), sb.length(), 0)));
	}

	/** ECB: the XOR of all blocks, encrypted once. X9.9: each block chained through the cipher. */
	private byte[] mac(boolean chained, byte[] data) throws GeneralSecurityException {
		byte[] block = new byte[8];
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		for (int i = 0; i < padded.length; i += 8) {
			for (int j = 0; j < 8; j++) {
				block[j] ^= padded[i + j];
			}
			if (chained) {
				block = crypt(Cipher.ENCRYPT_MODE, macKey, block);
			}
		}
		return chained ? block : crypt(Cipher.ENCRYPT_MODE, macKey, block);
	}

	/** The key, decrypted under a key unless that is null, when its KVC matches; else null. */
	private static byte[] checked(byte[] under, byte[] key, byte[] kvc) throws GeneralSecurityException {
		byte[] clear = under == null ? key : crypt(Cipher.DECRYPT_MODE, under, key);
		return Arrays.equals(kvc(clear), kvc) ? clear : null;
	}

	private static byte[] status(MessageSend a, byte[] old, byte[] loaded) {
		a.Add((byte) (loaded == null ? 1 : 0));
		return loaded == null ? old : loaded;
	}

	/** The first 4 bytes of the key's triple DES encryption of 8 zero bytes. */
	public static byte[] kvc(byte[] key) throws GeneralSecurityException {
		return Arrays.copyOf(crypt(Cipher.ENCRYPT_MODE, key, new byte[8]), 4);
	}

	/** Two-key triple DES, ECB, data zero-padded to whole blocks. */
	public static byte[] crypt(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(join(key, Arrays.copyOf(key, 8)), "DESede"));
		return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
	}

	private static byte[] join(byte[] first, byte[] second) {
		byte[] out = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, out, first.length, second.length);
		return out;
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	/** Gives an RFCOMM socket to ADDRESS the stand-in at its far end; any other address refuses. */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {
		@RealObject
		BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			StandInTerminal t = get();
			if (ADDRESS.equals(device.getAddress()) && t.inRange) {
				t.serve(socket, device);
			} else {
				socket.close();
			}
			return socket;
		}
	}

	/** Discovery finds the stand-in while it is in range. */
	@Implements(BluetoothAdapter.class)
	public static class AdapterShadow extends ShadowBluetoothAdapter {
		@RealObject
		BluetoothAdapter adapter;

		@Implementation
		protected boolean startDiscovery() {
			super.startDiscovery();
			if (get().inRange) {
				broadcast(BluetoothDevice.ACTION_FOUND, adapter.getRemoteDevice(ADDRESS));
			}
			return true;
		}
	}
}
