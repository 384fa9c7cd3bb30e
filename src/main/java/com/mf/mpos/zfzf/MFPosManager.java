/*
 * Drives a card-payment terminal over Bluetooth on behalf of a PosManagerDelegate. Each public
 * method hands its arguments to an ApiExecutorService built around a LongTask; LongTask methods
 * talk to the device through the static Controler, and IApiReturn callbacks pass the results on to
 * the delegate. Bluetooth discovery uses the system adapter, and found devices reach the delegate
 * through a BroadcastReceiver registered on the application context. Errors reach the delegate as
 * a numeric code plus message, posted to the main thread, while connect, disconnect, card-cancel
 * and unplug events call the delegate directly. Master and working keys are loaded into key index
 * 0 on the device.
 */
package com.mf.mpos.zfzf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.message.MessageComm;
import com.mf.mpos.message.MessageRecv;
import com.mf.mpos.message.MessageSend;
import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;
import com.mf.mpos.pub.IUpdatePosProc;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.EmvDealOnlineRspResult;
import com.mf.mpos.pub.result.ICAidResult;
import com.mf.mpos.pub.result.ICPublicKeyResult;
import com.mf.mpos.pub.result.LoadKekResult;
import com.mf.mpos.pub.result.LoadMainKeyResult;
import com.mf.mpos.pub.result.LoadWorkKeyResult;
import com.mf.mpos.pub.result.ReadCardResult;
import com.mf.mpos.pub.result.ReadPosInfoResult;
import com.mf.mpos.pub.result.UpdatePosResult;
import com.mf.mpos.util.Misc;
import com.mf.mpos.yj.ApiExecutorService;
import com.mf.mpos.yj.IApiReturn;
import com.mf.mpos.zfzf.entity.CardInfoEntity;
import com.mf.mpos.zfzf.entity.CardReadEntity;
import com.mf.mpos.zfzf.entity.DeviceInfoEntity;
import com.mf.mpos.zfzf.entity.EMVOnlineData;
import com.mf.mpos.zfzf.entity.InputInfoEntity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MFPosManager implements PosManager {
	public static final String 		TAG = "MFPosManager";
	/**
	 * Holds the instance for sharedInstance; the public constructor can still create other
	 * instances alongside it.
	 */
	public static MFPosManager 		pos = null;
	private final Context mcontext;
	private final PosManagerDelegate mlistener;
	private final ApiExecutorService executor ;
	private BluetoothReceiver 		br;
	private Handler 				mainhandler = null;

	/**
	 * Only the first call constructs; later calls return that instance and ignore their context
	 * and listener.
	 */
	public static MFPosManager sharedInstance(Context context, PosManagerDelegate listener){
		if(null == pos){
			pos = new MFPosManager(context, listener);
		}
		return pos;
	}
	
    /**
     * Setup order: Controler is initialised in Bluetooth mode, then the main-thread handler is
     * created (the receiver and LongTask post to it), the discovery receiver is registered, and
     * the executor is built. Finally the static Controler.listener is replaced, so the most
     * recently constructed manager receives plug events.
     */
    public MFPosManager(Context context, final PosManagerDelegate listener) {
    	Controler.Init(context, CommEnum.CONNECTMODE.BLUETOOTH);
    	mcontext 		= context;
    	mlistener 		= listener;
    	mainhandler 	= new Handler(mcontext.getMainLooper());
        registerReceiver();  

        executor = new ApiExecutorService(new LongTask(), context);

        // On unplug the delegate is called directly, on whatever thread Controler uses, not
        // through mainhandler.
        Controler.listener = new Controler.IControlerListener(){
			@Override
			public void device_Plugin(String name) {
				Log.i(TAG, "listener device_Plugin " + name);
			}
			@Override
			public void device_Plugout(String name) {
				Log.i(TAG, "listener device_Plugout " + name);
				listener.onDeviceDisConnected();
			}
        };
    }

    /**
     * Runs the blocking device calls for the executor. Methods return a result object or
     * null/false/"" on failure; failures also post a numbered error code first.
     */
    private class LongTask{
    	
    	/**
    	 * 在主线程回调错误码
    	 */
    	public void postonReceiveErrorCode(final int code, final String msg){

    		// Posting keeps delegate error callbacks on the main looper, whatever thread the
    		// executor runs LongTask on.
    		mainhandler.post(new Runnable(){
				public void run(){
					mlistener.onReceiveErrorCode(code, msg);
				}
			});               
    	}
    	
    	/** 1-6
    	 * 连接设备
    	 * 断开连接
    	 * 获取设备信息
    	 * 获取传输密钥
    	 */
		public void connectBluetoothDevice(String bluetoothName) {
			// Success is judged by posConnected after the attempt, not by any return value of
			// connectPos. Both outcomes call the delegate directly on this thread.
			Controler.connectPos(bluetoothName);			
			if(Controler.posConnected())  //检测是否可以通讯
				mlistener.onDeviceConnected();
			else
				mlistener.onReceiveErrorCode(2, "连接设备错误"); 		
		}
		
		public void disconnectDevice() {
			Controler.disconnectPos();
			mlistener.onDeviceDisConnected();
		}
		
		public DeviceInfoEntity getDeviceInfo(){
			ReadPosInfoResult ret = Controler.ReadPosInfo2();	
			// Any result other than NOERROR posts code 5 and falls through to return null, which
			// the public getDeviceInfo callback drops.
			if(ret.commResult != CommEnum.COMMRET.NOERROR){
				postonReceiveErrorCode(5, "获取设备信息错误");
			}else{
				DeviceInfoEntity deviceInfo = new DeviceInfoEntity();
				// Device type is fixed at 0. The serial number is reported as the KSN and btype as
				// the battery level.
				deviceInfo.setDeviceType(0);
				deviceInfo.setKsn(ret.sn);
				deviceInfo.setCurrentElePer(ret.btype);
				deviceInfo.setFirmwareVer(ret.posVer);
				return deviceInfo;
			}
			return null;
		}
		
		/**
		 * 数据加密
		 * 
		 * @param data : 明文
		 * @return byte 密文
		 */
		public byte[] encryptData(byte[] data,PublicKey publicKey) 
		{ 
		    byte[] cipherText=null;
		    try
		    {
		    	// Plain "RSA" leaves mode and padding to the provider's default. Any failure is
		    	// printed and yields null.
		    	final Cipher cipher=Cipher.getInstance("RSA");                      
		    	cipher.init(Cipher.ENCRYPT_MODE,publicKey); 
		    	cipherText=cipher.doFinal(data);
		    }
		    catch (Exception e) 
		    { 
		    	e.printStackTrace();
		    }
		    return cipherText;
		}
		
		/**
		 * 获取公钥
		 * 
		 * @return PublicKey 公钥
		 */
		public PublicKey getPublicKey(String publicKeyMod) throws NoSuchAlgorithmException, InvalidKeySpecException
		{
			// The public exponent is fixed at 0x010001 (65537); only the modulus comes from the
			// caller.
			BigInteger pubExp = new BigInteger("010001",16);
			// The modulus must be hex text; anything else throws NumberFormatException, which
			// getTransportSessionKey catches and reports as code 6.
			BigInteger pubMod = new BigInteger(publicKeyMod,16);
			RSAPublicKeySpec rsaPubKey = new RSAPublicKeySpec(pubMod, pubExp);
			KeyFactory f = KeyFactory.getInstance("RSA");
			return f.generatePublic(rsaPubKey);
		}

		public String getTransportSessionKey(String  publicKeyMod){
			try {
				SecureRandom random = SecureRandom.getInstance("SHA1PRNG");/*伪随机数生成器*/
				// A fresh 16-byte two-key KEK is generated on every call, so each call replaces
				// the KEK loaded on the device.
				byte kek[] = new byte[16];
				random.nextBytes(kek);

				  //用KEK以DESede（ECB）加密8字节0，得到KVC
				byte[] zeros = new byte[8];
				// The two-key triple DES key is given to the cipher as 24 bytes, K1 K2 K1.
				byte[] kek24 = new byte[24];
				Misc.memcpy(kek24, kek, 16);
				Misc.memcpy(kek24, 16, kek, 0, 8);
				SecretKey deskey = new SecretKeySpec(kek24, "DESede");
				Cipher cipher = Cipher.getInstance("DESede");
				cipher.init(Cipher.ENCRYPT_MODE, deskey);
				// The KVC is the DESede encryption of eight zero bytes under the KEK. It lets the
				// device check that the key it receives is intact.
				byte[] kvc = cipher.doFinal(zeros);
				
				String skek = Misc.hex2asc(kek);
				String skvc = Misc.hex2asc(kvc);
				
				// Only the first 8 hex characters, i.e. the first 4 bytes of the KVC, are kept and
				// sent.
				skvc = skvc.substring(0, 8);
				
				byte[] kekD1 = new byte[8];
				byte[] kekD2 = new byte[8];
				
				// The device takes the KEK as two 8-byte halves: bytes 0-7 and bytes 8-15.
				Misc.memcpy(kekD1, kek, 8);
				Misc.memcpy(kekD2, 0, kek, 8, 8);
				
				byte[] bkvc = Misc.asc2hex(skvc, skvc.length(),0);

				// The device must accept the KEK before anything is returned; otherwise the caller
				// would get a key the terminal does not hold.
				LoadKekResult result = Controler.LoadKek( CommEnum.KEKTYPE.DOUBLE, kekD1, kekD2, bkvc);

				if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
					if(result.loadResult == true){
						/*RSA加密过程*/
						PublicKey pk = getPublicKey(publicKeyMod);
						// The RSA input is the 32 ASCII characters of the hex KEK text, not the 16
						// raw key bytes.
						byte[] data = encryptData(skek.getBytes(), pk);
						String endata  = Misc.hex2asc(data); //加密后的密钥与KVC拼接成最终的传输密文
						// Output is the hex RSA ciphertext followed by the 8-character KVC.
						return endata + skvc;
					}else postonReceiveErrorCode( 6, "获取传输密钥错误");
				}else
					postonReceiveErrorCode( 6, result.commResult.toDisplayName());
			}catch (Exception e){
				postonReceiveErrorCode(6, e.getMessage());
			}

			// An empty string marks failure; the public wrapper forwards only non-empty results.
			return "";
		}
		
		//  7 - 20
		public class UpdatePosProc implements IUpdatePosProc{
			InputStream fs;
			public UpdatePosProc(InputStream is){
				fs = is; 
			}
			public void UpdateProcess(final int totalSize, final int alreadySize){
				// If totalSize is 0, float division yields NaN or Infinity instead of throwing.
				mainhandler.post(new Runnable(){
					public void run(){
						// The float cast avoids integer division, which would give 0 until the end.
						mlistener.onUpdateFirmwareProcess((float)alreadySize/totalSize);                            
					}
				});
			}
			
			@Override
			public int totalsize() throws IOException {
				// available() on a freshly opened FileInputStream gives the remaining bytes, which
				// at the start is the whole file size.
				return fs.available();
			}
			@Override
			public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
				return fs.read(buffer, byteOffset, byteCount);
			}
		}
		
		public Boolean updateFirmware(String dwfilename){
			FileInputStream fs = null;
			int totalsize = 0;
			try {
				fs = new FileInputStream(dwfilename);
				totalsize = fs.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// fs stays null only when the file cannot be opened. If available() fails after
			// opening, the update still proceeds.
			if(fs == null)
			{
				postonReceiveErrorCode(19, "文件打开失败:"+dwfilename);
			}else{
				UpdatePosProc updateProc = new UpdatePosProc(fs);
				UpdatePosResult result = Controler.UpdatePos(updateProc);
				// The stream is closed only after UpdatePos has returned, since the device reads
				// the file through updateProc.
				try { fs.close(); } catch (IOException e) { e.printStackTrace(); }
				// Only a completed update returns true; anything else returns false and posts no
				// error code.
				if (result.isComplete())
					return true;
			}
			return false;
		}
		
		public Boolean updateMasterKey(String keyData){
			// keyData is hex text: characters 0-15 and 16-31 are the two key halves (8 bytes
			// each), and characters 32-39 are the 4-byte check value, so it needs at least 40
			// characters.
			byte[] kekD1 = Misc.asc2hex(keyData, 0, 16, 0);
			byte[] kekD2 = Misc.asc2hex(keyData, 16, 16, 0);
			byte[] bkvc = Misc.asc2hex(keyData, 32, 8,0);
			
			LoadMainKeyResult result = Controler.LoadMainKey(CommEnum.MAINKEYENCRYPT.KEK, CommEnum.KEYINDEX.INDEX0, CommEnum.MAINKEYTYPE.DOUBLE, kekD1, kekD2, bkvc);
			if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
				if(result.loadResult == true){	
					return true;
				}
				else postonReceiveErrorCode(7, "更新主密钥错误");
			}
			else postonReceiveErrorCode(7, result.commResult.toDisplayName());
			return false;
		}
		
		public Boolean updateWorkingKey(String keyData){
			// Builds a 40-byte block from hex keyData: bytes 0-19 hold the PIN key and its check
			// value (characters 0-39). Bytes 20-35 hold the 8-byte MAC key twice (characters
			// 40-55). Bytes 36-39 hold the MAC check value (characters 72-79). Characters 56-71
			// are skipped, so keyData needs at least 80 characters.
			byte[] key = new byte[40] ;
			
			byte[] pinkeykvc  = Misc.asc2hex(keyData, 0, 40, 0);
			Misc.memcpy(key, pinkeykvc, 20);
			
			byte[] mackey = Misc.asc2hex(keyData, 40, 16, 0);
			// Copying the single-length MAC key into both halves makes a 16-byte double-length key
			// equivalent to that one 8-byte DES key.
			Misc.memcpy(key, 20, mackey, 0, 8);
			Misc.memcpy(key, 28, mackey, 0, 8);
			
			byte[] mackeykvc = Misc.asc2hex(keyData, 72, 8, 0);
			Misc.memcpy(key, 36, mackeykvc, 0, 4);

			LoadWorkKeyResult result = Controler.LoadWorkKey(CommEnum.KEYINDEX.INDEX0, CommEnum.WORKKEYTYPE.DOUBLE, key, key.length);
			if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
				if(result.loadResult == true){
					return true;
				}
				else
					postonReceiveErrorCode( 8, "更新工作密钥错误");
			}
			else
				postonReceiveErrorCode( 8, result.commResult.toDisplayName());
			return false;
		}
		
		public Boolean addAid(String aid){
					
			// The AID string is converted as hex text. Success depends only on the communication
			// result, not on any device-side load flag.
			byte[] data = Misc.asc2hex(aid, aid.length(), 0);
			ICAidResult result = Controler.ICAidManage(CommEnum.ICAIDACTION.ADD, data);
			if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
				return true;
			}
			else
				postonReceiveErrorCode( 9, result.commResult.toDisplayName());
			return false;
		}
		
		public Boolean addRid( String rid ){
			
			byte[] data = Misc.asc2hex(rid, rid.length(), 0);
			// Same pattern as addAid, for a CA public key record; failures post code 10.
			ICPublicKeyResult result = Controler.ICPublicKeyManage(CommEnum.ICPUBLICKEYACTION.ADD, data);
			if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
				return true;
			}
			else
				postonReceiveErrorCode( 10, result.commResult.toDisplayName());
			return false;
		}

		public  CardInfoEntity readCard(CardReadEntity cardReadEntity){
			ReadCardParam param = new ReadCardParam();
			// The amount must be a decimal integer string; anything else throws
			// NumberFormatException from parseLong.
			param.setAmount(Long.parseLong(cardReadEntity.getAmount()));
			param.setAllowfallback(cardReadEntity.isSupportFallback());
			// Trade type 1 selects a sale; every other value selects a balance inquiry.
			param.setTransType(cardReadEntity.getTradeType()==1?CommEnum.TRANSTYPE.FUNC_SALE:CommEnum.TRANSTYPE.FUNC_BALANCE);
			ReadCardResult ret = Controler.ReadCard(param);
			if(ret.isSucc()){
				 // The PAN is kept in lastPan for getCardNumber to report later.
				 lastPan = ret.pan;
				 CardInfoEntity cardInfo = new CardInfoEntity();
				 cardInfo.setCardType(ret.cardType);
				 cardInfo.setCardNumber(ret.pan);
				 cardInfo.setExpDate(ret.expData);
				 cardInfo.setKsn(ret.ksn);
				 cardInfo.setTrack2(ret.track2);
				 cardInfo.setTrack3(ret.track3);
				 cardInfo.setIcData(ret.icData);
				 return cardInfo;
			}else {
				// A communication failure posts code 13. Otherwise cardType says why: no card
				// means the user cancelled, which calls the delegate directly, and a swipe error
				// posts code 13. Any other card type produces no callback.
				if(!ret.commResult.equals(CommEnum.COMMRET.NOERROR)){
					postonReceiveErrorCode( 13, "刷卡错误");
				}else{
					switch (ret.cardType){
						case ReadCardResult.NOCARD:mlistener.onCancelReadCard();			//取消刷卡
								break;
						case ReadCardResult.SWIPEERROR:                //刷卡错误（比如银行卡损坏，磁头脏等）
								postonReceiveErrorCode( 13, "刷卡错误");
								break;
					}
				}
			}
			// Every failure path returns null, which the public readCard callback drops.
			return null;
		}

		/**
		 * IC卡回写
		 *
		 * @param onlineData ：IC卡回写信息
		 */
		public Boolean icCardWriteback(EMVOnlineData onlineData){
			String hex = onlineData.getOnlineData();
			byte[] tlvdata = Misc.asc2hex(hex, hex.length(), 0);
			// Only response code "00" is passed to the device as approved; the online data is
			// converted from hex text to TLV bytes.
			EmvDealOnlineRspResult result = Controler.EmvDealOnlineRsp(onlineData.getResponseCode().equals("00"), tlvdata, tlvdata.length);
			if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
				if(result.authResult.equals(CommEnum.EMVDEALONLINERSP.SUCC)){
					return true;
				}
				else
					postonReceiveErrorCode( 16, "回写IC卡信息错误");
			}
			else
				postonReceiveErrorCode( 16, result.commResult.toDisplayName());
			return false;
		}

		/**
		 *  mac 计算
		 *  参数：text : 十六进制字符串形式的待计算数据
		 */
		public String calculateMac(String text){
			byte[] data = Misc.asc2hex(text, text.length(), 0);
			// The MAC is computed on the device with the key loaded there. The result comes back
			// as hex text, or null after code 18 is posted.
			CalMacResult result = Controler.CalMac(CommEnum.MACALG.EBC, data, data.length);
			if(result.commResult.equals(CommEnum.COMMRET.NOERROR)){
				return Misc.hex2asc(result.macvalue);
			}
			else
				postonReceiveErrorCode(18, result.commResult.toDisplayName());
			return null;
		}
		
		public boolean generateQRCode(Byte type, String data){
			// The type byte is followed by the data with AddLL. A returned status byte of 0 means
			// success.
			MessageSend send = new MessageSend(32780);
			send.Add(type.byteValue());
			send.AddLL(data);
			MessageRecv retMap = MessageComm.blue_comm_prc(send);
			CommEnum.COMMRET commResult = retMap.getCommRet();
			if(commResult == CommEnum.COMMRET.NOERROR){
				return retMap.readByte()==0;
			}else{
				postonReceiveErrorCode(20, commResult.toDisplayName());
				return false;
			}
		}
    }

    private void showmsg(String msg){
    	Log.v(TAG, msg);
    }

	/**
	 * Registering on the application context keeps the receiver alive independently of the
	 * Activity context that may have been passed in.
	 */
	private void registerReceiver() {
		try {
			br = new BluetoothReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.bluetooth.device.action.FOUND");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			mcontext.getApplicationContext().registerReceiver(br, filter);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	void unregisterReceiver(){
		try {
			mcontext.getApplicationContext().unregisterReceiver(br);
		} catch (Exception ee) {
			ee.printStackTrace();
		}		
	}

    /**
     * Only ACTION_FOUND is acted on: each found device is posted to the delegate on the main
     * thread. All exceptions are swallowed so a bad broadcast cannot crash the receiver.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	    	try {
	            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
	                final BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);              
	                if (btDevice != null) {
	                    showmsg("找到蓝牙设备 "+btDevice.getName() + " " + btDevice.getAddress());                    
	                    mainhandler.post(new Runnable(){
							public void run(){
								mlistener.onScannerResult(btDevice);    	    						
							}
						});
	                }            
	            }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
	            }
	    	}catch(Exception ee){}
        }       
    }

	/**
	 * Any current device connection is dropped before discovery. Discovery is restarted by
	 * cancelling first, and stopScan runs after seconds*1000 ms; for example, 10 gives 10000 ms.
	 */
	public void scanBlueDevice(int seconds) {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (false==btAdapter.isEnabled())
			btAdapter.enable(); 
		
		Controler.disconnectPos();

        showmsg("正在搜索设备.");
        btAdapter.cancelDiscovery();
        btAdapter.startDiscovery();
        
        mainhandler.postDelayed(new Runnable(){
			public void run() {
				stopScan();
			}
		}, 1000*seconds);		
	}

    @Override
	public void stopScan() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        btAdapter.cancelDiscovery();	
	}

	@Override
	public void connectBluetoothDevice(String address) {
		// Discovery is cancelled before connecting, because Android advises against connecting
		// while discovery is running.
		stopScan();
		executor.run(address);	
	}

	@Override
	public boolean isConnected(){
		return Controler.posConnected();
	}
	
	@Override
	public void disconnectDevice() {
		executor.run();
	}

	@Override
	public void getDeviceInfo() {
		// A null result means LongTask already posted code 5, so no success callback is made.
		executor.run(new IApiReturn(){
			public void OnReturn(Object obj){
				DeviceInfoEntity deviceInfo = (DeviceInfoEntity)obj;
					if(obj != null){
						mlistener.onGetDeviceInfo(deviceInfo);
				}
			}
		});
	}	
	
	@Override
	public void getCurrentBatteryStatus() {};

	@Override
	public void getTransportSessionKey(String  publicKeyMod) {
		executor.run(publicKeyMod, new IApiReturn(){
			public void OnReturn(Object obj){
				String endata = obj.toString();
				// An empty string means LongTask already reported the failure with code 6.
				if(endata.length() > 0){
					mlistener.onGetTransportSessionKey(endata);
				}
			}
		});
	}

	@Override
	public void updateFirmware(final String dwfilename) {
		executor.run(dwfilename, new IApiReturn(){
			public void OnReturn(Object obj){				
				// The Boolean is unboxed; LongTask.updateFirmware always returns true or false,
				// never null.
				Boolean flag = (Boolean)obj;
				if(flag)
					mlistener.onUpdateFirmwareSuccess();                           
			}
		});	
	}

	@Override
	public void updateMasterKey(String masterkey) {
		executor.run(masterkey, new IApiReturn(){
			public void OnReturn(Object obj){
				boolean flag = (Boolean)obj;
				if(flag){
					mlistener.onUpdateMasterKeySuccess();
				}
			}
		});
	}

	@Override
    public void updateWorkingKey(String Workingkey){
    	executor.run(Workingkey, new IApiReturn(){
			public void OnReturn(Object obj){
				boolean flag = (Boolean)obj;
				if(flag){
					mlistener.onUpdateWorkingKeySuccess();
				}
			}    		
		});    
    }
    
    public void addAid(String aid){
		executor.run(aid, new IApiReturn(){
			public void OnReturn(Object obj){
				boolean flag = (Boolean)obj;
				if(flag){
					mlistener.onAddAidSuccess();                           
				}
			}
		});    	
    }

    public void addRid(String rid){
		executor.run(rid, new IApiReturn(){
			public void OnReturn(Object obj){
				boolean flag = (Boolean)obj;
				if(flag){
					mlistener.onAddRidSuccess();                           
				}
			}
		});  	
    }
    
	@Override
	public void setTransactionInfo(String infoText) {
	}

	@Override
	public void getTransactionInfo() {
	
	}

	@Override
	public void displayTextOnScreen(int msgLineID, String infoText) {

	}

	private String lastPan = "";
	/**
	 * waittime is ignored; this reports the PAN from the last successful readCard, or "" if there
	 * has been none.
	 */
	public void getCardNumber(int waittime) {
		 mlistener.onGetCardNumber(lastPan);
	}

	@Override
	public void readCard(CardReadEntity cardReadEntity) {
		executor.run(cardReadEntity, new IApiReturn() {
			@Override
			public void OnReturn(Object obj) {
				CardInfoEntity cardInfo = (CardInfoEntity) obj;
				if (cardInfo != null) {
					mlistener.onGetReadCardInfo(cardInfo);
				}
			}
		});
	}

	@Override
	public void getInputInfoFromKB(InputInfoEntity inputInfoEntity) {
	
	}

	@Override
	public void icCardWriteback(EMVOnlineData onlineData) {
		//参数：onlineData：联网后的返回信息
		executor.run(onlineData, new IApiReturn(){
			public void OnReturn(Object obj){
				// Unlike the other wrappers, this forwards failures too, so the delegate receives
				// false after code 16.
				Boolean isSuccess = (Boolean)obj;
					mlistener.onGetICCardWriteback(isSuccess);
			}
		});
	}

	@Override
	public void cancelTrade() {
		// Called directly on the caller's thread, not through executor, so it can be issued while
		// a device call is in progress.
		Controler.CancelComm();	
	}

	@Override
	public void calculateMac(final String text) {
		//参数：text：待计算MAC的数据
		executor.run(text, new IApiReturn(){
			public void OnReturn(Object obj){
				final String ret = (String)obj;
				if(ret != null)
					mlistener.onGetCalcMacResult(ret);
			}
		});
	}
	@Override
	public void generateQRCode(int min, String codeMessage) {
		// The int is narrowed to a byte, so values outside -128..127 wrap; for example, 300
		// becomes 44.
		executor.run((byte) min, codeMessage, new IApiReturn(){
			public void OnReturn(Object obj){
				Boolean flag = (Boolean)obj;
				if(flag){
					mlistener.onGenerateQRCodeSuccess();
				}
			}
		});
	}
}
