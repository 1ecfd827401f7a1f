/*
 * Splash screen that applies the saved language, starts push and the alarm service, refreshes the
 * server list in the background, and after about three seconds replaces itself with ActCameraList.
 * When launched with the "language" extra set to true, onCreate only applies the locale and
 * closes. Each onResume starts a fresh ProgressThreadMain. The m_bRunning flag and the
 * progressThreadMain field let onPause, or a newer thread, stop older countdown threads.
 */
package com.zennonex.smarteye4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.alarm.AlarmService;
import com.zennonex.smarteye4.alarm.CallAlarm;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

/**
 * 首页;
 * 加载图片3S
 *
 */
public class ActLoading extends BaseActivity{

	public ProgressDialog pBar;
	SensorManager sensorManager;
	AnimationDrawable ad2 = null;
	public int versionCode = 0;
	public String versionName = "";
	public String strDownFilePath = "";

	/**
	 * Empty override, so every debugLog call in this class does nothing.
	 */
	@Override
	public void debugLog(String showString){
	}

	volatile boolean m_bRunning=true;
	/**
	 * Counts 150 ms ticks. It is never reset in onResume, so after a pause the countdown carries
	 * on from where it stopped.
	 */
	int timeout=0;
	volatile ProgressThreadMain progressThreadMain;

	@Override
	public void onPause()
	{
	    super.onPause();
        debugLog("exit");
	    m_bRunning = false;
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		m_bRunning=true;
		// Replacing the field makes any earlier countdown thread fail its identity check and exit,
		// so only one thread counts at a time.
		progressThreadMain = new ProgressThreadMain(mHandler,mContext,null);
		progressThreadMain.start();
		MobclickAgent.onResume(this);
	}
	private class ProgressThreadMain extends Thread
	{
		private Handler handler;
		private Runnable run;
		private Context  thisc;
		public ProgressThreadMain(Handler handler, Context c, Runnable run)
		{
			this.handler = handler;
			this.run = run;
			this.thisc=c;
		}
		public void run()
		{
			// The check runs before the increment, so navigation happens when timeout reaches 21.
			// That is after 21 sleeps of 150 ms, about 3.15 s from a fresh start.
			while(m_bRunning && progressThreadMain == this)
			{
				debugLog("ProgressThreadMain"+timeout);
				if(timeout >20 )
				{
					m_bRunning = false;
					SysUtil.goActivityAndClear(this.thisc,ActCameraList.class);
					ActLoading.this.finish();
				}
				timeout++;
				try
				{
					Thread.sleep(150);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_loading);

		Log.e("santi","start smarteye");
		// Empty string when no channel id has been saved yet.
		PushUtil.PUSH_CHANNEL_ID = PreferenceManager.getDefaultSharedPreferences(this).getString("channel_id", "");
		Log.e("santi","channelid:"+PushUtil.PUSH_CHANNEL_ID);
		PushManager.startWork(this, 0, "YOUR_BAIDU_PUSH_API_KEY");
		
		
		/** 首先取得目前的语系 配置 **/

		SharedPreferences sp = getSharedPreferences("config", 0);
		int lan = sp.getInt("language", 0);
		
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();

		// Language 1 selects English; 0 (the default) and any other value select simplified
		// Chinese.
		if(lan == 1){
			config.locale = Locale.ENGLISH;
		}else{
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
		resources.updateConfiguration(config, dm);

		ImageView imageView = (ImageView) findViewById(R.id.ImageView02);
		
		boolean languageFlag = getIntent().getBooleanExtra("language",false);
		// 如果是 當出言語切換畫面 則直接關閉
		if(!languageFlag){
			
			
			// Above API 9, lifts all thread-policy checks for this thread, so disk and network
			// calls on the main thread are not flagged.
			if ( Build.VERSION.SDK_INT > 9 ) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
				StrictMode.setThreadPolicy(policy); 
			}
			
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(gmGlobal.Instance()==null){
				((gmGlobal) getApplication()).ReadConfig(getBaseContext());
			}
			
			// 註冊廣播 搜尋提醒
			setArm();
			// AlarmService gets the server IP as it stands now; ThreadInit may change the stored
			// value later.
			Intent serviceIntent = new Intent(this,AlarmService.class);
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			serviceIntent.putExtra("serverip", gmGlobal.Instance().serverIP);
			this.startService(serviceIntent);
			
			ThreadInit threadInit=new ThreadInit();
			threadInit.start();
		}else{
			finish();
		}
	}
	private void setArm(){
		// 調用系統底層 AlarmManager 用來做 鬧鈴
		
		Intent intent = new Intent(this, CallAlarm.class);
		intent.putExtra("SEARCH_CLOCK", "SEARCH_CLOCK");
		// Request code 102 with FLAG_UPDATE_CURRENT matches the pending intent that ActMain.setArm
		// builds. Scheduling again therefore replaces the existing alarm rather than adding a
		// second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 102, intent,PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// A trigger time of 0 lies in the past, so the first broadcast fires at once, then every
		// 900000 ms (15 minutes). RTC does not wake the device.
		am.setRepeating(AlarmManager.RTC, 0L, 900000L, pendingIntent);
	}
	public void hint(String msg)
	{
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	private class ThreadInit extends Thread 
	{
		public void run() 
		{
			// Runs off the UI thread. Each of the first three entries overwrites its server IP
			// only when it is non-empty. For example, {"a","","c"} sets serverIP to "a", keeps
			// serverIP2 and sets serverIP3 to "c". Config is saved only for a non-empty list, and
			// the client is closed either way.
			client.connectMulti();
			String[] servers= client.getServerList();
			if(servers!=null&&servers.length>0)
			{
				if(!servers[0].equals(""))
					gmGlobal.Instance().serverIP=servers[0];
				if(servers.length>1)
					if(!servers[1].equals(""))
						gmGlobal.Instance().serverIP2=servers[1];
				if(servers.length>2)
					if(!servers[2].equals(""))
						gmGlobal.Instance().serverIP3=servers[2];
				gmGlobal.Instance().saveConfig(mContext);
			}
			client.close();
		}
	}
}
