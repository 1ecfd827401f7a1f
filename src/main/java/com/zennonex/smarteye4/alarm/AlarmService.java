/*
 * Runs a foreground Android service that, every five seconds on a background handler thread, polls
 * an HTTP alarm server for each camera listed in the "C_H" preferences file. Start intents and the
 * "com.zennonex.smarteye4.alarmservice" broadcast set the server address, the current camera name
 * and its arm switch. Scheduled arm or disarm requests send a socket command, update per-camera
 * preferences and re-arm a CallAlarm broadcast through AlarmManager. When a camera's alarm.xml
 * shows a newer save_time, the service downloads two pictures, posts a notification and broadcasts
 * an update. onCreate must run first, since it creates the receiver and the handler that onStart
 * and mTasks rely on.
 */
package com.zennonex.smarteye4.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zennonex.common.utils.StringUtil;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.alarm.db.AlarmClock;
import com.zennonex.smarteye4.alarm.db.AlarmClockDaoImpl;
import com.zennonex.smarteye4.alarm.db.Camera;
import com.zennonex.smarteye4.alarm.db.CameraDaoImpl;
import com.zennonex.smarteye4.alarm.db.ScheduleTime;
import com.zennonex.smarteye4.alarm.db.MyCustomException;
import com.zennonex.smarteye4.gmGlobal;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.smarteye4.list.CacheDBHelper;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlarmService extends Service {

	/**
	 * Bound to the HandlerThread created in onCreate, so mTasks and its HTTP calls run off the
	 * main thread; mTasks re-posts itself here after every run.
	 */
	private Handler objHandler;

	/**
	 * Set by onStart or setTime when an arm or disarm request arrives, and read and cleared by
	 * mTasks on the handler thread; detection_camera gates the whole confirmation block, and the
	 * start and stop flags pick the branch.
	 */
	private boolean detection_camera = false;
	private boolean detection_camera_stop = false;
	private boolean detection_camera_start = false;
	/**
	 * Recomputed in setTime's disarm branch; it stays true unless another open clock for today has
	 * a later disarm time.
	 */
	private boolean stopService = true;
	/**
	 * Holds the last parsed XML map; it is shared by readArmStatus, checkNewAlarm and
	 * alarmNotification, which reads "save_time" from it and so depends on checkNewAlarm having
	 * just filled it.
	 */
	private HashMap<String, String> mHashMap;

	/**
	 * Camera of the most recent arm or disarm request; it is used both as a URL segment and as the
	 * broadcast extra key.
	 */
	private String alarmCamera;

	private String servicetime;
	String serverIp;
	MyReceiver serviceReceiver;
	Context mContext;

	BoCameraCache boCamera = null;

	private CameraDaoImpl dao;
	private Camera camera_now;
	AlarmClockDaoImpl dao_nao;
	/**
	 * Alarm clocks of camera_now, filled by searchClock and iterated again by setTime's disarm
	 * branch.
	 */
	List<AlarmClock> clocks;

	/**
	 * Snapshot of every entry in "C_H", where each polled camera is stored as a key mapping to its
	 * own name.
	 */
	private Map<String, ?> hs_name;
	private Set<String> key;
	
	RuntimeExceptionDao<CameraCache, Integer> cameraDao;
	
	ArrayList<String> imagePathes;
	
	/**
	 * On each run with the global switchAlarm on, it confirms any pending arm or disarm, adds or
	 * removes the current camera in "C_H", then checks every listed camera for new alarms. It
	 * re-posts itself after 5000 ms in both branches.
	 */
	private Runnable mTasks = new Runnable() {
		@Override
		public void run() {
			if (gmGlobal.Instance().switchAlarm) {
				/* 判断是否是打开或关闭报警 */
				if (detection_camera) {
					// A server status of 1 is what confirms arming; any other result leaves
					// detection_camera set, so the check repeats on the next run five seconds
					// later.
					int a = readArmStatus(alarmCamera, gmGlobal.Instance().URL_ADDRESS + alarmCamera + gmGlobal.Instance().URL_TF_XML);
					if (detection_camera_start && a == 1) {
						detection_camera_start = false;
						detection_camera = false;
						Intent intent = new Intent("com.zennonex.smarteye4.action.AlarmReciver");
						// The extra is keyed by the camera name and carries 1 for armed here, and
						// -1 in the disarm branch below.
						intent.putExtra(alarmCamera, 1);
						AlarmService.this.sendBroadcast(intent);
						SharedPreferences sp_init = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp_init.edit();
						// These keys are built from the global ca_name. A "close" value of 0 makes
						// checkAlarmClose treat alarms for that name as open, and 1 makes it skip
						// them.
						editor.putInt(gmGlobal.Instance().ca_name + "close", 0);
						editor.putLong(gmGlobal.Instance().ca_name + "time", System.currentTimeMillis());
						editor.commit();
						detection_camera = false;
					}

					// Disarm does not wait on the server: readArmStatus is still called above, but
					// its result is ignored here and the -1 broadcast goes out on the first run
					// after the flag is set.
					if (detection_camera_stop) {
						detection_camera_stop = false;
						detection_camera = false;
						Intent intent = new Intent("com.zennonex.smarteye4.action.AlarmReciver");
						intent.putExtra(alarmCamera, -1);
						AlarmService.this.sendBroadcast(intent);
						SharedPreferences sp_initt = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorr = sp_initt.edit();
						editorr.putInt(gmGlobal.Instance().ca_name + "close", 1);
						editorr.putLong(gmGlobal.Instance().ca_name + "time", System.currentTimeMillis());
						editorr.commit();
					}

				}
				/*
				 * 判断报警开启并获取完整的图片 获取开关状态
				 */
				/* 设置报警的开启终止标志位 */
				SharedPreferences spf = getSharedPreferences(gmGlobal.Instance().ca_name + "alarm_switch", Context.MODE_PRIVATE);
				SharedPreferences camer_hashset = getSharedPreferences("C_H", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = camer_hashset.edit();
				testLog(gmGlobal.Instance().ca_name + "alarm_switch" + ":" + spf.getInt(gmGlobal.Instance().ca_name + "bl", 0));
				boolean isAlarmAuth = checkAlarmAuth(gmGlobal.Instance().ca_name);
				// Adds the current camera to "C_H" when its switch is 1 and it holds alarm
				// permission. Otherwise a named camera is removed and its switch reset to 0, so a
				// switch of -1 also counts as off. A null or empty ca_name changes nothing.
				if (spf.getInt(gmGlobal.Instance().ca_name + "bl", 0) == 1 && isAlarmAuth) {
					editor.putString(gmGlobal.Instance().ca_name, gmGlobal.Instance().ca_name);
				} else if (gmGlobal.Instance().ca_name != null && !gmGlobal.Instance().ca_name.equals("")
						&& (spf.getInt(gmGlobal.Instance().ca_name + "bl", 0) <= 0 || !isAlarmAuth)) {
					editor.remove(gmGlobal.Instance().ca_name);
					SharedPreferences.Editor switchEditor = spf.edit();
					switchEditor.putInt(gmGlobal.Instance().ca_name + "bl", 0);
					switchEditor.commit();
				}
				editor.commit();
				// OPEN_SERVICE ends up true exactly when at least one camera remains in "C_H"
				// after the update above.
				hs_name = camer_hashset.getAll();
				if (hs_name.size() > 0)
					gmGlobal.Instance().OPEN_SERVICE = true;
				else
					gmGlobal.Instance().OPEN_SERVICE = false;
				key = hs_name.keySet();
				for (Iterator it = key.iterator(); it.hasNext();) {
					String s = (String) it.next();
					String camera = "" + hs_name.get(s);
					// Permission is checked again for every listed camera; a camera that has lost
					// it is dropped from "C_H" and is not polled.
					if (!checkAlarmAuth(camera)) {
						editor.remove(camera);
						editor.commit();
						continue;
					}
					String time_xml = gmGlobal.Instance().URL_ADDRESS + hs_name.get(s) + "/alarm.xml";
					checkNewAlarm(camera, time_xml);
				}
				objHandler.postDelayed(mTasks, 5000L);
			} else {
				objHandler.postDelayed(mTasks, 5000L);
			}

		}

		// 查看自动报警触发状态
		private int readArmStatus(String camera, String time_xml) {
			// Replaces the shared mHashMap. It returns 0 when the fetch fails or "status" is
			// absent, and a non-numeric status makes Integer.parseInt throw.
			mHashMap = readXml(time_xml);
			if (mHashMap != null) {
				if (mHashMap.get("status") != null) {
					return Integer.parseInt(mHashMap.get("status"));
				}
			}
			return 0;
		}

	};

    protected CacheDBHelper cacheDataHelper = null;
    /**
     * Obtains the ORMLite helper from OpenHelperManager on first use and reuses it afterwards.
     */
    protected CacheDBHelper getCacheHelper(){
    	if (cacheDataHelper == null){
			cacheDataHelper = OpenHelperManager.getHelper(this,CacheDBHelper.class);
		}
    	return cacheDataHelper;
    }
  
    
	/**
	 * Relaxes StrictMode, registers the receiver again and stores the requested camera as ca_name.
	 * A "temporary" extra longer than five characters with an arm ("布防") state arms at once;
	 * without one, the clock named by naozhong_id is looked up and scheduled. When temporary is
	 * long enough, state must be non-null.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// permitAll lets blocking work done on this thread, such as the SyncSocket calls below,
		// pass StrictMode checks.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zennonex.smarteye4.alarmservice");
		// Only serverIP is updated here; URL_ADDRESS is built in onStartCommand, which runs first
		// because the default onStartCommand calls onStart.
		serverIp = intent.getStringExtra("serverip");
		if (serverIp != null && !serverIp.equals("")) {
			gmGlobal.Instance().serverIP = serverIp;
		}
		registerReceiver(serviceReceiver, filter);
		super.onStart(intent, startId);

		String name = intent.getStringExtra("name");
		String state = intent.getStringExtra("state");
		int naozhong_id = intent.getIntExtra("naozhong_id", 0);
		String temporary = intent.getStringExtra("temporary");
		testLog("intent name:" + name);
		// Set even when name is null; mTasks then skips the add and remove step for it.
		gmGlobal.Instance().ca_name = name;
		dao = new CameraDaoImpl(this);
		dao_nao = new AlarmClockDaoImpl(this);
		if (temporary != null && temporary.length() > 5) {
			if (state.contains("布防")) {
				// Command 22 arms and command 23 disarms; each is sent only when CreateSocket
				// succeeds, but the flags and preferences are updated either way.
				if (SyncSocket.CreateSocket()) {
					SyncSocket.SendCmd(22, name, gmGlobal.Instance().camera_password);
					SyncSocket.Close();
				}
				detection_camera = true;
				detection_camera_start = true;
				alarmCamera = name;
				SharedPreferences spf = getSharedPreferences(name + "alarm_switch", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = spf.edit();
				editor.putInt(name + "bl", 1);

				editor.commit();
			}
		} else {
			if (name != null) {
				searchClock(state, name, naozhong_id);
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, is not processed; the server address kept in
		// gmGlobal stays as it was.
		if (intent == null)
			return START_STICKY;
		serverIp = intent.getStringExtra("serverip");
		if (serverIp != null && !serverIp.equals("")) {
			gmGlobal.Instance().serverIP = serverIp;
			gmGlobal.Instance().URL_ADDRESS = "http://" + serverIp + ":8000/SC226-ALARM/";
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The last stored camera whose name matches becomes camera_now; if none matches, camera_now
	 * keeps any value from an earlier call. Only the clock whose id equals the given id is
	 * scheduled.
	 */
	private void searchClock(String state, String name, int id) {
		
		try {
			List<Camera> photos = dao.query("", "");
			for (Camera camera_list : photos) {
				if (name != null && camera_list.getName().equals(name)) {
					camera_now = camera_list;
				}
			}

		} catch (MyCustomException e) {
			e.printStackTrace();
		}
		if (camera_now != null) {

			try {
				clocks = dao_nao.query(camera_now.get_id(), 0, "", false);
			} catch (MyCustomException e) {
				e.printStackTrace();
			}
			for (AlarmClock naozhong : clocks) {
				if (naozhong.get_id() == id) {

					// Positive day numbers are packed to the front of a seven-slot array and empty
					// or non-positive entries are skipped; for example "1,,0,5" gives
					// {1,5,0,0,0,0,0}. More than seven positive entries would overflow rep.
					String[] repeat = naozhong.getRepeatdate().split(",");
					int[] rep = new int[7];
					int j = 0;
					for (int i = 0; i < repeat.length; i++) {
						if (repeat[i].length() > 0 && Integer.parseInt(repeat[i]) > 0) {
							rep[j] = Integer.parseInt(repeat[i]);
							j++;
						}

					}

					// Arming schedules from the clock's arm time (bftime), and any other state
					// schedules from its disarm time (cftime).
					if (state.contains("布防")) {
						setTime(state, naozhong.getBftime(), name, naozhong.getIsopen(), id, rep);
					} else {
						setTime(state, naozhong.getCftime(), name, naozhong.getIsopen(), id, rep);
					}
				}
			}
		}
	}

	/**
	 * Applies the arm or disarm state now and then sets the next AlarmManager trigger for the same
	 * CallAlarm intent. In the disarm branch, bftime holds the disarm time passed by searchClock.
	 * Arming and disarming use request codes id and -id, and FLAG_UPDATE_CURRENT replaces the
	 * extras of an existing intent.
	 */
	private void setTime(String state, String bftime, String camera, String isopen, int id, int[] rep) {

		Intent intent1 = new Intent(this, CallAlarm.class);
		intent1.putExtra("camera", camera);
		intent1.putExtra("state", state);
		intent1.putExtra("isopen", isopen);
		intent1.putExtra("naozhon_id", id);
		PendingIntent sender;
		if (state.contains("布防")) {

			sender = PendingIntent.getBroadcast(this, id, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			/* 按时触发布防的，设置与体感触发一样的标志位 */
			if (SyncSocket.CreateSocket()) {
				SyncSocket.SendCmd(22, camera, gmGlobal.Instance().camera_password);
				SyncSocket.Close();
			}

			// These are the same flags a temporary arm sets, so mTasks confirms arming and
			// broadcasts 1 once the server reports status 1.
			detection_camera = true;
			detection_camera_start = true;
			alarmCamera = camera;
			SharedPreferences spf = getSharedPreferences(camera + "alarm_switch", Context.MODE_PRIVATE);// 获取保存键值对的文件
			SharedPreferences.Editor editor = spf.edit();

			editor.putInt(camera + "bl", 1);
			editor.commit();// 加入键值对
			SharedPreferences spAlarm = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
			SharedPreferences.Editor spAlarmEditor = spAlarm.edit();
			spAlarmEditor.putInt(camera + "close", 0);
			spAlarmEditor.commit();
		} else {
			sender = PendingIntent.getBroadcast(this, -id, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			// With two or more clocks, the first other clock that is open ("开") and repeats today
			// decides. If its disarm time contains "24:00", or is not later than this one, the
			// switch becomes -1 and stopService stays true. If it is later, the camera stays
			// armed; for example, this clock disarming at 08:00 with another at 18:00 skips the
			// stop.
			if (clocks.size() >= 2) {
				stopService = true;
				for (AlarmClock naozhong : clocks) {
					if (naozhong.getIsopen().contains("开")
							&& naozhong.getRepeatdate().contains(ScheduleTime.getNowWeek() + "")) {
						if (naozhong.get_id() == id) {
							continue;
						} else {
							if (naozhong.getCftime().contains("24:00")) {
								SharedPreferences spf = getSharedPreferences(camera + "alarm_switch",
										Context.MODE_PRIVATE);// 获取保存键值对的文件
								SharedPreferences.Editor editord = spf.edit();
								editord.putInt(camera + "bl", -1);
								editord.commit();// 加入键值对
								break;
							}
							if (ScheduleTime.getSetTime(naozhong.getCftime()) > ScheduleTime.getSetTime(bftime)) {
								stopService = false;
								break;
							} else {
								SharedPreferences spf = getSharedPreferences(camera + "alarm_switch",
										Context.MODE_PRIVATE);// 获取保存键值对的文件
								SharedPreferences.Editor editord = spf.edit();
								editord.putInt(camera + "bl", -1);
								editord.commit();// 加入键值对
								break;
							}
						}

					}

				}
				// A full stop sends command 23, clears OPEN_SERVICE, drops the camera from "C_H",
				// sets its switch to -1 and "close" to 1, and raises the flags mTasks uses to
				// broadcast -1.
				if (stopService) {
					stopService = true;
					gmGlobal.Instance().OPEN_SERVICE = false;
					if (SyncSocket.CreateSocket()) {
						SyncSocket.SendCmd(23, camera, gmGlobal.Instance().camera_password);
						SyncSocket.Close();
					}
					alarmCamera = camera;
					detection_camera_stop = true;
					detection_camera = true;

					SharedPreferences camer_hashset = getSharedPreferences("C_H", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = camer_hashset.edit();
					editor.remove(camera);
					editor.commit();
					SharedPreferences spf = getSharedPreferences(camera + "alarm_switch", Context.MODE_PRIVATE);// 获取保存键值对的文件
					SharedPreferences.Editor editord = spf.edit();
					editord.putInt(camera + "bl", -1);
					editord.commit();// 加入键值对

					SharedPreferences spAlarm = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
					SharedPreferences.Editor spAlarmEditor = spAlarm.edit();
					spAlarmEditor.putInt(camera + "close", 1);
					spAlarmEditor.commit();
				}

			} else {

				// With fewer than two clocks, the disarm is only recorded locally: no command 23
				// is sent and "C_H" is not touched here. mTasks later removes the current ca_name
				// once its switch is no longer 1.
				SharedPreferences spf = getSharedPreferences(camera + "alarm_switch", Context.MODE_PRIVATE);// 获取保存键值对的文件
				SharedPreferences.Editor editorr = spf.edit();
				editorr.putInt(camera + "bl", -1);
				editorr.commit();// 加入键值对
				SharedPreferences spAlarm = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
				SharedPreferences.Editor spAlarmEditor = spAlarm.edit();
				spAlarmEditor.putInt(camera + "close", 1);
				spAlarmEditor.commit();
				detection_camera = true;
				detection_camera_stop = true;

			}

		}

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Repeating clocks are rescheduled: today's time if it is still ahead, today's time plus
		// seven days if it has passed, or today's time shifted by the day difference to the
		// nearest repeat day. An all-zero rep means a one-shot clock, which is not rescheduled.
		int nowDay = ScheduleTime.getNowWeek();
		// 是否不是单次处理
		if (!isZero(rep)) {
			// 距离设置时间最近的天数
			int setDay = ScheduleTime.getMResultDifferDay(rep, nowDay);
			int differDay = ScheduleTime.compareDayNowToNext(nowDay, setDay);
			if (differDay == 0) {
				// 如果是当天
				// 设置时间大于当前时间
				if (ScheduleTime.differSetTimeAndNowTime(ScheduleTime.getSetTime(bftime))) {
					am.set(AlarmManager.RTC_WAKEUP, ScheduleTime.getSetTime(bftime), sender);
					am.set(AlarmManager.RTC_WAKEUP, ScheduleTime.getSetTime(bftime), sender);
				} else {
					// 当天时间已过，推迟到七天后
					am.set(AlarmManager.RTC_WAKEUP,
							ScheduleTime.getSetTime(bftime) + ScheduleTime.getDifferMillis(7), sender);
				}

			} else {
				// 如果不是当天,将设置时间提前或者延后
				am.set(AlarmManager.RTC_WAKEUP,
						ScheduleTime.getSetTime(bftime) + ScheduleTime.getDifferMillis(differDay), sender);
			}
		}

	}

	/**
	 * Returns true for an all-zero array, including an empty one.
	 */
	private boolean isZero(int[] rep) {
		for (int i = 0; i < rep.length; i++) {
			if (rep[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Combines the permission strings of every cached entry for sn into five "0" or "1" flags.
	 * Each string is parsed as a decimal number and summed digit-wise; "admin" and "camera" types
	 * count as "11111" and force all five flags on. For example, "10010" plus "00011" gives 10021,
	 * which folds to "10011".
	 */
	private String[] initAuth(String sn) {
		String[] ss = { "0", "0", "0", "0", "0" };
		List<CameraCache> list = boCamera.getListBySn(sn);
		int auth = 0;
		boolean isAdmin = false;
		boolean isCamera = false;
		for (int i = 0; i < list.size(); i++) {
			CameraCache temp = list.get(i);
			String tType = temp.getType();
			String tAuth = temp.getAuth();
			if (tType.equals("admin")) {
				tAuth = "11111";
				isAdmin = true;
			}
			if (tType.equals("camera")) {
				tAuth = "11111";
				isCamera = true;
			}
			if (tType.equals("access")) {
			}
			// Entries with no permission string are skipped and add nothing.
			if (tAuth == null || tAuth.equals("")) {
				continue;
			}
			auth += Integer.parseInt(tAuth);
			// Folding digits 2 to 9 back to 1 after every tenth entry keeps the running sum small,
			// so it stays parseable as an int.
			if ((i % 10) == 8) {
				String tempStr = auth + "";
				tempStr = tempStr.replaceAll("[2-9]", "1");
				auth = Integer.parseInt(tempStr);
			}
		}
		String tempStr = auth + "";
		if (tempStr.equals("") || tempStr.equals("0")) {
			tempStr = "00000";
		}
		tempStr = tempStr.replaceAll("[2-9]", "1");
		// The final sum is folded to 0 or 1 digits and padded with "0" to five characters before
		// it is split into single-character flags.
		String[] auths = StringUtil.toCharArray(StringUtil.fill(tempStr, "0", 5));
		if (isCamera || isAdmin) {
			auths[0] = "1";
			auths[1] = "1";
			auths[2] = "1";
			auths[3] = "1";
			auths[4] = "1";
		}
		return auths;
	}

	protected boolean checkAlarmAuth(String sn) {
		// 缺SN号时，不合规则
		if ((sn == null) || sn.equals("")) {
			return false;
		}
		// The fifth flag (index 4) is the alarm permission tested everywhere in this service.
		return (initAuth(sn)[4].equals("1"));
	}

	/**
	 * Fetches the camera's alarm.xml into mHashMap. When alarms are not closed and save_time is
	 * newer than the stored one, it downloads both pictures into a rotating slot and notifies once
	 * both arrive. A save_time that fails to parse leaves alarmTime at 0, which checkTime treats
	 * as older than a day.
	 */
	protected void checkNewAlarm(String camera, String time_xml) {

		long alarmTime = 0;
		boolean xml_down = false;
		boolean downing_picture = true;
		mHashMap = readXml(time_xml);
		if (!checkAlarmClose(camera)) {
			if (mHashMap != null) {

				if (mHashMap.get("save_time") != null) {
					servicetime = mHashMap.get("save_time");
					// 将XML格式的时间转化为Long型类型的时间
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					try {
						alarmTime = df.parse(mHashMap.get("save_time")).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// 比较时间并缓存最新的10张图片
					if (checkTime(alarmTime, camera)) {

						xml_down = true;

						// 下载图像SC226-ALARM/Camerca/Action_a(b).jpg
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							SharedPreferences sp = getSharedPreferences("loading" + camera,
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							int id = 0;
							// Slot numbers cycle from 1 to 10; a stored 9 becomes 10, and a stored
							// 10 restarts at 1.
							if (sp.getInt("id", 0) < 10) {
								id = sp.getInt("id", 0);
							}
							id++;
							synchronized(sp){
							boolean pic_a = false;
							boolean pic_b = false;
							int count = 0;
							// Each round re-fetches only the pictures still missing, and the loop
							// gives up after the fifth round when count exceeds 4.
							while (!pic_a || !pic_b) {
								count++;
								if (!pic_a) {
									pic_a = downloadPicture(camera, id + "", "Action_a");

								}
								if (!pic_b) {
									pic_b = downloadPicture(camera, id + "", "Action_b");

								}
								if (pic_b && pic_a) {
									downing_picture = false;
									break;
								}
								if (count > 4) {
									downing_picture = true;
									break;

								}
							}

							// 将图片保存的时间表示存入SharedPreference中
							editor.putString(id + "", mHashMap.get("save_time"));

							// The slot number and save_time are stored even when a download
							// failed.
							editor.putInt("id", id);
							}
							editor.commit();
						}

					} else {
						// xml_push is a global set to true only here in this service; the
						// notification below also requires it.
						xml_down = false;
						downing_picture = true;
						gmGlobal.Instance().xml_push = true;
					}
				}

			}
			// 下载图片成功，且保存时间值为最新的
			if (xml_down && !downing_picture && gmGlobal.Instance().xml_push) {
				// The camera is looked up in the cache database by its "sn" column; with no
				// matching row, neither the notification nor the update broadcast is sent.
				cameraDao = getCacheHelper().getCameraCacheDao();
				List<CameraCache> camList = cameraDao.queryForEq("sn", camera);
				if (camList.size() >= 1) {
					
					int cameraID = camList.get(0).getCameraID();
					String cameraName = camList.get(0).getCameraName();
					
					notifyAlarm("报警!!!", "点击查看可疑情况！", R.drawable.icon, camera, cameraID,cameraName);
					/**
					 * 发送广播更新图片
					 */
					Intent sendIntent = new Intent("org.crazyit.action.update_action");
					// Tells listeners of "org.crazyit.action.update_action" that new pictures
					// exist for this camera, using code 102.
					sendIntent.putExtra("current", 102);
					sendIntent.putExtra("ca_na", camera);
					sendBroadcast(sendIntent);									
				}
			}

		}

	}

	// 判断是否报警是否关闭
	private boolean checkAlarmClose(String camera) {
		// Returns true only when "<camera>close" exists and equals 1; a missing key counts as
		// open.
		boolean result = false;
		SharedPreferences sp = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
		if (sp.contains(camera + "close")) {
			if (sp.getInt(camera + "close", 1) == 1) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	// 获取保存的时间并比较时间戳,xml解析时的time
	private boolean checkTime(long time, String camera) {
		// Keeps the newest save_time seen under "num<camera>" in a preferences file named after
		// the camera. Times older than 24 hours, and the first time seen (stored 0), only update
		// the store and return false, so a first sighting never alarms. A newer time returns true;
		// for example, stored 1000 and time 2000 within a day gives true, while equal or older
		// times return false.
		SharedPreferences sp = getSharedPreferences(camera, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// 如果超过一天则直接覆盖存储的值
		if ((System.currentTimeMillis() - time) > 24 * 60 * 60 * 1000) {
			editor.putLong("num" + camera, time);
			editor.commit();
			return false;
		} else {
			// 存储值为0时
			if (sp.getLong("num" + camera, 0) == 0) {
				editor.putLong("num" + camera, time);
				editor.commit();
				return false;
			} else if (sp.getLong("num" + camera, 0) < time) {

				editor.putLong("num" + camera, time);
				editor.commit();

				return true;
			}
			editor.commit();
		}
		return false;
	}

	/**
	 * Any failure, including a parse error, returns null, and callers store that null in mHashMap.
	 * The connection is disconnected in every case.
	 */
	private HashMap<String, String> readXml(String xml_address) {
		HttpURLConnection connection = null;
		try {
			// 解析XMl文件
			ParseXmlService service = new ParseXmlService();
			// 下载xml文件并解析
			URL url = new URL(xml_address);
			connection = (HttpURLConnection) url.openConnection();
			InputStream inStream = connection.getInputStream();
			mHashMap = service.parseXml(inStream);
			inStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return mHashMap;
	}

	/**
	 * Fetches ALARM_PIC_URL + "SC226-ALARM/<camera>/<picture>.jpg" into external
	 * "pictures/<picture><id><camera>.png". It returns false on any exception or a short read. The
	 * byte count includes the final -1 read, so a 5000-byte length with 4950 bytes received gives
	 * 4949, which passes the length - 100 test; an unknown length (-1) always passes.
	 */
	protected boolean downloadPicture(String camera, String id, String picture) {
		String url_load = "SC226-ALARM/" + camera + "/" + picture + ".jpg";
		String picName=picture+id+camera;
		InputStream is = null;
		FileOutputStream fos = null;
		int length;
		try {
			URL url = new URL(gmGlobal.Instance().ALARM_PIC_URL + url_load);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			length = conn.getContentLength();
			is = conn.getInputStream();

			File filed = new File(Environment.getExternalStorageDirectory(), "pictures/");
			if (!filed.exists()) {
				filed.mkdirs();
			}

			File file = new File(filed, picName + ".png");
			file.createNewFile();

			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int count = 0;
			while (true) {
				int numread = is.read(buf);
				count += numread;
				if (numread <= 0) {
					if (count < (length - 100)) {
						return false;
					}
					fos.close();
					is.close();
					break;
				}
				fos.write(buf, 0, numread);
			}
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	protected void notifyAlarm(String title, String text, int picture, String camera_loc, int cameraID, String cameraName) {

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = alarmNotification(title, text, picture, camera_loc,cameraID,cameraName);

		// Using cameraID as the notification id gives each camera a single notification that a
		// newer alarm replaces.
		manager.notify(cameraID, notification);
	}

	/**
	 * Builds a notification that opens NewImageSwitcher with the camera, the current save_time and
	 * the two remote image URLs starting at index 0. Request code cameraID with
	 * FLAG_UPDATE_CURRENT refreshes those extras on each alarm. It vibrates, sounds, and clears
	 * itself when tapped.
	 */
	private Notification alarmNotification(String title, String text, int picture, String camera, int cameraID, String cameraName) {
		Notification notification = new Notification(picture, "防盗报警", System.currentTimeMillis());

		SharedPreferences sp = getSharedPreferences("loading" + camera, Context.MODE_PRIVATE);
		Intent sendIntent = new Intent(this, NewImageSwitcher.class);
		sendIntent.putExtra("c_name", camera);
		sendIntent.putExtra("c_savetime", mHashMap.get("save_time"));

		String s=Environment.getExternalStorageDirectory()+"/";
		imagePathes=new ArrayList<String>();
		int id=sp.getInt("id", 0);
		imagePathes.add(gmGlobal.Instance().URL_ADDRESS+camera+"/"+"Action_a.jpg");
		imagePathes.add(gmGlobal.Instance().URL_ADDRESS+camera+"/"+"Action_b.jpg");
		sendIntent.putStringArrayListExtra("pathes", imagePathes); 
		sendIntent.putExtra("index", 0); 
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// PendingIntent点击跳转的页面
		PendingIntent pendingIntent = PendingIntent.getActivity(this, cameraID, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, cameraName+title, text, pendingIntent);
		notification.defaults = Notification.DEFAULT_VIBRATE;

		// 点击后自动清除
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		return notification;
	}

	/**
	 * The body is empty, so every testLog call does nothing.
	 */
	public void testLog(String msg) {
	}

	/**
	 * Starts the service in the foreground with notification id 42, registers the broadcast
	 * receiver, and starts the HandlerThread on which the first mTasks run is posted at once.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate() {
		super.onCreate();
		mContext = this;
		boCamera = new BoCameraCache(this);
		Notification note = new Notification(0, null, System.currentTimeMillis());
		note.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(42, note);
		serviceReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zennonex.smarteye4.alarmservice");
		registerReceiver(serviceReceiver, filter);
		HandlerThread thread = new HandlerThread("AlarmService");
		thread.start();
		objHandler = new Handler(thread.getLooper());
		objHandler.post(mTasks);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Removes the pending mTasks run before quitting the looper, which ends the handler thread,
	 * then unregisters the receiver.
	 */
	@Override
	public void onDestroy() {
		objHandler.removeCallbacks(mTasks);
		objHandler.getLooper().quit();
		unregisterReceiver(serviceReceiver);
		super.onDestroy();
	}

	/**
	 * Updates the server address and current camera from the "com.zennonex.smarteye4.alarmservice"
	 * broadcast, then writes the camera's switch value. Because ca_name is null in the fallback
	 * branch, its extra key evaluates to "nullname".
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			serverIp = intent.getStringExtra("serverip");
			if (serverIp != null && !serverIp.equals("")) {
				gmGlobal.Instance().serverIP = serverIp;
				gmGlobal.Instance().URL_ADDRESS = "http://" + serverIp + ":8000/SC226-ALARM/";
			}

			gmGlobal.Instance().ca_name = intent.getStringExtra("camerca_name");
			if (gmGlobal.Instance().ca_name == null) {
				gmGlobal.Instance().ca_name = intent.getStringExtra(gmGlobal.Instance().ca_name + "name");
			}

			SharedPreferences spf = getSharedPreferences(intent.getStringExtra("camerca_name") + "alarm_switch",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = spf.edit();
			// The switch comes from an int extra keyed by the camera name and defaults to 0, which
			// mTasks treats as off.
			editor.putInt(intent.getStringExtra("camerca_name") + "bl",
					intent.getIntExtra(gmGlobal.Instance().ca_name, 0));

			editor.commit();
		}
	}
}
