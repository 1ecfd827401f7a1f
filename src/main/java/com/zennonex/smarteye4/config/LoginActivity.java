/*
 * Edits the server addresses and hides a debug-mode unlock. On create the fields load from
 * gmGlobal; the back button calls save, which writes them back, rebuilds URL_ADDRESS, persists the
 * config and starts AlarmService with the IP. A changed IP also starts ThreadInit, which fetches a
 * server list in the background and overwrites the stored addresses. Tapping code1 twice, then
 * code2 twice, each tap within two seconds of the last, opens a password dialog that turns on
 * debug mode and shows the IP and port rows.
 */
package com.zennonex.smarteye4.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import com.zennonex.smarteye4.BaseActivity;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.alarm.AlarmService;
import com.zennonex.smarteye4.gmGlobal;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {
	
    EditText m_etServerIP;
    EditText m_etServerPort;
    EditText et_serverip2;
    EditText et_serverip3;
    
    
    Button m_bnExitDebug;
    Button m_bncode1;
    Button m_bncode2;
    
    TableRow serverip_row;
    TableRow serverport_row;
    
    /**
     * code counts taps in the unlock sequence: code1 raises it to at most 2, code2 moves it from 2
     * up to 4, and the reset timer returns it to 0.
     */
    int code=0;
    
    Timer resetTimer=null;
    TimerTask resetTask=null;
    Handler mHandler;
    
    private Context mContext;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		mContext=this;

		mHandler = new Handler();
		Button backButton = (Button) this.findViewById(R.id.bn_helpback);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
		
		m_etServerIP = (EditText) findViewById(R.id.setting_ip);
		m_etServerIP.setText(gmGlobal.Instance().serverIP);
		m_etServerPort = (EditText) findViewById(R.id.setting_port);
		m_etServerPort.setText(String.valueOf(gmGlobal.Instance().serverPort));
		
		et_serverip2 = (EditText) findViewById(R.id.et_serverip2);
		et_serverip2.setText(gmGlobal.Instance().serverIP2);
		
		
		serverip_row=(TableRow)findViewById(R.id.setting_ip_row);
		// The IP row shows only in debug mode, and the port row stays hidden until the unlock
		// succeeds on this screen.
		if(gmGlobal.Instance().debugMode)
			serverip_row.setVisibility(View.VISIBLE);
		else
			serverip_row.setVisibility(View.GONE);
		
		
		serverport_row=(TableRow)findViewById(R.id.setting_port_row);
		serverport_row.setVisibility(View.GONE);
		
		m_bnExitDebug = (Button) findViewById(R.id.bnsetting_exitdebug);
		
		// 先点两次code1,再点两次code2,弹出调试模式密码框
		m_bncode1 = (Button) findViewById(R.id.bnsetting_code1);
		m_bncode1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cap at 2 stops extra code1 taps from standing in for the code2 steps.
				if(code<2)
					code++;
				AutoResetCode();
			}
		});
		
		
		m_bncode2 = (Button) findViewById(R.id.bnsetting_code2);
		m_bncode2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// code2 counts only after two code1 taps, so code1, code1, code2, code2 moves code
				// through 1, 2, 3, 4 and opens the dialog on the fourth tap.
				if(code>=2 && code<4)
				{
					code++;
					if(gmGlobal.Instance().debugMode)
					{
						Toast.makeText(LoginActivity.this,"别再点了,已经是调试模式",Toast.LENGTH_SHORT).show();
						return;
					}
					else
					if(code==4)
					{
						View textEntryView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.alert_dialog_text_entry, null);
		                final EditText password=(EditText) textEntryView.findViewById(R.id.password_value);
						new AlertDialog.Builder(LoginActivity.this)
	                    .setIcon(R.drawable.alert_dialog_icon)
	                    .setTitle("调试模式")
	                    .setView(textEntryView)
	                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
	                        public void onClick(DialogInterface dialog, int which)
	                        {  
	                        	String pwd = password.getText().toString();
	                        	
	                        	// The entry is lowercased before the compare; a match sets
	                        	// debugMode in gmGlobal and shows both hidden rows.
	                        	if (pwd.toLowerCase().equals("fzzzh") )
	                        	{
	                        		gmGlobal.Instance().debugMode=true;
	                        		serverip_row.setVisibility(View.VISIBLE);
	                        		serverport_row.setVisibility(View.VISIBLE);
	                        		Toast.makeText(LoginActivity.this, "进入调试模式", Toast.LENGTH_SHORT).show();
	                        	}
	                        	else
	                        		Toast.makeText(LoginActivity.this, "密码输入错误", Toast.LENGTH_SHORT).show();

								WindowManager.LayoutParams params = getWindow().getAttributes();
								
								getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
								
								params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
								
								
	                        }
	                    })
	                    .show();

					}
				}
				AutoResetCode();
			}
		});
		
		
	}

	// 2秒内没有继续点击,清零点击计数
	private void AutoResetCode()
	{
		// Any pending reset is cancelled first, so only the newest tap's 2000 ms timer can clear
		// code; the reset runs on the Timer's own thread.
		if(resetTimer!=null)
		{
			resetTimer.cancel();
			resetTimer.purge();
			resetTask.cancel();
			resetTask=null;
			resetTimer=null;
		}
		resetTimer = new Timer(); 
		resetTask = new TimerTask(){ 
		     public void run() {
		    	 code=0;
		     } 
		};
		resetTimer.schedule(resetTask,2000); 
		
	}
	
    private Runnable runSnInput=new Runnable() {
		
		@Override
		public void run() 
		{
			save();
			finish();
		}
	};
	
	
	
	private void save()
	{
		// This check must run before serverIP is overwritten below, since it compares the old
		// value with the field.
		if (!gmGlobal.Instance().serverIP
				.equals(m_etServerIP.getText().toString())) {
			// serverIP变化,进行服务器负载查询,修改地址
			new ThreadInit().start();
		}

		gmGlobal.Instance().serverIP=m_etServerIP.getText().toString();
		// URL_ADDRESS is rebuilt from the IP just saved, so the two stay in step after each save.
		gmGlobal.Instance().URL_ADDRESS = "http://"+gmGlobal.Instance().serverIP+":8000/SC226-ALARM/";
		gmGlobal.Instance().serverIP2=et_serverip2.getText().toString();
		
	    gmGlobal.Instance().saveConfig(mContext);
		
	    // Each save restarts AlarmService with the current IP as the "serverip" extra.
	    Intent i=new Intent(LoginActivity.this, AlarmService.class);
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    i.putExtra("serverip", gmGlobal.Instance().serverIP);
	    startService(i);

	    
	}
	
    
    private class ThreadInit extends Thread {
		@Override
		public void run() {
			client.connectMulti();
			String[] serverList = client.getServerList();
			// Non-empty entries 0, 1 and 2 replace serverIP, serverIP2 and serverIP3, an empty
			// string keeps the old address, and the config is saved only when the list has an
			// entry.
			if (serverList != null && serverList.length > 0) {
				if (!serverList[0].equals("")) {
					gmGlobal.Instance().serverIP = serverList[0];
				}
				if (serverList.length > 1 && !serverList[1].equals("")) {
					gmGlobal.Instance().serverIP2 = serverList[1];
				}
				if (serverList.length > 2 && !serverList[2].equals("")) {
					gmGlobal.Instance().serverIP3 = serverList[2];
				}
				gmGlobal.Instance().saveConfig(mContext);
			}
			
			client.close();
		}
	}
    
	@Override
    protected void onDestroy()
    {
        super.onDestroy(); 
    }
  
}
