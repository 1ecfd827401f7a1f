package com.zennonex.smarteye4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zennonex.common.typeconverter.Convert;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.common.utils.NetUtil;
import com.zennonex.smarteye4.list.BoAccessLogin;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.util.List;

/**
 * Base for the app's screens. onCreate registers a receiver for the finish-all broadcast, creates
 * the per-activity Client and camera-cache helpers, and builds baseHandler, which shows or hides
 * the loading dialog and runs the network check on the UI thread. accessLogin and adminLogin talk
 * to the server through Client, parse "|"-separated records of comma fields, and sync the local
 * camera cache: existing entries are updated, new ones added, and those missing from the reply
 * deleted. Subclasses must call super.onCreate before using these fields; onDestroy unregisters
 * the receiver.
 */
public class BaseActivity extends Activity {
    
	protected boolean isPause = false;
	protected boolean isRunning = true;
	BoCameraCache boCamera = null;
	BoAccessLogin boAccess = null;

	public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.zennonex.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
	public static final IntentFilter INTENT_FILTER = createIntentFilter();
	/**
	 * When false, the receiver ignores the finish-all broadcast, so that screen stays open when
	 * closeAllActivities is sent.
	 */
	protected boolean canBroadcastFinish = true;
	protected Handler mHandler;
	protected Handler baseHandler;	
	protected Client client;
	protected Context mContext;	
	AlertDialog alert;
	
