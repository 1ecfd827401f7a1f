/*
 * Plays a live camera stream on Android and drives the camera's pan/tilt, zoom, image, LED, limit,
 * talk-back and alarm functions over a TCP socket or a UDT/P2P link. onCreate reads the intent,
 * binds the UI, then starts either LocalThread, which talks to the camera directly on its own
 * Wi-Fi, or ThreadNetRead, which negotiates a connection type with the server and reconnects on
 * loss. Both read marker-prefixed packets and pass them through manage to readVideo, which queues
 * H264 packets into the shared DATA_QUEUE for the video view, or to readAdpcm, which decodes and
 * plays camera audio. Worker threads and the UI share state through this activity's fields and the
 * gmGlobal singleton, and they report back through mHandler messages and posted runnables.
 * ThreadView ticks every 500 ms to time out overlays, slide moves and the zoom bar, while
 * exitActivity and onDestroy stop everything by clearing the running flag and releasing threads,
 * sockets and players.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennonex.Udt;
import com.zennonex.common.thread.BaseThread;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.common.utils.MathUtil;
import com.zennonex.common.utils.NetUtil;
import com.zennonex.common.utils.StringUtil;
import com.zennonex.smarteye.SC6410H264Encoder2;
import com.zennonex.smarteye4.list.model.CameraCache;
import com.zennonex.smarteye4.packet.H264Packet;
import com.zennonex.smarteye4.voice.AudioPlayer;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActPlaySoft extends BaseActivity {
	private static final boolean APP_IS_CENTER_TO_PIN = false;
	private static final boolean APP_IS_OEM = false;
	/**
	 * Action codes for checkAuth, which maps each one to a position in auths: PTZ to auths[2],
	 * VIDEO to auths[0] and MIC to auths[3].
	 */
	private static final int ACTION_PTZ = 0;
	private static final int ACTION_VIDEO = 1;
	private static final int ACTION_MIC = 2;

	private String connectIP = "";
	private int connectPort = 0;
	private byte connType = 0;// 连接类型 1:TURN 2:STUN 3:UPNP 4:内网
	/**
	 * Zero means no error. exitActivity maps 100 to 107 to a message and shows a dialog for any
	 * nonzero value. ThreadNetRead only starts a fresh connection while this is zero or below, and
	 * a 103 retries the relay path only.
	 */
	private int errCode = 0;
	/**
	 * Chunk size in bytes for splitting outgoing voice frames. A frame of 0xC00 + 11 = 3083 bytes
	 * goes out as 5 pieces: four of 700 and one of 283.
	 */
	int mtu = 700;

	PTZ ptz = null;
	SC6410H264Encoder2 videoView = null;

	ThreadNetRead thNetRead = null;
	ThreadEncoder thEncoder = null;
	ThreadView thView = null;
	ThreadRecord thRecord = null;
	ThreadRecordSend thRecordSend = null;
	ThreadAlarmSend thAlarm = null;

	/**
	 * Set once the decoder has been initialised for the current quality, so initEncode and
	 * initPlay become no-ops. ThreadNetRead.init resets it so a reconnect re-initialises the
	 * decoder. TURNRead uses it to decide whether an empty read means the link is lost.
	 */
	boolean m_alreadySendKey = false;

	/**
	 * Message codes handled by mHandler in init(). ThreadView sends STOP_SLIDE, HIDE_SLIDEVIEW,
	 * HIDE_ZOOM and OPEN_SPEAKER from its background loop so the UI work runs on the main thread.
	 */
	public static final int STOP_SLIDE = 1;
	public static final int HIDE_SLIDEVIEW = 2;
	public static final int SHOW_DEBUGMSG = 3;
	public static final int HIDE_ZOOM = 4;
	public static final int INIT_PLAY = 5;
	public static final int PLAY_FRAME_CALLBACK = 6;
	public static final int SHOW_RELOADING = 7;
	public static final int HIDE_RELOADING = 8;
	public static final int OPEN_SPEAKER = 9;

	/**
	 * onPause and onStop set initOnStop and arm a 5 s timer that exits if the flag is still set. A
	 * later onResume clears it, so returning within 5 s keeps the activity alive.
	 */
	boolean initOnResume = false; // 判断resume是否被首次调用
	boolean initOnStop = false; // 判断程序处于stop状态
	boolean isFullScreen = true; // 全屏切换标志,true=全屏
	boolean isSpeakerOn = false;// 扬声器开关
	boolean isMicOn = false;// 麦克风开关
	boolean isRecording = false;// 录像开关
	boolean isTouchDown = false;
	boolean isZoom = false;
	boolean isSetup = false;// 是否高级设置状态
	boolean isAlarmOn = false;// 是否报警状态
	/**
	 * beginSpeaker is stamped when the speaker is turned on, and ThreadView uses it for its 5 s
	 * speaker watchdog. endMic is stamped when the mic closes or the speaker opens, and setBtnMic
	 * compares it against a 10 s window.
	 */
	long beginSpeaker = 0;
	long endMic = 0;
	int oemStatus = 0;
	int oemStu = 0;
	int ledStatus = 0;// 补光灯状态
	/**
	 * Mic state reported by the camera in SHOW_DEBUGMSG. 0 hides the mic button, 1 or 2 shows it,
	 * and setBtnMic treats 2 as possibly busy.
	 */
	int micStatus = 0;
	boolean hasZoom = false;// 是否有zoom
	boolean isLimitCenter = false;
	boolean isLimitLeft = false;
	boolean isLimitRight = false;
	/**
	 * isBeenLock comes from PLAY_FRAME_CALLBACK. longClickID holds the view id of the PTZ button
	 * being long-pressed, or 0, so a lock icon can be shown for the right direction.
	 */
	boolean isBeenLock = false;
	int longClickID = 0;

	/**
	 * Stays false until the first frame with frame type 0x01 arrives, and frames before it are
	 * dropped. Each reconnect clears it again.
	 */
	boolean isReadIFrame = false;

	/**
	 * ThreadView adds 500 to each running timer per tick. When slideMoveTimer reaches
	 * slideMoveTimeout, STOP_SLIDE sends slideEndCmd, and when slideShowTimer reaches its timeout
	 * the arrow is hidden. For example, a 500 ms timeout fires after one tick and a 1000 ms
	 * timeout after two.
	 */
	int slideMoveTimer = 0;
	int slideShowTimer = 0;
	int slideMoveTimeout = 500;
	int slideShowTimeout = 1000;
	int slideEndCmd = 0;
	boolean isSlideShow = false;
	boolean isSlideMove = false;

	int zoomShowTimer = 0;
	/**
	 * A 5000 ms timeout at 500 ms per ThreadView tick hides the zoom bar after ten ticks without a
	 * new pinch.
	 */
	int zoomShowTimeout = 5000;
	boolean isZoomShow = false;
	/**
	 * Distance between two fingers when the second one goes down, compared on pointer-up to pick
	 * zoom in or out. x1/y1 and x2/y2 hold the single-finger down and up points for swipe
	 * detection.
	 */
	float oldDist = 0;
	float x1 = 0;
	float x2 = 0;
	float y1 = 0;
	float y2 = 0;

	/**
	 * Each position is "1" or "0" and is filled by initAuth. Until initAuth runs, every checkAuth
	 * call returns false.
	 */
	String[] auths = { "0", "0", "0", "0", "0" };// 1.控制控件（方向、zoom） 2.视频质量，清晰度 3.云台（摄像） 4.录音 5.报警
	/**
	 * Time of the last local limit-button change. SHOW_DEBUGMSG applies camera-reported status
	 * only when this is 0 or more than 10 s old, so a user's toggle is not immediately overwritten
	 * by stale status.
	 */
	long updateLimitTime;

	/**
	 * Replaced by every connection attempt in LocalThread and CreateSocket, and ptz is pointed at
	 * the new instance each time it connects.
	 */
	CommSocket commSocket = new CommSocket();

	private AudioPlayer mAudioPlayer;

	/**
	 * Replaced on each ThreadNetRead attempt and set to null by exitActivity and onDestroy, which
	 * is why callers test it for null.
	 */
	Udt udt = new Udt();

	String cameraSn = "";
	String cameraName = "";
	String cameraPass = "";
	String cameraIP = "";

	Button bnPtzUp;
	Button bnPtzDown;
	Button bnPtzLeft;
	Button bnPtzRight;
	Button btn_zoomIn;
	Button btn_zoomOut;
	LinearLayout btn_color;
	RelativeLayout rl_control;
	Button btn_exit;
	Button btn_take_picture;
	Button btn_speaker;
	Button btn_mic;
	Button btn_video_record;
	Button btn_setup;
	Button btn_limit_center;
	Button btn_limit_left;
	Button btn_limit_right;
	Button btn_led;
	Button btn_change_size;
	Button btn_alarm;
	Button pin_btn1;
	Button pin_btn2;
	Button pin_btn3;
	Button pin_btn4;
	Button pin_btn5;
	Button pin_btn6;
	LinearLayout pinpanel;
	ImageView iv_up;
	ImageView iv_down;
	ImageView iv_left;
	ImageView iv_right;
	ImageView iv_leftLock;
	ImageView iv_rightLock;
	ImageView iv_conntype;
	TextView tv_fps;
	TextView tv_speed;
	TextView tv_nettype;
	TextView tv_zoomx;
	GestureDetector detector;

	private RelativeLayout reloading = null;

	/**
	 * These runnables let worker threads change the loading overlay or exit by posting to
	 * mHandler, so the view work runs on the main thread.
	 */
	private Runnable runShowReload = new Runnable() {
		@Override
		public void run() {
			showReLoading();
		}
	};

	private Runnable runHideReload = new Runnable() {
		@Override
		public void run() {
			hideReLoading();
		}
	};

	/**
	 * Posted after errCode is set, so exitActivity can show the message for that code.
	 */
	private Runnable runLogErr = new Runnable() {
		@Override
		public void run() {
			exitActivity();
		}
	};

	/**
	 * 显示或隐藏云台控制层
	 */
	private Runnable runptzshow = new Runnable() {
		// Applies the global m_bPtzShow flag. Direction buttons and the colour panel appear only
		// with PTZ rights, and zoom controls only if the camera reports zoom. When hiding, the
		// zoom controls stay visible while the pinch-zoom bar (isZoomShow) is active.
		@Override
		public void run() {
			if (gmGlobal.Instance().m_bPtzShow) {
				if (checkAuth(ACTION_PTZ)) {
					bnPtzRight.setVisibility(View.VISIBLE);
					bnPtzLeft.setVisibility(View.VISIBLE);
					bnPtzDown.setVisibility(View.VISIBLE);
					bnPtzUp.setVisibility(View.VISIBLE);
					btn_color.setVisibility(View.VISIBLE);
				}
				rl_control.setVisibility(View.VISIBLE);
				iv_up.setVisibility(View.GONE);
				iv_down.setVisibility(View.GONE);
				iv_left.setVisibility(View.GONE);
				iv_right.setVisibility(View.GONE);
				if (hasZoom) {
					btn_zoomOut.setVisibility(View.VISIBLE);
					tv_zoomx.setVisibility(View.VISIBLE);
					btn_zoomIn.setVisibility(View.VISIBLE);
				}
			} else {
				bnPtzRight.setVisibility(View.GONE);
				bnPtzLeft.setVisibility(View.GONE);
				bnPtzDown.setVisibility(View.GONE);
				bnPtzUp.setVisibility(View.GONE);
				btn_color.setVisibility(View.GONE);
				rl_control.setVisibility(View.GONE);
				if (!isZoomShow) {
					btn_zoomOut.setVisibility(View.GONE);
					btn_zoomIn.setVisibility(View.GONE);
					tv_zoomx.setVisibility(View.GONE);
				}
				iv_up.setVisibility(View.GONE);
				iv_down.setVisibility(View.GONE);
				iv_left.setVisibility(View.GONE);
				iv_right.setVisibility(View.GONE);
				iv_leftLock.setVisibility(View.GONE);
				iv_rightLock.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateLimitTime = 0;

		// PTZ is created before any thread starts because both reader threads hand it the socket
		// and udt on connect.
		ptz = new PTZ();
		setContentView(R.layout.act_playsoft);
		// 保持屏幕不会黑屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 解决语言设置无效问题
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		// Language 1 selects English and any other stored value Chinese. updateConfiguration
		// changes the locale used by later resource lookups such as getString.
		int lan = preferences.getInt("language", 0);
		Resources resources = getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		if (lan == 1) {
			config.locale = Locale.ENGLISH; // 英文
		} else {
			config.locale = Locale.SIMPLIFIED_CHINESE; // 中文
		}
		resources.updateConfiguration(config, dm);
		videoView = (SC6410H264Encoder2) findViewById(R.id.h264view);
		// init() must run before the videoView setters, because it reads cameraSn from the intent
		// and creates the mHandler that setHandler passes on.
		init();
		videoView.setCameraSn(cameraSn);
		videoView.setContext(this.mContext);
		videoView.setHandler(this.mHandler);
		videoView.setOpenSync(true);
		// Clears the shared frame queues and the reconnect counter so nothing from an earlier
		// session is played and the loading text starts at "connecting".
		gmGlobal.Instance().DATA_QUEUE.clear();
		gmGlobal.Instance().PLAY_QUEUE.clear();
		gmGlobal.Instance().reConnCount = 0;
		bnPtzUp = (Button) findViewById(R.id.ptz_up);
		bnPtzDown = (Button) findViewById(R.id.ptz_down);
		bnPtzLeft = (Button) findViewById(R.id.ptz_left);
		bnPtzRight = (Button) findViewById(R.id.ptz_right);
		// Direction and zoom buttons get touch handling for press/release commands and long-click
		// handling for continuous moves. The image-adjust buttons only need the touch listener.
		bnPtzUp.setOnTouchListener(touchListener);
		bnPtzDown.setOnTouchListener(touchListener);
		bnPtzLeft.setOnTouchListener(touchListener);
		bnPtzRight.setOnTouchListener(touchListener);
		bnPtzUp.setOnLongClickListener(longClickListener);
		bnPtzDown.setOnLongClickListener(longClickListener);
		bnPtzLeft.setOnLongClickListener(longClickListener);
		bnPtzRight.setOnLongClickListener(longClickListener);
		iv_leftLock = (ImageView) findViewById(R.id.iv_leftLock);
		iv_rightLock = (ImageView) findViewById(R.id.iv_rightLock);
		btn_zoomOut = (Button) findViewById(R.id.btn_zoomout);
		btn_zoomIn = (Button) findViewById(R.id.btn_zoomin);
		btn_zoomOut.setOnTouchListener(touchListener);
		btn_zoomIn.setOnTouchListener(touchListener);
		btn_zoomOut.setOnLongClickListener(longClickListener);
		btn_zoomIn.setOnLongClickListener(longClickListener);
		Button btn = (Button) findViewById(R.id.btn_light_up);
		btn.setOnTouchListener(touchListener);
		Button btn1 = (Button) findViewById(R.id.btn_light_down);
		btn1.setOnTouchListener(touchListener);
		Button btn2 = (Button) findViewById(R.id.btn_contrast_up);
		btn2.setOnTouchListener(touchListener);
		Button btn3 = (Button) findViewById(R.id.btn_contrast_down);
		btn3.setOnTouchListener(touchListener);
		Button btn4 = (Button) findViewById(R.id.btn_tone_up);
		btn4.setOnTouchListener(touchListener);
		Button btn5 = (Button) findViewById(R.id.btn_tone_down);
		btn5.setOnTouchListener(touchListener);
		btn_color = (LinearLayout) findViewById(R.id.btn_color);
		rl_control = (RelativeLayout) findViewById(R.id.rl_control);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_take_picture = (Button) findViewById(R.id.btn_take_picture);
		btn_speaker = (Button) findViewById(R.id.btn_speaker);
		btn_mic = (Button) findViewById(R.id.btn_mic);
		btn_video_record = (Button) findViewById(R.id.btn_video_record);
		btn_setup = (Button) findViewById(R.id.btn_setup);
		btn_limit_center = (Button) findViewById(R.id.btn_limit_center);
		btn_limit_left = (Button) findViewById(R.id.btn_limit_left);
		btn_limit_right = (Button) findViewById(R.id.btn_limit_right);
		btn_led = (Button) findViewById(R.id.btn_led_status);
		btn_change_size = (Button) findViewById(R.id.btn_change_size);
		btn_alarm = (Button) findViewById(R.id.btn_alarm);
		btn_exit.setOnClickListener(clickListener);
		btn_take_picture.setOnClickListener(clickListener);
		btn_speaker.setOnClickListener(clickListener);
		btn_mic.setOnClickListener(clickListener);
		btn_video_record.setOnClickListener(clickListener);
		btn_setup.setOnClickListener(clickListener);
		btn_limit_center.setOnClickListener(clickListener);
		btn_limit_left.setOnClickListener(clickListener);
		btn_limit_right.setOnClickListener(clickListener);
		btn_led.setOnClickListener(clickListener);
		btn_change_size.setOnClickListener(clickListener);
		btn_alarm.setOnClickListener(clickListener);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		iv_down = (ImageView) findViewById(R.id.iv_down);
		iv_left = (ImageView) findViewById(R.id.iv_left);
		iv_up = (ImageView) findViewById(R.id.iv_up);
		iv_conntype = (ImageView) findViewById(R.id.iv_conntype);
		tv_fps = (TextView) findViewById(R.id.tv_fps);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		tv_nettype = (TextView) findViewById(R.id.tv_nettype);
		pinpanel = (LinearLayout) findViewById(R.id.pin_panel);

		// Starts with the control overlay hidden and the loading overlay shown. The loading
		// overlay stays until a HIDE_RELOADING message or runHideReload removes it.
		gmGlobal.Instance().m_bPtzShow = false;
		mHandler.post(runptzshow);
		mHandler.post(runShowReload);
		gmGlobal.Instance().DATA_QUEUE.clear();
		// A camera reached on its own Wi-Fi is read by LocalThread. Anything else goes through
		// ThreadNetRead, which gets the handler and runnables it needs to report errors and
		// loading state.
		if(isLocal()){
			new LocalThread().start();
		}else{
			thNetRead = new ThreadNetRead(mHandler, runLogErr,runShowReload,runHideReload);
			thNetRead.start();
		}
		
		// Runs after the reader thread has started, so touches that arrive before it are refused
		// by checkAuth.
		initAuth();
	}
	
	/**
	 * True only for serials starting with SC438 or SC436 while the current Wi-Fi SSID contains
	 * "RT5350_AP" or "CAM" followed by the serial from index 6. For example, serial "SC4380012345"
	 * gives "CAM012345".
	 */
	private boolean isLocal(){
		// 判断本地扫描
		if (cameraSn.startsWith("SC438") || cameraSn.startsWith("SC436")) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String ssid = wifiInfo.getSSID();
				String carap = "CAM" + cameraSn.substring(6);
				if (ssid.contains("RT5350_AP") || ssid.contains(carap)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Polls every 200 ms while running. It connects to gmGlobal's localIp/localPort with a 2 s
	 * timeout, then repeatedly sends the request command and handles one packet per reply. Any
	 * reply that does not start with the marker ends the inner loop, closes the socket and
	 * reconnects.
	 */
	private class LocalThread extends Thread {

		private boolean initVoice =false;

		@Override
		public void run() {
			while (isRunning) {
				try {
					sleep(200);
					connectIP = gmGlobal.Instance().localIp;
					connectPort = gmGlobal.Instance().localPort;
					commSocket = new CommSocket(connectIP, connectPort);
					// Type 4 marks a direct LAN connection for the rest of the code.
					connType = 4;
					boolean result = commSocket.connect(2000);
					if (result) {
						ptz.setSocket(commSocket);
						ptz.setUdt(udt);
						// The request is the two-byte marker followed by 0x13, and it is resent
						// before every reply is read.
						byte[] cmd = new byte[3];
						byte[] head = new byte[2];
						cmd[0] = (byte) 0x47;
						cmd[1] = (byte) 0x4D;
						cmd[2] = (byte) 0x13;
						while (isRunning) {
							commSocket.sendBuffer(cmd);
							int len = commSocket.readBuffer(head);
							// A reply that does not begin with the marker means the stream is out
							// of step, so the connection is dropped and rebuilt.
							if (len == 2 && head[0] == (byte) 0x47 && head[1] == (byte) 0x4D) {
								manage();
							} else {
								break;
							}
						}
						commSocket.close();
					} else {
						Thread.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Reads one type byte after the marker. 0x0F to 0x12 is video with that byte as the
		 * quality, 0x15 is audio, and 0x14 is a container whose 4-byte length covers nested
		 * marker-prefixed packets, each handled by a recursive call. It returns the bytes a
		 * handler consumed so the container loop can advance readPos. For example, with len 100
		 * readPos starts at 4 and grows by 1 per scanned byte plus each nested size.
		 */
		private int manage() {
			int result = 0;
			byte[] readByte = new byte[1];
			commSocket.readBuffer(readByte);
			if (readByte[0] >= 0x0F && readByte[0] <= 0x12) { // 视频
				result = readVideo(readByte[0]);
			} else if (readByte[0] == 0x15) { // 监听声音
				result = readAdpcm();
			}  else if (readByte[0] == 0x14) { // 包操作
				int readPos = 0;
				byte[] pacLen = new byte[4];
				commSocket.readBuffer(pacLen);
				int len = ByteUtil.readInt(pacLen, 0);
				readPos += 4;
				while (readPos < len && isRunning) {
					commSocket.readBuffer(readByte);
					readPos++;
					if (readByte[0] == (byte) 0x47) {
						commSocket.readBuffer(readByte);
						readPos++;
						if (readByte[0] == (byte) 0x4D) {
							int readSize = manage();
							if (readSize > 0) {
								readPos += readSize;
							}
						}
					}
				}
			}
			return result;
		}

		/**
		 * Rebuilds the 0x18-byte packet header from the marker, the quality byte and 0x15 bytes
		 * read from the socket, lets H264Packet parse the body length, then reads the body in a
		 * loop because a socket read may return fewer bytes than asked. It returns the header and
		 * body bytes read after the type byte.
		 */
		public int readVideo(byte videoQuality) {
			int result = 0;
			boolean isErr = false;
			// Quality is stored before initEncode because initEncode picks the decoder resolution
			// from it, so the first video packet sets up the decoder.
			gmGlobal.Instance().quality = videoQuality;
			initEncode();
			byte[] pgHead = new byte[0x18];
			pgHead[0] = (byte) 0x47;
			pgHead[1] = (byte) 0x4D;
			pgHead[2] = videoQuality;
			byte[] readBuff = new byte[0x15];
			int readSize = commSocket.readBuffer(readBuff);
			// A short header leaves isErr set, and the body is then not read at all.
			if (readSize < readBuff.length) {
				isErr = true;
			} else {
				result += readSize;
			}
			System.arraycopy(readBuff, 0, pgHead, 0x3, readBuff.length);
			if (!isErr) {
				H264Packet packet = new H264Packet(pgHead);
				int hasReadLen = 0;// 已经读取的长度
				int h264DataLen = packet.getDataLength();
				byte[] tempData = new byte[h264DataLen];// 读取的h264数据缓冲
				while (hasReadLen < h264DataLen) {
					byte[] dataBuffer = new byte[h264DataLen - hasReadLen]; // 每次读取的数据,数据不确定,需要循环读取
					int tempLen = commSocket.readBuffer(dataBuffer);
					// A read of zero or less, or a stop request, ends the loop early and leaves
					// the rest of tempData zero-filled.
					if (tempLen < 1) {
						break;
					}
					if(!isRunning){
						break;
					}
					System.arraycopy(dataBuffer, 0, tempData, hasReadLen, tempLen);
					hasReadLen += tempLen;
				}
				result += hasReadLen;
				packet.setH264Data(tempData);

				// Each frame carries the camera's LED state, which is pushed to the UI thread to
				// update the LED icon.
				ActPlaySoft.this.runOnUiThread(new LEDRUN(packet.getLedStatus()));

				// Frames are dropped until the first frame of type 0x01, since H.264 decoding has
				// to start from a key frame.
				if (!isReadIFrame) {
					if (packet.getFrameType() != 0x01) {
						debugLog("jump a frame");
						return result;
					} else {
						isReadIFrame = true;
					}
				}
				try {
					// Waits up to 5 s for queue space. If the queue is still full, offer returns
					// false and the packet is dropped.
					gmGlobal.Instance().DATA_QUEUE.offer(packet, 5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Traffic statistics count the body plus the 0x18-byte header, so a 1000-byte body
				// adds 1024. currSecond of -1 starts a new window with one frame and zero bytes.
				Time now = new Time();
				now.setToNow();
				if (gmGlobal.Instance().nowSecond < 0) {
					gmGlobal.Instance().nowSecond = now.second;
				}
				if (gmGlobal.Instance().currSecond == -1) {
					gmGlobal.Instance().currSecond = gmGlobal.Instance().nowSecond;
					gmGlobal.Instance().currFPS = 1;
					gmGlobal.Instance().currKbps = 0;
				} else if (gmGlobal.Instance().currSecond == gmGlobal.Instance().nowSecond) {
					gmGlobal.Instance().currKbps += h264DataLen + 0x18;
				}
				// 流量
				gmGlobal.Instance().nFlow += h264DataLen + 0x18;
				gmGlobal.Instance().nFlowTemp += h264DataLen + 0x18;
			}
			return result;
		}

		/**
		 * Creates the audio player on first use. It reads an 8-byte header and a 0xC00 (3072) byte
		 * ADPCM body in a loop, and when the speaker is on decodes it to 0x2000 samples in a
		 * 16384-byte buffer and plays it. It returns the body length plus 11, so 3083 for a full
		 * body.
		 */
		protected int readAdpcm() {
			debugLog("read Adpcm");
			if(!initVoice || mAudioPlayer==null){
				  initLogic();
			      initVoice =true;
			    }
			int radioBuffLen = 0x2000;
			int codeBufLen = 0xC00;
			int hasReadLen = 0;
			byte[] headBuff = new byte[8];
			commSocket.readBuffer(headBuff);
			byte[] codeBuf = new byte[codeBufLen];
			byte[] radioBuf = new byte[radioBuffLen * 2];
			while (hasReadLen < codeBufLen) {
				byte[] dataBuffer = new byte[codeBufLen - hasReadLen]; // 每次读取的数据,数据不确定,需要循环读取
				int tempLen = commSocket.readBuffer(dataBuffer);
				if (tempLen == 0) {
					break;
				}
				if (!isRunning) {
					break;
				}
				System.arraycopy(dataBuffer, 0, codeBuf, hasReadLen, tempLen);
				hasReadLen += tempLen;
			}
			// The body is read even with the speaker off so the stream stays aligned on the next
			// packet.
			if (isSpeakerOn) {
				debugLog("Adpcm begin decode ");
				SC6410H264Encoder2.decodeFastAdpcm(codeBuf, radioBuf, radioBuffLen);
				debugLog("Adpcm end decode ");
				mAudioPlayer.setDataSource(radioBuf);
				mAudioPlayer.play();
			}
			return hasReadLen + 0x0b;
		}

		/**
		 * Reads and discards 0x42C (1068) bytes and returns 0 after making sure the audio player
		 * exists.
		 */
		protected int readRadio() {
			int result = 0;
			if(!initVoice || mAudioPlayer==null){
				initLogic();
				initVoice =true;
			}
			int ivoicelen = 0x42C;
			byte[] pRData = new byte[ivoicelen];
			commSocket.readBuffer(pRData);
			return result;
		}

		public void initLogic() {
			mAudioPlayer = new AudioPlayer();
		}

	}

	/**
	 * Sets up the decoder once per connection when quality is known. 15 maps to 1920x1080, 16 to
	 * 1280x720, 17 to 640x480 and 18 to 320x240, then video playback starts.
	 */
	private void initPlay() {
		if (!m_alreadySendKey) {
			if (gmGlobal.Instance().quality != 0) {
				videoView.StopVideo();
				if (gmGlobal.Instance().quality == 15) {
					videoView.Init(1920, 1080);
				} else if (gmGlobal.Instance().quality == 16) {
					videoView.Init(1280, 720);
				} else if (gmGlobal.Instance().quality == 17) {
					videoView.Init(640, 480);
				} else if (gmGlobal.Instance().quality == 18) {
					videoView.Init(320, 240);
				}
				videoView.PlayVideo();
				videoView.play();
				m_alreadySendKey = true;
			}
		}
	}

	/***
	 * 初始化权限
	 */
	private void initAuth() {
		// Adds up the numeric auth strings of all cached entries for this serial, counting admin
		// and camera entries as "11111". Since each digit is 0 or 1, addition can carry a digit to
		// 2 or more, so digits 2 to 9 are collapsed to 1 and the result acts as a per-position OR.
		// For example, "10100" + "00110" = 10210, which becomes "10110".
		List<CameraCache> reList = boCamera.getListBySn(cameraSn);
		// 1.控制控件（方向、zoom） 2.视频质量，清晰度 3.云台（摄像） 4.录音 5.报警
		int auth = 0;
		boolean isAdmin = false;
		boolean isCamera = false;
		for (int i = 0; i < reList.size(); i++) {
			CameraCache temp = reList.get(i);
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

			}
			// Entries with a null or empty auth string are skipped. Integer.parseInt throws on any
			// non-numeric string.
			if (tAuth != null && !tAuth.equals("")) {
				auth += Integer.parseInt(tAuth);
				// Collapses at indices 8, 18, 28 and so on, so the running sum stays small across
				// long lists.
				if ((i % 10) == 8) {
					String tempStr = auth + "";
					tempStr = tempStr.replaceAll("[2-9]", "1");
					auth = Integer.parseInt(tempStr);
				}
			}
		}
		String tempStr = auth + "";
		if (tempStr.equals("")) {
			tempStr = "00000";
		}
		tempStr = tempStr.replaceAll("[2-9]", "1");
		// The integer form drops leading zeros, so the string is filled out to five characters
		// with "0" before being split into flags.
		auths = StringUtil.toCharArray(StringUtil.fill(tempStr, "0", 5));

		// The setup button is hidden when the global advanced-settings switch is off, and also for
		// users who are neither admin nor camera. Admin and camera users get all five rights.
		if (!gmGlobal.Instance().switchAdvSet) {
			btn_setup.setVisibility(View.INVISIBLE);
		}

		if (!isCamera && !isAdmin) {
			btn_setup.setVisibility(View.INVISIBLE);
		} else {
			auths[0] = "1";
			auths[1] = "1";
			auths[2] = "1";
			auths[3] = "1";
			auths[4] = "1";

		}

	}

	/**
	 * Same mapping as initPlay, but it also stops the view first. It is called from readVideo and
	 * the INIT_PLAY message and does nothing while quality is 0. For example, quality 17
	 * initialises 640x480.
	 */
	private void initEncode() {
		if (!m_alreadySendKey) {
			if (gmGlobal.Instance().quality != 0) {
				videoView.StopVideo();
				videoView.stop();
				if (gmGlobal.Instance().quality == 15) {
					videoView.Init(1920, 1080);
				}
				if (gmGlobal.Instance().quality == 16) {
					videoView.Init(1280, 720);
				} else if (gmGlobal.Instance().quality == 17) {
					videoView.Init(640, 480);
				} else if (gmGlobal.Instance().quality == 18) {
					videoView.Init(320, 240);
				}
				videoView.PlayVideo();
				videoView.play();
				m_alreadySendKey = true;
			}
		}
	}

	/*** 权限判断 */
	private boolean checkAuth(int action) {
		// Any action code other than the three listed returns false.
		switch (action) {
		case ACTION_PTZ:
			if (auths[2].equals("1")) {
				return true;
			}
			break;
		case ACTION_VIDEO:
			if (auths[0].equals("1")) {
				return true;
			}
			break;
		case ACTION_MIC:
			if (auths[3].equals("1")) {
				return true;
			}
			break;
		default:
			return false;
		}

		return false;
	}

	/**
	 * Same check as checkAuth, but it also shows the "no permission" toast when the right is
	 * missing.
	 */
	private boolean checkAuthAndHint(int action) {
		boolean result = checkAuth(action);
		if (!result) {
			showToast(ActPlaySoft.this.getString(R.string.text_nopower));
		}
		return result;
	}

	/**
	 * The default target is the camera IP from the intent on the global server port. CreateSocket
	 * and GetConnType may replace both.
	 */
	private void initTcp() {
		connectIP = cameraIP;
		connectPort = gmGlobal.Instance().serverPort;
	}

	private void init() {

		// Camera name, serial, password and IP come from the intent extras that started this
		// screen.
		Intent intent = this.getIntent();
		cameraName = intent.getStringExtra("name");
		cameraSn = intent.getStringExtra("sn");
		cameraPass = intent.getStringExtra("pass");
		cameraIP = intent.getStringExtra("ip");

		initTcp();
		gmGlobal.Instance().isUpnp = false;

		// Quality 0 makes the first video packet initialise the decoder.
		gmGlobal.Instance().quality = 0;
		tv_zoomx = (TextView) findViewById(R.id.tv_zoomx);
		// Created here in onCreate on the main thread, so the handler runs its messages on the UI
		// thread even when they are sent from workers.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case INIT_PLAY:
					// INIT_PLAY carries the LED state under "led" and then initialises the
					// decoder.
					runOnUiThread(new LEDRUN(msg.getData().getInt("led")));
					initEncode();
					break;
				case PLAY_FRAME_CALLBACK:
					Bundle data = msg.getData();
					// beenLock 1 shows the limit-lock icon for the button being long-pressed, if
					// any. Any other value hides both icons.
					int isLock = data.getInt("beenLock");
					isBeenLock = isLock == 1;
					if (isBeenLock) {
						if (longClickID > 0) {
							showBeenLock(longClickID);
						}
					} else {
						hideBeenLock();
					}
					break;
				case SHOW_DEBUGMSG:
					Bundle b = msg.getData();
					String fps = b.getString("fps");
					String speed = b.getString("speed");
					tv_fps.setText(fps + "FPS");
					tv_speed.setText(speed + "K");
					// NetworkType 0 shows "L", 1 "W", 2 or 3 "M", and other values leave the text
					// unchanged.
					switch (gmGlobal.Instance().NetworkType) {
					case 0:
						tv_nettype.setText("L");
						break;
					case 1:
						tv_nettype.setText("W");
						break;
					case 2:
					case 3:
						tv_nettype.setText("M");
						break;
					default:
						break;
					}
					setIvConnType();
					// The camera reports a zero-based zoom level, shown plus one and capped at 30.
					// So 4 displays "5X" and 40 displays "30X".
					int zoomNum = b.getInt("zoomNum");
					zoomNum += 1;
					if (zoomNum > 30) {
						zoomNum = 30;
					}
					tv_zoomx.setText(zoomNum + "X");
					// Camera status updates are applied only when no limit button changed in the
					// last 10 s.
					if (updateLimitTime == 0 || System.currentTimeMillis() - updateLimitTime > 10000) {
						micStatus = b.getInt("micStatus");
						if (micStatus == 0) {
							// micStatus 0 hides the mic button. 1 or 2 shows it unless the setup
							// bar is open, where the mic button belongs hidden.
							btn_mic.setVisibility(View.GONE);
						} else if (micStatus == 1 || micStatus == 2) {
							//减少判断次数
							if (!isSetup){
								btn_mic.setVisibility(View.VISIBLE);
							}
						}
						hasZoom = b.getBoolean("hasZoom");
						isLimitCenter = b.getBoolean("isLimitCenter");
						isLimitLeft = b.getBoolean("isLimitLeft");
						isLimitRight = b.getBoolean("isLimitRight");

						oemStatus = b.getInt("iOEMStatus");
						oemStu = b.getInt("iOEMStu");
						ledStatus = b.getInt("iLedStatus");
						setBtnLimitCenter(isLimitCenter);
						setBtnLimitLeft(isLimitLeft);
						setBtnLimitRight(isLimitRight);
						setBtnLedStatus(ledStatus);
						setBtnOEMStatus(oemStatus);
						setBtnOEMStu(oemStu);
					}
					break;
				case SHOW_RELOADING:
					showReLoading();
					break;
				case HIDE_RELOADING:
					hideReLoading();
					break;
				case OPEN_SPEAKER:
					setBtnSpeaker(true);
					break;
				case HIDE_SLIDEVIEW:
					hideSlideView();
					hideBeenLock();
					break;
				case HIDE_ZOOM:
					hideZoomView();
					break;
				case STOP_SLIDE:
					stopSlide();
					break;
				default:
					break;
				}
			}
		};

		udt.setHandler(mHandler);

	}

	/**
	 * 点击缩放比例图标
	 */
	public void setBtnChangeSize() {
		if (isFullScreen) {
			isFullScreen = false;
			btn_change_size.setBackgroundResource(R.drawable.opt_full_screen);
		} else {
			isFullScreen = true;
			btn_change_size.setBackgroundResource(R.drawable.opt_fit_screen);
		}
	}

	/**
	 * 点击扬声器
	 */
	protected void setBtnSpeaker() {
		// Without the video right the speaker is always forced off. Otherwise the click toggles
		// it.
		if (!checkAuth(ACTION_VIDEO)) {
			setBtnSpeaker(false);
		} else {
			if (isSpeakerOn) {
				setBtnSpeaker(false);
			} else {
				setBtnSpeaker(true);
			}
		}
	}

	/**
	 * 设置扬声器
	 * 
	 * @param isOpen
	 */
	private void setBtnSpeaker(boolean isOpen) {
		// Speaker and mic are exclusive. Turning on marks the mic off, stops the alarm thread and
		// sends command 0x11, while turning off sends 0x10 and stops both local and UDT playback.
		// udt.setSpeaker is applied last so the UDT path follows the new state.
		isSpeakerOn = isOpen;
		byte cmd = 0;
		if (isOpen) {
			btn_mic.setBackgroundResource(R.drawable.opt_mic_off);
			beginSpeaker = System.currentTimeMillis();
			endMic = System.currentTimeMillis();
			isMicOn = false;
			btn_speaker.setBackgroundResource(R.drawable.opt_speaker_on);
			cmd = 0x11;
			isAlarmOn = false;
			if (thAlarm != null) {
				thAlarm.release();
				thAlarm = null;
			}
		} else {
			btn_speaker.setBackgroundResource(R.drawable.opt_speaker_off);
			cmd = 0x10;
			if (mAudioPlayer != null) {
				mAudioPlayer.stop();
			}
			if (udt != null) {
				udt.stopSpeaker();
			}
		}
		ptz.sendPtz(cmd);
		//新增udt 关闭扬声器，不再反复创建线程
		if (udt != null) {
			udt.setSpeaker(isSpeakerOn);
		}
	}

	/**
	 * 点击对讲
	 */
	public void setBtnMic() {
		if (!checkAuthAndHint(ACTION_MIC)) {
			setBtnMic(false);
			return;
		}
		if (isMicOn) {
			setBtnMic(false);
		} else {
			setBtnMic(true);
		}
	}

	/**
	 * 打开对讲
	 */
	public void setBtnMic(boolean isOpen) {
		// With micStatus 2 and more than 10 s since endMic, opening the mic only shows the busy
		// toast and changes no state. For example, endMic 12 s ago is refused and 3 s ago is
		// allowed.
		if (isOpen && micStatus == 2 && System.currentTimeMillis() - endMic > 10000) {
			showToast(getString(R.string.text_mic_busy));
		} else {
			isMicOn = isOpen;
			if (isOpen) {
				btn_speaker.setBackgroundResource(R.drawable.opt_speaker_off);
				isSpeakerOn = false;
				if (udt != null) {
					udt.setSpeaker(false);
					udt.stopSpeaker();
				}
				if (mAudioPlayer != null) {
					mAudioPlayer.stop();
				}
				btn_mic.setBackgroundResource(R.drawable.opt_mic_on);
				// 开启录音
				if (thRecord == null) {
					thRecord = new ThreadRecord();
					thRecord.start();
				}
				isAlarmOn = false;
				if (thAlarm != null) {
					thAlarm.release();
					thAlarm = null;
				}
			} else {
				// Closing the mic stamps endMic for the busy window, sends 0x10 and drops queued
				// recorded frames.
				endMic = System.currentTimeMillis();
				// 关闭录音
				ptz.sendPtz(0x10);
				btn_mic.setBackgroundResource(R.drawable.opt_mic_off);
				gmGlobal.Instance().RECORD_QUEUE.clear();
			}
		}
	}

	/**
	 * 点击录像
	 */
	public void setBtnRecord() {
		// Only flips the recording flag and icon.
		if (isRecording) {
			isRecording = false;
			btn_video_record.setBackgroundResource(R.drawable.opt_video_record_on);
		} else {
			isRecording = true;
			btn_video_record.setBackgroundResource(R.drawable.opt_video_record_off);
		}
	}

	/**
	 * 设置连接方式图标
	 */
	public void setIvConnType() {
		// LAN takes precedence over UPnP, then P2P, and anything else shows the relay icon.
		if (gmGlobal.Instance().isLan) {
			iv_conntype.setImageDrawable(getResources().getDrawable(R.drawable.opt_conn_lan));
		} else if (gmGlobal.Instance().isUpnp) {
			iv_conntype.setImageDrawable(getResources().getDrawable(R.drawable.opt_conn_upnp));
		} else if (gmGlobal.Instance().isP2P) {
			iv_conntype.setImageDrawable(getResources().getDrawable(R.drawable.opt_conn_p2p));
		} else {
			iv_conntype.setImageDrawable(getResources().getDrawable(R.drawable.opt_conn_relay));
		}
	}

	/***
	 * 点击设置
	 */
	private void setBtnSetup() {
		// Switches the bottom bar between the normal buttons and the setup buttons (limits and
		// LED). Leaving setup restores the mic button only when the camera reports a mic.
		if (isSetup) {
			// 退回
			isSetup = false;
			btn_setup.setBackgroundResource(R.drawable.opt_setup);
			btn_limit_center.setVisibility(View.GONE);
			btn_limit_left.setVisibility(View.GONE);
			btn_limit_right.setVisibility(View.GONE);
			btn_alarm.setVisibility(View.VISIBLE);
			btn_led.setVisibility(View.GONE);
			btn_take_picture.setVisibility(View.VISIBLE);
			if (micStatus != 0) {
				btn_mic.setVisibility(View.VISIBLE);
			}
			btn_speaker.setVisibility(View.VISIBLE);
			btn_change_size.setVisibility(View.VISIBLE);
		} else {
			// 设置
			isSetup = true;
			btn_setup.setBackgroundResource(R.drawable.opt_back);
			btn_limit_center.setVisibility(View.VISIBLE);
			btn_limit_left.setVisibility(View.VISIBLE);
			btn_limit_right.setVisibility(View.VISIBLE);
			btn_alarm.setVisibility(View.GONE);
			btn_led.setVisibility(View.VISIBLE);
			btn_take_picture.setVisibility(View.GONE);
			btn_video_record.setVisibility(View.GONE);
			btn_mic.setVisibility(View.GONE);
			btn_speaker.setVisibility(View.GONE);
			btn_change_size.setVisibility(View.GONE);
		}
	}

	/**
	 * Highlights pin button 1 to 6 in green or resets it to white. Other numbers are ignored.
	 */
	private void setPinBtn(int btnNum, boolean isHighlight) {
		if (btnNum == 1) {
			pin_btn1.setTextColor(isHighlight ? Color.GREEN : Color.WHITE);
		} else if (btnNum == 2) {
			pin_btn2.setTextColor(isHighlight ? Color.GREEN : Color.WHITE);
		} else if (btnNum == 3) {
			pin_btn3.setTextColor(isHighlight ? Color.GREEN : Color.WHITE);
		} else if (btnNum == 4) {
			pin_btn4.setTextColor(isHighlight ? Color.GREEN : Color.WHITE);
		} else if (btnNum == 5) {
			pin_btn5.setTextColor(isHighlight ? Color.GREEN : Color.WHITE);
		} else if (btnNum == 6) {
			pin_btn6.setTextColor(isHighlight ? Color.GREEN : Color.WHITE);
		}
	}

	/**
	 * 设置中间限位开关
	 * 
	 * @param isOn
	 */
	private void setBtnLimitCenter(boolean isOn) {
		// Each limit setter stamps updateLimitTime, which holds off camera-reported limit status
		// for 10 s.
		updateLimitTime = System.currentTimeMillis();
		isLimitCenter = isOn;
		if (isOn) {
			btn_limit_center.setBackgroundResource(R.drawable.opt_limit_center_ok);
		} else {
			btn_limit_center.setBackgroundResource(R.drawable.opt_limit_center);
		}
	}

	/**
	 * 设置左限位开关
	 * 
	 * @param isOn
	 */
	private void setBtnLimitLeft(boolean isOn) {
		updateLimitTime = System.currentTimeMillis();
		isLimitLeft = isOn;
		if (isOn) {
			btn_limit_left.setBackgroundResource(R.drawable.opt_limit_left_ok);
		} else {
			btn_limit_left.setBackgroundResource(R.drawable.opt_limit_left);
		}
	}

	/**
	 * 设置右限位开关
	 * 
	 * @param isOn
	 */
	private void setBtnLimitRight(boolean isOn) {
		updateLimitTime = System.currentTimeMillis();
		isLimitRight = isOn;
		if (isOn) {
			btn_limit_right.setBackgroundResource(R.drawable.opt_limit_right_ok);
		} else {
			btn_limit_right.setBackgroundResource(R.drawable.opt_limit_right);
		}
	}

	/**
	 * 补光开关
	 */
	private void setLedStatus() {
		// Picks the LED command from the current ledStatus. Zoom cameras send 0x33 for 0, 0x30 for
		// 2, 0x32 for 3 and 0x30 otherwise. Other cameras send 0x33 for 0 and 0x30 otherwise. The
		// command goes over UDT in P2P mode and over the socket otherwise.
		byte[] command = { 0x47, 0x4D, 0x00 };
		if (hasZoom) {
			if (ledStatus == 0) {
				command[2] = 0x33;
			} else if (ledStatus == 2) {
				command[2] = 0x30;
			} else if (ledStatus == 3) {
				command[2] = 0x32;
			} else {
				command[2] = 0x30;
			}
		} else {
			if (ledStatus == 0) {
				command[2] = 0x33;
			} else if (ledStatus == 3) {
				command[2] = 0x30;
			} else {
				command[2] = 0x30;
			}
		}

		if (gmGlobal.Instance().isP2P) {
			udt.sendData(command, 3);
		} else {
			commSocket.sendBuffer(command);
		}
	}

	/**
	 * Does nothing when the status is unchanged. Zoom cameras show half for 3, off for 2 and full
	 * otherwise, and other cameras show off for 3 and full otherwise.
	 */
	private void setBtnLedStatus(final int status) {
		if (ledStatus != status) {
			ledStatus = status;
			runOnUiThread(new Runnable() {
				public void run() {
					if (hasZoom) {
						if (ledStatus == 3) {
							btn_led.setBackgroundResource(R.drawable.led_half);
						} else if (ledStatus == 2) {
							btn_led.setBackgroundResource(R.drawable.led_off);
						} else {
							btn_led.setBackgroundResource(R.drawable.led_full);
						}
					} else {
						if (ledStatus == 3) {
							btn_led.setBackgroundResource(R.drawable.led_off);
						} else {
							btn_led.setBackgroundResource(R.drawable.led_full);
						}
					}
				}
			});
		}
	}

	private void setBtnOEMStatus(int stu) {
	}

	private void setBtnOEMStu(int stu) {
	}

	/***
	 * 按下方向键时显示限位锁定图标
	 * 
	 * @param btnId
	 */
	private void showBeenLock(int btnId) {
		// Left and up show the left lock icon when the left limit is set, and right and down show
		// the right lock icon when the right limit is set.
		switch (btnId) {
		case R.id.ptz_left:
		case R.id.ptz_up:
			if (isLimitLeft) {
				iv_leftLock.setVisibility(View.VISIBLE);
				iv_rightLock.setVisibility(View.GONE);
			}
			break;
		case R.id.ptz_right:
		case R.id.ptz_down:
			if (isLimitRight) {
				iv_leftLock.setVisibility(View.GONE);
				iv_rightLock.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	private void hideBeenLock() {
		iv_leftLock.setVisibility(View.GONE);
		iv_rightLock.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		debugLog("onResume");
		// The first resume only marks that it has happened. Later resumes clear initOnStop so the
		// pending 5 s exit timer does nothing.
		if (!initOnResume && !initOnStop) {
			initOnResume = true;
		} else {
			initOnStop = false;
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Arms a single 5 s exit timer per pause. The timer runs on its own thread and exits only
		// if the activity has not been resumed by then.
		if (!initOnStop) {
			initOnStop = true;
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (initOnStop) {
						exitActivity();
					}
				}
			}, 5000L);
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {

		// The same guard as onPause, so a pause followed by a stop arms only one timer.
		if (!initOnStop) {
			initOnStop = true;
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					if (initOnStop) {
						exitActivity();
					}
				}
			}, 5000L);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing initOnStop keeps a pending timer from exiting a second time.
		initOnStop = false;
		isRunning = false;
		// Alternates the global local UDP port for the next session. 50000 becomes 50001, and any
		// other value becomes 50000.
		if (gmGlobal.Instance().UDPLocalPort == 50000) {
			gmGlobal.Instance().UDPLocalPort++;
		} else {
			gmGlobal.Instance().UDPLocalPort = 50000;
		}
		commSocket.close();
		if (thEncoder != null) {
			thEncoder.release();
		}
		if (thNetRead != null) {
			thNetRead.release();
		}
		if (thView != null) {
			thView.release();
		}
		if (udt != null) {
			udt.release();
			udt = null;
		}

		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}
		if (ptz != null) {
			ptz.release();
		}
		if (videoView != null) {
			videoView.dispose();
			videoView.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back exits with errCode 0, so no error dialog is shown.
			errCode = 0;
			exitActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int action = event.getAction();
		int pCount = event.getPointerCount();
		// With one finger, the release point decides the gesture: the largest of the four
		// displacements picks the direction. For example, down at (100,300) and up at (260,290)
		// gives 10, -10, -160 and 160, so right with 160.
		if (pCount == 1) {
			if (action == MotionEvent.ACTION_DOWN) {
				isTouchDown = true;
				x1 = event.getX();
				y1 = event.getY();
			}
			if (action == MotionEvent.ACTION_UP) {
				if (isTouchDown) {
					isTouchDown = false;

					x2 = event.getX();
					y2 = event.getY();
					float ySub1 = 0f, ySub2 = 0f, xSub1 = 0f, xSub2 = 0f, maxSub = 0f;
					int direction = 0;
					ySub1 = y1 - y2;
					ySub2 = y2 - y1;
					xSub1 = x1 - x2;
					xSub2 = x2 - x1;

					maxSub = ySub1;
					direction = R.id.ptz_up;
					if (ySub2 > maxSub) {
						maxSub = ySub2;
						direction = R.id.ptz_down;
					}
					if (xSub1 > maxSub) {
						maxSub = xSub1;
						direction = R.id.ptz_left;
					}
					if (xSub2 > maxSub) {
						maxSub = xSub2;
						direction = R.id.ptz_right;
					}
					// Under 50 px the gesture is a tap. A tap in the central area hides a visible
					// overlay. Any other tap, including one within 50 px of the sides, 40 px of
					// the top or 80 px of the bottom, shows the overlay and restarts its timeout.
					if (maxSub < 50.0) {
						if (gmGlobal.Instance().m_bPtzShow && x1 > 50 && x1 < screenWidth - 50 && y1 > 40 && y1 < screenHeight - 80) {
							gmGlobal.Instance().m_bPtzShow = false;
							gmGlobal.Instance().m_nTouchTimeOut = 0;
							mHandler.post(runptzshow);
						} else {
							gmGlobal.Instance().m_nTouchTimeOut = 0;
							gmGlobal.Instance().m_bPtzShow = true;
							mHandler.post(runptzshow);
						}
						return true;
					}
					// A swipe over 50 px with PTZ rights sends a start command and schedules the
					// matching stop command through startSlide. Swipes over 180 px move for 1000
					// ms and show the arrow for 2000 ms, while shorter ones use 500 ms and 1000
					// ms. A 160 px swipe uses 500/1000.
					if (maxSub > 50 && checkAuthAndHint(ACTION_PTZ)) {
						// slide
						int moveTimeout = 500;
						int showTimeout = 1000;
						if (maxSub > 180) {
							moveTimeout = 1000;
							showTimeout = 2000;
						}
						hideControl();
						if (isBeenLock) {
							showBeenLock(direction);
						}
						// Start and stop pairs match the touch buttons: 36/37 left, 38/39 right,
						// 32/33 up and 34/35 down.
						switch (direction) {
						case R.id.ptz_left:
							ptz.move(36);
							startSlide(37, moveTimeout, showTimeout);
							iv_left.setVisibility(View.VISIBLE);
							break;
						case R.id.ptz_right:
							ptz.move(38);
							startSlide(39, moveTimeout, showTimeout);
							iv_right.setVisibility(View.VISIBLE);
							break;
						case R.id.ptz_up:
							ptz.move(32);
							startSlide(33, moveTimeout, showTimeout);
							iv_up.setVisibility(View.VISIBLE);
							break;
						case R.id.ptz_down:
							ptz.move(34);
							startSlide(35, moveTimeout, showTimeout);
							iv_down.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}
					}
				}
			}

		} else if (pCount == 2 && checkAuth(ACTION_PTZ)) {
			// With two fingers and PTZ rights, the finger distance is stored when the second
			// finger goes down.
			if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_1_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
				isZoom = true;
				isTouchDown = false;
				oldDist = MathUtil.getDistance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
			}

			if (isZoom && action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_1_UP || action == MotionEvent.ACTION_POINTER_2_UP) {
				showZoomView();
				// When a finger lifts, a distance gain over 80 px sends 40 and a loss over 80 px
				// sends 41. For example, 200 to 300 px is +100 and sends 40, while changes within
				// ±80 send nothing.
				float newDist = MathUtil.getDistance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
				float distChange = newDist - oldDist;
				if (distChange > 80) {
					ptz.sendPtz(40);
					oldDist = newDist;
				} else if (distChange < -80) {
					ptz.sendPtz(41);
					oldDist = newDist;
				}
				isZoom = false;
				gmGlobal.Instance().m_bPtzShow = false;
				gmGlobal.Instance().m_nTouchTimeOut = 0;
				mHandler.post(runptzshow);
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 释放资源 关闭SOCKET
	 */
	public void exitActivity() {
		// Stops every worker, socket and player first. Then, for a nonzero errCode, it shows the
		// mapped message in a dialog whose OK finishes the activity, unless the activity is
		// already finishing or a stop is pending. Every path saves the global config before
		// finish().
		isRunning = false;
		commSocket.close();
		if (thRecord != null) {
			thRecord.release();
		}
		if (thRecordSend != null) {
			thRecordSend.release();
		}
		if (thEncoder != null) {
			thEncoder.release();
		}
		if (thNetRead != null) {
			thNetRead.release();
		}
		if (videoView != null) {
			videoView.stop();
			videoView.dispose();
		}

		if (thView != null) {
			thView.release();
		}
		if (udt != null) {
			udt.release();
			udt = null;
		}

		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}

		if (ptz != null) {
			ptz.release();
		}

		String strErr = "";
		switch (errCode) {
		case 104:
			strErr = getString(R.string.text_camera_busy);
			break;
		case 105:
			strErr = getString(R.string.text_incorrect_pass);
			break;
		case 100:
			strErr = getString(R.string.text_server_unconnected);
			break;
		case 103:
			strErr = getString(R.string.text_camera_offline);
			break;
		case 101:
			strErr = getString(R.string.text_video_exception);
			break;
		case 102:
			strErr = getString(R.string.text_send_error);
			break;
		case 106:
			strErr = getString(R.string.text_outof_most);
			break;
		case 107:
			strErr = getString(R.string.text_record_busy);
			break;
		default:
			break;
		}

		if (errCode != 0) {
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					commSocket.close();
					gmGlobal.Instance().saveConfig(mContext.getApplicationContext());
					finish();
				}
			};
			// The dialog is shown only while the screen is still in front. Otherwise the activity
			// closes without asking.
			if (!isFinishing() && !initOnStop) {
				gmDialogs.YesDlg(mContext, l, strErr);
			} else {
				commSocket.close();
				gmGlobal.Instance().saveConfig(mContext.getApplicationContext());
				finish();
			}
		} else {
			commSocket.close();
			gmGlobal.Instance().saveConfig(mContext.getApplicationContext());
			finish();
		}
	}

	/**
	 * Reuses an existing loading overlay or inflates a new one. The text is chosen only on
	 * inflation: "connecting" before any reconnect and "connected" after one.
	 */
	private void showReLoading() {
		FrameLayout layoutMain = (FrameLayout) findViewById(R.id.play_layout);
		View view = layoutMain.findViewById(R.id.reloading_layout);
		if (view != null) {
			reloading = (RelativeLayout) view;
			reloading.setVisibility(View.VISIBLE);
		} else {
			reloading = (RelativeLayout) getLayoutInflater().inflate(R.layout.reloading, null).findViewById(R.id.reloading_layout);
			TextView tv_loading = (TextView) reloading.findViewById(R.id.text_loading);
			if (gmGlobal.Instance().reConnCount == 0) {
				tv_loading.setText(getString(R.string.connecting_text));
			} else {
				tv_loading.setText(getString(R.string.connected_text));
			}
			layoutMain.addView(reloading);
		}
	}

	/**
	 * Removes the overlay rather than hiding it, so the next show inflates it again with
	 * up-to-date text.
	 */
	private void hideReLoading() {
		FrameLayout layoutMain = (FrameLayout) findViewById(R.id.play_layout);
		View view = layoutMain.findViewById(R.id.reloading_layout);
		if (view != null) {
			layoutMain.removeView(view);
		}
	}

	private void showControl() {
		bnPtzRight.setVisibility(View.VISIBLE);
		bnPtzLeft.setVisibility(View.VISIBLE);
		bnPtzDown.setVisibility(View.VISIBLE);
		bnPtzUp.setVisibility(View.VISIBLE);
		rl_control.setVisibility(View.VISIBLE);
	}

	/**
	 * Called before a swipe so only the direction arrow stays on screen.
	 */
	private void hideControl() {
		bnPtzRight.setVisibility(View.GONE);
		bnPtzLeft.setVisibility(View.GONE);
		bnPtzDown.setVisibility(View.GONE);
		bnPtzUp.setVisibility(View.GONE);
		rl_control.setVisibility(View.GONE);
		btn_zoomOut.setVisibility(View.GONE);
		btn_zoomIn.setVisibility(View.GONE);
		btn_color.setVisibility(View.GONE);
		tv_zoomx.setVisibility(View.GONE);
		iv_up.setVisibility(View.GONE);
		iv_down.setVisibility(View.GONE);
		iv_left.setVisibility(View.GONE);
		iv_right.setVisibility(View.GONE);
		iv_leftLock.setVisibility(View.GONE);
		iv_rightLock.setVisibility(View.GONE);
	}

	/**
	 * Every click also resets the overlay timeout at the end, keeping the controls visible while
	 * in use.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bn_helpback:
			case R.id.btn_exit:
				errCode = 0;
				exitActivity();
				break;
			case R.id.btn_take_picture:
				videoView.SetScreenshotSign(true);
				showToast(getString(R.string.capture_success));
				break;
			case R.id.btn_speaker:
				setBtnSpeaker();
				break;
			case R.id.btn_mic:
				setBtnMic();
				break;
			case R.id.btn_video_record:
				setBtnRecord();
				break;
			case R.id.btn_alarm:
				// Starting the alarm turns the mic and speaker off, and a new alarm thread is
				// created only when none exists. Stopping releases the thread, which then sends
				// the stop command itself.
				if (!isAlarmOn) {
					isAlarmOn = true;
					if (thAlarm == null) {
						thAlarm = new ThreadAlarmSend();
						thAlarm.start();
						setBtnMic(false);
						setBtnSpeaker(false);
						showToast("已开启报警...");
					}
				} else {
					isAlarmOn = false;
					if (thAlarm != null) {
						thAlarm.release();
						thAlarm = null;
					}
					showToast("正在关闭报警...");
				}
				break;
			case R.id.btn_limit_left:
				// Limit buttons, and pin buttons 1 to 3, send the limit command and then toggle
				// the local state, which also stamps updateLimitTime.
				ptz.move(21);
				setBtnLimitLeft(!isLimitLeft);
				break;
			case R.id.btn_limit_center:
				ptz.sendPtz(20);
				setBtnLimitCenter(!isLimitCenter);
				break;
			case R.id.btn_limit_right:
				ptz.move(22);
				setBtnLimitRight(!isLimitRight);
				break;
			case R.id.btn_led_status:
				setLedStatus();
				break;
			case R.id.btn_change_size:
				setBtnChangeSize();
				videoView.SetSize();
				break;
			case R.id.btn_setup:
				setBtnSetup();
				break;
			case R.id.pin_btn1:
				ptz.sendPtz(20);
				setBtnLimitCenter(!isLimitCenter);
				break;
			case R.id.pin_btn2:
				ptz.move(21);
				setBtnLimitLeft(!isLimitLeft);
				break;
			case R.id.pin_btn3:
				ptz.move(22);
				setBtnLimitRight(!isLimitRight);
				break;
			default:
				break;
			}
			gmGlobal.Instance().m_nTouchTimeOut = 0;
		}
	};

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false, without PTZ rights or otherwise, so the view's own click and
			// long-click handling still runs.
			if (!checkAuth(ACTION_PTZ)) {
				return false;
			}
			int action = event.getAction();
			// A press shows the lock icon when the camera reports a limit lock. A release, or any
			// event without a lock, hides it.
			if (isBeenLock && action == MotionEvent.ACTION_DOWN) {
				showBeenLock(v.getId());
			} else if (action == MotionEvent.ACTION_UP || !isBeenLock) {
				hideBeenLock();
			}
			// Direction buttons send a start command on press and a stop command on release. Up,
			// down and right also call longStop first, while zoom and image buttons send a single
			// command on press.
			switch (v.getId()) {
			case R.id.ptz_up:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(32);
				} else if (action == MotionEvent.ACTION_UP) {
					ptz.longStop();
					ptz.move(33);
				}
				break;
			case R.id.ptz_down:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(34);
				} else if (action == MotionEvent.ACTION_UP) {
					ptz.longStop();
					ptz.move(35);
				}
				break;
			case R.id.ptz_left:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(36);
				} else if (action == MotionEvent.ACTION_UP) {
					ptz.move(37);
				}
				break;
			case R.id.ptz_right:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(38);
				} else if (action == MotionEvent.ACTION_UP) {
					ptz.longStop();
					ptz.move(39);
				}
				break;
			case R.id.btn_zoomin:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(40);
				}
				break;
			case R.id.btn_zoomout:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(41);
				}
				break;
			case R.id.btn_light_up:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(53);
				}
				break;
			case R.id.btn_light_down:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(54);
				}
				break;
			case R.id.btn_contrast_up:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(55);
				}
				break;

			case R.id.btn_contrast_down:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(56);
				}
				break;

			case R.id.btn_tone_up:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(57);
				}
				break;

			case R.id.btn_tone_down:
				if (action == MotionEvent.ACTION_DOWN) {
					ptz.move(64);
				}
				break;

			default:
				break;
			}
			// A press clears the long-click flag and overlay timeout. A release also stops any
			// continuous move and forgets the long-pressed button.
			if (action == MotionEvent.ACTION_DOWN) {
				gmGlobal.Instance().isLongClick = false;
				gmGlobal.Instance().m_nTouchTimeOut = 0;
				isTouchDown = true;
			} else if (action == MotionEvent.ACTION_UP) {
				// 而短按只需要在松开后停止
				ptz.stopLongMove();
				longClickID = 0;
				isTouchDown = false;
				gmGlobal.Instance().isLongClick = false;
				gmGlobal.Instance().m_nTouchTimeOut = 0;
			}
			return false;
		}
	};

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Marks a long press, starts a continuous move for the direction or zoom button, and
			// records the button id so lock messages can name it. It returns false so the touch
			// listener still gets the release.
			gmGlobal.Instance().isLongClick = true;
			switch (v.getId()) {
			case R.id.ptz_up:
				ptz.longMove(32);
				break;
			case R.id.ptz_down:
				ptz.longMove(34);
				break;
			case R.id.ptz_left:
				ptz.longMove(36);
				break;
			case R.id.ptz_right:
				ptz.longMove(38);
				break;
			case R.id.btn_zoomin:
				ptz.longMove(40);
				break;
			case R.id.btn_zoomout:
				ptz.longMove(41);
				break;
			default:
				break;
			}
			longClickID = v.getId();
			return false;
		}

	};

	// ///////Audio Parameter
	int frequency = 8000;
	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int recBuffSize;
	AudioRecord audioRecord;

	// ///////Audio Parameter End

	/**
	 * 线程 - 覆盖层显示
	 */

	private class ThreadView extends BaseThread {

		/**
		 * Wakes every 500 ms. It hides the control overlay after 20 untouched ticks (about 10 s),
		 * advances the slide and zoom timers, and posts their expiry messages.
		 */
		public void run() {
			while (isRunning) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (!isTouchDown) {
					if (gmGlobal.Instance().m_bPtzShow) {
						gmGlobal.Instance().m_nTouchTimeOut++;
					} else {
						gmGlobal.Instance().m_nTouchTimeOut = 0;
					}
					if (gmGlobal.Instance().m_nTouchTimeOut >= 20) {
						gmGlobal.Instance().m_bPtzShow = false;
						mHandler.post(runptzshow);
					}
				}
				if (isSlideShow) {
					slideShowTimer += 500;
				}
				if (isSlideMove) {
					slideMoveTimer += 500;
				}
				if (slideMoveTimer >= slideMoveTimeout) {
					Message msg = Message.obtain();
					msg.what = STOP_SLIDE;
					mHandler.sendMessage(msg);
					slideMoveTimer = 0;
					isSlideMove = false;
				}

				if (slideShowTimer >= slideShowTimeout) {
					Message msg = Message.obtain();
					msg.what = HIDE_SLIDEVIEW;
					mHandler.sendMessage(msg);
					slideShowTimer = 0;
					isSlideShow = false;
				}

				if (isZoomShow) {
					zoomShowTimer += 500;
				}
				if (zoomShowTimer >= zoomShowTimeout) {
					Message msg = Message.obtain();
					msg.what = HIDE_ZOOM;
					mHandler.sendMessage(msg);
					zoomShowTimer = 0;
					isZoomShow = false;
				}

				// If the speaker has been on for more than 5 s and the active path has no player,
				// OPEN_SPEAKER runs setBtnSpeaker(true) again. That also restamps beginSpeaker, so
				// the retry happens at most about every 5 s.
				if (isSpeakerOn && System.currentTimeMillis() - beginSpeaker > 5000) {
					Message msg = Message.obtain();
					msg.what = OPEN_SPEAKER;
					if (gmGlobal.Instance().isP2P && udt != null && udt.getAudioPlayer() == null) {
						mHandler.sendMessage(msg);
					} else if (mAudioPlayer == null) {
						mHandler.sendMessage(msg);
					}
				}
			}
		}

	}

	/**
	 * 线程 - 编码开始位置
	 */
	private class ThreadEncoder extends BaseThread {
		/**
		 * Loops until stopped, sleeping 1 s per pass once the decoder is initialised, then
		 * disposes the video view.
		 */
		@Override
		public void run() {
			while (isRunning) {
				if (m_alreadySendKey) {
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			videoView.dispose();

		}
	}

	/**
	 * Each pass creates a Udt, starts UDP toward the server, waits for the UDP callback, makes up
	 * to five TCP connects, asks the server for a connection type, and reads through the P2P or
	 * relay path. When that returns it tears down, shows the loading overlay, waits 10 s and tries
	 * again.
	 */
	private class ThreadNetRead extends BaseThread {

		/**
		 * Set at the first disconnect and kept, so the 120 s reconnect limit counts from that
		 * first drop across later attempts.
		 */
		private long beginTime = 0;
		private long reConnTimeOut = 120000;
		private long startConnTime = 0;
		private boolean isConned = false;
		/**
		 * Set by every video packet and cleared after the play command or by audio packets.
		 * TURNRead resends play command 19 while it is true.
		 */
		boolean isReadVideo = true;
		private boolean initVoice =false;

		private Handler handler;
		private Runnable runErr;
		private Runnable runShowReload;
		private Runnable runHideReload;

		public ThreadNetRead(Handler handler, Runnable runErr,Runnable runShowReload,Runnable runHideReload) {
			this.handler = handler;
			this.runErr = runErr;
			this.runShowReload = runShowReload;
			this.runHideReload = runHideReload;
		}

		private void init() {
			m_alreadySendKey = false;
			startConnTime = System.currentTimeMillis();
		}
		
		byte[] voice = new byte[3200 * 5];
		private int counter = 0;
		@Override
		public void run() {
			init();
			// With no network at all and the server IP not answering a ping, the run fails with
			// 100 at once.
			if (!NetUtil.isNetworkConnected(ActPlaySoft.this)) {
				try {
					if (!NetUtil.pingIP(connectIP)) {
						errCode = 100;
						mHandler.post(runLogErr);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			while (isRunning) {
				if (errCode <= 0) {
					udt = new Udt();
					udt.setSpeaker(isSpeakerOn);
					udt.setHandler(mHandler);
					udt.initUdp(connectIP.getBytes(), connectIP.length(), gmGlobal.Instance().serverUdpPort);
					// Polls every 200 ms until the global UDP callback flag is set, and returns at
					// once if the thread is stopped.
					while (!gmGlobal.Instance().IsUdpCallBack) {
						if (!isRunning) {
							return;
						}
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					isConned = CreateSocket(5);
					if (!isConned && errCode==0) {
						errCode = 100;
						handler.post(runLogErr);
					}
					// 服务端UDP的PORT为0，采用TURN方案
					if (gmGlobal.Instance().UDPNetPort == 0) {
						TURNRead();
					} else {
						if (isConned) {
							connType = GetConnType();
							debugLog("GetConnType:" + connType);
							// Type 0 stops the outer loop, but one relay attempt is still made
							// after a 5 s pause.
							if (connType == 0) {
								isRunning = false;
							}
						}
						// P2P连通,直连UDP包发送方式
						if (connType == 2) {
							STUNRead(connType);
						} else {
							if (connType == 0) {
								try {
									sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// NAT中转，启用TCP中转方式
							TURNRead();
						}
					}
				} else {
					// After a previous error, only 103 (camera not logged in) retries the relay
					// path. Other codes just go through the reconnect delay.
					if (errCode == 103) {
						TURNRead();
					}
				}
				ptz.clear();
				commSocket.close();

				if (thView != null) {
					thView.release();
					thView = null;
				}

				if (udt != null) {
					udt.release();
				}
				debugLog("网络中断,重连");
				isConned = false;
				isReadIFrame = false;

				if (beginTime <= 0) {
					beginTime = System.currentTimeMillis();
				}
				handler.post(runShowReload);
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// After 120 s since the first drop, the run reports errCode, or 100 if none was
				// set, and exits through runLogErr.
				if (beginTime >= 0 && System.currentTimeMillis() - beginTime > reConnTimeOut) {
					if (errCode <= 0) {
						errCode = 100;
					}
					mHandler.post(runLogErr);
					debugLog("========重连超时 退出=====");
				}
				// Marks the video cache as invalid and counts the reconnect, which switches the
				// loading text to "connected".
				videoView.setCacheOK(false);
				gmGlobal.Instance().reConnCount++;
			}
			if (thNetRead != null) {
				thNetRead.release();
			}

			if (thEncoder != null) {
				thEncoder.release();
			}
			if (thView != null) {
				thView.release();
			}
		}

		/**
		 * For type 2 it starts P2P and calls checkOnline every 2 s until isP2P is cleared. Other
		 * positive types clear isP2P and use the relay path instead. It starts its own ThreadView
		 * and releases it and the udt when done.
		 */
		private synchronized boolean STUNRead(byte connType) {
			boolean result = false;
			if (udt != null) {
				gmGlobal.Instance().isP2P = true;
				// try to p2p
				if (connType > 0) {
					if (connType == 2) {
						gmGlobal.Instance().isP2P = true;
						udt.startP2P();
						udt.setLastLinkTime();
					} else {
						gmGlobal.Instance().isP2P = false;
						TURNRead();
					}
					thView = new ThreadView();
					thView.start();
					while (gmGlobal.Instance().isP2P) {
						udt.checkOnline();
						if (!gmGlobal.Instance().isP2P) {
							break;
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					thView.release();
					if (udt != null) {
						udt.release();
					}
					result = true;
				}
			}
			return result;
		}

		/**
		 * 获取网络方案
		 * 
		 * @return 0失败,1TURN方式,2P2P方式,3UPNP方式,4内网连接
		 */
		private byte GetConnType() {
			// Sends 0x60, a 4-byte length and "sn|pass|localIP|localPort|netIP|netPort|0|", then
			// reads a reply type, a length and a subtype. Subtypes 0x30/0x32 give TURN (1), 0x31
			// gives error 105 and type 0, 0x34 reads "host|port" for UPnP (3), and 0x33 reads the
			// camera's UDP "ip|port" for LAN or P2P.
			String sendStr = cameraSn + "|" + cameraPass + "|" + gmGlobal.Instance().UDPLocalIP + "|" + gmGlobal.Instance().UDPLocalPort + "|" + gmGlobal.Instance().UDPNetIP + "|"
					+ gmGlobal.Instance().UDPNetPort + "|" + "0" + "|";
			byte[] sendbuf = sendStr.getBytes();
			byte[] cmdbuf = new byte[sendbuf.length + 5];
			cmdbuf[0] = (byte) 0x60;
			ByteUtil.writeInt(cmdbuf, sendbuf.length, 1);
			System.arraycopy(sendbuf, 0, cmdbuf, 5, sendbuf.length);
			commSocket.sendBuffer(cmdbuf);
			byte connType = 0;
			byte[] inbuf_type = new byte[1];
			commSocket.readBuffer(inbuf_type);
			byte[] inbuf_len = new byte[4];
			commSocket.readBuffer(inbuf_len);
			int ilen = ByteUtil.readInt(inbuf_len, 0);
			if (inbuf_type[0] == 0x60) {
				commSocket.readBuffer(inbuf_type);
				switch (inbuf_type[0]) {
				case 0x30:
				case 0x32:
					connType = 1; // TURN方式
					break;
				case 0x33: { // UDP方式
					// The reply length includes the subtype byte already read, hence ilen - 1
					// bytes of data.
					byte[] dataBuff = new byte[ilen - 1];
					commSocket.readBuffer(dataBuff);
					String udttemp = new String(dataBuff);
					String[] temp = udttemp.split("\\|");
					if (temp.length >= 2) {
						if (!temp[0].equals("")) {
							gmGlobal.Instance().UDPRemoteIP = temp[0];
							gmGlobal.Instance().UDPRemotePort = Integer.parseInt(temp[1]);
						}
					}
					String myIp = NetUtil.getLocalIpAddress();
					// Compares everything before the last dot, so a.b.c.20 and a.b.c.7 count as
					// the same LAN. The camera is then reached directly on port 60000 as type 4.
					String remoteIp = gmGlobal.Instance().UDPRemoteIP.substring(0, gmGlobal.Instance().UDPRemoteIP.lastIndexOf("."));
					String udpIp = myIp.substring(0, myIp.lastIndexOf("."));
					if (remoteIp.equals(udpIp)) {
						connectIP = temp[0];
						connectPort = 60000;
						gmGlobal.Instance().isLan = true;
						connType = 4; // 内网连接
						debugLog("connType:LAN");
					} else {
						// UDT连接
						if (udt.initUdt() == 0) {
							connType = 1; // TURN方式
							return connType;
						}
						if (udt.connectTo(gmGlobal.Instance().UDPRemoteIP.getBytes(), gmGlobal.Instance().UDPRemoteIP.length(), gmGlobal.Instance().UDPRemotePort) != 0) {
							connType = 2; // 需要打洞判断
							debugLog("connType:p2p");
						} else {
							udt.closeUdt();
							udt.closeUdp();
							connType = 1; // TURN方式
						}
					}
					break;
				}
				case 0x31: // 登陆验证失败
					errCode = 105;
					handler.post(runErr);
					connType = 0;
					break;
				case 0x34: { // UPNP
					gmGlobal.Instance().isUpnp = true;
					byte[] dataBuff = new byte[ilen - 1];
					commSocket.readBuffer(dataBuff);
					String udttemp = new String(dataBuff);
					debugLog("connType:upnp:" + udttemp);
					String[] udtValue = udttemp.split("\\|");
					connectIP = udtValue[0];
					connectPort = Integer.parseInt(udtValue[1]);
					connType = 3; // UPNP方式
					break;
				}
				default:
					break;
				}
			}
			return connType;
		}

		/***
		 * TCP中转方式
		 * 
		 */
		private void TURNRead() {
			// Reconnects once through ReConnTURN. If that fails on a UPnP or LAN path, it falls
			// back to the server relay on the camera IP and server port and tries again. While
			// connected it requests video and dispatches each marker-prefixed packet to manage.
			commSocket.close();
			boolean isConned = false;
			int itemp = 0;
			int itemp1 = 0;
			if (!isConned) {
				isConned = ReConnTURN();
			}
			if (!isConned) {
				if (connType == 3 || connType == 4) {
					// 登陆网络
					gmGlobal.Instance().isUpnp = false;
					gmGlobal.Instance().isLan = false;
					debugLog("upnp连接失败,TCP中转");
					connType = 1;
					connectIP = cameraIP;
					connectPort = gmGlobal.Instance().serverPort;

					// 销毁对象,再次重新建立
					commSocket.close();
					isConned = ReConnTURN();
				}
			}
			if (isConned) {
				if (thView == null) {
					thView = new ThreadView();
					thView.start();
				}
				while (isConned && isRunning) {
					// Play command 19 is sent until the decoder is initialised, and again after
					// each video packet.
					if (!m_alreadySendKey) {
						ptz.sendPtz(19);
						isReadVideo = false;
					} else if (isReadVideo) {
						// 发送播放命令
						ptz.sendPtz(19);
						isReadVideo = false;
					}

					byte[] readByte = new byte[1];
					itemp = 0;
					boolean isread = false;
					while (!isread && isRunning) {
						// Allows exactly one read per pass. A failed or zero read ends the pass:
						// with the decoder running it counts as a disconnect, otherwise it counts
						// toward the UPnP fallback.
						if (itemp < 1) {
							int s = commSocket.readBuffer(readByte);
							if(s >= 1 && readByte[0] != 0)
							{
								isread = true;
							}
							else
							{
								debugLog("空数据：" + s +"," + readByte[0]);
								itemp++;
							}
						} else {
							if(m_alreadySendKey){
								isConned = false;
							}else{
								itemp1++;
							}
							break;
						}
					}
					// A UPnP connection that delivers nothing before the decoder starts is
					// replaced by the server relay.
					if (itemp1 >= 1){
						if (connType == 3) {
							// 登陆网络
							gmGlobal.Instance().isUpnp = false;
							debugLog("upnp连接失败,TCP中转");
							connType = 1;
							connectIP = cameraIP;
							connectPort = gmGlobal.Instance().serverPort;

							// 销毁对象,再次重新建立
							commSocket.close();
							isConned = ReConnTURN();
							itemp1 = 0;
						}

					}
					// 0x71 sets 103 and leaves for a relay retry, 0x72 sets 104 and exits with
					// "camera busy", and the marker leads to packet parsing.
					if (readByte[0] == 0x71) {
						debugLog("========摄像机未登录;=====" + readByte[0]);
						errCode = 103;
						break;
					} else {
						if (readByte[0] == 0x72) {
							errCode = 104;
							handler.post(runLogErr);
						} else if (readByte[0] == 0x47) {
							int readsize = commSocket.readBuffer(readByte);
							if (readsize < 1) {
								break;
							}
							if (readByte[0] == 0x4D) {
								manage();
							}
						}
					}
				}
			}
		}

		public void initLogic() {
			
			mAudioPlayer = new AudioPlayer();
		}

		/**
		 * Same parsing as LocalThread.manage, over the current commSocket: video 0x0F to 0x12,
		 * audio 0x15, and container 0x14 with nested packets.
		 */
		private int manage() {
			int result = 0;
			byte[] readByte = new byte[1];
			commSocket.readBuffer(readByte);
			if (readByte[0] >= 0x0F && readByte[0] <= 0x12) { // 视频
				result = readVideo(readByte[0]);
			} else if (readByte[0] == 0x15) { // 监听声音
				result = readAdpcm();
			} else if (readByte[0] == 0x14) { // 包操作
				int packageLen = 0;// 已读取包的长度
				int len = 0;
				byte[] pacLen = new byte[4];
				commSocket.readBuffer(pacLen);
				len = ByteUtil.readInt(pacLen, 0);
				packageLen += 4;
				while (packageLen < len && isRunning) {
					commSocket.readBuffer(readByte);
					packageLen++;
					if (readByte[0] == (byte) 0x47) {
						commSocket.readBuffer(readByte);
						packageLen++;
						if (readByte[0] == (byte) 0x4D) {
							int readSize = manage();
							if (readSize > 0) {
								packageLen += readSize;
							}
						}
					}
				}
			}
			return result;
		}

		public int readVideo(byte videoQuality) {
			int result = 0;
			boolean isErr = false;
			gmGlobal.Instance().quality = videoQuality;
			initEncode();
			// Any video packet marks that the next loop pass should resend the play command.
			isReadVideo = true;
			byte[] pgHead = new byte[0x18];
			pgHead[0] = 0x47;
			pgHead[1] = 0x4D;
			pgHead[2] = videoQuality;
			byte[] readBuff = new byte[0x15];
			int readSize = commSocket.readBuffer(readBuff);
			if (readSize < readBuff.length) {
				isErr = true;
			} else {
				result += readSize;
			}

			System.arraycopy(readBuff, 0, pgHead, 0x3, readBuff.length);
			if (!isErr) {
				H264Packet packet = new H264Packet(pgHead);
				int hasReadLen = 0;// 已经读取的长度
				int h264DataLen = packet.getDataLength();
				byte[] tempData = new byte[h264DataLen];// 读取的h264数据缓冲
				while (hasReadLen < h264DataLen) {
					byte[] dataBuffer = new byte[h264DataLen - hasReadLen]; // 每次读取的数据,数据不确定,需要循环读取
					int tempLen = commSocket.readBuffer(dataBuffer);
					if (tempLen < 1) {
						break;
					}
					if(!isRunning){
						break;
					}
					System.arraycopy(dataBuffer, 0, tempData, hasReadLen, tempLen);
					hasReadLen += tempLen;
				}
				result += hasReadLen;
				packet.setH264Data(tempData);

				ActPlaySoft.this.runOnUiThread(new LEDRUN(packet.getLedStatus()));

				if (!isReadIFrame) {
					if (packet.getFrameType() != 0x01) {
						debugLog("jump a frame");
						return result;
					} else {
						isReadIFrame = true;
					}
				}
				try {
					gmGlobal.Instance().DATA_QUEUE.offer(packet, 5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Time now = new Time();
				now.setToNow();
				if (gmGlobal.Instance().nowSecond < 0) {
					gmGlobal.Instance().nowSecond = now.second;
				}
				if (gmGlobal.Instance().currSecond == -1) {
					gmGlobal.Instance().currSecond = gmGlobal.Instance().nowSecond;
					gmGlobal.Instance().currFPS = 1;
					gmGlobal.Instance().currKbps = 0;
				} else if (gmGlobal.Instance().currSecond == gmGlobal.Instance().nowSecond) {
					gmGlobal.Instance().currKbps += h264DataLen + 0x18;
				}
				// 流量
				gmGlobal.Instance().nFlow += h264DataLen + 0x18;
				gmGlobal.Instance().nFlowTemp += h264DataLen + 0x18;
			}
			return result;
		}
		
		protected int readAdpcm() {
			debugLog("read Adpcm");
			// An audio packet clears the play-command resend flag.
			isReadVideo = false;
			if(!initVoice || mAudioPlayer==null){
			  initLogic();
		      initVoice =true;
		    }
			int radioBuffLen = 0x2000;
			int codeBufLen = 0xC00;
			int hasReadLen = 0;
			byte[] headBuff = new byte[8];
			commSocket.readBuffer(headBuff);
			byte[] codeBuf = new byte[codeBufLen];
			byte[] radioBuf = new byte[radioBuffLen * 2];
			while (hasReadLen < codeBufLen) {
				byte[] dataBuffer = new byte[codeBufLen - hasReadLen]; // 每次读取的数据,数据不确定,需要循环读取
				int tempLen = commSocket.readBuffer(dataBuffer);
				if (tempLen == 0) {
					break;
				}
				if(!isRunning){
					break;
				}
				System.arraycopy(dataBuffer, 0, codeBuf, hasReadLen, tempLen);
				hasReadLen += tempLen;
			}
			if (isSpeakerOn) {
				debugLog("Adpcm begin decode ");
				SC6410H264Encoder2.decodeFastAdpcm(codeBuf, radioBuf, radioBuffLen);
				debugLog("Adpcm end decode ");
				mAudioPlayer.setDataSource(radioBuf);
				mAudioPlayer.play();
			}
			return hasReadLen + 0x0b;
		}

		/**
		 * Makes one connect attempt and logs in only on relay paths. UPnP and LAN targets are used
		 * without login.
		 */
		private boolean ReConnTURN() {
			boolean result = CreateSocket(1);
			debugLog("ReConnTurn:connType:" + connType);
			if (result && connType != 3 && connType != 4) {
				result = Login();
			}
			return result;
		}

		/**
		 * 登录
		 */
		private boolean Login() {
			// Sends 0x30, a 4-byte length and "sn,pass,1", then reads one reply byte. 0x32
			// succeeds, 0x30 sets 103 for the outer loop, 0x31 sets 105, and 0x33/0x34 set 106,
			// exiting with a message. Any other byte returns the send result.
			String sendStr = cameraSn + "," + cameraPass + "," + "1";
			byte[] sendbuf = sendStr.getBytes();
			byte[] cmdbuf = new byte[sendbuf.length + 5];
			cmdbuf[0] = (byte) 0x30;
			ByteUtil.writeInt(cmdbuf, sendbuf.length, 1);
			System.arraycopy(sendbuf, 0, cmdbuf, 5, sendbuf.length);
			boolean result = commSocket.sendBuffer(cmdbuf);
			byte[] inbuf = new byte[1];
			commSocket.readBuffer(inbuf);
			debugLog("0x30 login:" + inbuf[0]);
			switch (inbuf[0]) {
			case 0x30:
				errCode = 103;
				result = false;
				break;
			case 0x31: // 密码不正确
				errCode = 105;
				mHandler.post(runLogErr);
				result = false;
				break;
			case 0x32:
				result = true;
				break;
			case 0x33: // 达到连接最大数
				errCode = 106;
				mHandler.post(runLogErr);
				result = false;
				break;
			case 0x34:// tcp达到最大连接数
				errCode = 106;
				mHandler.post(runLogErr);
				result = false;
				break;
			default:
				break;
			}
			return result;
		}

		/**
		 * 连接视频服务器
		 * 
		 * @return
		 */
		public boolean CreateSocket(int tryTime) {
			// Tries up to tryTime connects with a 2 s timeout each and 200 ms between failures.
			// The third try swaps between serverIP and serverIP2, and the fourth switches to the
			// local address. With tryTime 5 the tries are original, original, alternate server,
			// local, local. A successful connect hands the socket and udt to ptz.
			boolean result = false;
			int tries = 0;
			while (!result) {
				if (tries == 2) {
					if (gmGlobal.Instance().serverIP.equals(connectIP)) {
						connectIP = gmGlobal.Instance().serverIP2;
					} else {
						connectIP = gmGlobal.Instance().serverIP;
					}
				} else if (tries == 3) {
					connectIP = gmGlobal.Instance().localIp;
					connectPort = gmGlobal.Instance().localPort;
				}
				commSocket = new CommSocket(connectIP, connectPort);
				result = commSocket.connect(2000);
				debugLog("commSocket " + connectIP + ":" + connectPort + "," + result);
				if (result) {
					ptz.setSocket(commSocket);
					ptz.setUdt(udt);
				}
				tries++;
				if (tries >= tryTime) {
					break;
				} else if (!result) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}
	}

	/**
	 * Records mic PCM into a frame of an 11-byte header plus 16384 PCM bytes. When the frame is
	 * full it encodes it to 3072 ADPCM bytes, sends header plus body in mtu-sized pieces over UDT
	 * or the socket, and starts the next frame with a new timestamp.
	 */
	class ThreadRecord extends BaseThread {

		int pcmSize = 0x2000;
		int encSize = 0xC00;
		byte[] in = new byte[pcmSize * 2];
		byte[] out = new byte[encSize];
		byte[] sendVoice = new byte[encSize + 11];

		@Override
		public void run() {
			init();
			try {
				byte[] buffer = new byte[recBuffSize];
				audioRecord.startRecording();
				byte[] orgVoice = new byte[pcmSize * 2 + 11];
				int orgVoiceLen = 11;
				int buffPos = 0;
				// The header is the marker, 0x12, the length encSize + 4 = 3076, and an int
				// seconds value from the current time.
				orgVoice[0] = (byte) 0x47;
				orgVoice[1] = (byte) 0x4D;
				orgVoice[2] = (byte) 0x12;
				buffPos += 3;
				ByteUtil.writeInt(orgVoice, encSize + 4, buffPos);
				buffPos += 4;
				int time = ((int) System.currentTimeMillis()) / 1000;
				ByteUtil.writeInt(orgVoice, time, buffPos);
				buffPos += 4;
				while (isRunning) {
					// Idles while the mic is off, checking once a second.
					if (!isMicOn) {
						sleep(1000);
						continue;
					}
					debugLog("ThreadRecord start");
					int offset = 0;
					int bufferReadResult = audioRecord.read(buffer, 0, recBuffSize);
					byte[] tmpBuf = new byte[bufferReadResult];
					System.arraycopy(buffer, 0, tmpBuf, 0, bufferReadResult);
					// Copies as much of the read as fits, and sends when the frame is full. For
					// example, with 395 bytes of space left and 1000 read, 395 complete the frame,
					// it is sent, and the other 605 start the next frame.
					while (offset < bufferReadResult && isMicOn && isRunning) {
						int lastSub = orgVoice.length - orgVoiceLen;
						int recordSub = bufferReadResult - offset;
						if (recordSub <= lastSub) {
							System.arraycopy(tmpBuf, offset, orgVoice, orgVoiceLen, recordSub);
							orgVoiceLen += recordSub;
							offset += recordSub;
						} else if (recordSub > lastSub) {
							System.arraycopy(tmpBuf, offset, orgVoice, orgVoiceLen, lastSub);
							orgVoiceLen += lastSub;
							offset += lastSub;
						}

						if (orgVoiceLen >= orgVoice.length) {
							gmGlobal.Instance().currKbps += encSize;
							debugLog("voice 入队");
							System.arraycopy(orgVoice, 0, sendVoice, 0, 11);
							System.arraycopy(orgVoice, 11, in, 0, pcmSize * 2);
							SC6410H264Encoder2.encodeFastAdpcm(in, out, pcmSize);
							System.arraycopy(out, 0, sendVoice, 11, encSize);

							if (gmGlobal.Instance().isP2P) {
								// 按mtu分包发送
								int packNum = 0;
								if (sendVoice.length % mtu > 0) {
									packNum = sendVoice.length / mtu + 1;
								} else {
									packNum = sendVoice.length / mtu;
								}
								for (int i = 0; i < packNum; i++) {
									int packLen;
									if (sendVoice.length - mtu * i > mtu) {
										packLen = mtu;
									} else {
										packLen = sendVoice.length - mtu * i;
									}
									byte[] temp = new byte[packLen];
									System.arraycopy(sendVoice, mtu * i, temp, 0, packLen);
									udt.sendData(temp, packLen);
								}
							} else {
								debugLog("send voice");
								// 按mtu分包发送
								int packNum = 0;
								if (sendVoice.length % mtu > 0) {
									packNum = sendVoice.length / mtu + 1;
								} else {
									packNum = sendVoice.length / mtu;
								}
								for (int i = 0; i < packNum; i++) {
									int packLen;
									if (sendVoice.length - mtu * i > mtu) {
										packLen = mtu;
									} else {
										packLen = sendVoice.length - mtu * i;
									}
									byte[] temp = new byte[packLen];
									System.arraycopy(sendVoice, mtu * i, temp, 0, packLen);
									commSocket.sendBuffer(temp);
								}

							}
							Thread.sleep(100);
							orgVoiceLen = 11;
							buffPos = 7;
							ByteUtil.writeInt(orgVoice, ((int) System.currentTimeMillis()) / 1000, buffPos);
							buffPos += 4;
						}
					}
				}
				audioRecord.stop();
			} catch (Throwable t) {
				t.printStackTrace();
				audioRecord.release();
				runOnUiThread(new Runnable() {
					public void run() {
						thRecord = null;
						setBtnMic(false);
						showToast(getString(R.string.text_mic_busy));
					}
				});
			}
		}

		protected void init() {
			// Uses five times the minimum buffer so reads can hold more audio per call.
			recBuffSize = AudioRecord.getMinBufferSize(frequency, channelConfig, audioEncoding);
			recBuffSize = recBuffSize * 5;
			audioRecord = new AudioRecord(// audioSource
					MediaRecorder.AudioSource.MIC,
					// Hz
					frequency,
					// channelConfig
					channelConfig,
					// Encoding
					audioEncoding,
					// interval
					recBuffSize);
		}

	}

	/**
	 * Carries an LED value from a reader thread to setBtnLedStatus on the UI thread.
	 */
	class LEDRUN implements Runnable {
		private int led = 0;

		public LEDRUN(int led) {
			this.led = led;
		}

		public void run() {
			setBtnLedStatus(led);
		}
	}

	/**
	 * 实时转发发送
	 * 
	 */
	class ThreadRecordSend extends BaseThread {

		@Override
		public void run() {
			int pcmSize = 0x2000;
			int encSize = 0xC00;
			byte[] orgVoice = new byte[pcmSize * 2 + 11];
			byte[] in = new byte[pcmSize * 2];
			byte[] out = new byte[encSize];
			byte[] sendVoice = new byte[encSize + 11];
			while (isRunning && isMicOn) {
				debugLog("ThreadRecordSend start");
				try {
					orgVoice = gmGlobal.Instance().RECORD_QUEUE.poll(2000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (orgVoice != null) {
					System.arraycopy(orgVoice, 0, sendVoice, 0, 11);
					int orgVoiceLen = 11;
					int buffPos = 11;
					System.arraycopy(orgVoice, orgVoiceLen, in, 0, pcmSize * 2);
					SC6410H264Encoder2.encodeFastAdpcm(in, out, pcmSize);
					System.arraycopy(out, 0, sendVoice, buffPos, encSize);
					if (gmGlobal.Instance().isP2P) {
						// 按mtu分包发送
						int packNum = 0;
						if (sendVoice.length % mtu > 0) {
							packNum = sendVoice.length / mtu + 1;
						} else {
							packNum = sendVoice.length / mtu;
						}
						for (int i = 0; i < packNum; i++) {
							int packLen;
							if (sendVoice.length - mtu * i > mtu) {
								packLen = mtu;
							} else {
								packLen = sendVoice.length - mtu * i;
							}
							byte[] temp = new byte[packLen];
							System.arraycopy(sendVoice, mtu * i, temp, 0, packLen);
							udt.sendData(temp, packLen);
						}
					} else {
						debugLog("send voice");
						commSocket.sendBuffer(sendVoice);
					}
				}
			}
			gmGlobal.Instance().RECORD_QUEUE.clear();
		}
	}

	/**
	 * 报警声发送
	 * 
	 */
	class ThreadAlarmSend extends BaseThread {
		/**
		 * Reads the raw alarm resource in 16384-byte blocks, encodes each behind a fixed header,
		 * and sends one every 100 ms. It reopens the resource from the start when it ends, and
		 * sends the stop command 0x10 once the alarm is switched off.
		 */
		@Override
		public void run() {
			int pcmSize = 0x2000;
			int encSize = 0xC00;
			byte[] in = new byte[pcmSize * 2];
			byte[] out = new byte[encSize];
			byte[] sendVoice = new byte[encSize + 11];
			int pos = 0;
			sendVoice[pos++] = (byte) 0x47;
			sendVoice[pos++] = (byte) 0x4D;
			sendVoice[pos++] = (byte) 0x12;
			ByteUtil.writeInt(sendVoice, encSize + 4, pos);
			pos += 4;
			int time = ((int) System.currentTimeMillis()) / 1000;
			ByteUtil.writeInt(sendVoice, time, pos);
			pos += 4;
			while (isRunning && isAlarmOn) {
				InputStream is = getResources().openRawResource(R.raw.alarm);
				try {
					while (isRunning && isAlarmOn && is.read(in) != -1) {
						SC6410H264Encoder2.encodeFastAdpcm(in, out, pcmSize);
						System.arraycopy(out, 0, sendVoice, 11, encSize);
						if (gmGlobal.Instance().isP2P) {
							// 按mtu分包发送
							int packNum = 0;
							if (sendVoice.length % mtu > 0) {
								packNum = sendVoice.length / mtu + 1;
							} else {
								packNum = sendVoice.length / mtu;
							}
							for (int i = 0; i < packNum; i++) {
								int packLen;
								if (sendVoice.length - mtu * i > mtu) {
									packLen = mtu;
								} else {
									packLen = sendVoice.length - mtu * i;
								}
								byte[] temp = new byte[packLen];
								System.arraycopy(sendVoice, mtu * i, temp, 0, packLen);
								udt.sendData(temp, packLen);
							}
						} else {
							debugLog("send voice");
							commSocket.sendBuffer(sendVoice);
						}
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 关闭报警
			byte[] command = new byte[3];
			command[0] = (byte) 0x47;
			command[1] = (byte) 0x4D;
			command[2] = 0x10;
			if (gmGlobal.Instance().isP2P) {
				udt.sendData(command, 3);
			} else {
				commSocket.sendBuffer(command);
			}
		}
	}

	/***
	 * 显示滑动按钮范围
	 */

	private void startSlide(int endCmd, int sTimeout, int eTimeout) {
		isSlideMove = true;
		isSlideShow = true;
		slideMoveTimeout = sTimeout;
		slideShowTimeout = eTimeout;
		slideMoveTimer = 0;
		slideShowTimer = 0;
		slideEndCmd = endCmd;
	}

	/**
	 * Sends the stop command stored by the last startSlide when the move timeout expires.
	 */
	private void stopSlide() {
		ptz.move(slideEndCmd);
	}

	private void hideSlideView() {
		iv_up.setVisibility(View.GONE);
		iv_down.setVisibility(View.GONE);
		iv_left.setVisibility(View.GONE);
		iv_right.setVisibility(View.GONE);
	}

	// zoom view
	private void showZoomView() {
		if (hasZoom) {
			btn_zoomIn.setVisibility(View.VISIBLE);
			btn_zoomOut.setVisibility(View.VISIBLE);
			tv_zoomx.setVisibility(View.VISIBLE);
			isZoomShow = true;
			zoomShowTimeout = 5000;
			zoomShowTimer = 0;
		}
	}

	private void hideZoomView() {
		btn_zoomIn.setVisibility(View.GONE);
		btn_zoomOut.setVisibility(View.GONE);
		tv_zoomx.setVisibility(View.GONE);
	}

	// ======================== OEM ==========================
	public static final int LED_AUTO = 0x30;
	public static final int LED_OPEN = 0x31;
	public static final int LED_TWINKLE = 0x33;
	public static final int LED_CLOSE = 0x32;
	public static final int LED_OEM4 = 0x34;
	public static final int LED_OEM5 = 0x35;
	public static final int LED_OEM6 = 0x36;
	public static final int LED_OEM7 = 0x37;
	public static final int LED_OEM8 = 0x38;
	public static final int LED_OEM9 = 0x39;
	public static final int LED_OEM10 = 0x3A;
	public static final int LED_OEM11 = 0x3B;
	public static final int LED_OEM12 = 0x3C;
	public static final int LED_OEM13 = 0x3D;
	public static final int LED_OEM14 = 0x3E;
	public static final int LED_OEM15 = 0x3F;
	public static final int LED_OEM16 = 0x40;

	/**
	 * Sends the marker plus the low byte of cmd, over UDT in P2P mode and over the socket
	 * otherwise.
	 */
	private void SetCommand(int cmd, int speed) {
		byte[] Command;
		Command = new byte[3];
		Command[0] = 0x47;
		Command[1] = 0x4D;
		Command[2] = (byte) (cmd & 0xff);

		if (gmGlobal.Instance().isP2P) {
			udt.sendData(Command, 3);
		} else {
			commSocket.sendBuffer(Command);
		}
	}

	/**
	 * Pin keys 1 to 3 step oemStatus between the LED modes, and keys 4 to 6 step oemStu between
	 * 0x30 and 0x37. Each step sends the matching command and stores the new state. For example,
	 * P1 swaps OPEN and CLOSE, and P4 with oemStu 0x30 sends LED_OEM10 and stores 0x31.
	 */
	private void setupOEM(int cmd) {
		if (cmd == 1) {// P1
			switch (oemStatus) {
			case LED_OPEN:
				SetCommand(LED_CLOSE, 0);
				oemStatus = LED_CLOSE;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_CLOSE:
				SetCommand(LED_OPEN, 0);
				oemStatus = LED_OPEN;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_TWINKLE:
				SetCommand(LED_OEM4, 0);
				oemStatus = LED_OEM4;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM4:
				SetCommand(LED_TWINKLE, 0);
				oemStatus = LED_TWINKLE;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM5:
				SetCommand(LED_OEM6, 0);
				oemStatus = LED_OEM6;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM6:
				SetCommand(LED_OEM5, 0);
				oemStatus = LED_OEM5;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM7:
				SetCommand(LED_OEM8, 0);
				oemStatus = LED_OEM8;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM8:
				SetCommand(LED_OEM7, 0);
				oemStatus = LED_OEM7;
				setBtnOEMStatus(oemStatus);
				break;
			default:
				// For a status none of the cases cover, P1 toggles the LED from ledStatus and
				// highlights pin 1 to match.
				if (ledStatus == 1) {
					SetCommand(LED_CLOSE, 0);
					setPinBtn(1, false);
				} else {
					SetCommand(LED_OPEN, 0);
					setPinBtn(1, true);
				}
				break;
			}
		} else if (cmd == 2) {// P2
			// Keys 2 to 6 do nothing when the current state matches none of their cases.
			switch (oemStatus) {
			case LED_OPEN:
				SetCommand(LED_OEM4, 0);
				oemStatus = LED_OEM4;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_CLOSE:
				SetCommand(LED_TWINKLE, 0);
				oemStatus = LED_TWINKLE;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_TWINKLE:
				SetCommand(LED_CLOSE, 0);
				oemStatus = LED_CLOSE;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM4:
				SetCommand(LED_OPEN, 0);
				oemStatus = LED_OPEN;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM5:
				SetCommand(LED_OEM7, 0);
				oemStatus = LED_OEM7;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM6:
				SetCommand(LED_OEM8, 0);
				oemStatus = LED_OEM8;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM7:
				SetCommand(LED_OEM5, 0);
				oemStatus = LED_OEM5;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM8:
				SetCommand(LED_OEM6, 0);
				oemStatus = LED_OEM6;
				setBtnOEMStatus(oemStatus);
				break;
			}
		} else if (cmd == 3) {// P3
			switch (oemStatus) {
			case LED_OPEN:
				SetCommand(LED_OEM6, 0);
				oemStatus = LED_OEM6;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_CLOSE:
				SetCommand(LED_OEM5, 0);
				oemStatus = LED_OEM5;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_TWINKLE:
				SetCommand(LED_OEM7, 0);
				oemStatus = LED_OEM7;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM4:
				SetCommand(LED_OEM8, 0);
				oemStatus = LED_OEM8;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM5:
				SetCommand(LED_CLOSE, 0);
				oemStatus = LED_CLOSE;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM6:
				SetCommand(LED_OPEN, 0);
				oemStatus = LED_OPEN;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM7:
				SetCommand(LED_TWINKLE, 0);
				oemStatus = LED_TWINKLE;
				setBtnOEMStatus(oemStatus);
				break;
			case LED_OEM8:
				SetCommand(LED_OEM4, 0);
				oemStatus = LED_OEM4;
				setBtnOEMStatus(oemStatus);
				break;
			}
		} else if (cmd == 4) {// P4
			switch (oemStu) {
			case 0x30:
				SetCommand(LED_OEM10, 0);
				oemStu = 0x31;
				setBtnOEMStu(oemStu);
				break;
			case 0x31:
				SetCommand(LED_OEM9, 0);
				oemStu = 0x30;
				setBtnOEMStu(oemStu);
				break;
			case 0x32:
				SetCommand(LED_OEM12, 0);
				oemStu = 0x33;
				setBtnOEMStu(oemStu);
				break;
			case 0x33:
				SetCommand(LED_OEM11, 0);
				oemStu = 0x32;
				setBtnOEMStu(oemStu);
				break;
			case 0x34:
				SetCommand(LED_OEM14, 0);
				oemStu = 0x35;
				setBtnOEMStu(oemStu);
				break;
			case 0x35:
				SetCommand(LED_OEM13, 0);
				oemStu = 0x34;
				setBtnOEMStu(oemStu);
				break;
			case 0x36:
				SetCommand(LED_OEM16, 0);
				oemStu = 0x37;
				setBtnOEMStu(oemStu);
				break;
			case 0x37:
				SetCommand(LED_OEM15, 0);
				oemStu = 0x35;
				setBtnOEMStu(oemStu);
				break;
			}
		} else if (cmd == 5) {// P5
			switch (oemStu) {
			case 0x30:
				SetCommand(LED_OEM11, 0);
				oemStu = 0x32;
				setBtnOEMStu(oemStu);
				break;
			case 0x31:
				SetCommand(LED_OEM12, 0);
				oemStu = 0x33;
				setBtnOEMStu(oemStu);
				break;
			case 0x32:
				SetCommand(LED_OEM9, 0);
				oemStu = 0x30;
				setBtnOEMStu(oemStu);
				break;
			case 0x33:
				SetCommand(LED_OEM10, 0);
				oemStu = 0x31;
				setBtnOEMStu(oemStu);
				break;
			case 0x34:
				SetCommand(LED_OEM15, 0);
				oemStu = 0x36;
				setBtnOEMStu(oemStu);
				break;
			case 0x35:
				SetCommand(LED_OEM16, 0);
				oemStu = 0x37;
				setBtnOEMStu(oemStu);
				break;
			case 0x36:
				SetCommand(LED_OEM13, 0);
				oemStu = 0x34;
				setBtnOEMStu(oemStu);
				break;
			case 0x37:
				SetCommand(LED_OEM14, 0);
				oemStu = 0x35;
				setBtnOEMStu(oemStu);
				break;
			}
		} else if (cmd == 6) {// P6
			switch (oemStu) {
			case 0x30:
				SetCommand(LED_OEM13, 0);
				oemStu = 0x34;
				setBtnOEMStu(oemStu);
				break;
			case 0x31:
				SetCommand(LED_OEM14, 0);
				oemStu = 0x35;
				setBtnOEMStu(oemStu);
				break;
			case 0x32:
				SetCommand(LED_OEM15, 0);
				oemStu = 0x36;
				setBtnOEMStu(oemStu);
				break;
			case 0x33:
				SetCommand(LED_OEM16, 0);
				oemStu = 0x37;
				setBtnOEMStu(oemStu);
				break;
			case 0x34:
				SetCommand(LED_OEM9, 0);
				oemStu = 0x30;
				setBtnOEMStu(oemStu);
				break;
			case 0x35:
				SetCommand(LED_OEM10, 0);
				oemStu = 0x31;
				setBtnOEMStu(oemStu);
				break;
			case 0x36:
				SetCommand(LED_OEM11, 0);
				oemStu = 0x32;
				setBtnOEMStu(oemStu);
				break;
			case 0x37:
				SetCommand(LED_OEM12, 0);
				oemStu = 0x33;
				setBtnOEMStu(oemStu);
				break;
			}
		}
	}
}
