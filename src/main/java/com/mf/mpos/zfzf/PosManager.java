/*
 * Commands an app gives a terminal. All except isConnected return nothing. The example waits for
 * onGetDeviceInfo after getDeviceInfo, onGetCalcMacResult after calculateMac, and
 * onDeviceDisConnected after disconnectDevice.
 */
package com.mf.mpos.zfzf;

import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;
import com.mf.mpos.zfzf.entity.InputInfoEntity;

public interface PosManager {
	void stopScan();
	void connectBluetoothDevice(String address);
	boolean isConnected();
	void disconnectDevice();
	void getDeviceInfo();
	void getCurrentBatteryStatus();
	void getTransportSessionKey(String publicKeyMod);
	void updateFirmware(String dwfilename);
	void updateMasterKey(String masterkey);
	void updateWorkingKey(String workingkey);
	void setTransactionInfo(String infoText);
	void getTransactionInfo();
	void displayTextOnScreen(int msgLineID, String infoText);
	void readCard(CardReadEntity cardReadEntity);
	void getInputInfoFromKB(InputInfoEntity inputInfoEntity);
	void icCardWriteback(EMVOnlineData onlineData);
	void cancelTrade();
	void calculateMac(String text);
	void generateQRCode(int min, String codeMessage);
}
