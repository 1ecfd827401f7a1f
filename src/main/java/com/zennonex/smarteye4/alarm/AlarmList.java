/*
 * Fetches a camera's alarm records from the server and lists them; tapping a row opens
 * NewImageSwitcher on that record's two snapshot images. onCreate reads the camera sn and pass
 * from the launching intent. init registers ActivityReceiver and creates mHandler before
 * ThreadInit starts, because the worker thread posts its result to mHandler. ThreadInit turns each
 * reply entry into a row map, and the handler stores the rows in dlist and calls showList on the
 * main thread. An UPDATE_ACTION broadcast with a nonzero "current" extra repeats the fetch.
 */
package com.zennonex.smarteye4.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zennonex.smarteye4.BaseActivity;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.gmGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 异常画面联
 */
public class AlarmList extends BaseActivity {

	ActivityReceiver activityReceiver;
	public static final String UPDATE_ACTION = "org.crazyit.action.update_action";
	Button btn_back;
	ListView lv_alarm;
	final static int SHOW_LIST = 1;
	List<String> list;
	SimpleAdapter adapter;
	/**
	 * Rows from the latest fetch; the click listener reads titles from it by list position, so it
	 * must be the same list the adapter shows.
	 */
	ArrayList<HashMap<String, Object>> dlist;
	String sn, pass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.caution_cameralist);
		lv_alarm = (ListView) findViewById(R.id.list);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(clickListener);

		Intent intent = getIntent();
		sn = intent.getStringExtra("sn");
		pass = intent.getStringExtra("pass");

		init();
		new ThreadInit().start();
	}

	protected void init() {
		activityReceiver = new ActivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_ACTION);
		registerReceiver(activityReceiver, filter);
		// Created here on the main thread, so handleMessage runs there and may touch views; any
		// message other than SHOW_LIST is ignored.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_LIST:
					dlist = (ArrayList<HashMap<String, Object>>) msg.obj;
					showList();
					break;
				}
			}
		};

	}

	/**
	 * 展现异常图片列表
	 */
	protected void showList() {
		// Rebuilt on every fetch; the index value is bound to the itemId view, which is where the
		// click listener reads it back.
		adapter = new SimpleAdapter(this, dlist, R.layout.list_item,
				new String[] { "title", "img", "index" }, new int[] {
						R.id.title, R.id.img, R.id.itemId });

		lv_alarm.setAdapter(adapter);
		lv_alarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The record index comes from the row's itemId text, e.g. index 3 gives
				// Action_3_a.jpg and Action_3_b.jpg under URL_ADDRESS plus sn.
				TextView tv_index = (TextView) arg1.findViewById(R.id.itemId);
				String index = tv_index.getText().toString();
				Intent sendIntent = new Intent(mContext,
						NewImageSwitcher.class);
				sendIntent.putExtra("c_name", sn);
				sendIntent.putExtra("c_savetime", (String) dlist.get(arg2).get("title"));

				ArrayList<String> imagePathes = new ArrayList<String>();
				imagePathes.add(gmGlobal.Instance().URL_ADDRESS + sn
						+ "/Action_" + index + "_a.jpg");
				imagePathes.add(gmGlobal.Instance().URL_ADDRESS + sn
						+ "/Action_" + index + "_b.jpg");
				debugLog(gmGlobal.Instance().URL_ADDRESS + sn
						+ "/Action_" + index + "_a.jpg");
				debugLog(gmGlobal.Instance().URL_ADDRESS + sn
						+ "/Action_" + index + "_b.jpg");
				sendIntent.putStringArrayListExtra("pathes", imagePathes);
				// Open the switcher on the first path, the _a image.
				sendIntent.putExtra("index", 0);
				startActivity(sendIntent);
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(activityReceiver);
	}

	public class ActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int update = intent.getIntExtra("current", 0);
			intent.getStringExtra("ca_na");
			// A missing current extra reads as 0 and starts no fetch.
			if (update != 0) {
				new ThreadInit().start();
			}
		}

	}

	/**
	 * 获取异常图片列表线程
	 */
	class ThreadInit extends Thread {
		@Override
		public void run() {
			showLoading();
			client.connect();
			String[] strArr = client.alarmListGet(sn, pass);
			ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			String[] tempArr;
			String t_time, t_index;

			// An entry "T,3" becomes title T and index 3; null or empty entries are skipped, and
			// each remaining entry needs a comma because tempArr[1] is read.
			for (int i = 0; i < strArr.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (strArr[i] == null || strArr[i].equals("")) {
					continue;
				}
				tempArr = strArr[i].split(",");
				t_time = tempArr[0];
				t_index = tempArr[1];
				map.put("title", t_time);
				map.put("img", R.drawable.icon);
				map.put("index", t_index);
				items.add(map);
			}
			client.close();

			// The rows travel in the message so views change only on the handler's thread.
			Message msg = Message.obtain();
			msg.what = SHOW_LIST;
			msg.obj = items;
			mHandler.sendMessage(msg);
			hideLoading();
		}
	}

	/**
	 * 按钮点击监听事件
	 * */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clicks are disabled while the switch runs and re-enabled right after, since finish
			// returns at once.
			v.setClickable(false);
			switch (v.getId()) {
			case R.id.btn_back: {
				finish();
			}
			}
			v.setClickable(true);
		}
	};
}
