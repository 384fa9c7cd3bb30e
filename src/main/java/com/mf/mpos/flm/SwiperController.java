/*
 * Drives a Bluetooth card reader through the Controler library and reports results to a
 * SwiperControllerListener. The system BluetoothAdapter runs discovery, and a broadcast receiver
 * collects the devices it finds. Connecting, reading a card and reading a card number are passed
 * to an ApiExecutorService built around a LongTask, whose methods call Controler and then post
 * listener callbacks to a main-looper handler. A successful connect caches ksnret and posinforet,
 * which getDeviceInfo reads later. A card read is packed into a hex message with a tag, a payload
 * length and a MAC computed on the reader.
 */
package com.mf.mpos.flm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.ConnectPosResult;
import com.mf.mpos.pub.result.GetCSwiperKsnResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yj.ApiExecutorService;

import java.util.ArrayList;
import java.util.List;

public class SwiperController {
    private static final String TAG = "SwiperController";
    private final BluetoothAdapter btAdapter;
	Context cxt;
	private final ApiExecutorService executor;
	private BluetoothReceiver br;
	static SwiperController api = null;
	/**
	 * Creates one shared instance from the application context on first call; later calls return
	 * that instance and ignore the context they are given.
	 */
	public static SwiperController getControllerInstance(Context context) {
		if (api == null) {
			api = new SwiperController(context.getApplicationContext());
		}
		return api;
	}

	private Handler mainhandler = null;

	protected GetCSwiperKsnResult ksnret = null;
	protected ReadPosInfoResult posinforet = null;

