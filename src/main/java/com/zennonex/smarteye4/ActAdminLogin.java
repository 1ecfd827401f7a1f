/*
 * Admin sign-in screen: OK checks both fields, hashes the trimmed password with MD5 and runs the
 * login on a worker thread. The thread posts the integer result to mHandler as a LOGIN_DONE
 * message, and the handler either saves the config and opens the camera list with the back stack
 * cleared, or shows an error.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zennonex.common.utils.StringUtil;
import com.zennonex.common.utils.SysUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 管理员登录
 */
public class ActAdminLogin extends BaseActivity {
	private EditText et_password,et_username;
	private Button btn_ok,btn_back,btn_cancel;
	public static final int LOGIN_DONE = 1;
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back:
			case R.id.btn_cancel:
				finish();
				break;

			case R.id.btn_ok:
				// Disabled first so repeated taps start no second login; every path that does not
				// succeed turns it back on.
				btn_ok.setClickable(false);
				String name = et_username.getText().toString().trim();
				String pass = et_password.getText().toString().trim();
				if(name.equals("")){
					showToast(getString(R.string.login_nameempty));
					btn_ok.setClickable(true);
				}
				else if(pass.equals("")){
					showToast(getString(R.string.login_passempty));
					btn_ok.setClickable(true);
				}
				else{
					new ThreadLogin(name, StringUtil.md5(pass)).start();
				}
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_adminlogin);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		btn_ok.setOnClickListener(clickListener);
		btn_back.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);

		// Created on the UI thread in onCreate, so messages from the worker are handled there.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what != LOGIN_DONE)
					return;
				int result = msg.getData().getInt("result");
				// 1 is success; any value other than 1 or 2 is a general failure.
				if(result == 1) {
					showToast(getString(R.string.login_success));
					gmGlobal.Instance().saveConfig(mContext);
					// Other screens close before the list starts and this one finishes after, so
					// back does not return to login.
					closeAllActivities();
					SysUtil.goActivityAndClear(mContext, ActCameraList.class);
					finish();
					return;
				} else if(result == 2) {
					// 用户名与密码不匹配
					showToast(getString(R.string.login_error));
				} else {
					showToast(getString(R.string.login_fail));
				}
				btn_ok.setClickable(true);
			}
		};
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	class ThreadLogin extends Thread {
		String username;
		String password;
		public ThreadLogin(String username, String password) {
			this.username = username;
			this.password = password;
		}
		public void run() {
			// The loading indicator surrounds the blocking adminLogin call.
			showLoading();
			int rs = adminLogin(username, password);
			hideLoading();
			Bundle data = new Bundle();
			data.putInt("result", rs);
			sendMessage(LOGIN_DONE, data);
		}
	}
}
