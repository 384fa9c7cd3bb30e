/*
 * Callbacks of SwiperController. The example waits for onDeviceConnected after conectDevice and
 * for onGetTrackData after startPOS.
 */
package com.mf.mpos.flm;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface SwiperControllerListener {
	void onFindDevices(List<BluetoothDevice> devices);
	void onDeviceScanTimeout();
	void onDeviceConnected();
	void onDeviceConnectTimeout();
	void onGetTrackData(String pan, String field59, String packet);
	void onBackCardNo(String pan);
	void onSwipeCardCancel();
	void onYJEMVError(int code, String msg);
}
