/*
 * Shows the user's cameras as a grid with online and offline counts, a keyword filter, group tiles
 * that open into their group, and a long-press menu of actions for each camera. On creation a
 * background thread logs in to the server as admin and as each stored access account, rewrites the
 * local camera records from the replies, and then starts LoadCamera to fetch online status.
 * CameraListener takes that status reply, stores it, may run a second pass against serverIP2, and
 * finally calls showList(boolean). That method posts ACTION_UPDATESTATUS to mHandler, so
 * listCamera is reloaded and the grid is rebuilt on the UI thread. The static id holds the
 * long-pressed camera between the long-click listener, the context menu and the menu item handler.
 */
package com.zennonex.smarteye4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennonex.common.utils.FileUtil;
import com.zennonex.common.utils.StringUtil;
import com.zennonex.common.utils.SysUtil;
import com.zennonex.common.view.XListView.XGridView;
import com.zennonex.smarteye4.config.SetMenuActivity;
import com.zennonex.smarteye4.list.BoAccessLogin;
import com.zennonex.smarteye4.list.model.AccessLogin;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActCameraList extends BaseActivity implements XGridView.IXListViewListener {
	Button btn_add, btn_back, btn_config;
	XGridView gv_camList;
	private LinearLayout head;
	private CustomAdapter adapter;
	/**
	 * Set by showList(boolean) when a status round ends; onNewIntent starts a new round only when
	 * at least 20000 ms have passed since then.
	 */
	private long lastRefreshTime = 0;
	/**
	 * Set only by onRefresh; showList(boolean) uses it to keep the pull-to-refresh spinner visible
	 * for at least 3000 ms.
	 */
	private long refreshTime = 0;
	private PopupWindow logoutWin = null;
	/**
	 * Reassigned from boCamera in many places; while showList runs it holds the ungrouped or
	 * group-filtered cameras being turned into rows.
	 */
	private List<CameraCache> listCamera = new ArrayList<CameraCache>();
	/**
	 * Static, so the count survives new instances of the activity; it is incremented on every
	 * handler message and copied into start.
	 */
	private static int refreshCnt = 0;
	private int start = 0;
	/**
	 * Set when a camera is opened for playback; onResume consumes it once to launch ActLoading.
	 */
	private boolean playing = false;
	/**
	 * An empty groupName means the top level, which shows group tiles plus ungrouped cameras; a
	 * non-empty value means the grid is inside that group. keyWord is the live search text.
	 */
	private String groupName = "", keyWord = "";
	/**
	 * Number of group tiles at the head of contents; long-presses on positions below it are
	 * ignored.
	 */
	private int groupCount = 0;
	/**
	 * Carries the username picked in the logout popup into the confirm listener, which clears it
	 * after use.
	 */
	public static String logoutUser = "";
	private Animation mShowAction = null, mHiddenAction = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the cached list before any layout or network work, so the activity starts from
		// local data.
		listCamera = boCamera.getUniqueList();
		canBroadcastFinish = false;
		setContentView(R.layout.act_cameralocallist);
		gv_camList = (XGridView) findViewById(R.id.gv_camList);
		btn_add = (Button) findViewById(R.id.btn_add);
		btn_add.setOnClickListener(clickListener);
		btn_config = (Button) findViewById(R.id.btn_config);
		btn_config.setOnClickListener(clickListener);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(clickListener);

		mShowAction = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
		mHiddenAction = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_out);
		LinearLayout status = (LinearLayout) findViewById(R.id.cameralist_status);
		status.setOnClickListener(clickListener);
		ImageView cancel = (ImageView) findViewById(R.id.cameralist_cancel);
		cancel.setOnClickListener(clickListener);
		EditText edit = (EditText) findViewById(R.id.cameralist_edit);
		// Every edit to the search field re-filters the grid by calling showList with the new
		// text.
		edit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				keyWord = s.toString();
				showList();
			}
		});
		gv_camList.setPullRefreshEnable(true);
		gv_camList.setXListViewListener(this);
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The TelephonyManager device ID is stored as the push token before any server call is
		// made.
		PushUtil.PUSH_TOKEN = mTelephonyMgr.getDeviceId();

		// The handler must exist before ThreadOnLoad starts, because the status callback ends by
		// posting to mHandler through showList(boolean).
		initHandler();
		checkDemo();
		new ThreadOnLoad().start();
		head = (LinearLayout) findViewById(R.id.head);
		AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Moves the grid's pull-to-refresh header into the fixed head layout so it shows above the
		// grid.
		head.addView(gv_camList.getHeaderView(), p);
	}

	/**
	 * Stops both the refresh and the load-more indicators and stamps the current time, formatted
	 * to the minute, as the last refresh text.
	 */
	private void onLoad() {
		gv_camList.stopRefresh();
		gv_camList.stopLoadMore();
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String date = format.format(new Date());
		gv_camList.setRefreshTime(date);
	}

	@Override
	public void onRefresh() {
		refreshTime = System.currentTimeMillis();
		listCamera = boCamera.getUniqueList();
		new LoadCamera(new CameraListener(true), listCamera, true);
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Swaps the status bar and the search bar with slide animations. Showing the search bar
	 * refills the field with keyWord; setText fires the TextWatcher, so the grid is rebuilt with
	 * that text.
	 */
	private void showSearch(boolean show) {
		LinearLayout status = (LinearLayout) findViewById(R.id.cameralist_status);
		LinearLayout search = (LinearLayout) findViewById(R.id.cameralist_search);
		if (show) {
			status.setVisibility(View.GONE);
			status.startAnimation(mHiddenAction);
			search.setVisibility(View.VISIBLE);
			search.startAnimation(mShowAction);
			EditText edit = (EditText) findViewById(R.id.cameralist_edit);
			edit.setText(keyWord);
		} else {
			status.setVisibility(View.VISIBLE);
			status.startAnimation(mShowAction);
			search.setVisibility(View.GONE);
			search.startAnimation(mHiddenAction);
		}
	}

	private void setMenu() {
		Intent intent = new Intent(this, SetMenuActivity.class);
		// Request code 1 is matched in onActivityResult to rebuild the grid when settings return
		// result code 1.
		startActivityForResult(intent, 1);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				// Leaving a group through this button also clears the filter, unlike the hardware
				// back key, which keeps keyWord.
				groupName = "";
				keyWord = "";
				showList();
				break;
			case R.id.btn_add:
				SysUtil.goActivity(mContext, ActCameraEmpty.class);
				break;
			case R.id.btn_config:
				debugLog("SetMenuActivity start");
				setMenu();
				break;
			case R.id.cameralist_status:
				showSearch(true);
				break;
			case R.id.cameralist_cancel:
				showSearch(false);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 comes from the settings screen and request 2 from the rename screen (menu item
		// 9); a result code of 1 from either one rebuilds the grid.
		if (requestCode == 1) { // 设置界面
			if (resultCode == 1) {
				showList();
			}
		} else if (requestCode == 2) {
			if (resultCode == 1) {
				showList();
			}
		}
	}

	/**
	 * Both message codes are handled the same way: they reload the list, bump the counter, stop
	 * the indicators and rebuild.
	 */
	private static final int ACTION_UPDATESTATUS = 1;
	private static final int ACTION_SHOWLIST = 2;

	private void initHandler() {
		// Created on the UI thread in onCreate, the Handler binds to the main looper, so
		// handleMessage can touch views even when the message comes from a background callback.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				debugLog("msg.what:" + msg.what);
				switch (msg.what) {
				case ACTION_UPDATESTATUS:
					listCamera = boCamera.getUniqueList();
					refreshCnt++;
					start = refreshCnt;
					onLoad();
					showList();
					break;
				case ACTION_SHOWLIST:
					listCamera = boCamera.getUniqueList();
					refreshCnt++;
					start = refreshCnt;
					onLoad();
					showList();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * The activity is reused here. The grid is redrawn from local data at once, and a full status
	 * query runs only if the last round ended at least 20000 ms ago. lastRefreshTime starts at 0,
	 * so the check always passes before the first round has finished.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		debugLog("onNewIntent");
		listCamera = boCamera.getUniqueList();
		showList();
		if (System.currentTimeMillis() - lastRefreshTime >= 20000) {
			List<CameraCache> list = boCamera.getUniqueList();
			new LoadCamera(new CameraListener(true), list, true);
		}
	}

	/**
	 * Backing rows for the adapter, which is built over this same list object once; showList
	 * therefore clears and refills it in place instead of replacing it.
	 */
	List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
	boolean initList = false;

	/**
	 * Rebuilds contents from the local store. At the top level it adds one tile per group (group
	 * icon, group name as TITLE, a marker SN), followed by the ungrouped cameras matching keyWord.
	 * Inside a group it adds only that group's cameras that match keyWord. It also updates the red
	 * and green counters and the toolbar buttons.
	 */
	private void showList() {
		contents.clear();
		groupCount = 0;
		if (groupName.equals("")) {
			listCamera = boCamera.getGroupName();

			if (listCamera != null && listCamera.size() != 0) {
				groupCount = listCamera.size();
				for (int i = 0; i != listCamera.size(); ++i) {
					CameraCache cam = listCamera.get(i);
					Map<String, Object> map = new HashMap<String, Object>();
					String group = cam.getGroupName();
					map.put("ID", cam.getCameraID());
					map.put("PIC", R.drawable.group_icon);
					map.put("TITLE", group);
					// This marker SN is how the click handler tells a group tile from a camera.
					map.put("SN", "SMARTEYEGROUP");
					contents.add(map);
				}

			}
			// keyWord filters the cameras only; group tiles are listed whatever the search text
			// is.
			listCamera = boCamera.getNoGroupCamera(keyWord);
		} else {
			listCamera = boCamera.getCameraByGroup(groupName, keyWord);
		}

		// With no groups, no cameras and no search text, the code switches to the empty screen and
		// finishes. With search text present, an empty result keeps the grid so the user can edit
		// the query.
		if (contents.size() > 0 || listCamera.size() > 0 || !keyWord.equals("")) {
			int green = 0, red = 0;
			for (int i = 0; i < listCamera.size(); ++i) {
				CameraCache cam = listCamera.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
				String cameraName = cam.getCameraName();
				String sn = cam.getSn();
				String ip = cam.getIp();
				// The thumbnail is read from the app files directory as <sn>.jpg; when that file
				// is missing, the placeholder drawable is used.
				String path = mContext.getFilesDir().getPath() + "/";
				path += sn + ".jpg";
				File pic = new File(path);
				if (pic.isFile()) {
					map.put("PIC", path);
				} else {
					map.put("PIC", R.drawable.no_view);
				}
				// A null or empty camera name falls back to the serial number as the title.
				if (cameraName != null && !cameraName.equals("")) {
					map.put("TITLE", cameraName);
				} else {
					map.put("TITLE", sn);
				}

				int status = cam.getStatus();
				map.put("ID", cam.getCameraID());
				// Statuses 1 and 2 count as green and 0 as red; any other value gets no status
				// icon and is not counted. For example, statuses 1, 2, 0 and 3 give green 2 and
				// red 1.
				switch (status) {
				case 2:
				case 1:
					green++;
					map.put("STATUS", R.drawable.dot_green);
					break;
				case 0:
					red++;
					map.put("STATUS", R.drawable.dot_red);
					break;
				}
				map.put("SN", sn);
				map.put("IP", ip);
				contents.add(map);
			}
			TextView tvRed = (TextView) findViewById(R.id.cameralist_red);
			tvRed.setText(red + "");
			TextView tvGreen = (TextView) findViewById(R.id.cameralist_green);
			tvGreen.setText(green + "");
			// The adapter and both item listeners are created only on the first non-empty build;
			// later calls just notify the adapter of the refilled contents.
			if (!initList) {
				adapter = new CustomAdapter(this, contents,
						R.layout.imagelistitem, new String[] { "PIC", "TITLE",
								"ID", "STATUS", "SN", "IP" }, new int[] {
								R.id.iv_pic, R.id.tv_title, R.id.tv_id,
								R.id.iv_status, R.id.tv_sn, R.id.tv_ip });
				adapter.setImageSize(300, 300);
				gv_camList.setAdapter(adapter);
				gv_camList.setOnItemLongClickListener(itemLongClick);
				gv_camList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long id) {
						// A group tile opens that group and clears the search. A camera tile
						// merges its permissions first, and a "0" in the first position of the
						// merged string blocks playback with a toast.
						if (contents.size() != 0) {
							if (contents.get(index).get("SN")
									.equals("SMARTEYEGROUP")) {
								groupName = (String) contents.get(index).get(
										"TITLE");
								keyWord = "";
								showList();
							} else {
								int camid = (Integer) contents.get(index).get(
										"ID");
								CameraCache cam = searchCameraAuth(camid);
								debugLog("合并权限:" + cam.getAuth());
								if (StringUtil.toCharArray(cam.getAuth())[0]
										.equals("0")) {
									showToast(getString(R.string.text_nopower));
								} else {
									// Marks that playback was started, so onResume can react when
									// the user comes back.
									playing = true;
									Intent serverIntent = new Intent(mContext,
											ActPlaySoft.class);
									serverIntent.putExtra("sn", cam.getSn()
											.toUpperCase());
									serverIntent.putExtra("name",
											cam.getCameraName());
									serverIntent.putExtra("pass", cam.getPass());
									serverIntent.putExtra("ip", cam.getIp());
									serverIntent
											.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(serverIntent);
								}
							}
						}
					}
				});
				initList = true;
			}
			adapter.notifyDataSetChanged();
			// A long-press reaches the context menu only after itemLongClick has recorded the
			// camera id and returned false.
			registerForContextMenu(gv_camList);
			// The back button shows only inside a group; add and settings show only at the top
			// level.
			if (groupName.equals("")) {
				btn_back.setVisibility(View.GONE);
				btn_add.setVisibility(View.VISIBLE);
				btn_config.setVisibility(View.VISIBLE);
			} else {
				btn_back.setVisibility(View.VISIBLE);
				btn_add.setVisibility(View.GONE);
				btn_config.setVisibility(View.GONE);
			}
		} else {
			// Clears the task and opens the empty-camera screen in place of this one.
			SysUtil.goActivityAndClear(mContext, ActCameraEmpty.class);
			finish();
		}
	}

	/**
	 * Group tiles fill the first groupCount positions, and returning true for them consumes the
	 * long-press so no context menu opens. For a camera, the id is stored in the static field and
	 * false is returned, so the list goes on to show the context menu.
	 */
	AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (position < groupCount) {
				return true;
			} else {
				ActCameraList.id = (Integer) contents.get(position).get("ID");
			}
			return false;
		}
	};

	/**
	 * The camera that the context menu and its item handler act on; 0 means none has been chosen.
	 */
	public static int id = 0;

	/**
	 * Handles one status reply. mainsrv is true for the pass against serverIP and false for the
	 * fallback pass against serverIP2.
	 */
	class CameraListener implements PostListener {

		private boolean mainsrv = false;

		public CameraListener(boolean mainsrv) {
			this.mainsrv = mainsrv;
		}

		@Override
		public void setResult(String result) {
			// A null result skips parsing, but it still takes the same fallback-or-finish path as
			// a parsed reply.
			if (result == null) {
				// The second pass runs only after a primary pass, and only when serverIP2 is set
				// and differs from serverIP. It queries just the cameras getRedUniqueList returns.
				// Its listener has mainsrv false, so the chain stops after one fallback.
				if (mainsrv && !gmGlobal.Instance().serverIP2.isEmpty()
						&& !gmGlobal.Instance().serverIP2.equals(gmGlobal.Instance().serverIP)) {
					List<CameraCache> list = boCamera.getRedUniqueList();
					if (list.size() > 0) {
						new LoadCamera(new CameraListener(false), list, false);
					} else {
						showList(true);
					}
				} else {
					showList(true);
				}
			} else {
				try {
					JSONObject json = new JSONObject(result);
					if (json.getString("result").equals("success")) {
						JSONArray array = json.getJSONArray("cameras");
						if (array == null || array.length() == 0) {
							// 没有摄像头列表
						} else {
							// Each camera in the reply is tagged with the address of the server
							// that answered it.
							String ip = "";
							if (mainsrv) {
								ip = gmGlobal.Instance().serverIP;
							} else {
								ip = gmGlobal.Instance().serverIP2;
							}
							List<CameraCache> list = new ArrayList<CameraCache>();
							for (int k = 0; k != array.length(); ++k) {
								JSONObject obj = array.getJSONObject(k);
								String sn = obj.getString("sn");
								String name = obj.getString("cameraName");
								String online = obj.getString("online");
								CameraCache cam = new CameraCache();
								cam.setSn(sn);
								cam.setCameraName(name);
								// "online" is parsed as an integer status; a non-numeric value
								// throws, which skips the batch update for this whole reply.
								cam.setStatus(Integer.valueOf(online));
								cam.setIp(ip);
								list.add(cam);
							}
							boCamera.updateBatchTask(list);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mainsrv && !gmGlobal.Instance().serverIP2.isEmpty()
						&& !gmGlobal.Instance().serverIP2.equals(gmGlobal.Instance().serverIP)) {
					List<CameraCache> list = boCamera.getRedUniqueList();
					if (list.size() > 0) {
						new LoadCamera(new CameraListener(false), list, false);
					} else {
						showList(true);
					}
				} else {
					showList(true);
				}
			}
		}
	}

	/**
	 * Merges permissions across every local record with the same SN as the given camera. Each auth
	 * value is a digit string added as a decimal integer, so each digit position sums; digits 2 to
	 * 9 are then folded to 1, which gives a per-position OR. For example, "10100" plus "00110"
	 * makes 10210, which becomes "10110". Admin and camera rows count as "11111". Returns null
	 * when the id is not found.
	 */
	public CameraCache searchCameraAuth(int id) {
		CameraCache cam = boCamera.getById(id);
		if (cam != null) {
			List<CameraCache> list = boCamera.getListBySn(cam.getSn());
			int auth = 0;
			boolean isAdmin = false, isCamera = false, isAccess = false;
			for (int i = 0; i < list.size(); i++) {
				CameraCache temp = list.get(i);
				String tType = temp.getType();
				String tAuth = temp.getAuth();
				if (tType.equals("admin")) {
					tAuth = "11111";
					isAdmin = true;
				}
				if (tType.equals("camera")) {
					tAuth = "11111";
					isCamera = true;
				}
				if (tType.equals("access")) {
					isAccess = true;
				}
				if (tAuth != null && !tAuth.equals("")) {
					auth += Integer.parseInt(tAuth);
					// At i = 8, 18, 28 and so on, the running sum's digits are folded to 0 or 1
					// mid-loop, which limits how far each position grows.
					if ((i % 10) == 8) {
						String tempStr = auth + "";
						tempStr = tempStr.replaceAll("[2-9]", "1");
						auth = Integer.parseInt(tempStr);
					}
				}
			}
			// When records disagree, the type priority is admin, then access, then camera; with
			// none of these, the stored type is kept.
			if (isAdmin) {
				cam.setType("admin");
			} else {
				if (isAccess) {
					cam.setType("access");
				} else {
					if (isCamera) {
						cam.setType("camera");
					}
				}
			}
			String tempStr = auth + "";
			tempStr = tempStr.replaceAll("[2-9]", "1");
			// parseInt drops leading zeros, so "01100" becomes 1100; the result therefore passes
			// through StringUtil.fill with "0" and width 5 before being stored.
			tempStr = StringUtil.fill(tempStr, "0", 5);
			cam.setAuth(tempStr);
			return cam;
		}
		return null;
	}

	/**
	 * Builds the menu for the camera held in id. Item ids: 0 grant, 1 password, 2 delete, 3
	 * record, 4 alarm, 5 logout, 6 settings, 7 captures, 8 map, 9 rename. Camera and admin types
	 * always get record and alarm. Other types are gated by positions 1 and 4 of the merged auth;
	 * for example, "10001" hides record and shows alarm.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.operat_title));
		CameraCache cam = searchCameraAuth(id);
		String[] auths = StringUtil.toCharArray(cam.getAuth());
		debugLog("合并权限为：" + cam.getAuth());
		if (cam.getType().equals("camera") || cam.getType().equals("admin")) {
			menu.add(0, 3, 0, getString(R.string.operat_record));
			menu.add(0, 4, 0, getString(R.string.operat_alarm));
		} else {
			if (auths[1].equals("1")) {
				menu.add(0, 3, 0, getString(R.string.operat_record));
			}
			if (auths[4].equals("1")) {
				menu.add(0, 4, 0, getString(R.string.operat_alarm));
			}
		}
		// Settings, password and delete are only for camera or admin types; grant is only for
		// admin.
		if (cam.getType().equals("camera") || cam.getType().equals("admin")) {
			menu.add(0, 6, 0, getString(R.string.operat_set));
			if (cam.getType().equals("admin")) {
				menu.add(0, 0, 0, getString(R.string.operat_grant));
			}
			menu.add(0, 1, 0, getString(R.string.operat_pass));
			menu.add(0, 2, 0, getString(R.string.operat_delete));
		}
		menu.add(0, 7, 0, getString(R.string.operat_capture));
		menu.add(0, 9, 0, getString(R.string.operat_name));
		// Logging out of a shared account is offered only for access-type cameras.
		if (cam.getType().equals("access")) {
			menu.add(0, 5, 0, getString(R.string.operat_loginout));
		}
		// The map entry depends on the first five characters of the SN, so the SN must be at least
		// five characters long.
		if (cam.getSn().substring(0,5).equals("SC436")) { 
				menu.add(0, 8, 0, getString(R.string.operat_map));
		}
	}

	/**
	 * Every case acts on the static id set by the long-press. Most cases return false; delete, and
	 * logout when there are no users, return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		switch (aItem.getItemId()) {
		case 0:
			Intent intent = new Intent(mContext, ActAccessAuth.class);
			intent.putExtra("cameraID", id);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		case 1:
			if (id != 0) {
				Intent intent1 = new Intent(mContext, ActCameraAdd.class);
				intent1.putExtra("cameraID", id);
				intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent1);
			}
			break;
		// Asks for confirmation first. On yes it re-reads the camera and checks whether any record
		// for the SN is admin. On the admin path it deletes on the server, and only on success
		// removes the thumbnail and the local admin records. On the non-admin path it removes the
		// local data only. client is connected before either path and closed in each branch.
		case 2:
			if (id != 0) {
				CameraCache cam = boCamera.getById(ActCameraList.id);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CameraCache cam = boCamera.getById(id);
						List<CameraCache> list = boCamera.getListBySn(cam
								.getSn());
						boolean isAdmin = false;
						for (int i = 0; i < list.size(); i++) {
							CameraCache temp = list.get(i);
							if (temp.getType().equals("admin")) {
								isAdmin = true;
							}
						}
						client.connect();
						if (isAdmin) {
							if (!client.delCamera(cam.getSn())) {
								showToast(getString(R.string.text_nopower));
								client.close();
							} else {
								try {
									FileUtil.del(mContext.getFilesDir()
											.getPath()
											+ "/"
											+ cam.getSn()
											+ ".jpg");
								} catch (IOException e) {
									e.printStackTrace();
								}
								boCamera.delBySnForAdmin(cam.getSn());
								listCamera = boCamera.getUniqueList();
								showList();
								showToast(getString(R.string.delete_success));
								client.close();
							}
						} else {
							try {
								FileUtil.del(mContext.getFilesDir().getPath()
										+ "/" + cam.getSn() + ".jpg");
							} catch (IOException e) {
								e.printStackTrace();
							}
							boCamera.delBySnForCamera(cam.getSn());
							listCamera = boCamera.getUniqueList();
							showList();
							showToast(getString(R.string.delete_success));
							client.close();
						}
					}
				};
				// The dialog text names the camera, or its SN when the name is empty.
				String s = cam.getCameraName();
				if (s == null || s.equals("")) {
					s = cam.getSn();
				}
				gmDialogs.YesNoDlg(mContext, listener,
						String.format(getString(R.string.delete_access), s),
						getString(R.string.text_yes), getString(R.string.text_no));
			}
			return true;
		case 3:
			CameraCache cam = boCamera.getById(id);
			Intent serverIntent = new Intent(mContext, ActRePlayType.class);
			serverIntent.putExtra("sn", cam.getSn());
			serverIntent.putExtra("name", cam.getCameraName());
			serverIntent.putExtra("pass", cam.getPass());
			serverIntent.putExtra("ip", cam.getIp());
			startActivity(serverIntent);
			break;
		case 4:
			cam = boCamera.getById(id);
			Intent serverIntent1 = new Intent(mContext, ActAlarm.class);
			serverIntent1.putExtra("sn", cam.getSn());
			serverIntent1.putExtra("name", cam.getCameraName());
			serverIntent1.putExtra("pass", cam.getPass());
			serverIntent1.putExtra("ip", cam.getIp());
			startActivity(serverIntent1);
			break;
		// Builds a popup with one button per distinct username that has a record for this SN,
		// skipping empty usernames. Each button's tag carries its username to the click handler.
		case 5:
			if (id != 0) {
				CameraCache cam1 = boCamera.getById(id);
				View mainView = getLayoutInflater().inflate(
						R.layout.dlg_accesslogout, null);
				final ListView lv_logout = (ListView) mainView
						.findViewById(R.id.lv_logout);
				List<CameraCache> list = boCamera.getListBySnForUsername(cam1
						.getSn());
				if (list != null && list.size() > 0) {
					List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
					for (int i = 0; i < list.size(); i++) {
						CameraCache temp = list.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						if (!temp.getUsername().equals("")) {
							map.put("user", temp.getUsername());
							contents.add(map);
						}
					}
					CustomAdapter userAd = new CustomAdapter(this, contents,
							R.layout.dlg_accesslogout_item, new String[] {
									"user", }, new int[] { R.id.btn_logout });
					userAd.notifyDataSetChanged();
					userAd.setOnItemLoadListener(new CustomAdapter.OnItemLoadListener() {

						@SuppressLint("ShowToast")
						@SuppressWarnings("deprecation")
						@Override
						public void OnItemLoad(int i, View v,
								List<Map<String, Object>> list) {
							if (list.size() > 0) {
								Button btn_logout = (Button) v
										.findViewById(R.id.btn_logout);
								btn_logout.setText("注销 "
										+ list.get(i).get("user").toString());
								btn_logout.setTag(list.get(i).get("user")
										.toString());
								btn_logout
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {
												// Lists the names (or SNs) of all that user's
												// cameras, one per line, for the confirm dialog. On
												// yes, the user's camera records and stored login
												// are deleted and ACTION_SHOWLIST rebuilds the grid.
												String username = view.getTag()
														.toString();
												List<CameraCache> list = boCamera
														.getListByUsername(username);
												String str = "";
												for (int i = 0; i < list.size(); i++) {
													CameraCache temp = list
															.get(i);
													String t_cameraname = temp
															.getCameraName();
													if (t_cameraname.equals("")) {
														t_cameraname = temp
																.getSn();
													}
													str += t_cameraname + "\n";
												}
												// Removes the trailing newline; this requires at
												// least one camera for the user, since an empty str
												// makes substring(0, -1) throw.
												str = str.substring(0,
														str.length() - 1);
												DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int i) {
														boCamera.delByUsername(logoutUser);
														BoAccessLogin boAccess = new BoAccessLogin(
																mContext);
														boAccess.del(logoutUser);
														logoutUser = "";
														Message msg = Message
																.obtain();
														msg.what = ACTION_SHOWLIST;
														mHandler.sendMessage(msg);
														dialog.dismiss();
													}
												};
												// Set before the dialog opens, because the yes
												// listener reads the shared static field, not the
												// local variable.
												logoutUser = username;
												gmDialogs.YesNoDlg(
																mContext,
																yesListener,
																String.format(
																		getString(R.string.loginout_text),
																		str),
																String.format(
																		getString(R.string.loginout_title),
																		username),
																getString(R.string.text_ok),
																getString(R.string.text_cancel));
												// The popup closes as soon as the confirm dialog
												// appears, whichever answer is later chosen.
												logoutWin.dismiss();
											}
										});
							}
						}
					});
					lv_logout.setAdapter(userAd);
					// A full-screen, focusable popup. Any touch on its content dismisses it, and
					// so does the first press of back or menu (repeat count 0, key down).
					logoutWin = new PopupWindow(mainView,
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT, true);
					logoutWin.showAtLocation((View) findViewById(R.id.ll_main),
							Gravity.CENTER, 0, 0);
					logoutWin.setAnimationStyle(R.anim.popup_window);
					logoutWin.setFocusable(true);
					logoutWin.setTouchable(true);
					logoutWin.setOutsideTouchable(true);
					logoutWin.setBackgroundDrawable(new BitmapDrawable(
							getResources(), (Bitmap) null));
					logoutWin.showAsDropDown(mainView);
					logoutWin.getContentView().setFocusableInTouchMode(true);
					logoutWin.getContentView().setFocusable(true);
					logoutWin.setAnimationStyle(R.style.PopupAnimation);
					logoutWin.getContentView().setOnTouchListener(
							new View.OnTouchListener() {
								public boolean onTouch(View view,
										MotionEvent motionEvent) {
									if (logoutWin != null)
										logoutWin.dismiss();
									return false;
								}
							});
					logoutWin.getContentView().setOnKeyListener(
							new View.OnKeyListener() {
								@Override
								public boolean onKey(View view, int keyCode,
										KeyEvent event) {
									if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
											&& event.getRepeatCount() == 0
											&& event.getAction() == KeyEvent.ACTION_DOWN) {
										if (logoutWin != null) {
											logoutWin.dismiss();
										}
										return true;
									}
									return false;
								}
							});

					logoutWin.update();
				} else {
					// With no users to log out, no popup is shown.
					return true;
				}
			}
			break;
		case 6:
			cam = boCamera.getById(id);
			Intent serverIntent2 = new Intent(mContext, ActCameraSet.class);
			serverIntent2.putExtra("sn", cam.getSn());
			serverIntent2.putExtra("pass", cam.getPass());
			serverIntent2.putExtra("name", cam.getCameraName());
			startActivity(serverIntent2);
			break;
		case 7:
			cam = boCamera.getById(id);
			Intent serverIntent3 = new Intent(mContext, ActCaptureList.class);
			serverIntent3.putExtra("sn", cam.getSn());
			serverIntent3.putExtra("pass", cam.getPass());
			serverIntent3.putExtra("name", cam.getCameraName());
			startActivity(serverIntent3);
			break;
		case 8:
			cam = boCamera.getById(id);
			Intent serverIntent4 = new Intent(mContext, ActMap.class);
			serverIntent4.putExtra("sn", cam.getSn());
			serverIntent4.putExtra("pass", cam.getPass());
			serverIntent4.putExtra("name", cam.getCameraName());
			serverIntent4.putExtra("ip", cam.getIp());
			startActivity(serverIntent4);
			break;
		case 9:
			cam = boCamera.getById(id);
			Intent serverIntent5 = new Intent(mContext, ActName.class);
			serverIntent5.putExtra("sn", cam.getSn());
			serverIntent5.putExtra("name", cam.getCameraName());
			// Request code 2 makes onActivityResult rebuild the grid when rename returns 1.
			startActivityForResult(serverIntent5, 2);
			break;
		default:
			return super.onContextItemSelected(aItem);
		}
		return false;
	}

	/**
	 * Runs the logins off the UI thread. The network check runs only if there is an admin login or
	 * at least one stored access account.
	 */
	private class ThreadOnLoad extends Thread {
		public void run() {
			showLoading();
			Log.e("santi", "start login");
			List<AccessLogin> accessList = boAccess.getList();
			if (gmGlobal.Instance().isAdmin || accessList.size() > 0) {
				checkNetWork();
			}
			if (gmGlobal.Instance().isAdmin) {
				// Posts the encoded admin credentials, reads the reply in 2048-char chunks,
				// decodes it and parses it as JSON. Each returned camera becomes an admin record
				// with an empty name, its pass and an optional groupName.
				String url = gmGlobal.Instance().getPostUrl(true);
				url += "adminlogin_group.php";
				try {
					JSONObject json = new JSONObject();
					json.put("adminName", gmGlobal.Instance().adminUser);
					json.put("adminPass", gmGlobal.Instance().adminPassword);
					json.put("device", "ANDROID");
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()),
							HTTP.UTF_8);
					post.setEntity(se);
					HttpResponse resp = client.execute(post);
					HttpEntity entity = resp.getEntity();
					InputStreamReader isr = new InputStreamReader(
							entity.getContent(), HTTP.UTF_8);
					StringBuffer sb = new StringBuffer();
					char c[] = new char[2048];
					int len = isr.read(c);
					while (len > 0) {
						sb.append(c, 0, len);
						len = isr.read(c);
					}
					String content = CodeUtil.getDecoderString(sb.toString());
					isr.close();
					JSONObject result = new JSONObject(content);
					// Local admin records are deleted before the result is checked, so a parsed
					// non-success reply leaves none. A failed request or a parse error skips the
					// delete and keeps the old records.
					boCamera.delForAdmin();
					if (result.getString("result").equals("success")) {
						JSONArray array = result.getJSONArray("cameras");
						if (array == null || array.length() == 0) {
							// 没有摄像头列表
						} else {
							List<CameraCache> list = new ArrayList<CameraCache>();
							for (int k = 0; k != array.length(); ++k) {
								JSONObject obj = array.getJSONObject(k);
								String sn = obj.getString("sn");
								String pass = obj.getString("pass");
								String group = "";
								if (obj.has("groupName")) {
									group = obj.getString("groupName");
								}
								CameraCache cam = new CameraCache();
								cam.setCameraName("");
								cam.setSn(sn);
								cam.setPass(pass);
								cam.setType("admin");
								cam.setGroupName(group);
								list.add(cam);
							}
							boCamera.addBatchTask(list);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// One request covers all stored access accounts. Each account's local records are
			// deleted before the result is checked. Successful entries add access records whose
			// auth is the camera's opt string.
			if (accessList.size() > 0) {
				String url = gmGlobal.Instance().getPostUrl(true);
				url += "accesslogin_group.php";
				try {
					JSONArray list = new JSONArray();
					for (int i = 0; i < accessList.size(); i++) {
						AccessLogin temp = accessList.get(i);
						JSONObject obj = new JSONObject();
						obj.put("accessName", temp.getUsername());
						obj.put("accessPass", temp.getPassword());
						list.put(obj);
					}
					JSONObject json = new JSONObject();
					json.put("list", list);
					json.put("device", "ANDROID");
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(CodeUtil.getEncoderString(json.toString()),
							HTTP.UTF_8);
					post.setEntity(se);
					HttpResponse resp = client.execute(post);
					HttpEntity entity = resp.getEntity();
					InputStreamReader isr = new InputStreamReader(
							entity.getContent(), HTTP.UTF_8);
					StringBuffer sb = new StringBuffer();
					char c[] = new char[2048];
					int len = isr.read(c);
					while (len > 0) {
						sb.append(c, 0, len);
						len = isr.read(c);
					}
					String content = CodeUtil.getDecoderString(sb.toString());
					isr.close();
					JSONObject result = new JSONObject(content);
					for (int i = 0; i < accessList.size(); i++)
						boCamera.delByUsername(accessList.get(i).getUsername());
					if (result.getString("result").equals("success")) {
						list = result.getJSONArray("list");
						if (list == null || list.length() == 0) {
							// 没有分享用户
						} else {
							for (int m = 0; m != list.length(); ++m) {
								JSONObject access = list.getJSONObject(m);
								if (access.getString("result").equals("success")) {
									String account = access.getString("access");
									JSONArray array = access
											.getJSONArray("cameras");
									if (array == null || array.length() == 0) {
										// 没有摄像头列表
									} else {
										List<CameraCache> arr = new ArrayList<CameraCache>();
										for (int k = 0; k != array.length(); ++k) {
											JSONObject obj = array
													.getJSONObject(k);
											String sn = obj.getString("sn");
											String pass = obj
													.getString("pass");
											String opt = obj.getString("opt");
											// groupName is required here; a missing key throws,
											// abandoning the rest of the reply after the
											// deletions.
											String group = obj
													.getString("groupName");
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
										boCamera.addBatchTask(arr);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// After both logins, an empty store sends the user to the empty screen on the UI
			// thread; otherwise the status query starts against the primary server.
			List<CameraCache> list = boCamera.getUniqueList();
			if (list.size() == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						SysUtil.goActivityAndClear(mContext,
								ActCameraEmpty.class);
						finish();
					}
				});
			} else {
				new LoadCamera(new CameraListener(true), list, true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isPause makes the next onResume rebuild the grid.
		isPause = true;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		debugLog("onResume");
		// Returning from playback launches ActLoading once with "language" set to true.
		if (playing) {
			playing = false;
			Intent intent = new Intent(this, ActLoading.class);
			intent.putExtra("language", true);
			startActivity(intent);
		}
		// The alarm URLs are rebuilt from the current serverIP on port 8000 on every resume.
		gmGlobal.Instance().ALARM_PIC_URL = "http://" + gmGlobal.Instance().serverIP + ":8000/";  
		gmGlobal.Instance().URL_ADDRESS = "http://" + gmGlobal.Instance().serverIP + ":8000/SC226-ALARM/";  
		checkDemo();
		if (isPause) {
			showList();
			isPause = false;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back inside a group returns to the top level and keeps keyWord; back at the top
			// level asks to exit.
			if (!groupName.equals("")) {
				groupName = "";
				showList();
			} else {
				exitSystem();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Finishes the activity only after the user confirms in the yes/no dialog.
	 */
	protected void exitSystem() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		};
		gmDialogs.YesNoDlg(mContext, listener, getString(R.string.text_exit),
				getString(R.string.text_yes), getString(R.string.text_no));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Hides the soft keyboard on every touch, before the touch is dispatched normally.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = getCurrentFocus();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reached only by touches that no view consumed. It closes the logout popup, then returns the
	 * result of hiding the keyboard when a view has focus.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (logoutWin != null) {
			logoutWin.dismiss();
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return super.onTouchEvent(event);
		} else {
			View view = getCurrentFocus();
			if (view == null) {
				return super.onTouchEvent(event);
			}
			return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Ends a status round. If less than 3000 ms have passed since refreshTime, it sleeps for the
	 * rest of that time; for example, a refresh finishing after 1200 ms sleeps 1800 ms.
	 * refreshTime starts at 0, so rounds not started by a pull never sleep. It then posts the
	 * rebuild to the UI thread.
	 */
	private void showList(boolean refresh) {
		lastRefreshTime = System.currentTimeMillis();
		long time = lastRefreshTime - refreshTime;
		if (time < 3000) {
			try {
				Thread.sleep(3000 - (lastRefreshTime - refreshTime));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				hideLoading();
				gv_camList.stopRefresh();
			}
		});
		Message msg = new Message();
		msg.what = ACTION_UPDATESTATUS;
		mHandler.sendMessage(msg);
	}

	/**
	 * Reads the "demologin" date (yyyy-MM-dd). When more than 5 whole days have passed, it removes
	 * that fixed demo account's camera records and stored login and clears the preference, so this
	 * runs once. An elapsed 5 days 23 hours truncates to 5 and keeps the account; an empty value
	 * does nothing.
	 */
	private void checkDemo() {
		SharedPreferences sp = getSharedPreferences("config",
				Activity.MODE_PRIVATE);
		String demo = sp.getString("demologin", "");
		if (demo != null && demo.equals("")) {
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date;
				date = sdf.parse(demo);

				Date cur = new Date();
				long days = (cur.getTime() - date.getTime()) / 1000 / 3600
						/ 24;
				if (days > 5) {
					boCamera.delByUsername("open@sini");

					BoAccessLogin boAccess = new BoAccessLogin(mContext);
					boAccess.del("open@sini");

					SharedPreferences.Editor ed = sp.edit();
					ed.putString("demologin", "");
					ed.commit();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}
}
