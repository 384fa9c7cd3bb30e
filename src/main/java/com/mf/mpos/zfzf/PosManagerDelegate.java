/*
 * Callbacks of the MFPosManager front. After the matching calls, the example waits for
 * onScannerResult after a scan, onDeviceConnected after connecting, and then onGetDeviceInfo,
 * onGetCalcMacResult and onDeviceDisConnected.
 */
package com.mf.mpos.zfzf;

import android.bluetooth.BluetoothDevice;

import com.mf.mpos.zfzf.entity.CardInfoEntity;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;

public interface PosManagerDelegate {
	void onScannerResult(BluetoothDevice device);
	void onDeviceConnected();
	void onDeviceDisConnected();
	void onReceiveErrorCode(int code, String msg);
	void onGetDeviceInfo(DeviceInfoEntity deviceInfo);
	void onGetTransportSessionKey(String encryptTransportKey);
	void onUpdateFirmwareProcess(float percent);
	void onUpdateFirmwareSuccess();
	void onUpdateMasterKeySuccess();
	void onUpdateWorkingKeySuccess();
	void onAddAidSuccess();
	void onAddRidSuccess();
	void onGetCardNumber(String cardNumber);
	void onGetReadCardInfo(CardInfoEntity cardInfo);
	void onCancelReadCard();
	void onGetICCardWriteback(boolean isSuccess);
	void onGetCalcMacResult(String mac);
	void onGenerateQRCodeSuccess();
}
