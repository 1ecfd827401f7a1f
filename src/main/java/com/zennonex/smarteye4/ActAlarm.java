/*
 * Manages one camera's scheduled arm/disarm entries and its live arm state. ThreadInit downloads
 * the entry list through client; mHandler's ALARMCLOCK_GET case swaps it into the local AlarmClock
 * table; showList binds the table to the ListView through MyClockListAdapter. Each row can edit,
 * delete or switch an entry, which registers or cancels AlarmManager broadcasts to CallAlarm and
 * uploads the list again. The toggle button sends command 22 or 23 over SyncSocket. It then polls
 * a status XML over HTTP until the camera reports the new state. readArmStatus mirrors that state
 * into the "C_H" preferences, which msendBroadcast and other components read.
 */
package com.zennonex.smarteye4;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonex.common.utils.StringUtil;
import com.zennonex.smarteye4.alarm.AlarmList;
import com.zennonex.smarteye4.alarm.AlarmService;
import com.zennonex.smarteye4.alarm.CallAlarm;
import com.zennonex.smarteye4.alarm.ParseXmlService;
import com.zennonex.smarteye4.alarm.SyncSocket;
import com.zennonex.smarteye4.alarm.db.AlarmClock;
import com.zennonex.smarteye4.alarm.db.AlarmClockDaoImpl;
import com.zennonex.smarteye4.alarm.db.Camera;
import com.zennonex.smarteye4.alarm.db.CameraDaoImpl;
import com.zennonex.smarteye4.alarm.db.ScheduleTime;
import com.zennonex.smarteye4.alarm.db.MyCustomException;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state is keyed by sn, the "sn" intent extra, which also names the SharedPreferences files
 * and the C_H entries.
 */
public class ActAlarm extends BaseActivity {
	/**
	 * What codes handled by mHandler: CLOSE_UNDO comes from the undo timer, ALARMCLOCK_GET from
	 * ThreadInit after a download.
	 */
	private final int CLOSE_UNDO  = 0;
	private final int ALARMCLOCK_GET = 1;
	/**
	 * 1 while an arm request is pending, -1 while a disarm request is pending; the polling thread
	 * and the 4643 handler branch on it.
	 */
	private int toggleFlag = 0;
	/**
	 * isNew becomes false once a stored camera name contains the sn, which stops
	 * addCameraToDatabase from inserting a duplicate; init lets init() call showList only once.
	 */
	private boolean isNew = true,isOpen = false,init = true;
	private ImageButton ibn_super,ibn_add;
	private Button record,back,toggleButton;
	CameraDaoImpl cameraDao;
	Camera selectedCamera;
	View undoLayout;
	TextView tv_came_name;
	/**
	 * Id of the entry last deleted from a row, used by the undo button to restore it.
	 */
	private int undo_id = 0;
	Timer undoTimer = null;
	TimerTask undoTask = null;
	/**
	 * Snapshot of every key in the "C_H" preferences, refreshed on each polling round in
	 * msendBroadcast.
	 */
	private Map<String, ?> cameraHashes;
	private ArmReceiver armReceiver;
	String cameraName="",pass="";
	AlarmClockDaoImpl alarmDao;
	AlertDialog.Builder builder;
	AlertDialog alertDialog;
	AlarmClock selectedClock;
	List<AlarmClock> clocks;
	MyClockListAdapter adapter;
	ListView listView;
	int cameraID = 0 ;
	private String sn;
	public static final String PREFERENCES = "AlarmClock" ;
	private HashMap<String, String> mHashMap;
	/**
	 * Five "0"/"1" flags built by initAuth; only index 4 is read here, to allow the arm toggle.
	 */
	String[] auths = new String[5];
	/**
	 * Second DAO instance, used for row deletion and for the undo update.
	 */
	private AlarmClockDaoImpl alarmDaoLocal;
	/**
	 * Written by the msendBroadcast worker thread and read later by its handler when message 4642
	 * arrives.
	 */
	boolean isSuccess;
	private float ux;
	private float x;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must run before initAuth because init sets sn, which initAuth uses to look up the
		// camera's cache entries.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_alarm);
		alarmDaoLocal = new AlarmClockDaoImpl(this);
		init();
		initAuth();
		// The download runs off the UI thread; its result reaches mHandler as ALARMCLOCK_GET.
		new ThreadInit().start();
		
