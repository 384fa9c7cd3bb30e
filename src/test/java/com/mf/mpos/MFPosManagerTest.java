package com.mf.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.stub.StandInTerminal;
import com.mf.mpos.util.Misc;
import com.mf.mpos.zfzf.MFPosManager;
import com.mf.mpos.zfzf.PosManagerDelegate;
import com.mf.mpos.zfzf.entity.CardInfoEntity;
import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class MFPosManagerTest {
	/**
	 * Every callback is recorded here. await removes the call it returns, so awaiting the same
	 * name twice waits for a second callback.
	 */
	private final Recorder calls = new Recorder();
	private StandInTerminal terminal;
	private MFPosManager pos;

	@Before
	public void setUp() {
		terminal = StandInTerminal.get();
		pos = new MFPosManager(RuntimeEnvironment.getApplication(), Recorder.listener(PosManagerDelegate.class, calls));
	}

	private void connect() throws Exception {
		pos.connectBluetoothDevice(StandInTerminal.ADDRESS);
		calls.await("onDeviceConnected");
	}

	private void assertError(int code) throws Exception {
		assertEquals(code, calls.await("onReceiveErrorCode")[1]);
	}

	@Test
	public void scanFindsTheTerminalAndStopsAfterTheGivenSeconds() throws Exception {
		pos.scanBlueDevice(2);
		assertEquals(StandInTerminal.ADDRESS, ((BluetoothDevice) calls.await("onScannerResult")[1]).getAddress());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void connectsToTheTerminalAndNotToAnAddressWithout() throws Exception {
		// The device shadow closes the socket for any address except ADDRESS, and the manager is
		// expected to report this as error 2.
		pos.connectBluetoothDevice("00:11:22:33:44:55");
		assertError(2);
		assertFalse(pos.isConnected());
		connect();
		assertTrue(pos.isConnected());
	}

	@Test
	public void disconnectAndPlugOutAreReported() throws Exception {
		connect();
		pos.disconnectDevice();
		calls.await("onDeviceDisConnected");
		assertFalse(pos.isConnected());
		connect();
		terminal.takeAway();
		calls.await("onDeviceDisConnected");
		assertFalse(pos.isConnected());
	}

	@Test
	public void deviceInfoComesFromTheTerminalAndNeedsALink() throws Exception {
		// Without a link the request ends in error 5.
		pos.getDeviceInfo();
		assertError(5);
		connect();
		pos.getDeviceInfo();
		DeviceInfoEntity info = (DeviceInfoEntity) calls.await("onGetDeviceInfo")[1];
		assertEquals(terminal.sn, info.getKsn());
		assertEquals(terminal.battery, info.getCurrentElePer());
		assertEquals(terminal.version, info.getFirmwareVer());
	}

	@Test
	public void transportKeyLoadsAFreshKekAndReturnsItUnderRsa() throws Exception {
		KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		connect();
		pos.getTransportSessionKey(((RSAPublicKey) rsa.getPublic()).getModulus().toString(16));
		String key = (String) calls.await("onGetTransportSessionKey")[1];
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		// The returned text is the hex of the RSA ciphertext followed by 8 hex characters of KVC,
		// so everything except the last 8 characters is converted. The plaintext is the KEK as 32
		// hex characters, which is 16 bytes.
		String kek = new String(cipher.doFinal(Misc.asc2hex(key, key.length() - 8, 0)));
		assertArrayEquals(terminal.kek, Misc.asc2hex(kek, 32, 0));
		assertEquals(Misc.hex2asc(StandInTerminal.kvc(terminal.kek)), key.substring(key.length() - 8));
	}

	@Test
	public void firmwareIsStreamedWithProgressAndAMissingFileIsRefused() throws Exception {
		// A path that does not exist fails with error 19 even before any link is made.
		pos.updateFirmware("/no/such/firmware.bin");
		assertError(19);
		byte[] image = new byte[2048];
		new Random(1).nextBytes(image);
		File file = File.createTempFile("firmware", ".bin");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(image);
		}
		connect();
		pos.updateFirmware(file.getPath());
		calls.await("onUpdateFirmwareSuccess");
		// This is awaited after success, but Recorder returns the first call of a name, so 0.25 is
		// the earliest progress value reported for the 2048-byte image.
		assertEquals(0.25f, calls.await("onUpdateFirmwareProcess")[1]);
		assertArrayEquals(image, terminal.image);
	}

	@Test
	public void masterKeyIsLoadedUnderTheKekOnlyWithItsKvc() throws Exception {
		byte[] master = Misc.asc2hex("6666666666666666777777777777777F", 32, 0);
		String encrypted = Misc.hex2asc(StandInTerminal.crypt(Cipher.ENCRYPT_MODE, terminal.kek, master));
		connect();
		pos.updateMasterKey(encrypted + "00000000");
		assertError(7);
		pos.updateMasterKey(encrypted + Misc.hex2asc(StandInTerminal.kvc(master)));
		calls.await("onUpdateMasterKeySuccess");
		assertArrayEquals(master, terminal.mainKey);
	}

	@Test
	public void workingKeysAreLoadedUnderTheMasterKey() throws Exception {
		byte[] pin = Misc.asc2hex("89ABCDEF0123456776543210FEDCBA98", 32, 0);
		byte[] mac = Misc.asc2hex("0F1E2D3C4B5A69780F1E2D3C4B5A6978", 32, 0);
		connect();
		pos.updateWorkingKey(underMain(pin) + underMain(mac));
		calls.await("onUpdateWorkingKeySuccess");
		assertArrayEquals(pin, terminal.pinKey);
		assertArrayEquals(mac, terminal.macKey);
	}

	private String underMain(byte[] key) throws Exception {
		return Misc.hex2asc(StandInTerminal.crypt(Cipher.ENCRYPT_MODE, terminal.mainKey, key))
				+ Misc.hex2asc(StandInTerminal.kvc(key));
	}

	@Test
	public void aidAndCaPublicKeyAreKeptByTheTerminal() throws Exception {
		connect();
		pos.addAid("9F0608A000000333010101");
		calls.await("onAddAidSuccess");
		pos.addRid("9F0605A0000003339F220101");
		calls.await("onAddRidSuccess");
		assertEquals("9F0608A000000333010101", Misc.hex2asc(terminal.aids.get(0)));
		assertEquals("9F0605A0000003339F220101", Misc.hex2asc(terminal.caKeys.get(0)));
	}

	@Test
	public void readCardGivesThePanOrACancel() throws Exception {
		CardReadEntity read = new CardReadEntity();
		read.setAmount("1200");
		read.setTradeType(1);
		connect();
		pos.readCard(read);
		calls.await("onCancelReadCard", new Runnable() {
			public void run() {
				pos.cancelTrade();
			}
		});
		terminal.present(new StandInTerminal.Card(ReadCardResult.MAGCARD, "6222020200112233445", null, "2812",
				"6222020200112233445=28122011234500000", null, null));
		pos.readCard(read);
		assertEquals("6222020200112233445", ((CardInfoEntity) calls.await("onGetReadCardInfo")[1]).getCardNumber());
		pos.getCardNumber(0);
		assertEquals("6222020200112233445", calls.await("onGetCardNumber")[1]);
	}

	@Test
	public void onlineResponseIsWrittenBackAndADeclineIsAnError() throws Exception {
		EMVOnlineData online = new EMVOnlineData();
		online.setOnlineData("8A023030910A1122334455667788AABB");
		online.setResponseCode("00");
		connect();
		pos.icCardWriteback(online);
		// Response code "00" yields true, while "51" yields false followed by error 16.
		assertEquals(true, calls.await("onGetICCardWriteback")[1]);
		online.setResponseCode("51");
		pos.icCardWriteback(online);
		assertEquals(false, calls.await("onGetICCardWriteback")[1]);
		assertError(16);
	}

	@Test
	public void macIsTheTerminalsEcbMacUnderItsMacKey() throws Exception {
		// The 19 bytes are folded into 8-byte blocks by XOR. The third block has only 3 bytes,
		// which land in block[0] to block[2] as though the rest were zero padding.
		byte[] data = Misc.asc2hex("0200302004C030C09811000000000000000001", 38, 0);
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++) {
			block[i % 8] ^= data[i];
		}
		connect();
		pos.calculateMac(Misc.hex2asc(data));
		assertEquals(Misc.hex2asc(StandInTerminal.crypt(Cipher.ENCRYPT_MODE, terminal.macKey, block)),
				calls.await("onGetCalcMacResult")[1]);
	}

	@Test
	public void qrCodeIsShownByTheTerminal() throws Exception {
		connect();
		pos.generateQRCode(2, "https://qr.example/pay?order=8812");
		calls.await("onGenerateQRCodeSuccess");
		assertEquals("https://qr.example/pay?order=8812", terminal.qrText);
	}
}
