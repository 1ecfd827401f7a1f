/*
 * Fetches the camera list from a server over a socket and shows it in a ListView, with online
 * cameras first. A background refresh loop started in onCreate launches a login thread when no
 * fetch is running, the activity is not paused and at least 20 seconds have passed since the last
 * successful fetch. onResume also starts a fetch right away after a pause. The login thread
 * connects, sends a credentials packet, reads a length-prefixed list, and posts the parsed cameras
 * to the UI thread, where InitObjects rebuilds the adapter. mIsRunning, mIsLoginEnd, isPause and
 * lastRefreshTime are shared between these threads and the UI thread.
 */
package com.zennonex.smarteye4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonex.common.typeconverter.Convert;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.common.utils.NetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 摄像头列表展示
public class ActCameraList2 extends BaseActivity {

	ListView listView;

	/**
	 * One record parsed from a comma-separated entry: fields 0 to 4 are no, password, cameraName,
	 * ori and an online flag where only "1" means online.
	 */
	class Camera {
		String no;
		String password;
		String cameraName;
		int ori;
		boolean isOnline;
	}

	List<Camera> listCamera = new ArrayList<Camera>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cameralist);
		Button bnBack = (Button) findViewById(R.id.bn_helpback);
		bnBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mIsRunning = false;
				socket.close();
				ActCameraList2.this.finish();
			}
		});

		listView = (ListView) findViewById(R.id.list);

		// lastRefreshTime starts at 0, so the loop starts a fetch on its first pass.
		new ThreadRefresh(mHandler, runShowList, runShowErr).start();
	}

	@Override
	public void debugLog(String showString) {
	}

	private CommSocket socket;
	private boolean mIsRunning = true;
	/**
	 * True while no login thread is mid-fetch; the refresh loop only starts a new fetch when it is
	 * set.
	 */
	private boolean mIsLoginEnd = true;
	private long lastRefreshTime = 0;

	private class ThreadLogin extends Thread {
		private ListView lv_camera;
		private Handler handler;
		private Runnable run;
		private Runnable runErr;

		public ThreadLogin(Handler handler, Runnable run, Runnable runErr) {
			this.handler = handler;
			this.run = run;
			this.runErr = runErr;
		}

		public void run() {
			// Locking on the activity means login threads run one at a time, so only one uses the
			// shared socket field.
			synchronized (ActCameraList2.this) {
				// Only the successful path at the end of this block sets the flag back to true.
				mIsLoginEnd = false;
				final List<Camera> cameras = new ArrayList<Camera>();

				if (NetUtil.isNetworkConnected(ActCameraList2.this) == false) {
					handler.post(runErr);
				}

				if (CreateSocket() == false) {
					handler.post(runErr);
				} else {
					// The reply starts with a 4-byte length, decoded by ByteUtil.readInt at offset
					// 0; a read returning fewer than 1 byte counts as failure.
					byte[] lenBuff = new byte[4];
					int byLen = socket.readBuffer(lenBuff);
					if (byLen < 1) {
						handler.post(runErr);
					} else {
						int len = ByteUtil.readInt(lenBuff, 0);
						byte[] listBuff = new byte[len];
						socket.readBuffer(listBuff);

						String strCameraList = new String(listBuff);
						// For example, "|A1,p,Door,0,1||B2,q,Yard,90,0" splits into "", "A1,...",
						// "", "B2,..."; the empty pieces are skipped, giving two cameras.
						String[] strCamera = strCameraList.split("\\|");
						int cameraCount = strCamera.length;
						for (int i = 0; i < cameraCount; i++) {
							if (strCamera[i].equals(""))
								continue;
							Camera temp = new Camera();
							String[] strObjs = strCamera[i].split(",");

							temp.no = strObjs[0];
							temp.password = strObjs[1];
							temp.cameraName = strObjs[2];
							temp.ori = Convert.toInteger(strObjs[3]);
							temp.isOnline = strObjs[4].equals("1");

							cameras.add(temp);
						}

						socket.close();
						// listCamera is replaced on the UI thread, so InitObjects and the click
						// handler read it from the same thread that assigns it.
						handler.post(new Runnable() {
							public void run() {
								listCamera = cameras;
								ThreadLogin.this.run.run();
							}
						});

						lastRefreshTime = System.currentTimeMillis();
						mIsLoginEnd = true;
					}
				}
			}
		}

		/**
		 * Packet layout: command byte 0x06, a 4-byte length of everything after the first 5 bytes,
		 * then the name length and name, then the password length and password. With a 5-byte name
		 * and a 4-byte password, count is 1+4+4+5+4+4=22. The body length is 17, the name goes at
		 * offset 9, the password length at 14 and the password at 18.
		 */
		private boolean CreateSocket() {
			socket = new CommSocket(gmGlobal.Instance().serverIP,
					gmGlobal.Instance().serverPort);
			boolean ret = socket.connect(10000);
			if (ret == true) {
				String strUserName = gmGlobal.Instance().adminUser;
				byte[] byteName = strUserName.getBytes();
				String strUserPassword = gmGlobal.Instance().adminPassword;
				byte[] bytePassword = strUserPassword.getBytes();

				int count = 1 + 4 + 4 + byteName.length + 4
						+ bytePassword.length;
				byte[] sendPackage = new byte[count];
				sendPackage[0] = 0x06;
				ByteUtil.writeInt(sendPackage, sendPackage.length - 5, 1);
				ByteUtil.writeInt(sendPackage, byteName.length, 5);
				ByteUtil.writeString(sendPackage, byteName, 9, byteName.length);
				ByteUtil.writeInt(sendPackage, bytePassword.length,
						9 + byteName.length);
				ByteUtil.writeString(sendPackage, bytePassword, 9 + 4
						+ byteName.length, bytePassword.length);

				socket.sendBuffer(sendPackage);
			}
			return ret;
		}
	}

	private Runnable runShowList = new Runnable() {
		public void run() {
			InitObjects();
		}
	};

	private Runnable runShowErr = new Runnable() {
		public void run() {
			DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int whichButton) {
					mIsRunning = false;
					socket.close();
					ActCameraList2.this.finish();
				}
			};

			// Skipped when the activity is already finishing, so no dialog opens on a closing
			// screen.
			if (!ActCameraList2.this.isFinishing()) {
				gmDialogs.YesDlg(ActCameraList2.this.mContext, yesClick, "无法连接服务器!");
			}
		}
	};

	@Override
	protected void onDestroy() {
		socket.close();
		super.onDestroy();
		mIsRunning = false;
	}

	protected void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
		// While isPause is set, the refresh loop starts no new fetches.
		isPause = true;
	}

	protected void onResume() {
		super.onResume();

		// Only a resume that follows onPause starts this immediate fetch; clearing isPause also
		// lets the refresh loop resume its timed checks.
		if (isPause) {
			new ThreadLogin(mHandler, runShowList, runShowErr).start();
			isPause = false;
		}
	}

	/**
	 * Puts online cameras before offline ones; ties return 0, and Collections.sort is stable, so
	 * the server order is kept within each group.
	 */
	Comparator<Camera> comparator = new Comparator<Camera>() {
		public int compare(Camera s1, Camera s2) {
			if (s1.isOnline && !s2.isOnline) {
				return -1;
			} else if (s2.isOnline && !s1.isOnline) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	private class ThreadRefresh extends Thread {
		private Handler handler;
		private Runnable run;
		private Runnable runErr;

		public ThreadRefresh(Handler handler, Runnable run, Runnable runErr) {
			this.handler = handler;
			this.run = run;
			this.runErr = runErr;
		}

		public void run() {
			while (mIsRunning) {
				if (!isPause && mIsLoginEnd) {
					// After starting a fetch the loop sleeps 20 seconds, then another 2, before
					// checking again.
					if (System.currentTimeMillis() - lastRefreshTime >= 20000) {
						new ThreadLogin(handler, run, runErr).start();

						try {
							sleep(20000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void InitObjects() {
		List<Map<String, Object>> cus_list = new ArrayList<Map<String, Object>>();

		// The sort is done in place because the click handler looks up listCamera by list
		// position, which must match the adapter's order.
		Collections.sort(listCamera, comparator);
		for (int i = 0; i < listCamera.size(); i++) {
			Camera cam = listCamera.get(i);

			Map<String, Object> map = new HashMap<String, Object>();

			if (cam.isOnline) {
				map.put("PIC", R.drawable.icon);
			} else {
				map.put("PIC", R.drawable.icon_offline);
			}

			map.put("TITLE", cam.cameraName);
			map.put("ISONLINE", cam.isOnline);

			cus_list.add(map);
		}

		CustomAdapter adapter = new CustomAdapter(this, cus_list,
				R.layout.listitem, new String[] { "PIC", "TITLE" }, new int[] {
						R.id.iv_pic, R.id.tv_title });
		adapter.setOnItemLoadListener(new CustomAdapter.OnItemLoadListener() {
			@Override
			public void OnItemLoad(int position, View convertView,
					List<Map<String, Object>> adapterList) {
				// ISONLINE was stored as a Boolean, so its string form "true" or "false" is
				// compared to recover it.
				boolean isOnline = adapterList.get(position).get("ISONLINE")
						.toString().toLowerCase().equals("true") ? true : false;
				debugLog(adapterList.get(position).get("TITLE").toString() + ","
						+ adapterList.get(position).get("ISONLINE").toString()
						+ "," + isOnline);

				TextView tv1 = (TextView) convertView
						.findViewById(R.id.tv_title);

				if (!isOnline) {
					tv1.setTextColor(getResources().getColor(R.color.gray));
				} else {
					tv1.setTextColor(getResources().getColor(R.color.white));
				}
			}
		});

		listView.setAdapter(adapter);

		// 监听点击动作
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// An empty list means there is no camera to look up for the clicked position.
				if (listCamera.size() > 0) {
					Camera cam = listCamera.get(arg2);

					// Stored in gmGlobal before launching, so the next screen can read the
					// selected camera's number and ori.
					gmGlobal.Instance().strCamera = cam.no;
					gmGlobal.Instance().cameraOri = cam.ori;

					// Offline cameras are shown greyed out, and clicking them does nothing.
					if (cam.isOnline) {
						Intent serverIntent = new Intent(
								ActCameraList2.this.mContext,
								ActRePlayDate.class);
						serverIntent.putExtra("sn", cam.no).putExtra("pass", cam.password).putExtra("cameraName", cam.cameraName).putExtra("ip", gmGlobal.Instance().serverIP);
						startActivityForResult(serverIntent, 1);

						// The list socket is closed once the replay screen is launched.
						socket.close();
					}
				}
			}
		});
	}
}
