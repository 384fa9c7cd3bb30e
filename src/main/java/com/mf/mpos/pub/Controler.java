/*
 * Keeps one static Bluetooth RFCOMM link to a terminal and offers one static call per terminal
 * command. connectPos opens the socket and hands its streams to MessageComm. Each command call
 * builds a MessageSend, sends it through MessageComm.blue_comm_prc, and copies reply fields into
 * its result object only when the transport result is NOERROR. Init registers an ACL receiver that
 * drops the link and notifies listener when the linked terminal disconnects or reconnects; Destory
 * undoes Init. Reply fields are read strictly in order, so each call's reads must match the
 * terminal's reply layout field for field.
 */
package com.mf.mpos.pub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.LoadKekResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.Misc;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * The library's core: one link to a terminal over a Bluetooth RFCOMM socket, and a call for each
 * of its commands. Every reply starts with a status byte, 0 for success.
 */
public class Controler {
	private static final String TAG = "Controler";
	/**
	 * Each code becomes the first two bytes of a frame body. MessageComm rejects a reply as
	 * ERRFRAME unless it starts with the same code, so the first reply byte read here is the one
	 * after that code, normally the status.
	 */
	public static final int CMD_KSN = 0x0101, CMD_POSINFO = 0x0102, CMD_CALMAC = 0x0201, CMD_READCARD = 0x0301,
			CMD_59DATA = 0x0302, CMD_CANCEL = 0x0303, CMD_LOADKEK = 0x0401, CMD_LOADMAINKEY = 0x0402,
			CMD_LOADWORKKEY = 0x0403, CMD_ICAID = 0x0501, CMD_ICPUBLICKEY = 0x0502, CMD_EMVONLINERSP = 0x0503,
			CMD_UPDATEPOS = 0x0601;
	/**
	 * The well-known Bluetooth Serial Port Profile UUID.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Image bytes per UPDATEPOS frame. With the code, total, offset and length prefix, a full
	 * chunk makes a 524-byte body.
	 */
	private static final int UPDATE_CHUNK = 512;

	public interface IControlerListener {
		void device_Plugin(String name);
		void device_Plugout(String name);
	}

	/**
	 * Told only of plug-in and plug-out of the linked terminal; may be null.
	 */
	public static IControlerListener listener;
	private static Context context;
	private static BluetoothSocket socket;
	/**
	 * Address of the linked terminal, null when there is no link; the ACL receiver ignores every
	 * other device.
	 */
	private static String address;

