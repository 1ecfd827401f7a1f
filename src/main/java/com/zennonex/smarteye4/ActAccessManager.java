/*
 * Admin-only screen that lists viewer account names from the server and lets the admin add, edit
 * or delete a viewer, change the admin password, or log out. ThreadOnLoad fills accessArr while
 * holding the lock on client, then sends ACTION_SHOWLIST so the handler rebuilds the list on the
 * UI thread through showList. A delete runs client.delAccess on its own thread and reloads the
 * list on success. Logout clears the admin fields in gmGlobal, calls bo.delForAdmin, saves the
 * config and restarts at the camera list. When gmGlobal reports no admin, onCreate and onNewIntent
 * send the user to ActAdminLogin.
 */
package com.zennonex.smarteye4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.config.SetMenuActivity;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActAccessManager extends BaseActivity {
	/**
	 * Message code that the handler maps to showList once ThreadOnLoad has fetched the names.
	 */
	private static final int ACTION_SHOWLIST = 1;
	
	CustomAdapter adapter;
	BoCameraCache bo;
	Button btn_back, btn_add;
	TextView tv_adminname;
	ImageButton ibtn_edit, ibtn_logout;
	ListView lv_access;
	/**
	 * Starts true so the first onResume builds the list, which is empty until ThreadOnLoad
	 * returns; later resumes rebuild it only after an onPause.
	 */
	boolean isPause = true;

	/**
	 * Written by ThreadOnLoad on a background thread and read by showList on the UI thread; while
	 * null, showList shows an empty list.
	 */
	String[] accessArr;
	List<Map<String,Object>> contents = new ArrayList<Map<String,Object>>();
	/**
	 * Holds the name chosen for deletion, which the confirm dialog's thread reads later.
	 */
	String accessName;
	View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_back:
				//管理页面返回，回后挡页面
				SysUtil.goActivityAndClear(mContext, SetMenuActivity.class);
				finish();
				break;
			case R.id.btn_add:
				//新增，录入新的观看者
				SysUtil.goActivity(mContext, ActAccessAdd.class);
				break;
			case R.id.ibtn_admin_edit:
				//编辑，修改3务密码
				SysUtil.goActivity(mContext, ActAdminEdit.class);
				break;
			case R.id.ibtn_admin_logout:
				//退出，退出3务登录
				List<CameraCache> list = bo.getListByAdmin();
				String str = "";
				for (int i = 0; i < list.size(); i++) {
					CameraCache temp = list.get(i);
					String t_cameraname = temp.getCameraName();
					if(t_cameraname.equals("")){
						t_cameraname = temp.getSn();
					}
					str += t_cameraname + "\n";
				}
				// Drops the trailing newline: "AB\n" becomes "AB", while the one-line text "A\n"
				// has length 2 and keeps its newline.
				if(str.length() > 2){
					str = str.substring(0, str.length() - 1);
				}
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton){
			        	//点击确定
			        	gmGlobal.Instance().adminUser = "";
			        	gmGlobal.Instance().adminPassword = "";
			        	gmGlobal.Instance().isAdmin = false;
			        	bo.delForAdmin();
			       	    gmGlobal.Instance().saveConfig(mContext);
			       	    
			       	    // Closes every open activity and starts the camera list on a cleared
			       	    // stack.
			       	    closeAllActivities();
			       	    SysUtil.goActivityAndClear(mContext, ActCameraList.class);
			       	    finish();
			       }
			    };
				gmDialogs.YesNoDlg(mContext, listener, String.format(getString(R.string.loginout_text), str),
						String.format(getString(R.string.loginout_title), gmGlobal.Instance().adminUser),
						getString(R.string.text_ok), getString(R.string.text_cancel));
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accessmanager);
		// 未登录状态下直接返回登录页面
		if (!gmGlobal.Instance().isAdmin) {
			SysUtil.goActivityAndClear(mContext, ActAdminLogin.class);
			finish();
		}
		
		bo = new BoCameraCache(mContext);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_back.setOnClickListener(clickListener);
		btn_add.setOnClickListener(clickListener);
		
		tv_adminname = (TextView) findViewById(R.id.tv_adminname);
		ibtn_edit = (ImageButton) findViewById(R.id.ibtn_admin_edit);
		ibtn_logout = (ImageButton) findViewById(R.id.ibtn_admin_logout);
		
		ibtn_edit.setOnClickListener(clickListener);
		ibtn_logout.setOnClickListener(clickListener);
		
		lv_access = (ListView) findViewById(R.id.lv_access);
		
		tv_adminname.setText(gmGlobal.Instance().adminUser);
		
		// The handler must exist before ThreadOnLoad posts ACTION_SHOWLIST to it.
		initHandler();
		// The names are fetched in the background; the list fills in when ACTION_SHOWLIST arrives.
		new ThreadOnLoad().start();
	}
	
	private void initHandler(){
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				debugLog("msg.what:" + msg.what);
				switch(msg.what){
				case ACTION_SHOWLIST:
					showList();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 未登录状态下直接返回登录页面
		if (!gmGlobal.Instance().isAdmin) {
			SysUtil.goActivityAndClear(mContext, ActAdminLogin.class);
			finish();
		}
		
		// Rebuilds from the current accessArr without fetching it again.
		showList();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (isPause) {
			showList();
			isPause = false;
		}
		MobclickAgent.onResume(this);
	}
	/**
	 * Rebuilds contents from accessArr as one map per name under the key "username", and sets a
	 * new CustomAdapter on the list each time.
	 */
	private void showList() {
		contents.clear();
		if(accessArr != null && accessArr.length > 0){
			for (int i = 0; i < accessArr.length; i++) {
				String username = accessArr[i];
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("username", username);
				contents.add(map);
			}
		}
		adapter = new CustomAdapter(this, contents, R.layout.listitem_access,
				new String[]{"username"},
				new int[]{R.id.tv_username});
		// Each row's edit and delete buttons carry the row's username as their tag, and the shared
		// listener below reads that tag to know which viewer to act on.
		adapter.setOnItemLoadListener(new CustomAdapter.OnItemLoadListener(){
			public void OnItemLoad(int i, View v, List<Map<String, Object>> list) {
				TextView tv = (TextView) v.findViewById(R.id.tv_username);
				String username = tv.getText().toString();
				ImageButton ibtn_edit = (ImageButton) v.findViewById(R.id.ibtn_access_edit);
				ibtn_edit.setOnClickListener(clickListener);
				ibtn_edit.setTag(username);
				ImageButton ibtn_del = (ImageButton) v.findViewById(R.id.ibtn_access_del);
				ibtn_del.setOnClickListener(clickListener);
				ibtn_del.setTag(username);
			}
			View.OnClickListener clickListener = new View.OnClickListener(){
				public void onClick(View v) {
					if(v.getTag() != null){
						String username = v.getTag().toString();
						// The button is disabled only while the intent starts or the dialog opens;
						// it is re-enabled at the end of this same call, before the dialog or
						// delete finishes.
						v.setClickable(false);
						switch(v.getId()){
						case R.id.ibtn_access_edit:
							//编辑
							//跳转到观看者编辑页面
							Intent intent = new Intent(mContext, ActAccessAdd.class);
							intent.putExtra("accessName", username);
							// REORDER_TO_FRONT brings an existing ActAccessAdd forward instead of
							// stacking another, and the accessName extra names the viewer to edit.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
							break;
						case R.id.ibtn_access_del:
							//删除观看者
							accessName = username;
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton){
						        	//点击确定
						        	if(!accessName.equals("")){
										new Thread(){
											public void run(){
												final boolean result;
												// Locking client keeps this connect, delete and
												// close sequence from interleaving with ThreadOnLoad
												// or another delete on the same client.
												synchronized(client){
													client.connect();
													result = client.delAccess(accessName);
													client.close();
												}
												// The result is shown on the UI thread; on success a
												// fresh ThreadOnLoad runs, so the deleted name
												// disappears when the new list arrives.
												runOnUiThread(new Runnable(){
													public void run(){
														if(result){
															new ThreadOnLoad().start();
															showToast(getString(R.string.delete_success));
														}
														else{
															showToast(getString(R.string.delete_fail));
														}
													}
												});
											}
										}.start();
									}
						       }
						    };
							gmDialogs.YesNoDlg(mContext, listener, String.format(getString(R.string.delete_access), username),
									getString(R.string.text_yes), getString(R.string.text_no));
							break;
						}
						v.setClickable(true);
					}
				}
			};
		});
		adapter.notifyDataSetChanged();
		lv_access.setAdapter(adapter);
	}
	
	private class ThreadOnLoad extends Thread {
		public ThreadOnLoad() {
		}
		public ThreadOnLoad(int delay) {
			try {
				sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			showLoading();
			
			// accessArr is replaced as a whole under the same lock the delete thread uses.
			synchronized(client){
				client.connect();
				accessArr = client.getAccessList();
				client.close();
			}
			
			// Loading ends before the list-rebuild message is queued.
			hideLoading();
			
			Message msg = Message.obtain();
			msg.what = ACTION_SHOWLIST;
			mHandler.sendMessage(msg);
		}
	}
}
