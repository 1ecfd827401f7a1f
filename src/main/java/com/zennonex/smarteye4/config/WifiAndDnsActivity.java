/*
 * Edits a camera's settings that arrive as JSON in the launching Intent: its name, Wi-Fi SSID and
 * password, two DNS servers, video mode, and login accounts held in a map keyed "u0", "u1" and so
 * on. Popup and dialog callbacks do not change state themselves; they post numbered messages to a
 * Handler, which selects or removes Wi-Fi entries and adds, edits or deletes accounts, then
 * rebuilds the account rows. The back button calls save, which copies the fields into the camera,
 * serializes it with Gson behind the camera string from gmGlobal, and sends it on a background
 * thread as a frame with command byte 21 through SyncSocket. The screen finishes only when the
 * send succeeds.
 */
package com.zennonex.smarteye4.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.smarteye4.BaseActivity;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.alarm.SyncSocket;
import com.zennonex.smarteye4.config.model.Camera;
import com.zennonex.smarteye4.config.model.CameraWifiInfo;
import com.zennonex.smarteye4.config.model.User;
import com.zennonex.smarteye4.gmGlobal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 配置DNS、WIFI密码、账号等Activity
 */
public class WifiAndDnsActivity extends BaseActivity {

	private PopupWindow selectPopupWindow = null;			//Wifi选择
	private OptionsAdapter optionsAdapter = null; 			//Wifi选择适配器
	private ListView listView = null;						//Wifi列表
	