	/**
	 * Turns Bluetooth on if it is off, registers the discovery receiver and initialises Controler
	 * in Bluetooth mode, so the handler, receiver and executor exist before any API method runs.
	 */
	public SwiperController(Context context) {
		// 检查蓝牙是否打开
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!btAdapter.isEnabled()) {
			btAdapter.enable();
		}
		cxt = context;
		// Callbacks are posted through this handler so listener methods run on the main thread,
		// whichever thread does the LongTask work.
		mainhandler = new Handler(cxt.getMainLooper());
		registerReceiver();
		// conectDevice, startPOS and startGetCardNo pass their arguments to executor.run, matching
		// the parameter lists of the LongTask methods with the same names.
		executor = new ApiExecutorService(new LongTask(), context);

		Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH, 18);
	}

	/**
	 * Blocking calls to the reader; every method here except ResulttoString ends by posting
	 * exactly one listener callback to the main handler.
	 */
	private class LongTask {
		public void conectDevice(BluetoothDevice device) {
			ConnectPosResult ret = Controler.connectPos(device.getAddress());
			// On success the KSN and device info are cached before onDeviceConnected fires, so the
			// listener can call getDeviceInfo from inside that callback.
			if (ret.bConnected) {
				ksnret = Controler.GetCSwiperKsn();
				posinforet = Controler.ReadPosInfo2();
				mainhandler.post(new Runnable() {
					public void run() {
						listener.onDeviceConnected();
					}
				});
			} else {
				mainhandler.post(new Runnable() {
					public void run() {
						listener.onDeviceConnectTimeout();
					}
				});
			}
		}

		/**
		 * Packs a successful read into a hex string of field lengths, card data, random data, KSN,
		 * MAC and MAC random, with a tag and length header in front; a failed read yields an empty
		 * string.
		 */
		public String ResulttoString(ReadCardResult ret,String orderId) {
			StringBuilder sb = new StringBuilder();
			if (ret.isSucc()) {
				String pinBlock = ret.pinblock;
				if (ret.pinblock == null) {
					// An empty PIN block keeps the MAC input well formed when no PIN was entered.
					pinBlock = "";// 未输密码：不带PIN密文
				}

				// 磁道数据
				if (ret.cardType == ReadCardResult.MAGCARD) {
					String encTracks = ret.track2;
					if (ret.track3 != null) {
						encTracks += ret.track3;
					}

					// Track 2 is counted as 24 bytes whenever any track 2 was read, and track 3
					// gets the rest; for example, 152 hex characters give (152 - 48) / 2 = 52.
					int track2Length = ret.track2Len > 0 ? 24 : 0;
					// This assumes the first 48 hex characters of encTracks are track 2.
					int track3Length = (encTracks.length() - 48) / 2;

					sb.append(String.format("%02X", 0));// 设备号
					sb.append(String.format("%02X", track2Length)); // 二磁道长度
					sb.append(String.format("%02X", track3Length)); // 三磁道长度
					sb.append(String.format("%02X", 4)); // KSN主密钥序列号
					sb.append(String.format("%02X", (ret.ksn.length()) / 2)); // KSN长度
					sb.append(String.format("%02X", ret.pan.length())); // 卡号长度

					sb.append(encTracks); // 加密磁道数据
					sb.append(ret.randomdata); // 8个随机数
					sb.append(ret.ksn); // 密钥序列号
					sb.append(Misc.hex2asc(ret.pan.getBytes())); // 卡号
					sb.append(Misc.hex2asc(ret.expData.getBytes())); // 有效期

					// 生成MAC
					String macdata = encTracks + ret.randomdata + pinBlock
							+ ret.randomdata + ret.ksn+orderId;
					Log.w(TAG, "ResulttoString: macdata length:" + macdata.length());
					// The MAC input joins tracks, random data, PIN block, random data again, KSN
					// and order id as hex text, then converts it to bytes before CalMac.
					byte[] msg = Misc.asc2hex(macdata, macdata.length(), 0);
					CalMacResult macret = Controler.CalMac(
							CommEnum.MACALG.ENCRYPTION_MAC_X99, msg, msg.length);

					// The MAC value and MAC random come back as byte arrays; they are turned into
					// strings, stored on the result and appended to the message.
					ret.mac = new String(macret.macvalue);
					ret.macrandom = new String(macret.macrandom);
					sb.append(ret.mac);
					sb.append(ret.macrandom);

					// The length is taken before the header is inserted, so it counts payload
					// bytes only.
					sb.insert(0, String.format("FB00%04X",(sb.length()/2)));//拼接报文头和报文长度到头部
				} else {
					// Chip messages start with a four-hex-digit length for the IC data, unlike the
					// one-byte length fields of the magstripe layout.
					sb.append(String.format("%04X", ret.icData.length() / 2)); // IC数据长度
					sb.append(String.format("%02X", 4)); // KSN主密钥序列号
					sb.append(String.format("%02X", ret.ksn.length() / 2)); // KSN长度
					sb.append(String.format("%02X", ret.encPAN.length() / 2)); // 卡号长度


                    sb.append(ret.icData + ret.randomdata + ret.ksn + ret.encPAN
                            + ret.randomdata);// IC数据、8个随机数、密钥序列号、加密卡号、8个随机数
                    // The PAN sequence number carries a 30 prefix, and the PIN field length is
                    // always written as 0C.
                    sb.append("30" + Misc.hex2asc(ret.pansn.getBytes()));// PAN序列号
                    sb.append("0C");// PIN为定长
                    sb.append(pinBlock + ret.randomdata); // PIN密文、8个随机数
                    sb.append(Misc.hex2asc(ret.expData.getBytes()));// 有效期

                    // 生成MAC
					String macdata = ret.icData + ret.randomdata + pinBlock
							+ ret.randomdata + ret.ksn+orderId;
					Log.w(TAG, "ResulttoString: macdata length:" + macdata.length());
					byte[] msg = Misc.asc2hex(macdata, macdata.length(), 0);
					CalMacResult macret = Controler.CalMac(
							CommEnum.MACALG.ENCRYPTION_MAC_X99, msg, msg.length);

					ret.mac = new String(macret.macvalue);
					ret.macrandom = new String(macret.macrandom);
					sb.append(ret.mac);
					sb.append(ret.macrandom);
					// 4: 非接卡
					if(ret.cardType == ReadCardResult.RFCARD){
						sb.insert(0,String.format("FA00%04X",(sb.length()/2)));//拼接报文头和报文长度到头部
					}else{
						sb.insert(0,String.format("DA00%04X",(sb.length()/2)));//拼接报文头和报文长度到头部
					}
				}
			}
			return sb.toString();
		}

		/**
		 * Reads a card with a 12-digit PIN limit, packs the result with ResulttoString, and on
		 * success fetches field 59 data for the PAN; returns 0 whatever the outcome, because
		 * results arrive through the listener.
		 */
		public int startPOS(String orderId, String transLogo, long cash,
                            CommEnum.TRANSTYPE transType, int timeout) {
			ReadCardParam param = new ReadCardParam();
			param.setAmount(cash);
			param.setTransType(transType);
			param.setCardTimeout((byte) timeout);
			param.setOrderid(orderId);
			param.setLsh(transLogo);
			param.setPinMaxLen((byte) 12);
			final ReadCardResult ret = Controler.ReadCard(param);
			final String data = ResulttoString(ret,orderId);
			String f59 = null;
			// Field 59 is requested only after a successful read, when ret.pan holds a card
			// number.
			if (ret.isSucc()) {
				f59 = Controler.Get59dataPI(ret.pan);
			}

			final String encSN = f59;

			mainhandler.post(new Runnable() {
				public void run() {
					if (ret.isSucc()) {
						Log.w(TAG, "startPOS: track data ready");
						listener.onGetTrackData(ret.pan, encSN, data);
					} else {
						// 0: 无卡（取消）
						if (ret.cardType == ReadCardResult.NOCARD) {
							listener.onSwipeCardCancel();
						} else {
							listener.onYJEMVError(-1, ret.getCartTypeName());
						}
					}
				}
			});
			return 0;
		}

		/**
		 * Reads only the card number, as a sale with amount 0, no PIN entry and a 60-second card
		 * timeout; it reports the PAN, or the same cancel and error outcomes as startPOS.
		 */
		public void startGetCardNo() {
			ReadCardParam rp = new ReadCardParam();
			rp.setTransType(CommEnum.TRANSTYPE.FUNC_SALE);
			rp.setCardTimeout((byte) 60);
			rp.setAmount(0L);
			rp.setPinInput(false);
			rp.setLsh("111111");
			final ReadCardResult ret = Controler.ReadCard(rp);
			mainhandler.post(new Runnable() {
				public void run() {
					if (ret.isSucc()) {
						listener.onBackCardNo(ret.pan);
					} else {
						if (ret.cardType == ReadCardResult.NOCARD) {
							listener.onSwipeCardCancel();
						} else {
							listener.onYJEMVError(-1, ret.getCartTypeName());
						}
					}
				}
			});
		}
	}
	private void showmsg(String s) {
		Log.v(TAG, s);
	}

	/**
	 * Listens for discovery results and ACL disconnects on the application context; a registration
	 * failure is only printed.
	 */
	private void registerReceiver() {
        try {
            br = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver
                                                            // 来取得搜索结果
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            cxt.getApplicationContext().registerReceiver(br, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	void unregisterReceiver() {
        try {
            cxt.unregisterReceiver(br);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	// 接收蓝牙搜索结果
	class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {// 找到蓝牙设备
                    BluetoothDevice btDevice = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (btDevice != null) {
                        showmsg("找到蓝牙设备 " + btDevice.getName() + " "
                                + btDevice.getAddress());
                        // Devices are matched by address: a repeat replaces its own entry in
                        // place, and a new device is appended, because the index reaches
                        // devs.size() only when no match was found.
                        int i = 0;
                        for (i = 0; i < devs.size(); i++) {
                            BluetoothDevice d = devs.get(i);
                            if (d.getAddress().equals(btDevice.getAddress())) {
                                devs.set(i, btDevice);
                                break;
                            }
                        }
                        if (i >= devs.size()) {
                            devs.add(btDevice);
                        }

                        // The whole accumulated list is sent with each find, not just the new
                        // device.
                        mainhandler.post(new Runnable() {
                            public void run() {
                                listener.onFindDevices(devs);
                            }
                        });
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
                        .equals(intent.getAction())) {
                }
            } catch (Exception e) {

            }
        }
    }

	List<BluetoothDevice> devs = new ArrayList<BluetoothDevice>();
	SwiperControllerListener listener;
	private Runnable scanTimeout;

	// API begin
	public void setSwiperControllerListener(SwiperControllerListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops any reader connection, restarts discovery and sets one timeout that calls
	 * onDeviceScanTimeout after the given number of seconds; for example, 30 becomes 30000 ms.
	 */
	public void startScanDevice(int timeout) {
		Controler.disconnectPos();

		showmsg("正在搜索设备.");
		// 启动扫描
		btAdapter.cancelDiscovery();
		btAdapter.startDiscovery();

		// The timeout is given in seconds. A new scan, stopSearch or a connect removes the callback.
		mainhandler.removeCallbacks(scanTimeout);
		mainhandler.postDelayed(scanTimeout = new Runnable() { // 扫描超时回调
					public void run() {
						listener.onDeviceScanTimeout();
					}
				} , timeout * 1000);
	}

	public void stopSearch() {
		btAdapter.cancelDiscovery();
		mainhandler.removeCallbacks(scanTimeout);
	}

	/**
	 * Stopping the search first clears the scan timeout, so onDeviceScanTimeout cannot fire while
	 * the connect runs on the executor.
	 */
	public void conectDevice(BluetoothDevice device) {
		stopSearch();
        executor.run(device);
	}

	/**
	 * Call this only after onDeviceConnected, since ksnret and posinforet are null until then.
	 */
	public Device getDeviceInfo() {
		Device dret = new Device();
		// The reported battery level is btype times 25, so a btype of 3 gives "75".
		dret.batteryPercentage = Integer.toString(posinforet.btype * 25);
		dret.terminalId = ksnret.sn;
		dret.psamNo = ksnret.padid;
		dret.softVersion = posinforet.posVer;
		return dret;
	}

	public int finishInitDevice(String terminalId, String merchant,
			String merhantName) {
		return 0;
	}

	public int reSetMasterkey(String mastkey) {
		return 0;
	}

	/**
	 * Queues the card read and returns 0 at once; the outcome arrives as onGetTrackData,
	 * onSwipeCardCancel or onYJEMVError.
	 */
	public int startPOS(String orderId, String transLogo, long cash,
			CommEnum.TRANSTYPE transType, int timeout) {
        executor.run(orderId, transLogo, cash, transType, timeout);
		return 0;
	}

	/**
	 * Asks Controler to cancel the exchange in progress, such as a pending wait for a card.
	 */
	public void cancelWaitForCard() {
		Controler.CancelComm();
	}

	public void sendPayResult(boolean succeed, String result, byte[] filed55) {
		//待刷卡完成后，不需再处理后续流程，该方法禁用
	}

	public String getApiVersion() {
		return Controler.SDKVer();
	}

	public void LcdString(int x, int y, String data) {
        // 不需要实现
	}

	/**
	 * Disconnects from the reader first, then destroys the Controler session.
	 */
	public void releaseDevice() {
		Controler.disconnectPos();
		Controler.Destory();
	}

	/**
	 * Queues the card-number read with no arguments, which matches the parameter list of
	 * LongTask.startGetCardNo.
	 */
	public void startGetCardNo() {
        executor.run();
	}
}
