/*
 * Camera form with two modes chosen in onCreate: without a known camera it adds one, otherwise it
 * changes that camera's password. Adding rejects duplicate serials, for admins also needs
 * client.addCamera to succeed, then stores a CameraCache through boCamera and returns to the
 * camera list. The password change calls client.cameraPassword first and only on result 1 updates
 * every cached camera with that serial.
 */
package com.zennonex.smarteye4;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

/**
 * 添加摄像机; 带 cameraID 时修改该摄像机的密码
 */
public class ActCameraAdd extends BaseActivity {
	private EditText et_sn, et_oldpassword, et_password, et_repassword;
	/**
	 * Null means add mode; it is set only when cameraID names a camera boCamera can find.
	 */
	private CameraCache camera = null;

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
			case R.id.btn_cancel:
				finish();
				break;
			case R.id.btn_ok:
				if (camera == null)
					addCamera();
				else
					editPassword();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cameraadd);
		et_sn = (EditText) findViewById(R.id.et_sn);
		et_oldpassword = (EditText) findViewById(R.id.et_oldpassword);
		et_password = (EditText) findViewById(R.id.et_password);
		et_repassword = (EditText) findViewById(R.id.et_repassword);
		findViewById(R.id.btn_ok).setOnClickListener(clickListener);
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		findViewById(R.id.btn_cancel).setOnClickListener(clickListener);

		int id = getIntent().getIntExtra("cameraID", 0);
		if (id != 0)
			camera = boCamera.getById(id);
		// Edit mode fixes the serial and shows the old-password and confirm rows.
		if (camera != null) {
			et_sn.setText(camera.getSn());
			et_sn.setEnabled(false);
			findViewById(R.id.tr_edit).setVisibility(View.VISIBLE);
			findViewById(R.id.row_confirm).setVisibility(View.VISIBLE);
		}
	}

	private void addCamera() {
		String sn = et_sn.getText().toString().trim();
		String pass = et_password.getText().toString().trim();
		if (sn.equals("")) {
			showToast(getString(R.string.serial_empty));
			return;
		}
		if (pass.equals("")) {
			showToast(getString(R.string.pass_empty));
			return;
		}
		CameraCache c = new CameraCache();
		c.setCameraName("");
		c.setSn(sn);
		c.setPass(pass);
		if (gmGlobal.Instance().isAdmin) {
			if (boCamera.getListBySnForAdmin(sn).size() > 0) {
				showToast(getString(R.string.create_existed));
				return;
			}
			client.connect();
			boolean ok = client.addCamera(sn, pass);
			// Closed before the result is checked, so the connection never stays open on failure.
			client.close();
			if (!ok) {
				showToast(getString(R.string.serial_error));
				return;
			}
			// The type recorded here later decides, in editPassword, whether the client record is
			// edited too.
			c.setType("admin");
		} else {
			if (boCamera.existForCamera(sn)) {
				showToast(getString(R.string.create_existed));
				return;
			}
			c.setType("camera");
		}
		boCamera.add(c);
		showToast(getString(R.string.create_success));
		SysUtil.goActivityAndClear(mContext, ActCameraList.class);
		finish();
	}

	private void editPassword() {
		String oldPass = et_oldpassword.getText().toString().trim();
		String pass = et_password.getText().toString().trim();
		String repass = et_repassword.getText().toString().trim();
		if (oldPass.equals("")) {
			showToast(getString(R.string.modify_oldempty));
			return;
		}
		if (pass.equals("")) {
			showToast(getString(R.string.modify_newempty));
			return;
		}
		// The old password is checked by the client call, not here; only the new pair must match.
		if (!pass.equals(repass)) {
			showToast(getString(R.string.login_passdiff));
			return;
		}
		String sn = camera.getSn();
		client.connect();
		int result = client.cameraPassword(sn, oldPass, pass);
		// Only on success, and only for admin cameras, is the record edited too, with the serial
		// passed as both old and new.
		if (result == 1 && camera.getType().equals("admin"))
			client.editCamera(sn, sn, pass);
		client.close();
		if (result == 1) {
			// Several cached entries can share a serial, and each one gets the new password.
			for (CameraCache c : boCamera.getListBySn(sn)) {
				c.setPass(pass);
				boCamera.update(c);
			}
			showToast(getString(R.string.modify_success));
			finish();
		} else if (result == 2) {
			showToast(getString(R.string.modify_error));
		} else {
			showToast(getString(R.string.modify_fail));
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
}