	/**
	 * Message codes: 1 puts the chosen SSID in the text box and closes the popup, 2 removes a
	 * Wi-Fi entry, 3 deletes an account, 4 adds one, 5 edits one. Created while the Activity is
	 * built on the main thread, so these run on the UI thread and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle data = null;
			String username = null;
			String password = null;
			
			switch (msg.what) {
			case 1://选择Wifi
				data = msg.getData();
				int selIndex = data.getInt("selIndex");
				editWifiName.setText(wifiList.get(selIndex).getSsid());
				dismiss();
				break;
			case 2://删除Wifi
				data = msg.getData();
				int delIndex = data.getInt("delIndex");
				// Only the local list shrinks; save() clears the camera's Wi-Fi list before
				// sending, so this list is never sent back.
				wifiList.remove(delIndex);
				optionsAdapter.notifyDataSetChanged();
				break;
			case 3://删除账号
				data = msg.getData();
				deleteUser(data.getInt("index"));
				break;
			case 4://保存账号
				data = msg.getData();
				username = data.getString("username");
				password = data.getString("password");
				saveUser(username, password);
				break;
			case 5://编辑账号
				data = msg.getData();
				username = data.getString("username");
				password = data.getString("password");
				int index = data.getInt("index");
				editUser(username, password, index);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private EditText editCameraName = null;		//摄像机名称文本框
	private EditText editWifiName = null;		//Wifi名称文本框
	private EditText editWifiPassword = null;	//Wifi密码文本框
	private EditText editFirstDns = null;		//第一DNS文本框
	private EditText editReserveDns = null;		//备用DNS文本框
	private Spinner spinVideoMode = null;		//视频模式spinner
	private LinearLayout userList = null;		//系统用户列表
	
	private Camera camera = null;			//摄像机
	private List<CameraWifiInfo> wifiList = null;		//摄像机Wifi列表
	/**
	 * Keys must run without gaps from "u0", because createUserList looks them up by counting from
	 * 0 to size-1.
	 */
	private Map<String,User> users = null;					//用户列表

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.wifi_and_dns);
		//初始化界面控件
		editCameraName = (EditText)findViewById(R.id.edit_camera_name);
		editWifiName = (EditText)findViewById(R.id.edit_wifi_name);
		editWifiPassword = (EditText)findViewById(R.id.edit_wifi_passwrod);
		editFirstDns = (EditText)findViewById(R.id.edit_dns_default);
		editReserveDns = (EditText)findViewById(R.id.edit_dns_backup);
		spinVideoMode = (Spinner)findViewById(R.id.spin_video_mode);
		
		//获取Intent传递的JSON
		Intent intent = this.getIntent();
		Gson gson = new Gson();
		String json = intent.getStringExtra("JSON");
		// The caller must pass the camera under the "JSON" extra; every later step reads from
		// camera.
		camera = gson.fromJson(json, Camera.class);
		
		// A missing Wi-Fi list becomes empty so the popup adapter can always count it.
		wifiList = camera.getWifiList()==null?new ArrayList<CameraWifiInfo>():camera.getWifiList();
		// Not defaulted: createUserList calls users.size(), so the camera must carry a user list.
		users = camera.getUserList();
		
		// 初始化界面
		editWifiName.setText(camera.getWifiSSID());
		editWifiPassword.setText(camera.getWifiPass());
		userList = (LinearLayout)findViewById(R.id.user_list);	//创建系统用户列表
		createUserList();
		editCameraName.setText(camera.getName());
		// DNS values are shown as hints, not text, so an untouched field reads as empty and save()
		// falls back to the stored value.
		editFirstDns.setHint(camera.getDns1());
		editReserveDns.setHint(camera.getDns2());
		// Spinner position 1 means 24-hour mode and 0 covers every other mode; the listener below
		// maps positions back.
		spinVideoMode.setSelection(camera.getVideoMode()==Camera.VIDEO_24HOUR?1:0);
		
		// 返回按钮，返回时保存
		this.findViewById(R.id.bn_helpback).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}

		});
		
		//Spinner事件
		spinVideoMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				switch (index) {
				case 0:
					camera.setVideoMode(Camera.VIDEO_CHANGE); break;
				case 1:
					camera.setVideoMode(Camera.VIDEO_24HOUR); break;
				default:
					break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// With no selection the camera falls back to VIDEO_CHANGE.
				camera.setVideoMode(Camera.VIDEO_CHANGE);
			}
		});
	}

	/**
	 * 创建用户列表
	 */
	private void createUserList(){ 
		//生成用户列表
		for(int index = 0;index < users.size(); index++){
			// Accounts with an empty name get no row but keep their index, so the listener's index
			// still matches the map key. Example: {u0:"a", u1:"", u2:"b"} gives rows for indexes 0
			// and 2.
			User user = users.get("u"+index);
			String name = user.getName();
			if(name == null || "".equals(name)){
				continue;
			}
			
			LinearLayout userItem = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.user_item, null);
			
			// One listener serves both gestures: a tap edits and a long press deletes the account
			// at this index.
			UserItemOnClickListener listener = new UserItemOnClickListener(index, user);
			userItem.findViewById(R.id.user_item).setOnClickListener(listener);
			userItem.findViewById(R.id.user_item).setOnLongClickListener(listener);
			
			TextView username = (TextView)userItem.findViewById(R.id.username);
			username.setText(name);
			userList.addView(userItem);
		}
	}
	
	/**
	 * 排序用户列表
	 * @param map
	 */
	private Map<String, User> sortUserList(Map<String,User> map){
		// Renumbers entries to u0..u(n-1) in HashMap iteration order, which need not follow the
		// old keys, so rows may reorder. Example: after u1 is removed from three accounts, the two
		// left become u0 and u1.
		Map<String, User> result = new HashMap<String, User>(10);
		
		int i=0;
		for(Map.Entry<String, User> entry:map.entrySet()){
			result.put("u"+i, entry.getValue());
			i++;
		}
		return result;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The text box width is known only after layout, so the popup is built here rather than in
		// onCreate, and rebuilt on each focus change unless it is on screen.
		super.onWindowFocusChanged(hasFocus);
		//初始化popuwindow，见initPopuWindow函数说明；显示中的popuwindow不重建
		if(this.selectPopupWindow == null || !this.selectPopupWindow.isShowing())
			this.initPopupWindow(this.editWifiName.getWidth());
	}
	/**
	 * 初始化Wifi列表PopuWindow
	 * @param width  popuWindow的宽度通常与当前控件宽度一致
	 */
	private void initPopupWindow(int width) {
		View popupView = getLayoutInflater().inflate(R.layout.options, null);	//用于显示PopuWindow的View
		listView = (ListView) popupView.findViewById(R.id.list);
		optionsAdapter = new OptionsAdapter();
		listView.setAdapter(optionsAdapter);
		
		// Focusable so it takes key and touch focus; with outside touches allowed and a background
		// set, a tap outside closes it.
		this.selectPopupWindow = new PopupWindow(popupView,width,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		selectPopupWindow.setOutsideTouchable(true);	//设置允许popuwindow外触摸
		selectPopupWindow.setBackgroundDrawable(new BitmapDrawable());	//设置背景
	}
	
	/**
	 * 显示出来
	 */
	public void popupWindowShowing() {
		// Drops the list just under the Wi-Fi name box, lifted 3 pixels.
		this.selectPopupWindow.showAsDropDown(this.editWifiName,0,-3);	//以Wifi名称文本框为锚点，设置X、Y轴的偏移量
	}
	
	/**
	 * 隐藏
	 */
	public void dismiss() {
		this.selectPopupWindow.dismiss();//隐藏窗口
	}
	
	/**
	 * The View argument is ignored.
	 */
	public void showWiflList(View view){
		popupWindowShowing();
	}
	
	/**
	 * OptionsAdapter
	 */
	private class OptionsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Reads the same wifiList the Handler removes from, so notifyDataSetChanged after a
			// removal keeps the count in step.
			return wifiList.size();
		}

		@Override
		public Object getItem(int position) {
			return wifiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * 自定义布局,显示子项各个控件 (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row views are reused through the ViewHolder tag, but both click listeners are reset
			// on every bind so they carry the current position.
			ViewHolder holder = null;
		    if (convertView == null) {
		    	holder = new ViewHolder();
		    	convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.option_item, null);
		    	holder.textView = (TextView) convertView.findViewById(R.id.item_text);
		    	holder.imageView = (ImageView) convertView.findViewById(R.id.delImage);
		    	convertView.setTag(holder);
		    }else{
		    	holder = (ViewHolder) convertView.getTag();
		    }
		    CameraWifiInfo wifi = wifiList.get(position);
		    if(wifi != null)
		    	holder.textView.setText(wifi.getSsid());
		    
		    //选择Wifi
		    holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("selIndex", position);
					msg.setData(data);
					msg.what = 1;
					handler.sendMessage(msg);
				}
			});
		    //删除Wifi
		    holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("delIndex", position);
					msg.setData(data);
					msg.what = 2;
					handler.sendMessage(msg);
				}
			});
		    return convertView;
		}
		
		/*
		 * 内部类，缓存子项控件
		 */
		private class ViewHolder {
			TextView textView;		//Wifi名称
		    ImageView imageView;	//删除图标
		}
	}

	
	/**
	 * 新增用户
	 * @param view
	 */
	public void addUser(View view){
		LayoutInflater inflater = getLayoutInflater();  
        // Input is not checked here; saveUser validates it once the Handler receives message 4.
        final View layout = inflater.inflate(R.layout.user_dialog,  
        		(ViewGroup) findViewById(R.id.dialog));  
        
        new AlertDialog.Builder(WifiAndDnsActivity.this)  
            .setTitle("添加账号")  
            .setView(layout)  
            .setPositiveButton("确定",  new DialogInterface.OnClickListener() {   
                @Override  
                public void onClick(DialogInterface dialog, int which) {  
                	String username = ((EditText)layout.findViewById(R.id.username)).getText().toString();
                    String password = ((EditText)layout.findViewById(R.id.password)).getText().toString();
                	Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("username", username);
					data.putString("password", password);
					msg.setData(data);
					msg.what = 4;
                    handler.sendMessage(msg);
                }  
            })  
            .setNegativeButton("取消", null)  
            .show();
	}
	
	/**
	 * 用户Item点击事件监听类
	 */
	private class UserItemOnClickListener implements View.OnClickListener,View.OnLongClickListener{
		/**
		 * Suffix of this account's map key, sent back so edits and deletes hit the same entry.
		 */
		private Integer index;
		private User	user;
		public UserItemOnClickListener(Integer index, User user){
			this.index = index;
			this.user = user;
		}
		
		@Override
		public void onClick(View v) {
			LayoutInflater inflater = getLayoutInflater();  
	        final View layout = inflater.inflate(R.layout.user_dialog,  
	        		(ViewGroup) findViewById(R.id.dialog));
	        final EditText editUsername = (EditText)layout.findViewById(R.id.username);
	        final EditText editPassword = (EditText)layout.findViewById(R.id.password);
	        // Prefills the dialog with the current name and password.
	        editUsername.setText(user.getName());
	        editPassword.setText(user.getPassword());
	        new AlertDialog.Builder(WifiAndDnsActivity.this)  
	            .setIcon(R.drawable.alert_dialog_icon)  
	            .setTitle("编辑账号")  
	            .setView(layout)  
	            .setPositiveButton("确定",  new DialogInterface.OnClickListener() {   
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {  
	                	String username = editUsername.getText().toString();
	                    String password = editPassword.getText().toString();
	                	Message msg = new Message();
						Bundle data = new Bundle();
						data.putString("username", username);
						data.putString("password", password);
						data.putInt("index", index);
						msg.setData(data);
						msg.what = 5;
	                    handler.sendMessage(msg);  
	                }  
	            })  
	            .setNegativeButton("取消", null)  
	            .show();
		}

		@Override
		public boolean onLongClick(View arg0) {
			 new AlertDialog.Builder(WifiAndDnsActivity.this)  
		     .setIcon(R.drawable.alert_dialog_icon)  
		     .setTitle("确认")  
		     .setMessage("确定要删除吗？")  
		     .setPositiveButton("是", new DialogInterface.OnClickListener() {   
		     @Override  
		     public void onClick(DialogInterface dialog, int which) {  
		    	 Message msg = new Message();
		    	 Bundle data = new Bundle();
				 data.putInt("index", index);
				 msg.setData(data);
				 msg.what = 3;
		    	 handler.sendMessage(msg);
		     }  
		 })  
		 .setNegativeButton("否", null)  
		 .show();
			// Returning true consumes the long press so the tap listener does not also open the
			// edit dialog.
			return true;
		}
	}
	
	/**
	 * 删除用户
	 * @param index
	 */
	public void deleteUser(int index){
		// Removing the key leaves a gap, so the rows are cleared and the map renumbered before
		// they are rebuilt.
		if(users.containsKey("u"+index)){
			users.remove("u"+index);
		}
		userList.removeAllViews();
		users = sortUserList(users);
		createUserList();
	}
	
	/**
	 * 编辑用户
	 * @param username
	 * @param password
	 * @param index
	 */
	private void editUser(String username, String password, int index){
		// Changes the existing User in place; keys stay the same, so only the rows need redrawing.
		if(validationUsernameAndPassword(username, password)){
			User user = users.get("u"+index);
			user.setName(username);
			user.setPassword(password);
			userList.removeAllViews();
			createUserList();
		}
	}
	
	/**
	 * 保存用户
	 */
	private void saveUser(String username, String password){
		if(validationUsernameAndPassword(username, password)){
			// Scans u0..u9: the first missing key gets a new User, or the first present one with
			// an empty name is reused. Example: {u0:"a", u1:""} puts the new account in u1. If all
			// ten hold names nothing is added and no message is shown.
			for(int i=0; i<10; i++){
				User user = users.get("u"+i);
				if(!users.containsKey("u"+i)){
					user = new User();
					user.setName(username);
					user.setPassword(password);
					users.put("u"+i, user);
					break;
				}else{
					if(user.getName()==null || user.getName().equals("")){
						user.setName(username);
						user.setPassword(password);
						break;
					}
				}
			}
			userList.removeAllViews();
			createUserList();
		}
	}
	
	/**
	 * 验证用户名和密码
	 * @param username
	 * @param password
	 * @return
	 */
	private boolean validationUsernameAndPassword(String username, String password){
		// Accepts an 11-character string that starts with 1 and ends in nine digits; 13812345678
		// passes, 12812345678 fails at the second character.
		if(username == null || !username.matches("^1[3|4|5|8][0-9]\\d{8}$")){
			Toast.makeText(getApplicationContext(), "账号格式错误！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Password must be 6 to 11 characters with no whitespace, since matches() tests the whole
		// string against \S*. "abc 123" and "abc12" both fail.
		if(password == null || "".equals(password) || !password.matches("\\S*") || password.length() > 11 || password.length() < 6){
			Toast.makeText(getApplicationContext(), "密码格式错误！", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	* 保存
	*/
	public void save(){
		String cameraName = editCameraName.getText().toString();
		String wifiName = editWifiName.getText().toString();
		String wifiPass = editWifiPassword.getText().toString();
		String firstDns = editFirstDns.getText().toString();
		String reserveDns = editReserveDns.getText().toString();
		// An empty DNS field means the user kept the hinted value, so the stored one is reused.
		if(firstDns == null || "".equals(firstDns)){
			firstDns = camera.getDns1();
		}
		if(reserveDns == null || "".equals(reserveDns)){
			reserveDns = camera.getDns2();
		}
		
		this.camera.setWifiSSID(wifiName);
		this.camera.setWifiPass(wifiPass);
		this.camera.setName(cameraName);
		this.camera.setDns1(firstDns);
		this.camera.setDns2(reserveDns);
		this.camera.setUserList(users);
		// The Wi-Fi scan list is not sent back to the camera.
		this.camera.setWifiList(null);
		this.camera.setSn(gmGlobal.Instance().strCamera);
		
		Gson gson = new Gson();
		//发送修改设备信息请求
		StringBuffer params = new StringBuffer();
		// Payload is the camera string followed directly by the JSON, with no separator, encoded
		// in the platform default charset (UTF-8 on Android).
		params.append(gmGlobal.Instance().strCamera);
		params.append(gson.toJson(camera));
		final byte[] results = params.toString().getBytes();
		// Network I/O runs off the UI thread; the bytes are built beforehand so the thread reads
		// no views.
		new Thread() {
			@Override
			public void run() {
				final boolean ret = createSocket(results, (byte)21);
				// The socket is closed after each attempt, whether or not the send worked.
				SyncSocket.Close();
				// Toasts and finish() must run on the UI thread; the screen stays open after a
				// failure so the user can retry.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!ret){
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
							return;
						}
						Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();  
						finish();
					}
				});
			}
		}.start();
	}
	
	/**
	* 根据索引值查找用户
	* @param index  用户索引
	* @return 找到返回该用户，没找到返回null
	*/
	public User findByIndexUser(int index){
		return users.get("u"+index);
	}
	
	/**
	 * 创建socket
	 * @param content
	 * @param directive
	 * @return
	 */
	private boolean createSocket(byte[] content, byte directive){
		// Frame layout is one command byte, then ByteUtil.intToBytes of the content length, then
		// the content. With 100 content bytes and a four-byte length the frame is 105 bytes.
		boolean ret = SyncSocket.CreateSocket();

		//创建socket 成功 发送数据
		if(ret){
			byte[] lengths = ByteUtil.intToBytes(content.length);
			byte[] sendPackage = new byte[content.length +  lengths.length + 1];
			sendPackage[0] = directive; 			// 指令
			System.arraycopy(lengths, 0, sendPackage, 1, lengths.length);
			System.arraycopy(content, 0, sendPackage, lengths.length + 1, content.length);
			// Returns whether the send worked; a failed connect returns false and nothing is sent.
			ret = SyncSocket.SendBuffer(sendPackage);
		}
		
		return ret;
	}
}
