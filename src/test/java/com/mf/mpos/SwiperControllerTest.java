package com.mf.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.mf.mpos.flm.Device;
import com.mf.mpos.flm.SwiperController;
import com.mf.mpos.flm.SwiperControllerListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.stub.StandInTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {
	private static final String PAN = "6217001234567890123";
	private final Recorder calls = new Recorder();
	private StandInTerminal terminal;
	private SwiperController swiper;

	@Before
	public void setUp() {
		terminal = StandInTerminal.get();
		swiper = new SwiperController(RuntimeEnvironment.getApplication());
		swiper.setSwiperControllerListener(Recorder.listener(SwiperControllerListener.class, calls));
	}

	private void connect() throws Exception {
		swiper.conectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInTerminal.ADDRESS));
		calls.await("onDeviceConnected");
	}

	/** Runs startPOS with the card, returns the packet after checking its head and length. */
	private String trackData(int type, String track2, String icData, String head) throws Exception {
		terminal.present(new StandInTerminal.Card(type, PAN, "001", "2905", track2, null, icData));
		swiper.startPOS("20261216000123", "000123", 1200, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		Object[] data = calls.await("onGetTrackData");
		assertEquals(PAN, data[1]);
		String packet = (String) data[3];
		assertEquals(head, packet.substring(0, 4));
		assertTrue(packet.matches("[0-9A-F]+")); // the terminal's MAC and random too, as hex
		// The length field at characters 4 to 8 counts the bytes that follow the first 8
		// characters, so a field of 0040 means 128 more hex characters.
		assertEquals(packet.length() - 8, Integer.parseInt(packet.substring(4, 8), 16) * 2);
		return packet;
	}

	@Test
	public void scanReportsTheTerminalThenTimesOut() throws Exception {
		swiper.startScanDevice(3);
		List<?> found = (List<?>) calls.await("onFindDevices")[1];
		assertEquals(StandInTerminal.ADDRESS, ((BluetoothDevice) found.get(0)).getAddress());
		// Moving the looper clock past the 3-second scan period must produce the timeout callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		calls.await("onDeviceScanTimeout");
		swiper.stopSearch();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void connectReadsTheDeviceInfoAndAnAddressWithoutATerminalTimesOut() throws Exception {
		// The shadow refuses every address except ADDRESS, so this connection attempt ends in a
		// timeout callback.
		swiper.conectDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		calls.await("onDeviceConnectTimeout");
		connect();
		Device device = swiper.getDeviceInfo();
		assertEquals("75", device.batteryPercentage);
		assertEquals(terminal.sn, device.terminalId);
		assertEquals(terminal.psam, device.psamNo);
		assertEquals(terminal.version, device.softVersion);
	}

	@Test
	public void startPosPacksEachKindOfCard() throws Exception {
		connect();
		// PAN, '=' and 17 more digits make 37 characters, which are padded with F to 48 digits,
		// that is 24 bytes or 0x18.
		String stripe = trackData(ReadCardResult.MAGCARD, PAN + "=29052011234500000", null, "FB00");
		assertEquals("001800", stripe.substring(8, 14)); // device 0, track 2 in 24 bytes, no track 3
		// The IC data is 22 hex characters, so it is 11 bytes long.
		String ic = trackData(ReadCardResult.ICCARD, null, "9F2608A1B2C3D4E5F60718", "DA00");
		assertEquals("000B", ic.substring(8, 12)); // IC data length
		assertTrue(ic.contains("0C" + ic.substring(40, 56) + "32393035")); // no PIN: no PIN block
		trackData(ReadCardResult.RFCARD, null, "9F2608A1B2C3D4E5F60718", "FA00");
	}

	@Test
	public void startPosReportsACancelAndABadSwipe() throws Exception {
		connect();
		// With no card presented, the poke cancels the wait on every polling round.
		swiper.startPOS("1", "1", 1, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		calls.await("onSwipeCardCancel", new Runnable() {
			public void run() {
				swiper.cancelWaitForCard();
			}
		});
		terminal.present(new StandInTerminal.Card(ReadCardResult.SWIPEERROR, null, null, null, null, null, null));
		swiper.startPOS("1", "1", 1, CommEnum.TRANSTYPE.FUNC_SALE, 30);
		assertEquals("刷卡错误", calls.await("onYJEMVError")[2]);
	}

	@Test
	public void cardNumberIsReadWithoutAPin() throws Exception {
		connect();
		// Reading the card number alone sends no amount and returns only the PAN.
		terminal.present(new StandInTerminal.Card(ReadCardResult.ICCARD, PAN, "001", "2905", null, null, "9F2701"));
		swiper.startGetCardNo();
		assertEquals(PAN, calls.await("onBackCardNo")[1]);
	}

	@Test
	public void releaseClosesTheLink() throws Exception {
		assertEquals(Controler.SDKVer(), swiper.getApiVersion());
		connect();
		assertTrue(Controler.posConnected());
		// posConnected is static state, so release must clear it for later callers too.
		swiper.releaseDevice();
		assertFalse(Controler.posConnected());
	}
}
