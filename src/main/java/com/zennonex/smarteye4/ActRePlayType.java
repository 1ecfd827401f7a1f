/*
 * Lets the user choose between recordings stored on the camera and recordings in the cloud. Both
 * buttons open ActRePlayDate with the same camera extras, and only the "iscloud" value differs. At
 * startup, ThreadInit connects the client to the camera's ip, asks for the cloud status of sn, and
 * passes the status byte to mHandler under GET_STATUS. The handler then enables or disables the
 * cloud button and picks its image according to the saved language setting.
 */
package com.zennonex.smarteye4;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

public class ActRePlayType extends BaseActivity {
	Button btn_point;
	Button btn_cloud;
	Button btn_back;
	
	/**
	 * Read from the "config" preferences, default 0; a value of 1 selects the English-labelled
	 * drawables.
	 */
	int language;
	final int GET_STATUS = 1;
	String sn = "";
	String pass = "";
	String cameraName = "";
	String date = "";
	String ip = "";
	
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clickability is restored at the end of the same call, once startActivity or finish
			// has been issued.
			v.setClickable(false);
			Intent intent = new Intent(mContext, ActRePlayDate.class);
			switch (v.getId()) {
				case R.id.btn_point:
					intent.putExtra("iscloud", false);
					intent.putExtra("sn", sn);
					intent.putExtra("cameraName", cameraName);
					intent.putExtra("pass", pass);
					intent.putExtra("ip", ip);

					startActivity(intent);
					break;
				case R.id.btn_cloud:
					intent.putExtra("iscloud", true);
					intent.putExtra("sn", sn);
					intent.putExtra("cameraName", cameraName);
					intent.putExtra("pass", pass);
					intent.putExtra("ip", ip);
					startActivity(intent);
					break;
				case R.id.btn_back:
					finish();
					break;
				default:
					break;
			}
			v.setClickable(true);
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_replaytype);
        // Read before init, because init already uses it to pick the point button's image.
        language = getSharedPreferences("config", 0).getInt("language", 0);
        init();
        new ThreadInit().start();
	}
	
	@Override
	public void onPause()
	{	
		super.onPause();
		// 统计时长
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// 统计时长
		MobclickAgent.onResume(this);
	}
	
	protected void init() {
		btn_point = (Button) findViewById(R.id.btn_point);
		btn_cloud = (Button) findViewById(R.id.btn_cloud);
		btn_back = (Button) findViewById(R.id.btn_back);
		
		if(language==1){
			btn_point.setBackgroundResource(R.drawable.tf_video_record_yes_en);
		}

		btn_point.setOnClickListener(clickListener);
		btn_cloud.setOnClickListener(clickListener);
		btn_back.setOnClickListener(clickListener);
		
		Intent intent = getIntent();
		sn = intent.getStringExtra("sn");
		pass = intent.getStringExtra("pass");
		// Read from the extra "name" but passed on to ActRePlayDate as "cameraName".
		cameraName = intent.getStringExtra("name");
		ip = intent.getStringExtra("ip");
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case GET_STATUS:
						// The status is an ASCII character: '0' disables the cloud button and '1'
						// enables it. Any other value leaves the button in its layout state.
						byte result = msg.getData().getByte("result");
						switch (result) {
						case '0'://没有云服务
							btn_cloud.setEnabled(false);
							if (language == 1) {
								btn_cloud.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_video_record_no_en));
							} else {
								btn_cloud.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_video_record_no));
							}
							break;
						case '1'://有云服务
							btn_cloud.setEnabled(true);
							if (language == 1) {
								btn_cloud.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_video_record_yes_en));
							} else {
								btn_cloud.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_video_record_yes));
							}
							
							break;
						}
						break;

				}
				super.handleMessage(msg);
			}
		};

	}
	
	class ThreadInit extends Thread {
		@Override
		public void run() {
			showLoading();
			// Connects to the ip from the intent and closes the client before the result is handed
			// to the UI.
			client.connect(ip);
			byte result = client.getCloudStatus(sn);
			Bundle bundle = new Bundle();
			bundle.putByte("result", result);
			client.close();
			// The status is delivered under GET_STATUS, the code the handler set up in init
			// switches on.
			sendMessage(GET_STATUS, bundle);
			hideLoading();
		}
	}
}
