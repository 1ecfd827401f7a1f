/*
 * Plays back a recorded video file from a camera over a socket. onCreate reads the camera serial,
 * password, date, time and file name from the launching intent, then starts a reader thread. The
 * thread logs in to a local address or a server, retrying, requests the file, and then repeatedly
 * sends a command byte and reads one reply. Video replies become H264Packet objects queued on the
 * global DATA_QUEUE for the video view, and audio replies are decoded and played while the speaker
 * is on. Swipes change the next command, and failures set an errCode that exitActivity turns into
 * a message before finishing.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonex.common.thread.BaseThread;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.smarteye.SC6410H264Encoder2;
import com.zennonex.smarteye4.packet.H264Packet;
import com.zennonex.smarteye4.voice.AudioPlayer;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActRePlay extends BaseActivity {

	String sn;
	String pass;
	String time;
	String date;
	String cameraName;
	String filename;
	String ip;
	boolean isCloud;
	/**
	 * Result code set by the reader thread and UI handlers; 0 means a normal exit, and
	 * exitActivity maps 100 to 108 to a message, with any other nonzero code showing an empty
	 * message.
	 */
	private int errCode = 0;
	// ======Common
	CommSocket commSocket = new CommSocket();
	// ======Modules
	SC6410H264Encoder2 videoView;
	PTZ ptz = new PTZ();
	AudioPlayer mAudioPlayer;
	ImageView iv_conntype;
	// ======Threads
	Handler m_Handler;
	long playTimestamp = 0;
	/**
	 * False until the reader thread has sent the replay request; the first loop pass sends that
	 * request instead of a step command.
	 */
	boolean m_initVideo = false;
	/**
	 * Stays false until a packet with frame type 0x01 arrives, and readVideo drops every video
	 * packet before that one.
	 */
	boolean isReadIFrame = false;
	ThreadNetRead thNetRead = new ThreadNetRead();
	// ===手势相关
	private boolean isTouchDown = false;
	float x1;
	float x2;
	float y1;
	float y2;
	TextView tv_fps;
	TextView tv_speed;
	TextView tv_nettype;
	private boolean isSpeakerOn = false;
	Button btn_speaker;
	// ======Defines
	public static final int SHOW_DEBUGMSG = 3;
	static final byte NEXT_FRAME = 0x70;
	static final byte VIDEO_FORWARD = 0x71;
	static final byte VIDEO_BACK = 0x72;
	static final byte LARGE_FRAME = 0x74;
	/**
	 * Command byte the reader thread sends before each read. The touch handler sets it to forward
	 * or back, and the thread resets it to NEXT_FRAME after taking it, so one swipe affects only
	 * one request.
	 */
	byte nextcmd = NEXT_FRAME;
	private boolean isCar = false;
	// ======Others

	boolean initOnResume = false;
	/**
	 * Set by onPause or onStop to arm a 5 second release timer; any resume after the first clears
	 * it, and the timer tests it when it fires, so coming back within 5 seconds keeps the session
	 * alive.
	 */
	boolean initOnStop = false;
	/**
	 * Posted when the session must end; exitActivity reads errCode to pick the message.
	 */
	private Runnable runLogErr = new Runnable() {
		public void run() {
			exitActivity();
		}
	};

	/**
	 * Used when the camera reports no such file: it stops decoding and the socket without
	 * finishing the activity.
	 */
	private Runnable runVideoErr = new Runnable() {
		public void run() {
			release();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_replay);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Preference value 1 selects English; any other value, including the default 0, selects
		// simplified Chinese for the resources and the loading text.
		int lan = getSharedPreferences("config", 0).getInt("language", 0);
		android.content.res.Resources resources = getResources();
		android.content.res.Configuration config = resources.getConfiguration();
		android.util.DisplayMetrics dm = resources.getDisplayMetrics();
		if (lan == 1) {
			config.locale = java.util.Locale.ENGLISH;
		} else {
			config.locale = java.util.Locale.SIMPLIFIED_CHINESE;
		}
		resources.updateConfiguration(config, dm);
		init();
		// Time is required although only date and filename go into the request; if any of the
		// three is missing, the activity ends with code 108.
		if (sn == null || sn.equals("") || pass == null || pass.equals("")
				|| time == null || time.equals("")) {
			errCode = 108;
			m_Handler.post(runLogErr);
		} else {
			gmDialogs.ShowProgressDlg(mContext, lan == 1 ? "Loading"
					: "读取录像中...");
			// The thread is given runLogErr, so whenever its loop ends, for any reason, the
			// activity exits.
			thNetRead = new ThreadNetRead(m_Handler, runLogErr);
			thNetRead.start();
		}
	}

	void init() {
		errCode = 0;
		m_Handler = new Handler();
		// Drops packets left from an earlier session so the view does not show stale frames.
		gmGlobal.Instance().DATA_QUEUE.clear();
		tv_nettype = (TextView) findViewById(R.id.tv_nettype);
		tv_fps = (TextView) findViewById(R.id.tv_fps);
		tv_speed = (TextView) findViewById(R.id.tv_speed);
		iv_conntype = (ImageView) findViewById(R.id.iv_conntype);
		// Receives SHOW_DEBUGMSG from the video view, whose bundle carries fps and speed strings;
		// NetworkType 0, 1, and 2 or 3 map to L, W and M, and other values leave the label
		// unchanged.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_DEBUGMSG: {
					Bundle b = msg.getData();
					String fps = b.getString("fps");
					String speed = b.getString("speed");
					tv_fps.setText(fps + "FPS");
					tv_speed.setText(speed + "K");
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
					}
					setIvConnType();
				}
					break;
				}
			}
		};

		Intent intent = getIntent();
		sn = intent.getStringExtra("sn");
		pass = intent.getStringExtra("pass");
		cameraName = intent.getStringExtra("cameraName");
		date = intent.getStringExtra("date");
		time = intent.getStringExtra("time");
		filename = intent.getStringExtra("filename");
		ip = intent.getStringExtra("ip");
		isCloud = intent.getBooleanExtra("iscloud", false);
		this.debugLog("filename:" + filename);

		// ---------------------------------------------------
		videoView = (SC6410H264Encoder2) findViewById(R.id.h263view);
		videoView.setCameraSn(sn);
		videoView.setOpenSync(true);
		videoView.setDebugMode(false);
		videoView.setAutoScreenshot(false);
		videoView.setContext(mContext);
		videoView.setHandler(mHandler);
		/*
		 * 初始化按下退出按钮时的操作
		 */
		Button btnExit = (Button) this.findViewById(R.id.btn_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errCode = 0;
				exitActivity();
			}
		});
		/*
		 * 初始化按下设置按钮时的操作
		 */
		Button bnSetSize = (Button) this.findViewById(R.id.btn_change_size);
		bnSetSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.SetSize();
			}
		});
		/*
		 * 初始化按下视频抓拍按钮时的操作
		 */
		Button btnTakePicture = (Button) this.findViewById(R.id.btn_take_picture);
		btnTakePicture.setVisibility(View.GONE);
		btnTakePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		/*
		 * 初始化按下扬声器按钮时的操作
		 */
		btn_speaker = (Button) this.findViewById(R.id.btn_speaker);
		btn_speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBtnSpeaker();
			}
		});

		// The left and right buttons start hidden; readVideo shows them only when a packet header
		// reports isCar, and their clicks send only in that state.
		Button left = (Button) findViewById(R.id.ptz_left);
		left.setVisibility(View.GONE);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isCar) {
					byte[] sendPackage = new byte[3];
					sendPackage[0] = 'G';
					sendPackage[1] = 'M';
					sendPackage[2] = (byte) 0x75;
					commSocket.sendBuffer(sendPackage);
				}
			}
		});

		Button right = (Button) findViewById(R.id.ptz_right);
		right.setVisibility(View.GONE);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isCar) {
					byte[] sendPackage = new byte[3];
					sendPackage[0] = 'G';
					sendPackage[1] = 'M';
					sendPackage[2] = (byte) 0x75;
					commSocket.sendBuffer(sendPackage);
				}
			}
		});
	}

	protected void setBtnSpeaker() {
		if (isSpeakerOn) {
			setBtnSpeaker(false);
		} else {
			setBtnSpeaker(true);
		}
	}

	/**
	 * Turning off also stops any playing audio; turning on only sets the flag, because readAdpcm
	 * starts playback with the next audio packet.
	 */
	private void setBtnSpeaker(boolean isOpen) {
		isSpeakerOn = isOpen;
		if (isOpen) {
			btn_speaker.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.opt_speaker_on));
		} else {
			if (mAudioPlayer != null) {
				mAudioPlayer.stop();
			}
			btn_speaker.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.opt_speaker_off));
		}
	}

	public void setIvConnType() {
		if (gmGlobal.Instance().isP2P) {
			iv_conntype.setImageDrawable(getResources().getDrawable(
					R.drawable.opt_conn_p2p));
		} else {
			iv_conntype.setImageDrawable(getResources().getDrawable(
					R.drawable.opt_conn_relay));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			errCode = 0;
			exitActivity();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int act = e.getAction();
		int pCount = e.getPointerCount();
		// A one-finger swipe of more than 50 pixels picks the next command. Down at x 100 and up
		// at x 180 gives right 80, so VIDEO_FORWARD; up at x 20 gives left 80, so VIDEO_BACK.
		// Clearing the queue drops frames already read so the jump shows at once.
		if (pCount == 1) {
			if (act == MotionEvent.ACTION_DOWN) {
				isTouchDown = true;
				x1 = e.getX();
				y1 = e.getY();
			} else if (act == MotionEvent.ACTION_UP && isTouchDown) {
				isTouchDown = false;
				x2 = e.getX();
				y2 = e.getY();
				float left = x1 - x2;
				float right = x2 - x1;
				if (right > 50) {
					nextcmd = VIDEO_FORWARD;
					gmGlobal.Instance().DATA_QUEUE.clear();
				} else if (left > 50) {
					nextcmd = VIDEO_BACK;
					gmGlobal.Instance().DATA_QUEUE.clear();
				}
			}
		}
		return super.onTouchEvent(e);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume only records that startup is done; later resumes clear initOnStop,
		// which disarms a pending release timer.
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
		// Only the first of onPause and onStop arms a timer; the other sees the flag already set.
		if (!initOnStop) {
			initOnStop = true;
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					if (initOnStop)
						release();
				}
			}, 5000);
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		if (!initOnStop) {
			initOnStop = true;
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					if (initOnStop) {
						errorLog("onStop_Timer");
						release();
					}
				}
			}, 5000);
		}
		super.onStop();
	}

	/**
	 * Releases again here because a pending timer may not have fired yet; resetting initOnStop
	 * keeps a late timer from releasing a second time.
	 */
	protected void onDestroy() {
		errorLog("onDestroy");
		gmDialogs.StopProgressDlg();
		release();
		initOnStop = false;
		super.onDestroy();
	}

	/**
	 * 停止所有视频解码、远程通信
	 */
	protected void release() {
		// Stops decoding first, then the reader thread, audio and the command sender, and closes
		// the socket last. This order lets the blocked thread see closed resources.
		if (videoView != null) {
			videoView.dispose();
			videoView.stop();
		}
		if (thNetRead != null)
			thNetRead.release();
		if (mAudioPlayer != null)
			mAudioPlayer.stop();
		if (ptz != null)
			ptz.release();
		commSocket.close();
	}

	public void exitActivity() {
		// Runs on the UI thread because it shows dialogs and calls finish, while callers include
		// the reader thread and timers.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gmDialogs.StopProgressDlg();
				release();
				String strErr = "";
				switch (errCode) {
				case 100:
					strErr = "服务器无法连接";
					break;
				case 101:
					strErr = "视频数据异常";
					break;
				case 102:
					strErr = "数据发送错误";
					break;
				case 103:
					strErr = "摄像机不在线";
					break;
				case 104:
					strErr = "摄像机被占用";
					break;
				case 105:
					strErr = "密码错误";
					break;
				case 106:
					strErr = "最多五个同时预览";
					break;
				case 107:
					strErr = "录像不能多播";
					break;
				case 108:
					strErr = "摄像机无录像文件";
					break;
				}
				if (errCode != 0) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							gmGlobal.Instance().saveConfig(mContext);
							finish();
						}
					};
					// A dialog is shown only while the activity is neither finishing nor stopping;
					// otherwise it closes, saves and finishes without one.
					if (!isFinishing() && !initOnStop)
						gmDialogs.YesDlg(mContext, listener, strErr);
					else {
						commSocket.close();
						gmGlobal.Instance().saveConfig(mContext);
						finish();
					}
				} else {
					gmGlobal.Instance().saveConfig(mContext);
					finish();
				}
			}
		});
	}

	/**
	 * Builds 'G','M','s', a 4-byte name length at offset 3, then the name at offset 7. With date
	 * "d" and filename "f" the name is "d-f.svf", 7 bytes, so the packet is 14 bytes; an empty
	 * filename sends length 0 in a 7-byte packet.
	 */
	public boolean requestReplay() {
		boolean ret = false;
		String strName = "";
		if (filename != null && !filename.equals(""))
			strName = date + "-" + filename + ".svf";
		byte[] sendBuff = strName.getBytes();
		byte[] sendPackage = new byte[7 + sendBuff.length];
		sendPackage[0] = 'G';
		sendPackage[1] = 'M';
		sendPackage[2] = 's';
		ByteUtil.writeInt(sendPackage, sendBuff.length, 3);
		ByteUtil.writeString(sendPackage, sendBuff, 7, sendBuff.length);
		if (!commSocket.sendBuffer(sendPackage)) {
			errorLog("SendMsg err");
		} else
			ret = true;
		return ret;
	}

	private class ThreadNetRead extends BaseThread {
		private Handler handler;
		private Runnable runErr;
		boolean m_resetVideo = true;
		byte currentSize = 0;

		public ThreadNetRead() {
		}

		public ThreadNetRead(Handler handler, Runnable runErr) {
			this.handler = handler;
			this.runErr = runErr;
		}

		public void run() {
			boolean ret2 = false;
			// Up to three connect attempts; on failure the loop is skipped and code 100 is kept
			// unless login already set a more specific code.
			ret2 = this.CreateSocket(3);
			if (!ret2) {
				if (errCode == 0)
					errCode = 100;
			}
			while (ret2 && isRunning) {
				if (!m_initVideo) {
					requestReplay();
					m_initVideo = true;
				} else {
					// Takes the pending command and resets it before sending, so a swipe during
					// the send is kept for the next pass.
					byte cmd = nextcmd;
					nextcmd = NEXT_FRAME;
					ptz.sendPtz(cmd);
				}
				int i = 0;
				byte[] readByte = new byte[1];
				boolean isread = false;
				long startTime = System.currentTimeMillis();
				while (!isread && isRunning) {
					// The 20 second limit is tested only before each read, not during one.
					if (System.currentTimeMillis() - startTime > 20000) {
						errCode = 100;
						m_Handler.post(runLogErr);
						break;
					}
					int s = commSocket.readBuffer(readByte);
					// A failed read or a zero byte ends the session as a connection error.
					if (s < 1 || readByte[0] == 0) {
						debugLog("read err:" + s + "," + readByte[0]);
						i++;
						errCode = 100;
						m_Handler.post(runLogErr);
						break;
					}
					isread = true;
				}
				// Reply 'q' reports the camera as not logged in (103) and posts the exit, but the
				// loop keeps going until release stops it.
				if (readByte[0] == 'q') {
					debugLog("========摄像机未登录;====="
							+ readByte[0]);
					errCode = 103;
					m_Handler.post(runLogErr);
				}
				// Data replies start with 'G' then 'M', followed by a type byte that Manage reads.
				if (readByte[0] == 'G') {
					errCode = 0;
					if (commSocket.readBuffer(readByte) < 1)
						break;
					if (readByte[0] == 'M') {
						Manage();
					}
				}
			}
			// Reached on every loop exit; the socket is closed here so later reads fail at once.
			isRunning = false;
			commSocket.close();
			handler.post(runErr);
		}

		public void initLogic() {
			mAudioPlayer = new AudioPlayer();
		}

		private boolean Manage() {
			byte[] readByte = new byte[1];
			if (commSocket.readBuffer(readByte) < 1) {
				errorLog("read error");
			}
			// Type bytes 15 to 18 are video at four sizes, 0x15 is audio, and 's' means the file
			// was not found; other types are read past with nothing done.
			if (readByte[0] >= 15 && readByte[0] <= 18) {
				readVideo(readByte[0]);
			} else if (readByte[0] == 0x15)
				readAdpcm();
			else if (readByte[0] == LARGE_FRAME) {
				// 当前没有该功能
			} else if (readByte[0] == NEXT_FRAME) {
				// 当前没有该功能
			} else if (readByte[0] == 's') {
				// 找不到录象文件
				errCode = 108;
				// Releases decoding and stops this loop; run then posts runErr, so exitActivity
				// still shows the 108 message.
				m_Handler.post(runVideoErr);
				isRunning = false;
			}
			return true;
		}

		boolean isReadVideo = false;

		private boolean initVoice = false;
		private byte[] voice = new byte[16000];
		private int counter = 0;

		/**
		 * 读取语音
		 */
		protected int readAdpcm() {
			debugLog("read Adpcm");
			isReadVideo = false;
			if (!initVoice || mAudioPlayer == null) {
				initLogic();
				initVoice = true;
			}
			// An audio packet is an 8-byte header, which is skipped, then 3072 bytes of ADPCM,
			// decoded into a buffer of 2 × 8192 bytes.
			final int VOICE_LENGTH = 3072;
			final int DECODE_LENGTH = 8192;
			int pos = 0;
			int readLen = 0;
			byte[] header = new byte[8];
			commSocket.readBuffer(header);
			byte[] code = new byte[VOICE_LENGTH];
			byte[] radio = new byte[DECODE_LENGTH * 2];
			// Reads may return fewer bytes than asked, so it keeps reading into the tail until
			// 3072 bytes arrive or a read returns 0.
			while (pos < VOICE_LENGTH) {
				byte[] readBuff = new byte[VOICE_LENGTH - pos];
				readLen = commSocket.readBuffer(readBuff);
				if (readLen == 0 || !isRunning)
					break;
				System.arraycopy(readBuff, 0, code, pos, readLen);
				pos += readLen;
			}
			if (isSpeakerOn) {
				debugLog("Adpcm begin decode");
				SC6410H264Encoder2.decodeFastAdpcm(code, radio, DECODE_LENGTH);
				debugLog("Adpcm end decode");
				// Checked again because the UI thread can turn the speaker off while decoding
				// runs.
				if (isSpeakerOn) {
					mAudioPlayer.setDataSource(radio);
					mAudioPlayer.play();
				}
			}
			return pos + 12 - 1;
		}

		public void readVideo(byte cmd) {
			boolean isErr = false;
			int ret = -1;
			// A new size byte forces the view to be stopped and set up again. For example, 17
			// after 16 switches from 1280x720 to 640x480.
			if (currentSize != cmd)
				m_resetVideo = true;
			if (m_resetVideo) {
				videoView.StopVideo();
				videoView.stop();
				switch (cmd) {
				case 15:
					videoView.Init(1920, 1080);
					break;
				case 16:
					videoView.Init(1280, 720);
					break;
				case 17:
					videoView.Init(640, 480);
					break;
				case 18:
					videoView.Init(320, 240);
					break;
				default:
					videoView.Init(1280, 720);
					break;
				}
				videoView.PlayVideo();
				videoView.play();
				m_resetVideo = false;
			}
			currentSize = cmd;
			// The header is 24 bytes; its first three were already read by run and Manage, so they
			// are rebuilt here and only the other 21 are read.
			byte[] pgHead = new byte[24];
			pgHead[0] = 'G';
			pgHead[1] = 'M';
			pgHead[2] = cmd;
			byte[] readBuff = new byte[24 - 3];

			if (commSocket.readBuffer(readBuff) < readBuff.length) {
				isErr = true;
			}
			System.arraycopy(readBuff, 0, pgHead, 3, readBuff.length);

			if (!isErr) {
				H264Packet packet = new H264Packet(pgHead);
				// The car flag can change mid-stream; the button visibility update is posted to
				// the UI thread since this runs on the reader thread.
				if (isCar != packet.isCar()) {
					isCar = packet.isCar();
					runOnUiThread(new Runnable() {
						public void run() {
							Button left = (Button) findViewById(R.id.ptz_left);
							Button right = (Button) findViewById(R.id.ptz_right);
							if (isCar) {
								left.setVisibility(View.VISIBLE);
								right.setVisibility(View.VISIBLE);
							} else {
								left.setVisibility(View.GONE);
								right.setVisibility(View.GONE);
							}
						}
					});
				}
				int len = packet.getDataLength();

				int pos = 0;
				byte[] tempData = new byte[len];
				// Fills the payload across partial reads; a failed read or a stop leaves the rest
				// zeroed, and the packet is still queued.
				while (pos < len) {
					byte[] buff = new byte[len - pos];
					ret = commSocket.readBuffer(buff);
					if (ret < 1 || !isRunning)
						break;
					System.arraycopy(buff, 0, tempData, pos, ret);
					pos += ret;
				}
				packet.setH264Data(tempData);
				// Skipped packets return before the statistics, so they are not counted in flow or
				// rate.
				if (!isReadIFrame) {
					if (packet.getFrameType() != 0x01) {
						debugLog("jump a frame");
						return;
					} else {
						isReadIFrame = true;
						gmDialogs.StopProgressDlg();
					}
				}
				// Waits up to 5 seconds for room in the queue; the result of offer is not checked.
				try {
					gmGlobal.Instance().DATA_QUEUE.offer(packet, 5,
							TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Time now = new Time();
				now.setToNow();
				// nowSecond is set only while negative. currSecond -1 starts a new count with FPS
				// 1; otherwise bytes add to currKbps while the seconds match. Each packet adds
				// payload plus 24 header bytes to the flow totals, so a 1000-byte payload adds
				// 1024.
				if (gmGlobal.Instance().nowSecond < 0) {
					gmGlobal.Instance().nowSecond = now.second;
				}
				if (gmGlobal.Instance().currSecond == -1) {
					gmGlobal.Instance().currSecond = gmGlobal.Instance().nowSecond;
					gmGlobal.Instance().currFPS = 1;
					gmGlobal.Instance().currKbps = 0;
				} else if (gmGlobal.Instance().currSecond == gmGlobal
						.Instance().nowSecond) {
					gmGlobal.Instance().currKbps += len
							+ 24;
				}
				gmGlobal.Instance().nFlow += len + 24;
				gmGlobal.Instance().nFlowTemp += len
						+ 24;
			}
		}

		private boolean isLocal(String camSN) {
			// Only serials with one of two fixed prefixes can be local; the Wi-Fi SSID must
			// contain a fixed name or "CAM" plus the serial from its seventh character on.
			if (camSN.startsWith("SC438") || camSN.startsWith("SC436")) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo info = wifiManager.getConnectionInfo();
					String ssid = info.getSSID();
					String carap = "CAM" + camSN.substring(6);
					if (ssid.contains("RT5350_AP") || ssid.contains(carap)) {
						Log.e("santi", "connect car");
						return true;
					}
				}
			}
			return false;
		}

		/*
		 * 连接服务器并发送登录指令，最多尝试 tryTime 次
		 */
		private boolean CreateSocket(int tryTime) {
			boolean ret = false;
			int counter = 0;
			// Each pass closes the old socket and opens a new one; connect failures simply count
			// as an attempt.
			while (!ret) {
				if (counter < tryTime) {
					// The third attempt swaps between the two server addresses: if ip equals
					// serverIP it becomes serverIP2, otherwise serverIP.
					if (counter == 2) {
						if (gmGlobal.Instance().serverIP.equals(ip))
							ip = gmGlobal.Instance().serverIP2;
						else
							ip = gmGlobal.Instance().serverIP;
					}
					commSocket.close();
					boolean local = isLocal(sn);
					if (local)
						commSocket = new CommSocket(gmGlobal.Instance().localIp,
								gmGlobal.Instance().localPort);
					else
						commSocket = new CommSocket(ip,
								gmGlobal.Instance().serverPort);
					ret = commSocket.connect(10000);
					// The command sender is rebound on every attempt so it always writes to the
					// current socket.
					ptz.setSocket(commSocket);
					counter++;
					String cloudSign = isCloud ? "1" : "0";
					// Local connections skip login. The login packet is 0x30, a 4-byte length at
					// offset 1, then "sn,pass,2,cloud"; with sn "A", pass "B" and no cloud the
					// text is "A,B,2,0", 7 bytes, so the packet is 12 bytes.
					if (ret && !local) {
						String tempStr = sn + "," + pass + "," + 2 + ","
								+ cloudSign;
						byte[] tempBuff = tempStr.getBytes();
						byte[] sendBuff = new byte[5 + tempBuff.length];
						sendBuff[0] = 0x30;
						ByteUtil.writeInt(sendBuff, tempBuff.length, 1);
						System.arraycopy(tempBuff, 0, sendBuff, 5,
								tempBuff.length);
						ret = commSocket.sendBuffer(sendBuff);// 发送连接服务器指令
						byte[] cmdBuff = new byte[1];
						commSocket.readBuffer(cmdBuff);
						// 0x30 and 0x31 set codes 103 and 105 and retry after 2 seconds; 0x34 and
						// 0x33 set 104 and 107 and stop; 0x32 succeeds; any other byte retries at
						// once. Each continue restarts the outer while loop.
						switch (cmdBuff[0]) {
						case 0x30:
							ret = false;
							errCode = 103;
							try {
								sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						case 0x31:
							ret = false;
							errCode = 105;
							try {
								sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						case 0x34:
							ret = false;
							errCode = 104;
							break;
						case 0x33:
							ret = false;
							errCode = 107;
							break;
						case 0x32:
							ret = true;
							errCode = 0;
							break;
						default:
							continue;
						}
						// Reached for success and for the two codes that do not retry, ending all
						// attempts.
						break;
					}
				} else {
					break;
				}
			}
			return ret;
		}
	}
}
