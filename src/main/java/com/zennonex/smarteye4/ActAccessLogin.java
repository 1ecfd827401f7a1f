/*
 * Logs a viewer account in against the server on a background thread and stores the cameras the
 * server returns. Login starts when OK is pressed, or right away when the launching intent carries
 * non-empty "account" and "pass" extras. The click handler rejects empty fields, names ending in
 * "@" plus the current admin user, and names that boAccess.exist reports. Otherwise ThreadLogin
 * posts a JSON request, hands any returned cameras to boCamera.addBatchTask, and sends a
 * LOGIN_DONE message. The handler built by initHandler turns that message into a toast, and on
 * success records the account and opens the camera list.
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
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActAccessLogin extends BaseActivity {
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
				// OK is disabled before validation so a second tap cannot start a second
				// ThreadLogin; each early exit below re-enables it, and after a launched login the
				// handler re-enables it.
				btn_ok.setClickable(false);
				String name = et_username.getText().toString().trim();
    			String pass = et_password.getText().toString().trim();
    			if(name.equals("")){
    				showToast(getString(R.string.login_nameempty));
    				btn_ok.setClickable(true);
    				break;
    			}
    			else if(pass.equals("")){
    				showToast(getString(R.string.login_passempty));
    				btn_ok.setClickable(true);
    				break;
    			}
    			else{
    				// Only the MD5 hash of the password is sent and later stored; the admin and
    				// duplicate checks below use the raw trimmed name.
    				pass = StringUtil.md5(pass);
    				// Example: with adminUser "boss", the name "cam@boss" is refused here while
    				// "cam@other" goes on.
    				if(name.endsWith("@" + gmGlobal.Instance().adminUser)){
    					//3务帐号不能在此登录
    					showToast(getString(R.string.login_accesslimit));
    					btn_ok.setClickable(true);
    					break;
    				}
					// The account name is filled into the format placeholder of the
					// login_accessexist string.
					if(boAccess.exist(name)){
						showToast(String.format(getString(R.string.login_accessexist), name));
						btn_ok.setClickable(true);
						break;
					}
					new ThreadLogin(name, pass).start();
    			}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accesslogin);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		String name = getIntent().getStringExtra("account");
		String pass = getIntent().getStringExtra("pass");

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		btn_ok.setOnClickListener(clickListener);
		btn_back.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
		
		// initHandler must run before any ThreadLogin starts, since the thread reports through
		// mHandler.
		initHandler();
		
		// 传入帐号和密码时自动登录
		if(name != null && !name.equals("") && pass != null && !pass.equals("")){
			// The extras are put into the fields and passed to ThreadLogin unchanged, without the
			// md5 step or the checks the OK handler applies.
			et_username.setText(name);
			et_password.setText(pass);
			new ThreadLogin(name, pass).start();
		}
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
	private void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				debugLog("msg.what:" + msg.what);
				switch(msg.what){
				// The result comes from ThreadLogin: 1 when at least one account in the reply
				// reported success, otherwise 0.
				case LOGIN_DONE:
					Bundle data = msg.getData(); 
					int result = data.getInt("result");
					String username = data.getString("username");
					String password = data.getString("password");
					if(result == 0) {
						//失败
						showToast(getString(R.string.login_fail));
					} else if(result == 1) {
						//成功登录
						showToast(getString(R.string.login_success));
						// The account is stored only on success, with the password exactly as
						// given to ThreadLogin.
						boAccess.add(username, password);
						
						closeAllActivities();
						SysUtil.goActivityAndClear(mContext, ActCameraList.class);
						finish();
						// This break leaves the switch before OK is re-enabled, because the
						// activity is finishing.
						break;
					} else if(result == 2) {
						// 用户名与密码不匹配，登录失败
						showToast(getString(R.string.login_error));
					} else {
						//失败
						showToast(getString(R.string.login_fail));
					}
					// Every non-success outcome re-enables the OK button that the click handler
					// disabled.
					btn_ok.setClickable(true);
					break;
				}
			}
		};
	}
	class ThreadLogin extends Thread {
		String username;
		String password;
		public ThreadLogin(String username, String password) {
			this.username = username;
			this.password = password;
		}
		public void run() {
			// showLoading and hideLoading bracket the work; hideLoading runs after the message is
			// queued, including when the request threw.
			showLoading();
			// rs stays 0 unless some entry in the reply succeeds, so an exception, a non-success
			// top-level result or an empty list all report failure.
			int rs = 0;

			String url = gmGlobal.Instance().getPostUrl(true)
					+ "accesslogin_group.php";
			
			JSONArray list = null;
			JSONObject json = null;
			
			try {
				// 编码请求字符串
				list = new JSONArray();
				JSONObject acc = new JSONObject();
				acc.put("accessName", username);
				acc.put("accessPass", password);
				list.put(acc);
				
				json = new JSONObject();
				json.put("list", list);
				json.put("device", "ANDROID");
				
				DefaultHttpClient client = new DefaultHttpClient(); 
				HttpPost post = new HttpPost(url);
				
				StringEntity se = new StringEntity(
						CodeUtil.getEncoderString(json.toString()), "UTF-8");
				post.setEntity(se);
				HttpResponse response = client.execute(post);
				HttpEntity entity = response.getEntity();
				
				InputStreamReader isr = new InputStreamReader(
						entity.getContent(), "UTF-8");
				StringBuffer sb = new StringBuffer();
				// The body is read in chunks of up to 2048 chars until read returns -1 or 0, so
				// the whole reply is built before it is decoded.
				char[] data = new char[2048];
				int len = isr.read(data);
				while (len > 0) {
					sb.append(data, 0, len);
					len = isr.read(data);
				}
				String content = sb.toString();
				// 解码返回结果
				content = CodeUtil.getDecoderString(content);
				isr.close();
				
				JSONObject json_result = new JSONObject(content);
				String result = json_result.getString("result");
				if(result.equals("success")){
					list = json_result.getJSONArray("list");
					
					if (list != null && list.length() != 0) {
						// Each entry is checked on its own: rs becomes 1 if any entry succeeded,
						// and every successful entry's cameras are stored even when other entries
						// failed.
						for (int m = 0; m != list.length(); ++m) {
							JSONObject access = list.getJSONObject(m);
							String ret = access.getString("result");
							
							if (ret.equals("success")) {
								rs = 1;
								
								String account = access.getString("access");
								JSONArray array1 = access.getJSONArray("cameras");
								if (array1 != null && array1.length() != 0) {
									List<CameraCache> arr = new ArrayList<CameraCache>();
									for (int k = 0; k != array1.length(); ++k) {
										JSONObject obj = array1.getJSONObject(k);
										String sn = obj.getString("sn");
										String pass = obj.getString("pass");
										String opt = obj.getString("opt");
										String group = obj.getString("groupName");
										
										// Each camera gets an empty name, type "access", the
										// owning account from the entry's "access" field, and its
										// auth from "opt".
										CameraCache cam = new CameraCache();
										cam.setCameraName("");
										cam.setSn(sn);
										cam.setAuth(opt);
										cam.setPass(pass);
										cam.setType("access");
										cam.setUsername(account);
										cam.setGroupName(group);
										arr.add(cam);
									}
									// An account's cameras are handed over as one batch; an entry
									// with no cameras adds nothing but still counts as success.
									boCamera.addBatchTask(arr);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			// The credentials travel with the result in a Bundle because the handler needs them to
			// store the account on success.
			Message msg = Message.obtain();
			Bundle data = new Bundle(); 
			data.putInt("result", rs);
			data.putString("username", username);
			data.putString("password", password);
			msg.setData(data);
			msg.what = LOGIN_DONE;
			mHandler.sendMessage(msg);
			hideLoading();
		}
	}
}
