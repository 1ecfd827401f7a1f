/*
 * Screen that either creates a new sub-account under the logged-in admin or changes the password
 * of an existing one, depending on whether an "accessName" extra is present. onCreate closes the
 * screen at once when no admin user is set; otherwise a non-empty extra switches the layout into
 * edit mode. The shared click listener checks the fields, hashes the password with StringUtil.md5,
 * and calls client.addAccess or client.editAccess between connect and close. On success it opens
 * ActAccessManager and finishes.
 */
package com.zennonex.smarteye4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennonex.common.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

public class ActAccessAdd extends BaseActivity {
	Button btn_back,btn_ok,btn_cancel;
	EditText et_username,et_password,et_repassword;
	TableRow tr_edit,tr_add;
	TextView tv_adminame,tv_accessname;
	String accessName="";
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accessadd);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_back.setOnClickListener(clickListener);
		btn_ok.setOnClickListener(clickListener);
		btn_cancel.setOnClickListener(clickListener);
		et_username=(EditText)findViewById(R.id.et_username);
		et_password=(EditText)findViewById(R.id.et_password);
		et_repassword=(EditText)findViewById(R.id.et_repassword);
		tr_add=(TableRow)findViewById(R.id.tr_add);
		tr_edit=(TableRow)findViewById(R.id.tr_edit);
		tv_adminame=(TextView)findViewById(R.id.tv_adminname);
		tv_accessname=(TextView)findViewById(R.id.tv_accessname);
		// The admin name is shown with a leading "@" because that is the suffix added to every new
		// username at submit.
		tv_adminame.setText("@"+gmGlobal.Instance().adminUser);
		// An empty admin user means the screen cannot be used, so it shows a toast and finishes
		// before any extra is read.
		if(gmGlobal.Instance().adminUser.equals("")) {
			showToast(getString(R.string.text_nopower));
			finish();
		}
		else
		{
			// getStringExtra can return null when the screen is opened for adding, which is why
			// both null and empty are checked here and in the click handler.
			accessName=getIntent().getStringExtra("accessName");
			if(accessName!=null&&!accessName.equals(""))
			{
				// In edit mode the username row is hidden and the fixed name is shown instead, so
				// et_username is ignored.
				tr_add.setVisibility(View.GONE);
				tr_edit.setVisibility(View.VISIBLE);
				tv_accessname.setText(accessName);
			}
		}
		
	}
	
	View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			Intent intent;
			switch(v.getId()) {
			case R.id.btn_back:
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_ok:
				// The button is disabled while the blocking network calls run, and it is
				// re-enabled on every validation failure and after the submit.
				btn_ok.setClickable(false);
				// The values are trimmed, so a password made only of spaces counts as empty.
				String username=et_username.getText().toString().trim();
				String password=et_password.getText().toString().trim();
				String repassword=et_repassword.getText().toString().trim();
				boolean isSubmit=false;
				// A username is required only when adding, because in edit mode the name comes
				// from accessName.
				if(username.equals("")&&(accessName==null||accessName.equals(""))) {
					showToast(getString(R.string.login_nameempty));
					btn_ok.setClickable(true);
				}
				else if(password.equals("")) {
					showToast(getString(R.string.login_passempty));
					btn_ok.setClickable(true);
				}
				else if(!password.equals(repassword)) {
					showToast(getString(R.string.login_passdiff));
					btn_ok.setClickable(true);
				}
				else {
					client.connect();
					// Both the add call and the edit call receive the MD5 digest, not the typed
					// text.
					password=StringUtil.md5(password);
					if(accessName!=null&&!accessName.equals("")) {
						if(client.editAccess(accessName,password)) {
							showToast(getString(R.string.modify_success));
							isSubmit=true;
						}
						else
							showToast(getString(R.string.modify_fail));
					}
					else {
						// For example, typing "cam1" while the admin is "root" sends "cam1@root".
						username+="@"+gmGlobal.Instance().adminUser;
						// A false result from addAccess is reported as a name that already exists.
						if(client.addAccess(username,password)) {
							showToast(getString(R.string.create_success));
							isSubmit=true;
						}
						else
							showToast(getString(R.string.create_existed));
					}
					// The connection is closed whether or not the call succeeded.
					client.close();
					// The manager screen is opened and this one finishes only after a successful
					// add or edit; on failure the form stays open for another try.
					if(isSubmit) {
						intent = new Intent(mContext, ActAccessManager.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						mContext.startActivity(intent);
						finish();
					}
					btn_ok.setClickable(true);
				}
				break;
			}
		}
	};
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The Umeng analytics pause and resume calls are kept as a pair across the activity
	    // lifecycle.
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
}
