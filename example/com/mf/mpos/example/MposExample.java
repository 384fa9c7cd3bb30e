/*
 * Drives both fronts end to end in a Robolectric test and prints every callback the library makes.
 * The MFPosManager front scans, connects to the device that onScannerResult reports, reads the
 * device info, computes a MAC and disconnects. The SwiperController front then connects to the
 * same device, has a magnetic-stripe card presented, starts a sale and waits for its track data.
 * One recorder serves as the listener for both fronts. Each command is followed by calls.await on
 * the callback it expects, so the steps run strictly in sequence.
 */
package com.mf.mpos.example;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mf.mpos.Recorder;
import com.mf.mpos.flm.SwiperController;
import com.mf.mpos.flm.SwiperControllerListener;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.stub.StandInTerminal;
import com.mf.mpos.zfzf.MFPosManager;
import com.mf.mpos.zfzf.PosManagerDelegate;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * An app's use of both fronts against the stand-in terminal, printing each callback. Robolectric
 * plays the host: it runs the main looper, and the example holds a card to the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class MposExample {
	/**
	 * Prints each listener callback with its arguments before passing it on. Methods declared by
	 * Object, such as toString or hashCode on the proxy, are passed on without being printed.
	 */
	private final Recorder calls = new Recorder() {
		@Override
		public synchronized Object invoke(Object proxy, Method m, Object[] args) throws Exception {
			if (m.getDeclaringClass() != Object.class) {
				System.out.println("callback " + m.getName() + (args == null ? "" : " " + Arrays.toString(args)));
			}
			return super.invoke(proxy, m, args);
		}
	};

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MFPosManager pos = MFPosManager.sharedInstance(app, Recorder.listener(PosManagerDelegate.class, calls));
		pos.scanBlueDevice(5);
		BluetoothDevice terminal = (BluetoothDevice) calls.await("onScannerResult")[1];
		pos.stopScan();
		pos.connectBluetoothDevice(terminal.getAddress());
		calls.await("onDeviceConnected");
		pos.getDeviceInfo();
		DeviceInfoEntity info = (DeviceInfoEntity) calls.await("onGetDeviceInfo")[1];
		System.out.println("  ksn " + info.getKsn() + ", battery " + info.getCurrentElePer() + ", firmware " + info.getFirmwareVer());
		pos.calculateMac("0200302004C030C098110000000000000001");
		calls.await("onGetCalcMacResult");
		pos.disconnectDevice();
		calls.await("onDeviceDisConnected");

		// The second front connects to the device object found by the first front's scan, which
		// the first front has already disconnected.
		SwiperController swiper = SwiperController.getControllerInstance(app);
		swiper.setSwiperControllerListener(Recorder.listener(SwiperControllerListener.class, calls));
		swiper.conectDevice(terminal);
		calls.await("onDeviceConnected");
		StandInTerminal.get().present(new StandInTerminal.Card(ReadCardResult.MAGCARD, "6222020200112233445", null,
				"2812", "6222020200112233445=28122011234500000", "996222020200112233445=1561560000000000001003", null));
		swiper.startPOS("20261216000001", "000001", 1200, CommEnum.TRANSTYPE.FUNC_SALE, 60);
		calls.await("onGetTrackData");
		swiper.releaseDevice();
	}
}