	public class BaseActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
				if (canBroadcastFinish) {
					BaseActivity.this.finish();
				}
			}
		}

	}

	private static IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
		return intentFilter;
	}

	/**
	 * Registration in onCreate and removal in onDestroy must stay paired, since unregisterReceiver
	 * throws for a receiver that is not registered.
	 */
	private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();

	protected void registerBaseActivityReceiver() {
		registerReceiver(baseActivityReceiver, INTENT_FILTER);
	}

	protected void unRegisterBaseActivityReceiver() {
		unregisterReceiver(baseActivityReceiver);
	}

	protected void closeAllActivities() {
		// Every BaseActivity with a registered receiver finishes on this broadcast, including the
		// sender, unless its canBroadcastFinish is false.
		sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		unRegisterBaseActivityReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		registerBaseActivityReceiver();
		
		mContext = this;
		mHandler = new Handler();
		this.client = new Client(mContext);
		boCamera = new BoCameraCache(mContext);
		boAccess = new BoAccessLogin(mContext);
		
		// Created in onCreate on the UI thread, so showLoading, hideLoading and checkNetWork can
		// be called from worker threads while the dialogs still run on the main thread.
		baseHandler = new Handler() {
			public void handleMessage(Message msg) {
				debugLog("msg.what:" + msg.what);
				switch (msg.what) {
				case SHOW_LOADING:					
					gmDialogs.ShowProgressDlg(mContext,
							getString(R.string.requesting));
					break;
				case HIDE_LOADING:				 	
					gmDialogs.StopProgressDlg();
					break;
				case CHECK_NETWORK: {
					isNetWorkConned();
					break;
				}		
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};		
	}
	/**
	 * These what-codes go to baseHandler; sendMessage(int) instead posts to mHandler, which is a
	 * plain Handler with no handleMessage override here.
	 */
	protected static final int SHOW_LOADING = 128;
	protected static final int HIDE_LOADING = 129;
	protected static final int CHECK_NETWORK = 130;
	
	public void showLoading() {
		Message msg = new Message();
		msg.what = SHOW_LOADING;
		baseHandler.sendMessage(msg);
	}
	
	public void hideLoading() {
		Message msg = new Message();
		msg.what = HIDE_LOADING;
		baseHandler.sendMessage(msg);
	}
		
	/**
	 * Result 0 is returned as is. On 1 it reads the server data: records are split on "|", each
	 * shaped "sn,pass[,auth]", and records that are empty or lack a comma are skipped. For example
	 * "A1,p1,x|B2,p2" updates or adds A1 with auth x and B2 without auth, then deletes this user's
	 * other entries. If result is 1 but no data came back, it returns 0.
	 */
	public int accessLogin(String username, String pwd) {
		client.connect();
		int result = client.accessLogin(username, pwd);
		switch (result) {
			case 0:
			break;
			case 1: {
				byte[] data = null;
				data = client.getData();				
				if (data != null && data.length > 0) {
					String readStr = new String(data);
					debugLog("readStr length:" + readStr.length());
					String[] resultStrArray = readStr.split("\\|");
					// Indexed like resultStrArray, so a skipped record leaves a null at that index
					// when the array is passed to delForUsernameNotInSn.
					String[] sn = new String[resultStrArray.length];
					for (int i = 0; i < resultStrArray.length; i++) {
						if ( resultStrArray[i].equals("") || resultStrArray[i].indexOf(",") < 0)
							continue;
						String[] tempArray = resultStrArray[i].split(",");						
						sn[i] = tempArray[0];
						List<CameraCache> lsCam = boCamera.getListByUsername(username, tempArray[0]);
						if (lsCam != null && lsCam.size() > 0) {
							CameraCache c = lsCam.get(0);
							if (tempArray.length > 1 && !c.getPass().equals(tempArray[1]))
								c.setPass(tempArray[1]);
							if (tempArray.length > 2 && !c.getAuth().equals(tempArray[2]))
								c.setAuth(tempArray[2]);
							boCamera.update(c);
						} else {
							CameraCache c = new CameraCache();
							c.setCameraName("");
							if (tempArray.length > 0)
								c.setSn(tempArray[0]);
							if (tempArray.length > 1)
								c.setPass(tempArray[1]);
							if (tempArray.length > 2)
								c.setAuth(tempArray[2]);
							c.setType("access");
							c.setUsername(username);
							boCamera.add(c);
						}
					}
					
					boCamera.delForUsernameNotInSn(username, sn);
				} else {					
					// Closed here because this path returns early and would skip the close below.
					client.close();
					return 0;
				}
			}
			break;
		}
		client.close();	
		
		return result;
	}
	
	public int adminLogin(String username, String pwd) {
		String tempStr = username + "," + pwd + "," + "android";
		client.connect();
		client.sendCmd((byte) 0x44, tempStr, true);
		byte[] cmdBytes = new byte[1];
		client.read(cmdBytes);
		int result = 0;
		byte[] tempByte = new byte[1];
		if (cmdBytes[0] == (byte) 0x44) {
			client.read(tempByte);
		}
		// The status byte is read as a character, e.g. byte '1' becomes "1" and converts to 1.
		result = Convert.toInteger(new String(tempByte));
		switch (result) {
			// On success it stores the admin credentials globally, wipes the camera cache, reads a
			// 4-byte length with ByteUtil.readInt, and then reads that many bytes of "sn,password"
			// records.
			case 1: {
				gmGlobal.Instance().adminUser = username;
				gmGlobal.Instance().adminPassword = pwd;
				gmGlobal.Instance().isAdmin = true;
				boCamera.delForCamera();
				byte[] tempByte2 = new byte[4];
				client.read(tempByte2);
				int len = ByteUtil.readInt(tempByte2, 0);
				tempByte = new byte[len];
				client.read(tempByte);
				String readStr = new String(tempByte);
				String[] resultStrArray = readStr.split("\\|");
				// An empty list returns right away, leaving the cache empty after delForCamera.
				if (resultStrArray.length == 1
						&& (resultStrArray[0] == null || resultStrArray[0]
								.equals(""))) {
					client.close();
					return result;
				}
				String[] sn = new String[resultStrArray.length];
				for (int i = 0; i < resultStrArray.length; i++) {	
					// each entry is "sn,password"
					if ( resultStrArray[i].equals("") || resultStrArray[i].indexOf(",") < 0
							|| resultStrArray[i] == null)
						continue;
					String[] tempArray = resultStrArray[i].split(",");
					if ( tempArray[0] == null || tempArray[0].equals("")) continue;
					
					List<CameraCache> lsCam = boCamera.getListBySnForAdmin(tempArray[0]);
					sn[i] = tempArray[0];
					if (lsCam.size() > 0) {
						CameraCache c = lsCam.get(0);
						c.setPass(tempArray[1]);
						c.setType("admin");
						boCamera.update(c);
					} else {
						CameraCache c = new CameraCache();
						c.setCameraName("");
						c.setSn(tempArray[0]);
						c.setPass(tempArray[1]);
						c.setType("admin");
						boCamera.add(c);
					}
				}				
				errorLog("sn.length:" + sn.length);
				// Removes admin entries whose serial is not in the list just received; skipped
				// records leave null slots here as well.
				boCamera.delForAdminNotInSn(sn);
				client.close();
			}
			break;
		}
		client.close();
		return result;
	}	
		
	/**
	 * errorLog discards its message; debugLog writes through Log.e, tagged with the runtime class
	 * name.
	 */
	protected void errorLog(String log) {
	}

	protected void debugLog(String log) {
		Log.e(this.getClass().getName(), log);
	}	
	
	private Toast mToast;	
	
	/**
	 * Cancels the previous toast so rapid calls replace it instead of queueing, and uses the
	 * application context.
	 */
	public void showToast(String msg){
        cancelToast();
        mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        mToast.show();
    }
    
    public void cancelToast(){
        if(mToast != null){
        	mToast.cancel();
        }
    }	
	
	void sendMessage(int what){
        sendMessage(what, null);
    }
    
    void sendMessage(int what, Bundle data){
        // Message.obtain takes a message from the pool rather than allocating one, unlike
        // showLoading and hideLoading.
        Message msg = Message.obtain();
        msg.what = what;
        if(data != null)
        	msg.setData(data);
        mHandler.sendMessage(msg);
    }
    
    public void checkNetWork(){
    	Message msg = Message.obtain();
        msg.what = CHECK_NETWORK;        
        baseHandler.sendMessage(msg);
	}
    
    /**
     * Returns the connectivity state. When offline it first cancels any earlier dialog so that
     * only one is shown, then builds a dialog offering to open settings.
     */
    protected boolean isNetWorkConned(){
		boolean b = NetUtil.isNetworkConnected(mContext);
		if ( !b){
			if (alert!=null) alert.cancel();
			
			AlertDialog.Builder b2 =  new AlertDialog.Builder(mContext).setTitle("没有可用的网络")
					.setMessage("是否对网络进行设置?");
				b2.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Above API 13 it opens the general settings action; older versions open
						// the wireless settings action.
						if (Build.VERSION.SDK_INT > 13) {
							Intent intent = new Intent("android.settings.SETTINGS");
							startActivity(intent);
						} else {
							Intent intent = new Intent(
									"android.settings.WIRELESS_SETTINGS");
							startActivity(intent);
						}
						dialog.cancel();
					}
				}).setNeutralButton("否", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
			alert = b2.create();
			alert.show();
		}
		return b;
	}
}