		// The undo overlay is inflated and attached only when no toast_layout exists in the
		// content view yet.
		View view = findViewById(R.id.toast_layout);
		if(view == null){
			LayoutInflater inflater = getLayoutInflater();
			undoLayout = inflater.inflate(R.layout.toast_undo,
					(ViewGroup) findViewById(R.id.toast_layout));
			LinearLayout undo_button = (LinearLayout) undoLayout.findViewById(R.id.undo_button);
			undo_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Restores the entry whose id was saved in undo_id: its alarm is registered
					// again, its isdelete flag is cleared, and the list and overlay are refreshed.
					AlarmClock clock = alarmDao.getModelByID(undo_id);
					setAlarmItem(clock.getCftime(),clock.getBftime(),clock.getRepeatdate(),
							gmGlobal.Instance().ca_name,clock.getIsopen(),clock.get_id());
					String whereClause = "_id="+undo_id;
					selectedClock.setIsdelete(0);
					try {
						alarmDaoLocal.update(selectedClock, whereClause, null);
					} catch (MyCustomException e) {
						e.printStackTrace();
					}
					showList();
					hideUndo();
				}
			});
			// The overlay is added to main_layout so it floats above the list.
			FrameLayout main = (FrameLayout) findViewById(R.id.main_layout);
			main.addView(undoLayout);
		}
	}
	/**
	 * Merges the auth strings of every cache entry for sn into one five-flag result. Each string
	 * is added as a decimal number, then digits 2–9 are folded back to 1, which ORs the flags
	 * position by position. Example: "10100" plus "00110" gives 10210, which folds to "10110". An
	 * "admin" or "camera" entry counts as "11111" and forces all five flags to "1".
	 */
	private void initAuth(){
		List<CameraCache> list = boCamera.getListBySn(sn);
		int auth = 0;
		boolean isAdmin = false,isCamera = false;
		for (int i = 0; i < list.size(); i++) {
			CameraCache temp = list.get(i);
			String tType = temp.getType();
			String tAuth = temp.getAuth();
			if(tType.equals("admin")){
				tAuth = "11111";
				isAdmin = true;
			}
			if(tType.equals("camera")){
				tAuth = "11111";
				isCamera = true;
			}
			if(tType.equals("access")){
				
			}
			if(tAuth != null && !tAuth.equals("")){
				auth += Integer.parseInt(tAuth);
				// At i = 8, 18, 28 and so on, the running sum is folded back to 0/1 digits, so
				// that many entries in a row don't keep adding onto the same digits.
				if(i%10 == 8){
					String tempStr = auth+"";
					tempStr = tempStr.replaceAll("[2-9]", "1");
					auth = Integer.parseInt(tempStr);
				}
			}	
		}
		String tempStr = auth+"";
		if(tempStr.equals("")){
			tempStr = "00000";
		}
		tempStr = tempStr.replaceAll("[2-9]", "1");
		
		// The merged string is padded to five characters with "0" and split into single flags.
		auths = StringUtil.toCharArray(StringUtil.fill(tempStr, "0", 5));
		debugLog("合并权限为："+tempStr);
		//如果isCamera权限或者isAdmin权限的话获取所有权限
		if(isCamera || isAdmin){
			auths[0] = "1";
			auths[1] = "1";
			auths[2] = "1";
			auths[3] = "1";
			auths[4] = "1";
		}
	}
	/**
	 * Called from ThreadInit, so the label change is posted to the UI thread. A download result of
	 * 2 shows the armed label; any other value shows the closed label.
	 */
	private void initStatus(final int result){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(result == 2){
					toggleButton.setText(getString(R.string.opend));
					toggleButton.setTextColor(getResources().getColor(R.color.yellow));
				}else{
					toggleButton.setText(getString(R.string.closed));
					toggleButton.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});
		
	}
	/**
	 * Hides the undo overlay at once; CLOSE_UNDO hides it too when the timer expires.
	 */
	private void hideUndo(){
		undoLayout.setVisibility(View.INVISIBLE);
	}
	/**
	 * Shows the undo overlay and restarts its 5000 ms countdown. An earlier timer and task are
	 * cancelled first, so only the latest countdown fires CLOSE_UNDO.
	 */
	private void showUndo(){
		undoLayout.setVisibility(View.VISIBLE);
		
		if(undoTimer != null){
			undoTask.cancel();
			undoTimer.cancel();
			undoTimer.purge();
			undoTask = null;
			undoTimer = null;
		}
		undoTimer= new Timer();
		undoTask= new TimerTask(){
			@Override
			public void run() {
				Message messageFinish = Message.obtain();
				messageFinish.what = CLOSE_UNDO;
				mHandler.sendMessage(messageFinish);
			}
		};
		undoTimer.schedule(undoTask,5000);
	}
	private void init(){
		// Receives arm-state results from the same app action; the matching unregister is in
		// onDestroy.
		armReceiver = new ArmReceiver();
		registerReceiver(armReceiver, new IntentFilter("com.zennonex.smarteye4.action.AlarmReciver"));
		listView = (ListView) findViewById(R.id.alarms_list);
		Intent intent = getIntent();
		// The sn and password go into the shared gmGlobal instance as well, because other code
		// reads ca_name and camera_password from there.
		gmGlobal.Instance().ca_name = intent.getStringExtra("sn");
		gmGlobal.Instance().camera_password = intent.getStringExtra("pass");
		
		cameraName = intent.getStringExtra("name");
		sn = intent.getStringExtra("sn");
		pass = intent.getStringExtra("pass");
		cameraDao = new CameraDaoImpl(this);
		alarmDao = new AlarmClockDaoImpl(this);
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// When the undo window closes, rows marked isdelete=1 are removed for good and the
				// remaining list is uploaded to the camera.
				case CLOSE_UNDO:
					undoLayout.setVisibility(View.INVISIBLE);
					String where = "isdelete=1";
					try {
						alarmDao.delete(where, null);
					} catch (MyCustomException e1) {
						e1.printStackTrace();
					}
					uploadAlarmList();
					break;
				case ALARMCLOCK_GET:
					Bundle data = msg.getData();
					int result = data.getInt("result");
					switch (result) {
					// 0 means the camera could not be reached; 1 and 2 carry a list string from
					// ThreadInit; other values are ignored.
					case 0:
						showToast(getString(R.string.camera_disconnect));
						break;
					case 1:
					case 2:
						// All local rows for this camera are deleted first, so the downloaded list
						// replaces them instead of adding duplicates.
						String whereStr = "shexiangtou_id="+cameraID;
							try {
								alarmDao.delete(whereStr, null);
							} catch (MyCustomException e1) {
								e1.printStackTrace();
							}
						// ret  0|05:44,1,1,0|06:44,1,1,1|
						String str = data.getString("str");
						// Entries are separated by "|" and fields by ",": repeat mask, time, type,
						// open flag. Empty entries and entries with fewer than four fields are
						// skipped.
						String[] strArr = str.split("\\|");
						for(int i = 0 ;i<strArr.length;i++){
							String tempStr = strArr[i];
							if(tempStr==null||tempStr.equals("")){
								continue;
							}
							String[] tempArr = tempStr.split(",");
							if(tempArr.length < 4){
								continue;
							}
							String[] repeatArr = StringUtil.toCharArray(tempArr[0]);
							if(repeatArr == null || repeatArr.length == 0){
								continue;
							}
							String time = tempArr[1];
							String type = tempArr[2];
							String isopen = tempArr[3];
							String l_repeat = "";
							// Mask characters 1–6 become day numbers 1–6, and character 0 becomes
							// day 7. Each day leaves one comma-terminated slot. If the mask splits
							// into 0,1,1,0,0,0,0, the result is "1,2,,,,,,".
							for(int j = 1;j<repeatArr.length;j++){
								if(repeatArr[j].equals("1")){
									l_repeat+= j+",";
								}else{
									l_repeat +=",";
								}
							}
							if(repeatArr[0].equals("1")){
								l_repeat+= "7"+",";
							}else{
								l_repeat+=",";
							}
							String l_btime,l_etime;
							// Type "1" is an arm entry (start at time, end "24:00"); any other
							// type is a disarm entry (start "24:00", end at time). The rest of the
							// class relies on this "24:00" marker.
							if(type.equals("1")){
								l_btime = time;l_etime = "24:00";
							}else{
								l_btime = "24:00";l_etime = time;
							}
							// An open flag of "0" is stored as the closed marker 关, anything else
							// as the open marker 开.
							String s = isopen.equals("0")?"关":"开";
							AlarmClock clock = new AlarmClock();
							clock.setShexiangtou_id(cameraID);
							clock.setBftime(l_btime);
							clock.setCftime(l_etime);
							clock.setRepeatdate(l_repeat);
							clock.setIsopen(s);
							clock.setIsdelete(0);
							try {
								alarmDao.add(clock);
							} catch (MyCustomException e) {
								e.printStackTrace();
							}
						}
						showList();
						break;
					default:
						break;
					}
					break;
				}
			}
		};
		/**
		 * 如果之前创建过相机就在list中显示就验证用了(不为空,就不插入重复的相机信息)
		 */
		try {
			// Looks for a camera whose stored name contains the current sn; the last match in
			// query order wins.
			List<Camera> cameras = cameraDao.query("","");
			for (Camera camera2 : cameras) {
				if(camera2.getName().contains(gmGlobal.Instance().ca_name )){
					selectedCamera = camera2;
					isNew = false;
				}
			}
		} catch (MyCustomException e1) {
			e1.printStackTrace();
		}
		if(selectedCamera!=null&&init){
			showList();
			init = false;
		}
		setUPView();
	}
	/**
	 * Uploads this camera's current stored entries to the camera through client, using sn and
	 * pass. Any result other than 1 shows the request_fail toast.
	 */
	protected void uploadAlarmList() {
		int result;
		Camera shexiangtou = cameraDao.queryBySn(sn);
		List<AlarmClock> list = null;
		try {
			list = alarmDao.query(shexiangtou.get_id(), 0, sn, false);
		} catch (MyCustomException e1) {
			e1.printStackTrace();
		}
		result = client.uploadAlarmTime(list, sn, pass);
		switch (result) {
		case 1:
			break;
		default:
			showToast(getString(R.string.request_fail));
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode  == KeyEvent.KEYCODE_BACK)
		  {
			if(undoLayout.getVisibility() == View.VISIBLE){
				uploadAlarmList();
			}
		   finish();
		   return true;
		  }
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Reloads the list whenever the activity becomes visible, so changes made in ActAlarmSet
		// appear on return.
		if(selectedCamera != null){
			showList();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent starts another download of the camera's list.
		new ThreadInit().start();
		super.onNewIntent(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Finds cameraID by sn. If no camera row exists, one is inserted, but only while isNew is
		// still true. Otherwise selectedCamera is the row matched by name in init.
		Camera cam = cameraDao.queryBySn(sn);
		debugLog("cam:"+cam+",sn="+sn);
		if(cam != null){
			cameraID = cam.get_id();
		}else{
			addCameraToDatabase();
			cameraID = selectedCamera.get_id();
		}
		debugLog("cameraID:"+cameraID+",sn="+sn);
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		cancelToast();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(armReceiver);
	}
	/**
	 * A new adapter is built each time, so the ListView always reflects the table as just queried.
	 */
	private void showList(){
		try {
			clocks = alarmDao.query(selectedCamera.get_id(), 0, "", false);
			// 绑定到相应的适配器
			adapter = new MyClockListAdapter();
			listView.setAdapter(adapter);
		} catch (MyCustomException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds one row per entry in clocks. Each row has a long click that deletes the entry, a
	 * click that opens ActAlarmSet, and an indicator that switches the entry on or off.
	 */
	class MyClockListAdapter extends BaseAdapter{
		LayoutInflater inflater = LayoutInflater.from(ActAlarm.this);
		long touchDownTime;
		@Override
		public int getCount() {
			return clocks.size();
		}
		@Override
		public Object getItem(int position) {
			return clocks.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on every call, so convertView is never reused and each row
			// gets listeners bound to its own position.
			View view = inflater.inflate(R.layout.alarm_clock, null);
			view.setClickable(true);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ActAlarm.this);
					  builder.setMessage(getString(R.string.delete_normal));
					  builder.setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	// Deleting cancels the entry's pending alarms, remembers its id for
					    	// undo, removes the row from the table and uploads the shortened list.
					    	// The list is reloaded even when nothing was deleted.
					    	if(position>=0&&clocks!=null){
					    		selectedClock = clocks.get(position);
								deleteAlarm(selectedClock.get_id());
								undo_id = clocks.get(position).get_id();
								String whereClause = "_id="+clocks.get(position).get_id();
								try {
									alarmDaoLocal.delete(whereClause, null);
								} catch (MyCustomException e) {
									e.printStackTrace();
								}
								uploadAlarmList();
					    	}
							showList();
					    }
					    
					  });

					  builder.setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					      dialog.dismiss();
					    }
					  });
					  builder.create().show();
					// Returning false lets the normal click handling run as well.
					return false;
				}
			});
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The entry is passed both as separate extras and as the serialized "naozhong"
					// object, together with the camera as "photo".
					Intent intent = new Intent(ActAlarm.this,ActAlarmSet.class);
					intent.putExtra("_id", clocks.get(position).get_id());
					intent.putExtra("_bftime", clocks.get(position).getBftime());
					intent.putExtra("_cftime", clocks.get(position).getCftime());
					intent.putExtra("_repeatdate", clocks.get(position).getRepeatdate());
					intent.putExtra("sn", sn);
					intent.putExtra("pass", pass);
					Bundle bundle = new Bundle();
					bundle.putSerializable("naozhong", clocks.get(position));
					bundle.putSerializable("photo", selectedCamera);
					intent.putExtra("entra", bundle);
					startActivity(intent);
				};
			});
			final AlarmClock entity = clocks.get(position);
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("name "+entity.getName()).append(entity.getBftime())
			       .append(entity.getCftime()).append(entity.getRepeatdate()).append(entity.getIsopen());
			System.out.println(sBuffer.toString());
			View indicator = view.findViewById(R.id.indicator);
			final CheckBox clockOnOff = (CheckBox) indicator.findViewById(R.id.clock_onoff);
			// Both 开 and a case-insensitive "open" count as enabled.
			if(entity.getIsopen().equals("开") || entity.getIsopen().toLowerCase().equals("open") ){
				isOpen = true;
				clockOnOff.setChecked(true);
				// While the global ENABLE flag is set, the row at the last position registers the
				// last entry's alarm once and clears the flag, so this happens on only one getView
				// call.
				if(gmGlobal.Instance().ENABLE){
					if (position +1 == clocks.size()) {
						gmGlobal.Instance().ENABLE = false;
						AlarmClock endclock = clocks.get(clocks.size()-1);
						setAlarmItem(endclock.getCftime(), endclock.getBftime(), endclock.getRepeatdate(), sn, endclock.getIsopen(),endclock.get_id());
					}
				}
			}else {
				isOpen = false;
				clockOnOff.setChecked(false);
			}
			final ImageView barOnOff = (ImageView) indicator.findViewById(R.id.bar_onoff);
			/**
			 * 打开或者关闭某一条闹钟
			 */
			barOnOff.setImageResource(isOpen?R.drawable.bzopen:R.drawable.bzdown);
			indicator.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clockOnOff.toggle();
					updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff);
				}
				
				// Turning on marks the entry 开 and registers its alarm from the stored times;
				// turning off cancels both request codes and marks it 关. After that the hint toast
				// is shown, the row is saved and the list is uploaded.
				public void updateIndicatorAndAlarm(boolean enabled, ImageView bar) {
					bar.setImageResource(enabled ? R.drawable.bzopen : R.drawable.bzdown);
					try {
						if (enabled) {
							entity.setIsopen("开");
							int j=0;
							String [] re = entity.getRepeatdate().split(",");
							int[] rep = new int[7];
							for(int i = 0;i<re.length;i++){
								if(re[i].length()>0){
									rep[j]=Integer.parseInt(re[i]);
									j++;
								}
							}
							//将循环的日期重新设置
							AlarmClock endclock = clocks.get(position);
							setAlarmItem(endclock.getCftime(), endclock.getBftime(), endclock.getRepeatdate(), sn, endclock.getIsopen(),endclock.get_id());

						}else{
							//close alarm
							AlarmClock endclock = clocks.get(position);
							deleteAlarm(endclock.get_id());
							entity.setIsopen("关");
						}
						int action;
						// Entries that start at "24:00" are disarm entries, so they use hint 23;
						// arm entries use 22.
						if(entity.getBftime().contains("24:00")){
							action = 23;
						}else{
							action = 22;
						}
						showHint(action, enabled);
						alarmDao.update(entity, "_id="+entity.get_id(), null);
					} catch (MyCustomException e) {
						e.printStackTrace();
					}
					uploadAlarmList();
				}
			});
			((TextView)view.findViewById(R.id.alarm_time)).setText(entity.getBftime());
			((TextView)view.findViewById(R.id.alarm_endtime)).setText(entity.getCftime());
			//语言设置
			SharedPreferences sp=getSharedPreferences("config", Context.MODE_PRIVATE);
			// A language value of 1 selects English labels; any other value, including the default
			// 0, selects the Chinese ones.
			int lan=sp.getInt("language", 0);
			// A disarm entry shows only its end time and an arm entry only its start time.
			if(entity.getBftime().contains("24:00")){
				((TextView)view.findViewById(R.id.tv_bc)).setText(lan==1?"Cancel":"撤防");
				((TextView)view.findViewById(R.id.alarm_time)).setVisibility(View.GONE);
				((TextView)view.findViewById(R.id.alarm_endtime)).setVisibility(View.VISIBLE);
			}else{
				((TextView)view.findViewById(R.id.tv_bc)).setText(lan==1?"Setup":"布防");
				((TextView)view.findViewById(R.id.alarm_time)).setVisibility(View.VISIBLE);
				((TextView)view.findViewById(R.id.alarm_endtime)).setVisibility(View.GONE);
			}
			// Each day number in repeatdate turns its weekday label yellow. With "1,2,,,,,," only
			// bn_one and bn_two change; day 7 maps to bn_zero.
			String[] re = entity.getRepeatdate().split(",");
			for(int i=0;i<re.length;i++){
				if(re[i].length()>0){
					int day = Integer.parseInt(re[i]);
					if(day==1){
						((TextView)view.findViewById(R.id.bn_one)).setTextColor(getResources().getColor(R.color.yellow));
					}else if(day==2){
						((TextView)view.findViewById(R.id.bn_two)).setTextColor(getResources().getColor(R.color.yellow));
					}else if(day==3){
						((TextView)view.findViewById(R.id.bn_tree)).setTextColor(getResources().getColor(R.color.yellow));
					}else if(day==4){
						((TextView)view.findViewById(R.id.bn_four)).setTextColor(getResources().getColor(R.color.yellow));
					}else if(day==5){
						((TextView)view.findViewById(R.id.bn_five)).setTextColor(getResources().getColor(R.color.yellow));
					}else if(day==6){
						((TextView)view.findViewById(R.id.bn_six)).setTextColor(getResources().getColor(R.color.yellow));
					}else if(day==7){
						((TextView)view.findViewById(R.id.bn_zero)).setTextColor(getResources().getColor(R.color.yellow));
					}
				}
			}
			return view;
		}
		/**
		 * Picks the toast text from the hint code: 22 for arm entries, 23 for disarm entries, and
		 * isEnabled chooses the switched-on or switched-off text.
		 */
		private void showHint(int action, boolean isEnabled) {
			String msg = "";
			if(action == 22){
				msg = getString(isEnabled ?R.string.alarmclock_open_enabled:R.string.alarmclock_open_cancel);
			}else if(action == 23){
				msg = getString(isEnabled ?R.string.alarmclock_close_enabled:R.string.alarmclock_close_cancel);
			}
			showToast(msg);
		}
		
		/**
		 * Cancels both broadcasts an entry can have: request code id (arm) and -id (disarm), the
		 * same codes setTime uses. The Intent carries no extras, which still matches because
		 * PendingIntent matching ignores extras.
		 */
		protected void deleteAlarm(int id){
			Intent intent = new Intent(ActAlarm.this,CallAlarm.class);
			PendingIntent sender = PendingIntent.getBroadcast(ActAlarm.this,
					id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent sender1 = PendingIntent.getBroadcast(ActAlarm.this,
					-id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(sender);
			am.cancel(sender1);
		}
		
		protected void logNum(int [] rep){
			for(int s:rep){
			}
		}
	}
	/**
	 * Inserts a camera row named after the sn and makes it selectedCamera, but only when isNew is
	 * true. The id returned by the DAO is narrowed to int.
	 */
	private void addCameraToDatabase(){
		try {
			String photo_name = sn;
			String photo_desc = "";
			String photo_other="";
			System.out.println("log--->"+photo_name+"---"+photo_desc);
			Camera shexiangtou = new Camera();
			shexiangtou.setName(photo_name);
			shexiangtou.setDescription(photo_desc);
			shexiangtou.setOther(photo_other);
			if (isNew) {
				long id = cameraDao.add(shexiangtou);
				shexiangtou.set_id((int)id);
				selectedCamera = shexiangtou;
			}
		} catch (MyCustomException e) {
			e.printStackTrace();
		}
	}
	private void setUPView(){
		tv_came_name = (TextView) findViewById(R.id.tv_camerca_name);
		record = (Button) findViewById(R.id.bn_record_caution);
		toggleButton = (Button) findViewById(R.id.toggleButton);
		back = (Button) findViewById(R.id.bn_caution_back);
		record.setOnClickListener(onclick);
		toggleButton.setOnClickListener(onclick);
		back.setOnClickListener(onclick);
		Button sms = (Button) findViewById(R.id.bn_caution_sms);
		sms.setOnClickListener(onclick);
		
		tv_came_name.setText(cameraName);
		ibn_super = (ImageButton)findViewById(R.id.ibn_super);
		// Reads the current arm status in the background so the C_H preferences match the camera
		// before the user acts.
		refreshArmStatus(sn);
		ibn_add = (ImageButton)findViewById(R.id.ibn_add);
		ibn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clocks != null){
					// At most 10 entries are allowed. When full, the add button is disabled for
					// two seconds after the toast so repeated taps don't stack toasts.
					if(clocks.size() < 10){
						addNewAlarm();
					}else{
						showToast(getString(R.string.alarm_record_full));
						setBtn(ibn_add);
					}
				}
			}
			
			// Disables the button, then a worker thread sleeps 2000 ms and posts message 274,
			// which enables the button again on the UI thread.
			private void setBtn(final ImageButton record) {
				record.setClickable(false);
				final Handler mHandler1 = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what){
							case 274:
								record.setClickable(true);
								break;
						}
					}
				};
				synchronized(mHandler1){
					new Thread(){
						public void run() {
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message s= new Message();
							s.what = 274;
							mHandler1.sendMessage(s);
						}
					}.start();
				}
			}
			
			private void addNewAlarm(){
				// Clears the seven weekday flags that ActAlarmSet reads, so a new entry starts
				// with no days chosen.
				gmGlobal.Instance().BN_ZERO = false;
				gmGlobal.Instance().BN_ONE = false;
				gmGlobal.Instance().BN_TWO = false;
				gmGlobal.Instance().BN_THREE = false;
				gmGlobal.Instance().BN_FOUR = false;
				gmGlobal.Instance().BN_FIVE = false;
				gmGlobal.Instance().BN_SIX = false;
				Intent intent = new Intent(mContext,ActAlarmSet.class);
				intent.putExtra("sn", sn);
				intent.putExtra("pass", pass);
				Bundle bundle = new Bundle();
				bundle.putSerializable("photo", selectedCamera);
				intent.putExtra("entra", bundle);
				startActivity(intent);
			}
		});
	}
	Button.OnClickListener onclick = new Button.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bn_caution_back:
				// A visible undo overlay means a deletion has not been uploaded yet, so the list
				// is uploaded before leaving.
				if(undoLayout.getVisibility() == View.VISIBLE){
					uploadAlarmList();
				}
				finish();
				break;
			case R.id.bn_caution_sms:
				showSms();
				break;
			case R.id.toggleButton:
				// Arming and disarming require the fifth auth flag.
				if(!auths[4].equals("1")){
					showToast(getString(R.string.text_nopower));
					break;
				}
				setAlarm();
				break;
			case R.id.bn_record_caution:
				SharedPreferences sp;
				List<String> lt = new ArrayList<String>();
				sp = getSharedPreferences("loading"+gmGlobal.Instance().ca_name, Context.MODE_PRIVATE);
				for(int i = 1;i<11;i++){
					if(sp.getString(i+"", null)!=null){
						 lt.add(sp.getString(i+"", null));
					}
				}
				Intent intent = new Intent(ActAlarm.this,AlarmList.class);
				intent.putExtra("sn", sn);
				intent.putExtra("pass", pass);
				startActivity(intent);
				break;
			default:
				break;
			}
			
		}
		
		private void showSms(){
        	Intent intent = new Intent(ActAlarm.this,ActSmsConfig.class);
			intent.putExtra("sn", sn);
			startActivity(intent);
        }
		
		// Starts an arm or disarm request, depending on whether the label currently shows
		// "closed". Arming always sends command 22; disarming sends command 23 only in super mode.
		// Both send pass and the device id. Afterwards a worker thread polls the camera's status
		// XML and posts 4643, and the handler then settles the label and re-enables the button
		// that was disabled here.
		private void setAlarm(){
			toggleButton.setEnabled(false);
			// The current label, not toggleFlag, decides the direction of the request.
			if(toggleButton.getText().toString().contains(getString(R.string.closed))){
				toggleButton.setText(getString(R.string.opening));
				toggleButton.setTextColor(getResources().getColor(R.color.white));
				toggleFlag = 1;//正在申请布防
				gmGlobal.Instance().OPEN_SERVICE = true;
				//调用接口
				if(SyncSocket.CreateSocket()){
					TelephonyManager mTelephonyMgr = (TelephonyManager) mContext  
			                .getSystemService(Context.TELEPHONY_SERVICE);  
			        String imei = mTelephonyMgr.getDeviceId();
					boolean sent = SyncSocket.SendCmd(22, sn, pass+","+imei);
					SyncSocket.Close();
					if(sent){
						toggleButton.setText(getString(R.string.opening));
						toggleButton.setTextColor(getResources().getColor(R.color.yellow));
					}else{
						toggleButton.setText(getString(R.string.closed));
						toggleButton.setTextColor(getResources().getColor(R.color.white));
					}
				}
				//调用接口结束
			}else{
				toggleButton.setText(getString(R.string.closing));
				toggleButton.setTextColor(getResources().getColor(R.color.white));
				toggleFlag = -1;//正在申请撤防
				gmGlobal.Instance().OPEN_SERVICE = false;
				if(gmGlobal.Instance().isSuperMode){//超级模式
					//调用接口
					if(SyncSocket.CreateSocket()){
						TelephonyManager mTelephonyMgr = (TelephonyManager) mContext  
				                .getSystemService(Context.TELEPHONY_SERVICE);  
				        String imei = mTelephonyMgr.getDeviceId();
						boolean sent = SyncSocket.SendCmd(23, sn, pass+","+imei);
						SyncSocket.Close();
						if(!sent){
							toggleButton.setText(getString(R.string.opend));
							toggleButton.setTextColor(getResources().getColor(R.color.yellow));
						}else{
							toggleButton.setText(getString(R.string.closed));
							toggleButton.setTextColor(getResources().getColor(R.color.white));
						}
						//调用接口结束
					}
				}
			}
			final Handler myHandler = new Handler() {
				// Reads the same preferences file the polling thread writes, as long as ca_name
				// still equals the sn set in init.
				SharedPreferences sp = getSharedPreferences(gmGlobal.Instance().ca_name+"auto_tf", Context.MODE_PRIVATE);;
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 4643:
							// A non-zero status means the poll saw the expected state. Otherwise
							// the poll timed out, and the label is reset or the disarmed state is
							// recorded.
							if(sp.getInt("status", 0)!=0){
								// Only an arm request (label still "opening") that got status 1 is
								// recorded as armed. Every other outcome writes 1 to
								// INIT_CAUTION's sn+"close" key, together with the current time.
								if(toggleButton.getText().toString().contains(getString(R.string.opening))
										&&sp.getInt("status", 0)==1){
									gmGlobal.Instance().ME_TOGGLEBUTTON=1;
									toggleButton.setTextColor(getResources().getColor(R.color.yellow));
									refreshArmStatus(gmGlobal.Instance().ca_name);
									SharedPreferences sp_init = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp_init.edit(); 
									editor.putInt(sn+"close", 0);//0为打开状态
									editor.putLong(sn+"time", System.currentTimeMillis());
									editor.commit();
								}else{
									gmGlobal.Instance().ME_TOGGLEBUTTON=-1;
									refreshArmStatus(sn);
									toggleButton.setTextColor(getResources().getColor(R.color.white));
									SharedPreferences sp_init = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp_init.edit(); 
									editor.putInt(sn+"close", 1);//0为打开状态
									editor.putLong(sn+"time", System.currentTimeMillis());
									editor.commit();
								}
								// The alarm service is started only after a confirmed arm.
								if(gmGlobal.Instance().ME_TOGGLEBUTTON == 1){
									Intent i = new Intent(ActAlarm.this,AlarmService.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startService(i);
								}
								Intent intent1 = new Intent("com.zennonex.smarteye4.alarmservice");
								intent1.putExtra(sn, toggleFlag);
								intent1.putExtra("camerca_name", sn);
								int status = sp.getInt("status", 0);
								// Only status 1 starts the confirmation broadcast loop; a disarm
								// poll stores 2, so it goes straight to the closed label.
								if(status==1){
									if(toggleFlag==1){
										msendBroadcast(intent1, sn, true, toggleButton);
									}else{
										msendBroadcast(intent1, sn, false, toggleButton);
									}
								}else{
									setBtn(toggleButton);
									toggleButton.setText(getString(R.string.closed));
									toggleButton.setTextColor(getResources().getColor(R.color.white));
								}
							}else{
								if(toggleButton.getText().toString().contains(getString(R.string.opening))){
									showToast(getString(R.string.request_fail));
									setBtn(toggleButton);
									gmGlobal.Instance().ME_TOGGLEBUTTON=-1;
									toggleButton.setText(getString(R.string.closed));
									toggleButton.setTextColor(getResources().getColor(R.color.white));
								}else{
									gmGlobal.Instance().ME_TOGGLEBUTTON=-1;
									toggleButton.setTextColor(getResources().getColor(R.color.white));
									SharedPreferences sp_init = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sp_init.edit(); 
									editor.putInt(sn+"close", 1);//0为打开状态
									editor.putLong(sn+"time", System.currentTimeMillis());
									editor.commit();
								}
							}
							if(toggleButton.getText().toString().contains(getString(R.string.opend))){
								toggleButton.setTextColor(getResources().getColor(R.color.yellow));
							}else{
								toggleButton.setTextColor(getResources().getColor(R.color.white));
							}
							// Re-enables the button that setAlarm disabled before sending.
							toggleButton.setEnabled(true);
						break;
					}
				}
				/**
				 * @param intent  发送的广播内容
				 * @param name	   相机序列号
				 * @param OPEN     是否开启
				 * @param tv       相应控制按钮
				 */
				private void msendBroadcast(final Intent intent,final String name,final boolean OPEN,final TextView tv){
					// Confirms the new state through C_H: up to 18 rounds, each checking whether
					// name is present (arming) or absent (disarming), then sleeping 800 ms and
					// resending intent. The check is a substring test on the map's string form.
					// Message 4642 then sets the label from isSuccess.
					isSuccess = false;
					final Handler myHandler = new Handler()  
				    {  
				        @Override  
				        public void handleMessage(Message msg)   
				        {  
				             switch (msg.what)  
				             {  
				                 case 4642:
				                	 if(OPEN){
				                		if(isSuccess){
				                			tv.setText(getString(R.string.opend));
					            			tv.setTextColor(getResources().getColor(R.color.yellow));
				                		}else{
				                			tv.setText(getString(R.string.closed));
					        				tv.setTextColor(getResources().getColor(R.color.white));
				                		}
				                	 }else{
				                		 if(isSuccess){
					                			tv.setText(getString(R.string.closed));
							    				tv.setTextColor(getResources().getColor(R.color.white));
					                		}else{
					                			tv.setText(getString(R.string.opend));
						            			tv.setTextColor(getResources().getColor(R.color.yellow));
					                		}
				                	 }
				                	 break;
				             }  
				         }  
				     };  
				     synchronized(myHandler)
				     {
				        new Thread()
				        {
				         public void run() {
						    		try {
							    		for(int i = 0;i<18;i++){
							    			SharedPreferences sp_cout = getSharedPreferences("C_H", Context.MODE_PRIVATE);
											cameraHashes = sp_cout.getAll();
											if(OPEN){
												if(cameraHashes.toString().contains(name)){
							    					isSuccess = true;
							    					break;
							    				}
											}else{
												if(!cameraHashes.toString().contains(name)){
							    					isSuccess = true;
							    					break;
							    				}
											}
											Thread.sleep(800);
							    			sendBroadcast(intent);
							    		}
							    		Message msg = Message.obtain();
		                                msg.what = 4642;
		                                myHandler.sendMessage(msg);
								    } catch (InterruptedException e) {  
								        e.printStackTrace();  
								    }  }
				        }.start();
				    }
				}
			};
			synchronized(myHandler)
		     {
		        new Thread()
		        {
		         public void run() {
		                 SharedPreferences sp = getSharedPreferences(sn+"auto_tf", Context.MODE_PRIVATE);
		                 SharedPreferences.Editor ed = sp.edit();
		                 // The previous result is removed first, so the handler only sees a status
		                 // stored by this request.
		                 ed.remove("status");//每次申请只读本次的结果
		                 ed.commit();
							// Polls at most 25 times with 150 ms pauses plus the time of each HTTP
							// read. Status 1 is stored when arming and status 2 when disarming;
							// any other reading keeps polling.
							for(int i = 0;i<25;i++){
								 int status = readArmStatus(sn+"",gmGlobal.Instance().URL_ADDRESS+
											sn+gmGlobal.Instance().URL_TF_XML);
								 if(toggleFlag==1){
									 if(status==1){
										 ed.putInt("status", status);
										 ed.commit();
										 break;
									 }
								 }else if(toggleFlag==-1){
									 if(status==2){
										 ed.putInt("status", status);
										 ed.commit();
										 break;
									 }
								 }
								 try {
			            			 Thread.sleep(150);
								 } catch (InterruptedException e) {
									 e.printStackTrace();
								 }
							}
		            	 // Message 4643 is posted whether or not a matching status was found; the
		            	 // handler reads the preference to tell the cases apart.
		            	 Message msg = new Message();
		            	 msg.what = 4643;
		                 myHandler.sendMessage(msg);
		            }
		        }.start();
		    }
		}

	};
	/**
	 * Fetches the status XML for ca_name on a new thread, only so that readArmStatus updates the
	 * C_H entry.
	 */
	private void refreshArmStatus(final String ca_name){
		final String path = gmGlobal.Instance().URL_ADDRESS+ca_name+gmGlobal.Instance().URL_TF_XML;
		new Thread(){
			public void run() {
				readArmStatus(ca_name+"",path);
			}
		}.start();
	}
	/**
	 * Same two-second click lock as the add button's setBtn, for Button views: clicks are disabled
	 * now and re-enabled when message 274 arrives.
	 */
	protected void setBtn(final Button record) {
		record.setClickable(false);
		final Handler mHandler = new Handler(){
            @Override  
            public void handleMessage(Message msg)   
            {  
                 super.handleMessage(msg);  
                 switch (msg.what){  
                     case 274:
                         record.setClickable(true);
                         break;  
                 }  
             }  
         };  
        synchronized(mHandler){
            new Thread(){
                 public void run() {
                	 try {    
                		 Thread.sleep(2000);
                	 } catch (InterruptedException e) {
                		 e.printStackTrace();
                	 }
                	 Message s= new Message();  
                	 s.what = 274;    
                	 mHandler.sendMessage(s);  
                }  
            }.start();  
        }  
	}
	/**
	 * Reads the stored toggle flag, fetches the status on the calling thread, sets the label, and
	 * broadcasts 1 (status 1) or -1 (any other status) for this sn.
	 */
	private int initAlarm(String ca_name){
		SharedPreferences sp;
		sp = getSharedPreferences(ca_name, Context.MODE_PRIVATE);
		toggleFlag = sp.getInt(ca_name+"TB", 0);
		int status=0;
		status = readArmStatus(sn+"",gmGlobal.Instance().URL_ADDRESS+
				sn+gmGlobal.Instance().URL_TF_XML);
		if(status==1){
			toggleButton.setText(getString(R.string.opend));
			toggleButton.setTextColor(getResources().getColor(R.color.yellow));
			refreshArmStatus(sn);
			Intent intent1 = new Intent("com.zennonex.smarteye4.alarmservice");
			intent1.putExtra(sn, 1);
			intent1.putExtra("camerca_name", sn);
			ActAlarm.this.sendBroadcast(intent1);
		}else{
			toggleButton.setText(getString(R.string.closed));
			refreshArmStatus(sn);
			toggleButton.setTextColor(getResources().getColor(R.color.white));
			Intent intent1 = new Intent("com.zennonex.smarteye4.alarmservice");
			intent1.putExtra(sn, -1);
			intent1.putExtra("camerca_name", sn);
			ActAlarm.this.sendBroadcast(intent1);
		}
		return status;
	}
	/**
	 * 从path读取布防状态，并在C_H中记录状态为1的相机
	 * @param sn deviceID
	 * @return 读取到的状态，失败时为0
	 */
	private synchronized int  readArmStatus(String sn,String path){
		int status = 0;
		mHashMap = readXml(path);
		Log.d("xl_sendi","path:caution:"+path);
		if(mHashMap!=null&&mHashMap.containsKey("status")){
			SharedPreferences camer_hashset = getSharedPreferences("C_H", Context.MODE_PRIVATE);
			SharedPreferences.Editor camEditor = camer_hashset.edit();
			if(mHashMap.get("status").equals("1")){
				camEditor.putString(sn, sn);
			}else{
				camEditor.remove(sn);
			}
			camEditor.commit();
			status = Integer.parseInt(mHashMap.get("status"));
		}
		return status;
	}
	/**
	 * Opens an HTTP connection to path and parses the response into a map. Any exception, such as
	 * a bad URL, a connection failure or a parse error, yields null.
	 */
	private HashMap<String, String> readXml(String path)
	 {
			
	      try {
	    	  ParseXmlService service = new ParseXmlService(); //将ParseXmlService工具类引入
	    	  URL url = new URL(path); //参数为服务器网站的路径
	    	  HttpURLConnection connection = (HttpURLConnection)url.openConnection(); //连接至网站
	    	  InputStream inStream = connection.getInputStream(); //得到网站返回的输入流，然后就可以进行xml解析操作
	    	  mHashMap = service.parseXml(inStream);  	
	      	} catch (Exception e) {
	      		e.printStackTrace();
	      		return null;
	      	}
			return mHashMap;
     }

	/**
	 * Collects the positive day numbers from repeattime into rep, left-aligned, so "1,2,,,,,,"
	 * gives {1,2,0,0,0,0,0}. A start of "24:00" schedules a disarm at cftime; an end of "24:00"
	 * schedules an arm at bftime. If neither contains "24:00", nothing is scheduled.
	 */
	public void setAlarmItem(String cftime, String bftime, String repeattime,String camera,String isopen,int id) {
		String[] repeat = repeattime.split(",");
		int [] rep = new int[7];
		int j=0;
		for(int i = 0 ;i<repeat.length;i++){
			if(repeat[i].length()>0){
				if(Integer.parseInt(repeat[i])>0){
					rep[j]=Integer.parseInt(repeat[i]);
					j++;
				}
			}
		}
		if(bftime.contains("24:00")){
			setTime("撤防", cftime, repeattime,camera,isopen,id,rep);
		}else if(cftime.contains("24:00")){
			setTime("布防", bftime, repeattime,camera, isopen,id,rep);
		}
		
	}
	/**
	 * Registers one broadcast to CallAlarm for the entry. Arm alarms use request code id and
	 * disarm alarms use -id, and FLAG_UPDATE_CURRENT replaces the extras of an alarm that is
	 * already pending. Without repeat days, the alarm is a one-off: at today's time, or 2 ms from
	 * now when differSetTimeAndNowTime is false.
	 */
	private void setTime(String state, String bftime, String repeattime, String camera,String isopen,int id, int[] rep) {
    	Intent itemintent = new Intent(ActAlarm.this,CallAlarm.class);
		itemintent.putExtra("camera", camera);
		itemintent.putExtra("state", state);
		itemintent.putExtra("isopen", isopen);
		itemintent.putExtra("naozhon_id", id);
		//如果state不一样就要多个alarm
		PendingIntent sender;
		if(state.contains("布防")){
			sender = PendingIntent.getBroadcast(ActAlarm.this,
					id, itemintent, PendingIntent.FLAG_UPDATE_CURRENT);
		}else{
			
			sender = PendingIntent.getBroadcast(ActAlarm.this,
					-id, itemintent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		 AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);  
		int nowDay = ScheduleTime.getNowWeek();
		if(isZero(rep)){
			if(ScheduleTime.differSetTimeAndNowTime(ScheduleTime.getSetTime(bftime))){
				am.set(AlarmManager.RTC_WAKEUP, ScheduleTime.getSetTime(bftime), sender);
			}else{
				am.set(AlarmManager.RTC_WAKEUP, ScheduleTime.getNowTimeMillis()+2L, sender);
			}
		}else{
			//nowDay 当前星期
			//获取下一个布防或者撤防时间和当前时间相差多少天
			int setDay = ScheduleTime.getResultDifferDay(rep,nowDay);
			int differDay = ScheduleTime.compareDayNowToNext(nowDay,setDay);
			// When the next chosen day is today and differSetTimeAndNowTime is false, the action
			// fires immediately through fireNow, and the alarm is set for the same time seven days
			// later.
			if(differDay==0){
				if(ScheduleTime.differSetTimeAndNowTime(ScheduleTime.getSetTime(bftime))){
					am.set(AlarmManager.RTC_WAKEUP, ScheduleTime.getSetTime(bftime), sender);
				}else{
					//今天的时间已过，7天后再执行
					long s1 = ScheduleTime.getSetTime(bftime);
					s1 += ScheduleTime.getDifferMillis(7);
					ScheduleTime.fireNow(ActAlarm.this, camera, state, isopen, id);
					//设置Alarm 撤防或者布防时间 然后执行Rec 执行命令
					am.set(AlarmManager.RTC_WAKEUP, s1, sender);
				}
			}else{
				// For a later weekday, the time is moved forward by differDay days.
				am.set(AlarmManager.RTC_WAKEUP, ScheduleTime.getSetTime(bftime)+ScheduleTime.getDifferMillis(differDay), sender);
			}
		}
	}
	
	/**
	 * True when every slot is 0, including an empty array; setTime reads this as "no repeat days".
	 */
	private boolean isZero(int[] rep){
		for(int i = 0;i<rep.length;i++){
			if(rep[i]!=0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Handles the app's arm-result broadcast. An int extra keyed by sn equal to 1 means armed, and
	 * any other value, including a missing extra (0), means disarmed. It updates INIT_CAUTION and
	 * the label, refreshes C_H, and rebroadcasts 1 or -1 to the alarm service action; arming also
	 * starts AlarmService.
	 */
	public class ArmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(sn,0);
			if(status==1){
				SharedPreferences sp_init = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp_init.edit(); 
				editor.putInt(sn+"close", 0);//0为打开状态
				editor.commit();
				toggleButton.setText(getString(R.string.opend));
				toggleButton.setTextColor(getResources().getColor(R.color.yellow));
				boolean isSuperMode =gmGlobal.Instance().isSuperMode;
				refreshArmStatus(sn);
				
				Intent i = new Intent(ActAlarm.this,AlarmService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(i);
				Intent intent2 = new Intent("com.zennonex.smarteye4.alarmservice");
				intent2.putExtra(sn, 1);
				intent2.putExtra("camerca_name", sn);
				ActAlarm.this.sendBroadcast(intent2);
			}else{
				SharedPreferences sp_init = getSharedPreferences("INIT_CAUTION", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp_init.edit(); 
				editor.commit();
				editor.putInt(sn+"close", 1);//0为打开状态
				editor.commit();
				refreshArmStatus(sn);
				toggleButton.setText(getString(R.string.closed));
				toggleButton.setTextColor(getResources().getColor(R.color.white));
				boolean isSuperMode =gmGlobal.Instance().isSuperMode;
				Intent intent2 = new Intent("com.zennonex.smarteye4.alarmservice");
				intent2.putExtra(sn, -1);
				intent2.putExtra("camerca_name", sn);
				ActAlarm.this.sendBroadcast(intent2);
			}
        }
    }

	/**
	 * Downloads the camera's entry list in the background between showLoading and hideLoading. The
	 * data string is attached only for results 1 and 2, and those results also update the toggle
	 * label. The connection is closed before the bundle is sent as ALARMCLOCK_GET, whatever the
	 * result.
	 */
	class ThreadInit extends Thread{		
		@Override
		public void run() {
			showLoading();
			client.connect();
			TelephonyManager mTelephonyMgr = (TelephonyManager) mContext  
	                .getSystemService(Context.TELEPHONY_SERVICE);  
	        String imei = mTelephonyMgr.getDeviceId();
			int result = client.alarmTimerDownload(sn, pass+","+imei);
			Bundle bundle = new Bundle();
			bundle.putInt("result", result);
			debugLog("result:"+result);
			if(result == 1 || result == 2){
				byte[] data = client.getData();
				String str = new String(data);
				bundle.putString("str", str);
				debugLog("str:"+str);
				initStatus(result);
			}
			client.close();
			sendMessage(ALARMCLOCK_GET,bundle);
			hideLoading();
		}
	}
}