	private static final BroadcastReceiver aclReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// With no link, address is null, so equals fails and every event is dropped.
			if (device == null || !device.getAddress().equals(address)) {
				return;
			}
			boolean plugout = BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction());
			// The link is dropped before the listener hears of it, so posConnected already returns
			// false inside device_Plugout.
			if (plugout) {
				disconnectPos();
			}
			if (listener != null) {
				if (plugout) {
					listener.device_Plugout(device.getAddress());
				} else {
					listener.device_Plugin(device.getAddress());
				}
			}
		}
	};

	public static void Init(Context ctx, CommEnum.CONNECTMODE mode) {
		// Gives the terminal 10 seconds per reply.
		Init(ctx, mode, 10);
	}

	/** timeout: how many seconds the terminal has to answer a command. */
	public static void Init(Context ctx, CommEnum.CONNECTMODE mode, int timeout) {
		// Clearing first stops a second Init from registering the receiver twice, and closes any
		// open link.
		Destory();
		// The application context outlives any activity that called Init, so the receiver stays
		// valid.
		context = ctx.getApplicationContext();
		// Seconds become milliseconds: 10 becomes 10000.
		MessageComm.timeout = timeout * 1000;
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(aclReceiver, filter);
	}

	public static void Destory() {
		disconnectPos();
		if (context != null) {
			// unregisterReceiver throws IllegalArgumentException when the receiver isn't
			// registered; that case is only logged.
			try {
				context.unregisterReceiver(aclReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "receiver was not registered");
			}
			context = null;
		}
	}

	public static String SDKVer() {
		return "1.0.0";
	}

	/**
	 * Any earlier link is closed first. On failure, including an invalid address that
	 * getRemoteDevice rejects, the half-made socket is closed and bConnected stays false.
	 */
	public static synchronized ConnectPosResult connectPos(String addr) {
		disconnectPos();
		ConnectPosResult ret = new ConnectPosResult();
		BluetoothSocket s = null;
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
			s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			s.connect();
			MessageComm.setLink(s.getInputStream(), s.getOutputStream());
			socket = s;
			address = addr;
			ret.bConnected = true;
		} catch (IOException | IllegalArgumentException e) {
			Log.w(TAG, "connectPos " + addr + ": " + e);
			close(s);
		}
		return ret;
	}

	public static synchronized void disconnectPos() {
		// Clearing the link first makes a reader waiting in MessageComm see a different stream and
		// give up, and blue_comm_prc reports that as NOTCONNECTED.
		MessageComm.setLink(null, null);
		close(socket);
		socket = null;
		address = null;
	}

	private static void close(BluetoothSocket s) {
		if (s != null) {
			try {
				s.getOutputStream().close();
				s.close();
			} catch (IOException e) {
				Log.w(TAG, "close: " + e);
			}
		}
	}

	public static boolean posConnected() {
		// Read once into a local, because disconnectPos may set the field to null in the meantime.
		BluetoothSocket s = socket;
		return s != null && s.isConnected();
	}

	/** Makes the terminal end a card read that is waiting, as 'no card'. */
	public static void CancelComm() {
		// Goes out through MessageComm.send, which takes only the write lock, so it can be sent
		// while ReadCard holds the command lock and waits for its reply.
		MessageComm.send(new MessageSend(CMD_CANCEL));
	}

	public static GetCSwiperKsnResult GetCSwiperKsn() {
		GetCSwiperKsnResult ret = new GetCSwiperKsnResult();
		MessageRecv r = MessageComm.blue_comm_prc(new MessageSend(CMD_KSN));
		// The status byte is read and discarded. sn and padid follow as length-prefixed text, and
		// each is null when empty.
		if ((ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR) {
			r.readByte();
			ret.sn = r.readText();
			ret.padid = r.readText();
		}
		return ret;
	}

	public static ReadPosInfoResult ReadPosInfo2() {
		ReadPosInfoResult ret = new ReadPosInfoResult();
		MessageRecv r = MessageComm.blue_comm_prc(new MessageSend(CMD_POSINFO));
		if ((ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR) {
			// The status is discarded. The serial number, a battery byte and the version follow in
			// that order.
			r.readByte();
			ret.sn = r.readText();
			ret.btype = r.readByte();
			ret.posVer = r.readText();
		}
		return ret;
	}

	public static CalMacResult CalMac(CommEnum.MACALG alg, byte[] data, int len) {
		MessageSend s = new MessageSend(CMD_CALMAC);
		s.Add((byte) alg.ordinal());
		// Only the first len bytes are sent; a len beyond the array length pads with zero bytes,
		// as Arrays.copyOf does.
		s.AddLL(Arrays.copyOf(data, len));
		CalMacResult ret = new CalMacResult();
		MessageRecv r = MessageComm.blue_comm_prc(s);
		if ((ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR) {
			r.readByte();
			ret.macvalue = r.readLL();
			ret.macrandom = r.readLL();
			// X99 results become the bytes of upper-case hex text: raw {0x1A, 0x2B} turns into the
			// bytes of "1A2B".
			if (alg == CommEnum.MACALG.ENCRYPTION_MAC_X99) {
				ret.macvalue = Misc.hex2asc(ret.macvalue).getBytes();
				ret.macrandom = Misc.hex2asc(ret.macrandom).getBytes();
			}
		}
		return ret;
	}

	/** Waits up to the param's card timeout for a card, then for the reply. */
	public static ReadCardResult ReadCard(ReadCardParam param) {
		MessageSend s = new MessageSend(CMD_READCARD);
		// The field order must match the terminal's layout: card timeout, transaction type
		// ordinal, amount as decimal text, PIN flag, PIN length, fallback flag, order id and lsh.
		s.Add(param.getCardTimeout());
		s.Add((byte) param.getTransType().ordinal());
		s.AddLL(Long.toString(param.getAmount()));
		s.Add((byte) (param.isPinInput() ? 1 : 0));
		s.Add(param.getPinMaxLen());
		s.Add((byte) (param.isAllowfallback() ? 1 : 0));
		s.AddLL(param.getOrderid());
		s.AddLL(param.getLsh());
		ReadCardResult ret = new ReadCardResult();
		// The wait covers the card wait plus a normal reply: a 60-second card timeout with the
		// default 10000 ms gives 70000 ms. The mask reads the byte as unsigned, so (byte) 200
		// means 200 seconds, not a negative value.
		MessageRecv r = MessageComm.blue_comm_prc(s, (param.getCardTimeout() & 0xFF) * 1000 + MessageComm.timeout);
		if ((ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR) {
			// Here the first byte is the card type, not a status. Card fields follow only for
			// magnetic, IC or contactless cards, so NOCARD or SWIPEERROR leaves them null.
			ret.cardType = r.readByte();
			if (ret.isSucc()) {
				ret.pan = r.readText();
				ret.expData = r.readText();
				ret.pansn = r.readText();
				ret.ksn = r.readText();
				ret.randomdata = r.readText();
				ret.track2Len = r.readByte();
				ret.track2 = r.readText();
				ret.track3 = r.readText();
				ret.icData = r.readText();
				ret.encPAN = r.readText();
				ret.pinblock = r.readText();
			}
		}
		return ret;
	}

	/** Field 59 for the card just read, as hex; null when the terminal gives none. */
	public static String Get59dataPI(String pan) {
		MessageSend s = new MessageSend(CMD_59DATA);
		s.AddLL(pan);
		MessageRecv r = MessageComm.blue_comm_prc(s);
		// Null on any transport failure or nonzero status; the status is read only after NOERROR.
		return r.getCommRet() == CommEnum.COMMRET.NOERROR && r.readByte() == 0 ? r.readText() : null;
	}

	public static LoadKekResult LoadKek(CommEnum.KEKTYPE type, byte[] kek1, byte[] kek2, byte[] kvc) {
		MessageSend s = new MessageSend(CMD_LOADKEK);
		s.Add((byte) type.ordinal());
		// kek1 then kek2 in one length-prefixed field, so two 8-byte halves travel as 16 bytes.
		s.AddLL(join(kek1, kek2));
		s.AddLL(kvc);
		LoadKekResult ret = new LoadKekResult();
		MessageRecv r = MessageComm.blue_comm_prc(s);
		// True only when the transport succeeded and the status byte is 0; on a transport failure
		// the status is never read.
		ret.loadResult = (ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR && r.readByte() == 0;
		return ret;
	}

	public static LoadMainKeyResult LoadMainKey(CommEnum.MAINKEYENCRYPT encrypt, CommEnum.KEYINDEX index,
			CommEnum.MAINKEYTYPE type, byte[] key1, byte[] key2, byte[] kvc) {
		MessageSend s = new MessageSend(CMD_LOADMAINKEY);
		s.Add((byte) encrypt.ordinal());
		s.Add((byte) index.ordinal());
		s.Add((byte) type.ordinal());
		s.AddLL(join(key1, key2));
		s.AddLL(kvc);
		LoadMainKeyResult ret = new LoadMainKeyResult();
		MessageRecv r = MessageComm.blue_comm_prc(s);
		ret.loadResult = (ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR && r.readByte() == 0;
		return ret;
	}

	/** key: the PIN key, its KVC, the MAC key and its KVC, the keys under the main key. */
	public static LoadWorkKeyResult LoadWorkKey(CommEnum.KEYINDEX index, CommEnum.WORKKEYTYPE type, byte[] key, int len) {
		MessageSend s = new MessageSend(CMD_LOADWORKKEY);
		s.Add((byte) index.ordinal());
		s.Add((byte) type.ordinal());
		// As in CalMac, only the first len bytes of key are sent.
		s.AddLL(Arrays.copyOf(key, len));
		LoadWorkKeyResult ret = new LoadWorkKeyResult();
		MessageRecv r = MessageComm.blue_comm_prc(s);
		ret.loadResult = (ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR && r.readByte() == 0;
		return ret;
	}

	public static ICAidResult ICAidManage(CommEnum.ICAIDACTION action, byte[] data) {
		ICAidResult ret = new ICAidResult();
		ret.commResult = manage(CMD_ICAID, action.ordinal(), data);
		return ret;
	}

	public static ICPublicKeyResult ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION action, byte[] data) {
		ICPublicKeyResult ret = new ICPublicKeyResult();
		ret.commResult = manage(CMD_ICPUBLICKEY, action.ordinal(), data);
		return ret;
	}

	/**
	 * Returns only the transport result; the reply body, status included, is not read.
	 */
	private static CommEnum.COMMRET manage(int cmd, int action, byte[] data) {
		MessageSend s = new MessageSend(cmd);
		s.Add((byte) action);
		s.AddLL(data);
		return MessageComm.blue_comm_prc(s).getCommRet();
	}

	public static EmvDealOnlineRspResult EmvDealOnlineRsp(boolean approved, byte[] tlv, int len) {
		MessageSend s = new MessageSend(CMD_EMVONLINERSP);
		s.Add((byte) (approved ? 1 : 0));
		s.AddLL(Arrays.copyOf(tlv, len));
		EmvDealOnlineRspResult ret = new EmvDealOnlineRspResult();
		MessageRecv r = MessageComm.blue_comm_prc(s);
		if ((ret.commResult = r.getCommRet()) == CommEnum.COMMRET.NOERROR) {
			// Status 0 maps to SUCC, anything else to FAIL.
			ret.authResult = r.readByte() == 0 ? CommEnum.EMVDEALONLINERSP.SUCC : CommEnum.EMVDEALONLINERSP.FAIL;
		}
		return ret;
	}

	/** Sends the image in chunks; each reply says whether the terminal now holds all of it. */
	public static UpdatePosResult UpdatePos(IUpdatePosProc proc) {
		UpdatePosResult ret = new UpdatePosResult();
		byte[] buf = new byte[UPDATE_CHUNK];
		try {
			// Each frame carries the total size, the offset already sent and up to 512 bytes, so a
			// 1300-byte image goes as 512, 512 and 276 bytes at offsets 0, 512 and 1024. The loop
			// also ends when read returns 0 or less. A total of 0 sends nothing and leaves
			// commResult null.
			int total = proc.totalsize();
			int sent = 0;
			int n;
			while (sent < total && (n = proc.read(buf, 0, Math.min(buf.length, total - sent))) > 0) {
				MessageSend s = new MessageSend(CMD_UPDATEPOS);
				s.AddInt(total);
				s.AddInt(sent);
				s.AddLL(Arrays.copyOf(buf, n));
				MessageRecv r = MessageComm.blue_comm_prc(s);
				// A transport failure or nonzero status stops the update at once, and complete
				// keeps the value the previous reply set.
				if ((ret.commResult = r.getCommRet()) != CommEnum.COMMRET.NOERROR || r.readByte() != 0) {
					return ret;
				}
				// The byte after the status is 1 once the terminal holds the whole image.
				ret.complete = r.readByte() == 1;
				sent += n;
				proc.UpdateProcess(total, sent);
			}
		} catch (IOException e) {
			// An IOException from the image source ends the update, keeping the results of the
			// last reply.
			Log.w(TAG, "UpdatePos: " + e);
		}
		return ret;
	}

	private static byte[] join(byte[] first, byte[] second) {
		// Builds a new array with first followed by second.
		byte[] key = new byte[first.length + second.length];
		Misc.memcpy(key, first, first.length);
		Misc.memcpy(key, first.length, second, 0, second.length);
		return key;
	}
}
