/*
 * Main menu that loads the global config, schedules the repeating search alarm, and opens the
 * camera list, record list, settings or help screens from its buttons. Back and the exit button
 * both raise a yes/no dialog whose confirm ends the process, and onDestroy ends the process as
 * well. onCreateDialog builds two sample dialogs keyed by CUSTOM_DIALOG and DEFAULT_DIALOG.
 */
package com.zennonex.smarteye4;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zennonex.smarteye4.alarm.CallAlarm;
import com.zennonex.smarteye4.config.SetMenuActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class ActMain extends BaseActivity {
	/**
	 * Also used as the request code for every screen the buttons start.
	 */
	private static final int CUSTOM_DIALOG = 1;
	private static final int DEFAULT_DIALOG = 2;
	private Context mContext;
	/**
	 * Stays false until the first onResume, which directly follows onCreate, so config is not read
	 * a second time on startup.
	 */
	boolean  initonResume=false;
	
	private Map<String ,?> hs_name;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		this.mContext=this;
		// Called on the existing global instance, so Instance() must already be non-null here or
		// this line throws.
		gmGlobal.Instance().ReadConfig(getApplicationContext());
		
		// Uses the same request code 102 and intent as ActLoading.setArm, so this replaces that
		// alarm rather than adding another. The first broadcast fires at once, then every 15
		// minutes.
		setArm();
		
		SharedPreferences sp_cout = this.getSharedPreferences("cout_cout", Context.MODE_PRIVATE);
		// Snapshot of every key in the "cout_cout" file at creation; later writes to that file are
		// not reflected here.
		hs_name = sp_cout.getAll();
		
		
		Button bnServer=(Button) findViewById(R.id.bn_server);
		bnServer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(mContext, ActCameraList.class);
				startActivityForResult(serverIntent, CUSTOM_DIALOG);
			}
		});
		
		Button bnRecord=(Button) findViewById(R.id.bn_record);
		bnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Record button opens ActCameraList2, while the server and bn_flow2 buttons both
				// open ActCameraList.
				Intent serverIntent = new Intent(mContext, ActCameraList2.class);
				startActivityForResult(serverIntent, CUSTOM_DIALOG);
			}
		});
		
		Button bnAlarm=(Button) findViewById(R.id.bn_flow2);
		bnAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(mContext, ActCameraList.class);
				startActivityForResult(serverIntent, CUSTOM_DIALOG);
			}
		});
		
		Button bnSetting=(Button) findViewById(R.id.bn_setting);
		bnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(mContext, SetMenuActivity.class);
				startActivityForResult(serverIntent, CUSTOM_DIALOG);
			}
		});
		
		Button bnHelp=(Button) findViewById(R.id.bn_help);
		bnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(mContext, ActHelp.class);
				startActivityForResult(serverIntent, CUSTOM_DIALOG);
			}
		});
		
		Button bnExit=(Button) findViewById(R.id.bn_exit);
		bnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitSystem();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes, config is reloaded through the Application object, and only when the
		// global instance has become null.
		if(initonResume){
			if(gmGlobal.Instance()==null){
				((gmGlobal) getApplication()).ReadConfig(getApplicationContext());
			}
		}else{
			initonResume=true;
		}
		MobclickAgent.onResume(this);

	}

	private void setArm(){
		Intent intent = new Intent(this, CallAlarm.class);
		intent.putExtra("SEARCH_CLOCK", "SEARCH_CLOCK");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 102, intent,PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am= (AlarmManager)getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC, 0L, 900000L, pendingIntent);
	}

	protected void exitSystem() {
		DialogInterface.OnClickListener exitok = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Ends the whole process, not just this activity.
				System.exit(0);
			}
		};
		gmDialogs.YesNoDlg(mContext, exitok, getString(R.string.text_exit), getString(R.string.text_yes), getString(R.string.text_no));
	}
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Any id other than 1 or 2 falls through and null is returned.
		switch (id) {
			case DEFAULT_DIALOG:
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle("Default title")
				.setMessage("Default body")
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Goes through the activity's managed-dialog record for DEFAULT_DIALOG,
						// while the negative button closes the instance directly. Both hide the
						// dialog.
						ActMain.this.dismissDialog(DEFAULT_DIALOG);
					}
				});
				dialog = alertBuilder.create();
				break;
	
			case CUSTOM_DIALOG:
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				customBuilder.setTitle("Custom title")
				.setMessage("Custom body")
				.setNegativeButton("aaaa", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActMain.this.dismissDialog(CUSTOM_DIALOG);
					}
				})
				.setPositiveButton("bbbb", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog = customBuilder.create();
	
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the activity is not finished and the exit prompt
		// appears instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitSystem();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Kills the process whenever this activity is destroyed, taking any other activities and
		// background threads in it down too.
		System.exit(0);
	}
}
