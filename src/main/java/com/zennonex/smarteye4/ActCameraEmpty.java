/*
 * Entry screen offering ways to get cameras: add one, log in to a shared camera, fetch a demo
 * account, open settings, or go back to the camera list. When the stored "config" language is 1,
 * the buttons use English images. init() hides the back button while boCamera reports no cameras,
 * and runs again when the screen resumes after a pause. With no cameras, Back offers to exit the
 * app instead of navigating away. The demo request runs on a worker thread, posts an encoded JSON
 * token and decodes the reply. It then either opens the access login screen prefilled or shows a
 * toast on the UI thread.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.config.SetMenuActivity;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

// 没有摄像头时的设置页面
public class ActCameraEmpty extends BaseActivity {
	Context mContext;
	/**
	 * Set in onPause and checked in onResume, so init() reruns only after a real pause and not on
	 * the first resume, since onCreate already called it.
	 */
	boolean isPause = false;
	/**
	 * A value of 1 selects English images and toast text; any other value keeps the default images
	 * and Chinese text.
	 */
	int language = 0;

	ImageButton ibtn_camadd;
	ImageButton ibtn_accesslogin;
	ImageButton ibtn_demologin;
	Button btn_config;
	Button btn_back;

	RuntimeExceptionDao<CameraCache, Integer> cameraDao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cameraempty);
		mContext = this;
		language = this.getSharedPreferences("config", Context.MODE_PRIVATE)
				.getInt("language", 0);

		ibtn_camadd = (ImageButton) findViewById(R.id.ibtn_camadd);
		ibtn_accesslogin = (ImageButton) findViewById(R.id.ibtn_accesslogin);
		ibtn_demologin = (ImageButton) findViewById(R.id.ibtn_demologin);
		if (language == 1) {
			ibtn_camadd.setImageResource(R.drawable.scan_a_camera_en);
			ibtn_accesslogin.setImageResource(R.drawable.add_share_camera_en);
			ibtn_demologin.setImageResource(R.drawable.btn_demo_en);
		}

		ibtn_camadd.setOnClickListener(clickListener);
		ibtn_accesslogin.setOnClickListener(clickListener);
		ibtn_demologin.setOnClickListener(clickListener);

		btn_config = (Button) findViewById(R.id.btn_config);
		btn_config.setOnClickListener(clickListener);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(clickListener);

		init();
	}

	public void init() {
		// With a count of zero there is no list to return to, so back is hidden; INVISIBLE still
		// keeps its space in the layout.
		if (boCamera.count() <= 0) {
			btn_back.setVisibility(View.INVISIBLE);
		} else {
			btn_back.setVisibility(View.VISIBLE);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ibtn_camadd:
				SysUtil.goActivity(mContext, ActCameraAdd.class);
				break;
			case R.id.ibtn_accesslogin:
				SysUtil.goActivity(mContext, ActAccessLogin.class);
				break;
			case R.id.ibtn_demologin:
				getDemo();
				break;
			case R.id.btn_config:
				SysUtil.goActivity(mContext, SetMenuActivity.class);
				break;
			case R.id.btn_back:
				// The list is opened with the activity stack cleared, and finish() closes this
				// screen as well.
				SysUtil.goActivityAndClear(mContext, ActCameraList.class);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandle = false;
		// The count is read on every key press, so it reflects cameras added since the screen was
		// created.
		long count = boCamera.count();

		// Only Back with zero cameras is intercepted; other keys, or Back when cameras exist, get
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (count <= 0)) {
			exitSystem();
			isHandle = true;
		} else {
			isHandle = super.onKeyDown(keyCode, event);
		}
		return isHandle;
	}

	/**
	 * 退出系统
	 */
	protected void exitSystem() {
		DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int whichButton) {
				// All activities are closed first, then System.exit(0) ends the process.
				closeAllActivities();
				System.exit(0);
			}
		};
		gmDialogs.YesNoDlg(mContext, yesClick, getString(R.string.text_exit),
				getString(R.string.text_yes), getString(R.string.text_no));
	}

	protected void onPause() {
		super.onPause();
		isPause = true;
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		if (isPause) {
			init();
			isPause = false;
		}
		MobclickAgent.onResume(this);
	}

	private void getDemo() {
		new Thread() {
			public void run() {
				// The URL is the base from getPostUrl(true) plus the script name.
				String strRequest = gmGlobal.Instance().getPostUrl(true)
						+ "getdemo.php";

				try {
					JSONObject obj = new JSONObject();
					obj.put("token", "YOUR_DEMO_TOKEN");

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpPost request = new HttpPost(strRequest);
					// The body is the JSON text passed through CodeUtil.getEncoderString; the
					// reply is undone below with getDecoderString.
					StringEntity postentity = new StringEntity(
							CodeUtil.getEncoderString(obj.toString()), "UTF-8");
					request.setEntity(postentity);

					HttpResponse responce = httpClient.execute(request);
					HttpEntity entity = responce.getEntity();
					InputStreamReader reader = new InputStreamReader(
							entity.getContent(), "UTF-8");
					StringBuffer sb = new StringBuffer();
					char[] bb = new char[2048];
					// The response is read in chunks of up to 2048 chars until read returns -1 at
					// end of stream.
					for (int n = reader.read(bb); n > 0; n = reader.read(bb)) {
						sb.append(bb, 0, n);
					}
					String strJsonCache = CodeUtil.getDecoderString(sb
							.toString());
					reader.close();

					JSONObject baseJsonRoot = new JSONObject(strJsonCache);
					String strResult = baseJsonRoot.getString("result");
					// Any other result, or any exception such as a network error or a missing JSON
					// key, falls through to the failure toast.
					if (strResult.equals("success")) {
						String account = baseJsonRoot.getString("account");
						String pass = baseJsonRoot.getString("pass");

						// If boAccess already has this account, a toast is shown instead of
						// logging in again.
						if (!boAccess.exist(account)) {
							SharedPreferences.Editor ed = ActCameraEmpty.this.getSharedPreferences(
									"config", Context.MODE_PRIVATE).edit();
							SimpleDateFormat sdf = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date curDt = new Date();
							String sNowDate = sdf.format(curDt);

							// Today's date, as yyyy-MM-dd, is stored under "demologin".
							ed.putString("demologin", sNowDate);
							ed.commit();

							Intent intent = new Intent(mContext,
									ActAccessLogin.class);
							intent.putExtra("account", account);
							intent.putExtra("pass", pass);
							// REORDER_TO_FRONT brings an existing ActAccessLogin instance forward
							// instead of stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						} else {
							// The toast is posted to the UI thread because this code runs on the
							// worker thread.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											mContext,
											language == 1 ? "demo account already logined"
													: "演示帐号已登录",
											Toast.LENGTH_LONG).show();
								}
							});
						}
						// Returning here skips the failure toast after a successful result.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext,
								language == 1 ? "cannot get demo account"
										: "无法获取帐号", Toast.LENGTH_LONG).show();
					}
				});

			}
		}.start();
	}

}
