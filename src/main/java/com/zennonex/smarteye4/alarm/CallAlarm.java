/*
 * Handles broadcasts that arm or disarm a camera's alarm monitoring. An intent carrying
 * SEARCH_CLOCK longer than three characters starts AlarmService when the C_H preferences hold any
 * entry and stops it otherwise, then returns. Other intents carry isopen, camera, state and timer
 * extras: the camera's cached password goes into gmGlobal. An open arm state then starts
 * AlarmService and sends command 22, and an open disarm state starts it and sends 23. A closed
 * state clears OPEN_SERVICE and sends 23 only in super mode.
 */
package com.zennonex.smarteye4.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.zennonex.smarteye4.alarm.db.AlarmClock;
import com.zennonex.smarteye4.alarm.db.AlarmClockDaoImpl;
import com.zennonex.smarteye4.alarm.db.CameraDaoImpl;
import com.zennonex.smarteye4.gmGlobal;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.util.List;
import java.util.Map;

public class CallAlarm extends BroadcastReceiver {
	private CameraDaoImpl dao;
	AlarmClockDaoImpl dao_nao;
	List<AlarmClock> clocks;
	Context context;
	String name = "s";
	String state = "s";
	String SEARCH_CLOCK = "s";
	String isopen = "s";
	String temporary = "s";
	int naozhong_id = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		dao = new CameraDaoImpl(context);
		dao_nao = new AlarmClockDaoImpl(context);
		this.context = context;
		// getExtras must be non-null, since both paths read every value from it.
		SEARCH_CLOCK = intent.getExtras().getString("SEARCH_CLOCK");
		// 如果字符串不为空
		if (SEARCH_CLOCK != null) {
			// A SEARCH_CLOCK of three characters or fewer reaches the return with no service
			// change.
			if (SEARCH_CLOCK.length() > 3) {
				SEARCH_CLOCK = "";
				// 开启闹钟
				if (hasArmedCamera(context)) {
				
					Intent localIntent1 = new Intent(context, AlarmService.class);
					localIntent1
							.setAction("com.zennonex.smarteye4.alarmservice");
					localIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					localIntent1.putExtra("serverip", gmGlobal.Instance().serverIP);
					context.startService(localIntent1);

				} else {
					// 停止闹钟
					Log.e("santi","stop service");
					Intent i = new Intent(context, AlarmService.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.stopService(i);
				}
			}
			return;
		} else {
			isopen = intent.getExtras().getString("isopen");
			name = intent.getExtras().getString("camera");
			// If no cached camera matches the sn, the password keeps whatever gmGlobal already
			// held.
			List<CameraCache> cams = new BoCameraCache(context).getListBySn(name);
			if (!cams.isEmpty())
				gmGlobal.Instance().camera_password = cams.get(0).getPass();
			state = intent.getExtras().getString("state");
			naozhong_id = intent.getExtras().getInt("naozhon_id");
			temporary = intent.getExtras().getString("temporary");
		}
		// Read once after the lookup, so the command below uses that password.
		final String pass = gmGlobal.Instance().camera_password;
		// 设置布防
		if (isopen != null && isopen.contains("开")) {
			// 改变服务状态
			if (state.contains("布防")) {
				/**
				 * 打开异常监测
				 */
				Intent serviceIntent = new Intent(context, AlarmService.class);
				serviceIntent.putExtra("STR_RESULT", isopen);
				serviceIntent.putExtra("name", name);
				serviceIntent.putExtra("naozhong_id", naozhong_id);
				serviceIntent.putExtra("state", state);
				serviceIntent.putExtra("temporary", temporary);
				serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(serviceIntent);
				// setArmR starts the same service intent again from a background thread.
				setArmR(name, serviceIntent, state, context);
				// OPEN_SERVICE is set before the command is sent, whatever the send's outcome.
				gmGlobal.Instance().OPEN_SERVICE = true;

				sendCmd(22, name, pass);
			} else if (state.contains("撤防")) {
				Intent serviceIntent = new Intent(context, AlarmService.class);
				serviceIntent.putExtra("STR_RESULT", isopen);
				serviceIntent.putExtra("name", name);
				serviceIntent.putExtra("naozhong_id", naozhong_id);
				serviceIntent.putExtra("state", state);
				serviceIntent.putExtra("temporary", temporary);
				serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(serviceIntent);
				setArmR(name, serviceIntent, state, context);
				sendCmd(23, name, pass);
			}
		} else {
			// Any isopen without the 开 character, including null, lands here.
			gmGlobal.Instance().OPEN_SERVICE = false;
			if (gmGlobal.Instance().isSuperMode) {

				sendCmd(23, name, pass);
			}
		}
	}

	/** 在线程中向服务器发送布防(22)或撤防(23)命令,不占用广播的主线程 */
	private static void sendCmd(final int cmd, final String name, final String pass) {
		new Thread() {
			public void run() {
				// Locking on the SyncSocket class makes concurrent sendCmd threads take turns, so
				// each create, send and close cycle ends before the next begins; if the socket
				// cannot be created the command is dropped.
				synchronized (SyncSocket.class) {
					if (SyncSocket.CreateSocket()) {
						boolean r = SyncSocket.SendCmd(cmd, name, pass);
						Log.e("debug","name:"+name+",r:"+r);
						SyncSocket.Close();
					}
				}
			}
		}.start();
	}

	private void setArmR(final String name, final Intent serviceIntent,
			final String state, final Context context) {
		SharedPreferences sp_cout = context.getSharedPreferences("C_H", 0);
		// A snapshot taken now; the worker thread checks this map, not later preference changes.
		final Map<String, ?> hs_name = sp_cout.getAll();
		final Handler myHandler = new Handler();
		synchronized (myHandler) {
			new Thread() {
				public void run() {
					try {
						context.startService(serviceIntent);
						// For an arm state the loop breaks once the camera name appears in the
						// snapshot text, for a disarm state once it is absent; at most ten checks,
						// then one 500 ms sleep.
						for (int i = 0; i < 10; i++) {
							if (state.contains("布")) {
								if (!hs_name.toString().contains(name)) {
								} else {
									break;
								}
							} else {
								if (hs_name.toString().contains(name)) {
								} else {
									break;
								}
							}

						}
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	/**
	 * Any entry in C_H counts as an armed camera, whatever its value.
	 */
	private boolean hasArmedCamera(Context context) {
		SharedPreferences sp_cout = context.getSharedPreferences("C_H", 0);
		Map<String, ?> hs_name = sp_cout.getAll();
		if (hs_name.size() > 0)
			return true;
		else
			return false;
	}
}
