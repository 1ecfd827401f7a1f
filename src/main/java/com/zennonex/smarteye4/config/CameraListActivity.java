/*
 * Lists the server's cameras and lets the user open one camera's configuration. ThreadLogin
 * repeats a pass, then a 20-second sleep, while the activity runs: it logs in with command 6,
 * reads a length-prefixed camera list and posts the new list and a ListView rebuild to the main
 * thread. Tapping a row stores that camera in gmGlobal and sends its number with command 20 on a
 * separate socket. It then reads back a JSON reply and asks for a password that must match the
 * reply's pass before WifiAndDnsActivity opens with the JSON.
 */
package com.zennonex.smarteye4.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.zennonex.common.typeconverter.Convert;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.common.utils.NetUtil;
import com.zennonex.smarteye4.BaseActivity;
import com.zennonex.smarteye4.CommSocket;
import com.zennonex.smarteye4.CustomAdapter;
import com.zennonex.smarteye4.R;
import com.zennonex.smarteye4.config.model.Camera;
import com.zennonex.smarteye4.gmDialogs;
import com.zennonex.smarteye4.gmGlobal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraListActivity extends BaseActivity{

    /**
     * The back button, the error dialog and onDestroy clear this flag, and ThreadLogin checks it
     * before each pass and stops looping once it is false.
     */
    private boolean mIsRunning=true;
	/**
	 * onPause sets this flag and onResume clears it, so ThreadLogin skips fetching while the
	 * screen is hidden but keeps sleeping and looping.
	 */
	private boolean mIsPause=false;
	ListView listView;
	private CommSocket socket;
    /**
     * Only main-thread handler posts replace this list, so initObjects and the click listener,
     * which also run there, always see a complete list.
     */
    List<CameraInfo> listCamera=new ArrayList<CameraInfo>();
    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cameralist);
		
		mContext=this;
		mHandler = new Handler();
		this.findViewById(R.id.bn_helpback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsRunning=false;
				socket.close();
				finish();
			}
		});
		
		// runShowList rebuilds the list after each successful fetch, and runShowErr shows the
		// connection error.
		new ThreadLogin(mHandler,runShowList,runShowErr).start();
	}

    @Override
    protected void onDestroy()
    {
    	socket.close();
        super.onDestroy(); 
        mIsRunning=false;
    }
    
    @Override
    protected void onStop() 
    { 
        super.onStop(); 
    } 
    
    @Override
    protected void onPause() 
    { 
    	super.onPause(); 
    	mIsPause=true;
    } 
    
    @Override
    protected void onResume() 
    { 
    	super.onResume(); 
    	mIsPause=false;
    } 
    
	// 在线的摄像机排在前面
	Comparator<CameraInfo> comparator = new Comparator<CameraInfo>() {
         public int compare(CameraInfo s1,
                            CameraInfo s2)
         {
           if(s1.isOnline && !s2.isOnline)
        	   return -1;
           else if(s2.isOnline && !s1.isOnline)
        	   return 1;
           return 0;
         }
   };
	/**
	 * Sorts listCamera in place before building the adapter, so row positions match list indexes,
	 * which the click listener relies on.
	 */
	private void initObjects() {
		
		ListView listView=(ListView)findViewById(R.id.list);

 		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
 		
 		Collections.sort(listCamera, comparator);

		for (int i = 0; i < listCamera.size(); i++) {
			CameraInfo cam=listCamera.get(i);
        	Map<String, Object> map = new HashMap<String, Object>();
        	if(cam.isOnline)
        	{
        		// Online and offline rows differ only in icon here, because COLOR is white either
        		// way; OnItemLoad sets the title colour instead.
        		map.put("PIC", R.drawable.icon);
        		map.put("COLOR", R.color.white);
        	}
        	else
        	{
        		map.put("PIC", R.drawable.icon_offline);
        		map.put("COLOR", R.color.white);
        	}
			
			map.put("TITLE", cam.cameraName);
			map.put("ISONLINE", cam.isOnline);
			contents.add(map);
		}
		 
 		CustomAdapter adapter = new CustomAdapter(this, contents,
				 R.layout.listitem, new String[] { "PIC" ,"TITLE"},
				 new int[] {  R.id.iv_pic, R.id.tv_title  });

		
		
		adapter.setOnItemLoadListener(new CustomAdapter.OnItemLoadListener() {
			@Override
			public void OnItemLoad(int i, View v,  List<Map<String, Object>> list)
			{
				
				boolean isOnline;
 			 	// ISONLINE holds a Boolean, so its string form is "true" or "false".
 			 	if (list.get(i).get("ISONLINE").toString().toLowerCase().equals("true"))
 			 	{
 			 		isOnline=true;
                }
 			 	else
 			 	{
 			 		isOnline=false;
                }
 			
            	TextView tv1=  (TextView)v.findViewById(R.id.tv_title);
            	if(!isOnline)
            	{
            		tv1.setTextColor(getResources().getColor(R.color.gray));
            	}
            	else
            	{
            		tv1.setTextColor(getResources().getColor(R.color.white));
            	}
			}
		});  
		listView.setAdapter(adapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1,
    									int arg2, long arg3)
    		{
				// arg2 is the tapped row, which indexes listCamera in the order initObjects sorted
				// it.
				CameraInfo cameraInfo=listCamera.get(arg2);
				gmGlobal.Instance().strCamera=cameraInfo.no;
				gmGlobal.Instance().cameraOri=cameraInfo.ori;
				gmGlobal.Instance().strCameraName=cameraInfo.cameraName;
				
				final byte[] content=gmGlobal.Instance().strCamera.getBytes();
				new Thread() {
					@Override
					public void run() {
						final CommSocket socket=createSocket(content,(byte)20);
				
						boolean isRead=false;
				
						final byte[] PackageCmd = new byte[1];
						// The reply holds one command byte, then a 4-byte length read with
						// ByteUtil.readInt, then that many bytes of JSON; each read must return at
						// least one byte to count.
						int nRet = socket.readBuffer(PackageCmd);
						if (nRet >= 1) {
							final byte[] PackageSize = new byte[4];
							nRet = socket.readBuffer(PackageSize);
							if (nRet >= 1) {
								int nSize = ByteUtil.readInt(PackageSize, 0);
								final byte[] results = new byte[nSize];
								nRet = socket.readBuffer(results);
								if (nRet >= 1) {
									final String resultStr = new String(results);
									isRead=true;
	                     	
				                    socket.close();
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if(isFinishing())
												return;
											View textEntryView = LayoutInflater.from(CameraListActivity.this).inflate(R.layout.alert_dialog_text_entry, null);
							                final EditText password=(EditText) textEntryView.findViewById(R.id.password_value);
							
											new AlertDialog.Builder(CameraListActivity.this)
						                    .setIcon(R.drawable.alert_dialog_icon)
						                    .setTitle("连接摄像机")
						                    .setView(textEntryView)
						                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
						                        public void onClick(DialogInterface dialog, int which)
						                        {  
						                        	String pwd = password.getText().toString();
		                        	
						                        	Gson gson=new Gson();
						                        	// Gson parses the JSON only on confirm, and the
						                        	// typed text must equal the camera's pass exactly
						                        	// before the config screen opens with the raw reply
						                        	// as the "JSON" extra.
						                        	Camera camera=gson.fromJson(resultStr, Camera.class);
		                        	
						                        	if(camera.getPass().equals(pwd))
						                        	{
						                        		Toast.makeText(getApplicationContext(),"连接成功" , Toast.LENGTH_SHORT).show();

						                                Intent intent=new Intent(getApplicationContext(), WifiAndDnsActivity.class);
						                                intent.putExtra("JSON",resultStr);
						                                startActivity(intent);
						                        	}
						                        	else
						                        	{
						                        		Toast.makeText(getApplicationContext(),"密码输入错误" , Toast.LENGTH_SHORT).show();
						                        	}

													// Both the success and the wrong-password paths set
													// the window's soft input state to hidden once the
													// button is pressed.
													WindowManager.LayoutParams params = getWindow().getAttributes();
									
													getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
									
													params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
									
									
						                        }
						                    })
						                    .show();
										}
									});

								}
							}
							// isRead stays false when the length or body read fails, which shows
							// this toast; a failed command-byte read skips the toast and only
							// closes the socket.
							if (!isRead) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getApplicationContext(), "连接服务器读取数据错误",
											Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
				
						socket.close();
					}
				}.start();
    		}
		});    				
	}
	
	/**
	 * Connects with a 10-second timeout and, on success, sends the directive byte, the length
	 * bytes from ByteUtil.intToBytes, then the content. If intToBytes yields 4 bytes, a 6-byte
	 * camera number makes an 11-byte packet (1 + 4 + 6). The socket is returned even when connect
	 * fails.
	 */
	private CommSocket createSocket(byte[] content, byte directive) {
		CommSocket socket = new CommSocket(gmGlobal.Instance().serverIP,
				gmGlobal.Instance().serverPort);
		boolean ret = socket.connect(10000);
		if (ret) {
			// 包格式:命令字 + 4字节长度 + 内容
			byte[] lengths = ByteUtil.intToBytes(content.length);
			byte[] sendPackage = new byte[content.length + lengths.length + 1];
			sendPackage[0] = directive;
			System.arraycopy(lengths, 0, sendPackage, 1, lengths.length);
			System.arraycopy(content, 0, sendPackage, lengths.length + 1, content.length);
			socket.sendBuffer(sendPackage);
		}
		return socket;
	}
	
    private Runnable runShowList = new Runnable() {
        @Override
        public void run() {
        	initObjects();
        }
    };
    private Runnable runShowErr = new Runnable() {
        @Override
        public void run() {
			// Confirming the error dialog stops the fetch loop, closes the login socket and leaves
			// the screen.
			DialogInterface.OnClickListener oCL = new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface arg0, int arg1)
			    {
			    	mIsRunning=false;
			    	socket.close();
			    	finish();
			    }
			};
			if(!isFinishing())
			{
				gmDialogs.YesDlg(mContext, oCL, "无法连接服务器!");
			}
        }
    };
   
    private class ThreadLogin extends Thread {
		private Handler handler;
		private Runnable run;
		private Runnable runErr;
		
		public ThreadLogin(Handler handler,Runnable run,Runnable runErr)
		{
			this.handler = handler;
			this.run=run;
			this.runErr=runErr;
		}
		
		@Override 
		public void run() {
			// Each pass checks the network, logs in, reads the list, posts it and then sleeps; a
			// paused screen skips the work but not the sleep.
			while(mIsRunning){
				if(!mIsPause){
					final List<CameraInfo> list=new ArrayList<CameraInfo>();
					// A missing network only posts the error, and the pass still goes on to try
					// the connection below.
					if(!NetUtil.isNetworkConnected(CameraListActivity.this))
			        {
			        	handler.post(runErr);
			        }
					// A failed connect or length read returns from run, which ends the refresh
					// loop for this activity instance.
					if(!CreateSocket())
					{
						handler.post(runErr);
						return;
					}
					
					final byte[] lenBuff=new byte[4];
					if(socket.readBuffer(lenBuff)<1)
						
					{
						handler.post(runErr);
						return;
					}
					
					// The list body is preceded by its byte count as a 4-byte integer, and the
					// buffer is sized to exactly that count.
					int len=ByteUtil.readInt(lenBuff, 0);
					
				    final byte[] listBuff=new byte[len];
					socket.readBuffer(listBuff);
					
					// 每个摄像机以"|"分隔,字段以","分隔:编号,密码,名称,方向,在线
					String str=new String(listBuff);
					String[] strArr=str.split("\\|");
					int cameraCount=str.length()==0?0:strArr.length;// 没有摄像机时内容为空
					for(int i=0;i<cameraCount;i++)
					{
						CameraInfo temp=new CameraInfo();
						// For example, the entry "A1,pw,Door,90,1" gives number A1, name Door, ori
						// from Convert.toInteger("90") and online true; any last field other than
						// "1" means offline.
						String[] info=strArr[i].split(",");
						temp.no=info[0];
						temp.password=info[1];
						temp.cameraName=info[2];
						temp.ori=Convert.toInteger(info[3]);
						temp.isOnline=info[4].equals("1");
						list.add(temp);
					}
					
					
					socket.close();
		        	
					// 列表只在主线程中替换
					handler.post(new Runnable() {
						@Override
						public void run() {
							listCamera=list;
						}
					});
					// The handler runs posts in order, so this rebuild runs after the list swap
					// above and sees the new list.
					handler.post(run);
				}
				try {
                     sleep(20000);// 线程休眠20秒
                } catch (InterruptedException e) {
                      e.printStackTrace();
                }
			}
		}
		/**
		 * Sends the login packet: byte 0 holds command 6, bytes 1-4 the remaining length, bytes
		 * 5-8 the name length, then the name, a 4-byte password length and the password. A 5-byte
		 * name and an 8-byte password make a 26-byte packet (9 + 5 + 4 + 8) whose length field
		 * holds 21. Returns whether the connection was made.
		 */
		private boolean CreateSocket() {
			// The back button, the error dialog and onDestroy close this shared field.
			socket = new CommSocket(
					gmGlobal.Instance().serverIP,
					gmGlobal.Instance().serverPort);
			boolean ret = socket.connect(10000);
			if (ret) {
				String strUserName=gmGlobal.Instance().adminUser;
				byte[] byteName = strUserName.getBytes();
				String strUserPassword=gmGlobal.Instance().adminPassword;
				byte[] bytePassword =  strUserPassword.getBytes();
				
				byte[] sendPackage = new byte[9 + byteName.length + 4+bytePassword.length];
				
				sendPackage[0] = 6;
				ByteUtil.writeInt(sendPackage, sendPackage.length - 5, 1);// 包长度:sendPackage的长度减去长度字段和命令字
				ByteUtil.writeInt(sendPackage, byteName.length, 5);
				
				ByteUtil.writeString(sendPackage, byteName, 9, byteName.length);
				
				ByteUtil.writeInt(sendPackage, bytePassword.length,  byteName.length+ 9);
				ByteUtil.writeString(sendPackage, bytePassword, byteName.length +9 + 4, bytePassword.length);
				
				socket.sendBuffer(sendPackage);
			}
			return ret;
		}
		
		
    }

	@Override
	public void debugLog(String showString)
	{
	}
	
	class CameraInfo{
		String no;
		String password;
		int color;
		String cameraName;
		int ori;
		boolean isOnline;
	}
}
