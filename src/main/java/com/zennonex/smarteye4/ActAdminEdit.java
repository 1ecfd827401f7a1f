/*
 * Lets the logged-in admin change their password. It checks that the old password is non-empty,
 * that the new one is non-empty and that it matches its confirmation. Both passwords are hashed
 * with MD5 and sent through client.adminChangePass, with gmGlobal's admin user, on a background
 * thread. Result 1 stores the new hash as adminPassword, saves the config and closes the screen;
 * results 0 and 2 show different failure toasts.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennonex.common.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class ActAdminEdit extends BaseActivity {
	EditText et_password,et_oldpassword,et_repassword;
	TextView tv_adminname;
	Button btn_ok,btn_back,btn_cancel;
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tapped button is disabled at once; each validation exit and the end of this
			// method re-enable it, except the OK path, which returns early and leaves that to the
			// result runnable.
			v.setClickable(false);
			switch(v.getId()){
			case R.id.btn_back:
			case R.id.btn_cancel:
				finish();
				break;
				
			case R.id.btn_ok:
				String oldPass = et_oldpassword.getText().toString().trim();
				String pass = et_password.getText().toString().trim();
    			String repass = et_repassword.getText().toString().trim();
    			
    			// Checks run in the order old, new, match, and the first failure focuses the field
    			// to correct.
    			if(oldPass == null || oldPass.equals("")){
    				showToast(getString(R.string.modify_oldempty));
    				et_oldpassword.requestFocus();
    				v.setClickable(true);
    				return;
    			}
    			else if(pass == null || pass.equals("")){
    				showToast(getString(R.string.modify_newempty));
    				et_password.requestFocus();
    				v.setClickable(true);
    				return;
    			}
    			else if(!pass.equals(repass)){
    				showToast(getString(R.string.login_passdiff));
    				et_repassword.requestFocus();
    				v.setClickable(true);
    				return;
				}
				
    			// Only MD5 hashes go to the server and into gmGlobal, never the typed text.
    			oldPass = StringUtil.md5(oldPass);//MD5加密
    			pass = StringUtil.md5(pass);
    			
    			// Final copies let the anonymous thread and the UI runnable use the hashes and the
    			// button.
    			final String md5Old = oldPass, md5Pass = pass;
    			final View btn = v;
    			new Thread(){
    				public void run(){
						// Connect, change and close run in sequence on this background thread, off
						// the UI thread.
						client.connect();
						final int result = client.adminChangePass(gmGlobal.Instance().adminUser, md5Old, md5Pass);
						client.close();
						runOnUiThread(new Runnable(){
							public void run(){
								// 0 shows the generic failure and 2 shows modify_error; any other
								// value only re-enables the button below.
								switch(result){
								case 0:
									showToast(getString(R.string.modify_fail));
									btn.setClickable(true);
									break;
								case 1:
									showToast(getString(R.string.modify_success));
									// adminPassword changes only after the server confirms, and
									// saveConfig then persists the new hash.
									gmGlobal.Instance().adminPassword = md5Pass;
									gmGlobal.Instance().saveConfig(mContext);
									finish();
									break;
								case 2:
									showToast(getString(R.string.modify_error));
									btn.setClickable(true);
									break;
								}
								btn.setClickable(true);
							}
						});
					}
				}.start();
				return;
			}
			v.setClickable(true);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_adminedit);
		tv_adminname = (TextView) findViewById(R.id.tv_adminname);
		et_oldpassword = (EditText) findViewById(R.id.et_oldpassword);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repassword = (EditText) findViewById(R.id.et_repassword);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		
		btn_ok.setOnClickListener(clickListener);
		btn_back.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
		
		tv_adminname.setText(gmGlobal.Instance().adminUser);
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
}
