/*
 * Holds process-wide state for the app as one Application object: connection and UI flags, UDP
 * endpoint details, bounded packet queues, scratch buffers and saved settings. onCreate stores the
 * instance in a static volatile field, which Instance() returns, and loads settings from the
 * private SharedPreferences store "settings". ReadFile and WriteFile move a fixed set of fields to
 * and from that store, and ReadConfig(Context) and saveConfig route to them through the shared
 * instance. Separately, a Vector of key=value lines is edited by ReadConfig(String) and
 * WriteConfig, and Destroy writes it to SmartEye.ini.
 */
package com.zennonex.smarteye4;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zennonex.smarteye4.nat.NatType;
import com.zennonex.smarteye4.packet.H264Packet;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 全局变量及初始化、运行时控制等相关
 * 变量及存储在手机内部的配置读写
 */
public class gmGlobal extends Application {
	
	/**
	 * Assigned by onCreate, or by ReadConfig(Context) or saveConfig if they run first; until then
	 * Instance() returns null. Volatile, so other threads see the assignment.
	 */
	private static volatile gmGlobal g_Instance = null;
	
	public static final int SRV_POST_PORT = 60048;

	//全局读取数据存储器
	SharedPreferences settings;
	/**
	 * Both are reassigned on every ReadFile and WriteFile call rather than kept from the first
	 * one.
	 */
	SharedPreferences.Editor editor;
	
	//----------------------
	private static final String strFilename = "SmartEye.ini";
	//配置行集合，每行为 key=value
	public Vector<String> vs = new Vector<String>();
	//----------------------

	public String strBlueInfo = "";
	public String strBlueAddress = "";
	public long nFlow = 0;
	public long nFlowTemp = 0;
	public long nFlowAll = 0;
	public boolean bLogined = false;
	public String strIMEI = "";
	public String strIMSI = "";
	public String strPhone = "";
	public boolean bUserStatus = false;
	public boolean bBlueSetting = false;
	public int currSecond = -1 ;
	public int currFPS = 0 ;
	public int averFPS = 0 ;
	public int nowSecond = -1;
	public int currKbps = 0;
	public int lastCmd = 0;
	public int autoStopCmd = 0;
	public boolean isLongClick = false;
	public long encoderTime = 0;
	public long startConnTime = 0;//从关闭->连接过程，表示连接开始时间
	public long lastConnTime = 0;
	public int reConnCount = 0;
	public int averDisConnTime = 0;
	public volatile short NetworkType = 1;

	public List<Object> listRePlay = new ArrayList<Object>();

	public byte[] ReadTemp = new byte[1024*1024]; //1MB
	public int ReadTempLen = 0;
	public byte[] ReadTemp_video = new byte[1024*1024]; //1MB
	public int ReadTempLen_video = 0;
	public boolean intime = false;
	public String ca_name = "";
	public String camera_password = "";
	public boolean ENABLE = false;
	public boolean closebitmap = false;
	public int count_btn = 0;
	public int BJ_COUNT = 0;
	public boolean xml_push = true;
	public boolean init = true;
	public int ME_TOGGLEBUTTON = 0;
	public boolean BN_ZERO = false;
	public boolean BN_ONE = false;
	public boolean BN_TWO = false;
	public boolean BN_THREE = false;
	public boolean BN_FOUR = false;
	public boolean BN_FIVE = false;
	public boolean BN_SIX = false;
	public int BZ_LONGCLICK = 0;
	public volatile boolean AUTO_SERVICE = true;
	public volatile boolean OPEN_SERVICE = true;
	public boolean MIX_D = false;
	public boolean MIX_CF = false;
	public int MIX_C = 0;
	public volatile boolean AUTO_TEST = true;
	public boolean downing_pc = true;
	public boolean isPush = false;
	public long hours = 0;
	public boolean caution_button = true;
	public boolean isSuperMode = true;
	/**
	 * ArrayBlockingQueue bounds: 100 packets for each decode queue and 50 byte arrays for
	 * recording; put blocks and offer returns false once a queue is full.
	 */
	public volatile BlockingQueue<H264Packet> PLAY_QUEUE = new ArrayBlockingQueue<H264Packet>(100);	//录像接收队列数据,解码	
	public volatile BlockingQueue<H264Packet> DATA_QUEUE = new ArrayBlockingQueue<H264Packet>(100);	//远程接收队列数据, 解码
	public volatile BlockingQueue<byte[]> RECORD_QUEUE = new ArrayBlockingQueue<byte[]>(50);//视频录制队列数据
	public volatile DatagramSocket UDPSocket = null;
	public volatile String UDPLocalIP = "";
	public volatile int UDPLocalPort = 50000;
	public volatile String UDPNetIP = "";
	public volatile int UDPNetPort = 0;
	public volatile String UDPRemoteLanIP = "";//同一局域网时IP
	public volatile int UDPRemoteLanPort = 0;
	public volatile String UDPRemoteIP = "";
	public volatile int UDPRemotePort = 0;
	public volatile boolean IsUdpCallBack = false;
	public volatile NatType UDPNatType = NatType.UDP_BLOCK;
	public volatile int UDPServerPort = 60002;
	public volatile boolean isP2P = false;
	public volatile boolean isUpnp = false;
	public volatile boolean isLan = false;   //搜索局域网
	public volatile boolean switchAlarm = true; //告警报警开关
	public volatile boolean switchAdvSet = false;  //高级设置开关,默认关闭
	public String adminUser = "";
	public String adminPassword = "";
	public boolean isAdmin = false;
	public String accessUser = "";
	public String accessPassword = "";
	public boolean isAccess = false;

	public String localIp = "192.168.0.200";
	public int localPort = 60000;
	public String serverIP = "203.0.113.10";
	public String serverIP2 = "";
	public String serverIP3 = "";
	public int serverPort = 60040;
	public int serverUdpPort = 60042;
	public String strCamera = "";
	public String strCameraPass = "";

	public int cameraOri = 0;
	public String strCameraName = "";
	public byte quality = 0;
	public boolean debugMode = false;
	//----------------------------
	public String ALARM_PIC_URL = "http://" + serverIP+ ":8000/";
	public String URL_ADDRESS = "http://" + serverIP+ ":8000/SC226-ALARM/";
	public String URL_XML = "/alarm.xml";
	public String URL_TF_XML = "/status.xml";
	public int nVideoNum = 0;
	public int m_nLogErr = 0;
	public int m_nTouchTimeOut = 0;
	public boolean m_bPtzShow = true;
	public int m_nDeFormat = 0;
	public String strResetDate = "2014-01-01";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Only the first creation stores the instance and loads settings.
		if (g_Instance == null) {
			g_Instance = (gmGlobal)this.getApplicationContext();
			InitReadFile();
		}
		// debugMode ends up true on every onCreate.
		boolean isDebug = true;
		if (isDebug) {
			g_Instance.debugMode = true;
		}
	}

	/**
	 * Reloads into the shared instance, which may not be this object.
	 */
	public void ReadConfig(Context con) {
		if (g_Instance == null) {
			g_Instance = (gmGlobal)con.getApplicationContext();
		}
		g_Instance.InitReadFile();
	}

	public void saveConfig(Context con) {
		if (g_Instance == null) {
			g_Instance = (gmGlobal)con.getApplicationContext();
		}
		g_Instance.InitWriteFile();
	}
	
	public static gmGlobal Instance() {
		return g_Instance;
	}
	
	//HTTP POST 上传数据表单URL
	public String getPostUrl(boolean bType) {
		if(bType) {
			return "http://" + serverIP + ":" + SRV_POST_PORT + "/smarteye/data/";
		} else {
			return "http://" + serverIP2 + ":" + SRV_POST_PORT + "/smarteye/data/";
		}
	}

	public void InitWriteFile() {
		WriteFile();
	}

	public void InitReadFile() {
		ReadFile();
	}

	/**
	 * cxt must be an Activity: the new activity is started before the cast, so a non-Activity
	 * context throws ClassCastException after the launch.
	 */
	public static void NewActivity(Context cxt, Class cls) {
		Intent i = new Intent(cxt, cls);
		cxt.startActivity(i);
		((Activity) cxt).finish();
	}

	public boolean ReadFile(){
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// adminUser serves as the marker that settings were saved before; when it is absent, the
		// current field values are written as defaults and nothing is read, so false means a first
		// run.
		if (!settings.contains("adminUser")) {
			//首次运行，写入默认配置
			WriteFile();
			return false;
		}

		adminUser = settings.getString("adminUser", "");
		adminPassword = settings.getString("adminPassword", "");
		isAdmin = settings.getBoolean("isAdmin", false);
		quality = (byte)settings.getInt("quality", 0);
		// getLong throws ClassCastException when the value was stored as an int, so the catch
		// reads it as an int and widens it.
		try {
			nFlow = settings.getLong("nFlow", 0);
		}catch (Exception e) {
			nFlow = settings.getInt("nFlow", 0);	
		}
		try {
			nFlowAll = settings.getLong("nFlowAll", 0);
		}catch (Exception e) {
			nFlowAll = settings.getInt("nFlowAll", 0);	
		}
		strBlueInfo = settings.getString("strBlueInfo", "");
		strBlueAddress = settings.getString("strBlueAddress", "");
		strIMEI = settings.getString("strIMEI", "");
		strIMSI = settings.getString("strIMSI", "");
		strPhone = settings.getString("strPhone", "");
		// Missing keys fall back to the values given here, which can differ from the field
		// initialisers, e.g. serverIP becomes an empty string and serverPort 0.
		serverIP = settings.getString("serverIP", "");
		ALARM_PIC_URL = "http://" + serverIP + ":8000/";
		URL_ADDRESS = "http://" + serverIP + ":8000/SC226-ALARM/";
		serverIP2 = settings.getString("serverIP2", "");
		serverIP3 = settings.getString("serverIP3", "");
		serverPort = settings.getInt("serverPort", 0);
		bUserStatus = settings.getBoolean("bUserStatus", false);
		m_nDeFormat = settings.getInt("m_nDeFormat", 0);
		strResetDate = settings.getString("strResetDate", "2013-01-01");
		switchAlarm = settings.getBoolean("switchAlarm", true);
		switchAdvSet = settings.getBoolean("switchAdvSet", false);
		return true;
	}

	public boolean WriteFile(){
		settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editor = settings.edit();

		editor.putString("adminUser", adminUser);
		editor.putString("adminPassword", adminPassword);
		editor.putBoolean("isAdmin", isAdmin);
		// The byte is widened to int here and narrowed back by the (byte) cast in ReadFile, so
		// values from -128 to 127 round-trip.
		editor.putInt("quality", quality);
		editor.putLong("nFlow", nFlow);
		editor.putLong("nFlowAll", nFlowAll);
		editor.putString("strBlueInfo", strBlueInfo);
		editor.putString("strBlueAddress", strBlueAddress);
		editor.putString("strIMEI", strIMEI);
		editor.putString("strIMSI", strIMSI);
		editor.putString("strPhone", strPhone);
		editor.putString("serverIP", serverIP);
		editor.putString("serverIP2", serverIP2);
		editor.putString("serverIP3", serverIP3);
		editor.putInt("serverPort", serverPort);
		editor.putBoolean("bUserStatus", bUserStatus);
		editor.putInt("m_nDeFormat", m_nDeFormat);
		editor.putString("strResetDate", strResetDate);
		editor.putBoolean("switchAlarm", switchAlarm);
		editor.putBoolean("switchAdvSet", switchAdvSet);
		// commit writes synchronously and reports whether the write succeeded, and that result is
		// returned.
		return editor.commit();
	}

	
	/**
	 * Matching on param plus '=' keeps a key from matching a longer key with the same prefix. The
	 * loop does not stop at the first match, so with duplicate keys the last line wins. The value
	 * after the first '=' is trimmed, e.g. "a= b " gives "b". Returns null when no line matches.
	 */
	public String ReadConfig(String param) {
		Iterator<String> it = vs.iterator();
		String conf = null;
		while (it.hasNext()) {
			String c = it.next();
			if (c.startsWith(param + "=")) {
				int pos = c.indexOf('=');
				conf = c.substring(pos + 1).trim();
			}
		}
		return conf;
	}

	/**
	 * Replaces the first line with this key and returns; i counts lines alongside the iterator so
	 * set hits the same index. set is not a structural change, so the iteration stays valid. With
	 * no match, a new line is appended. The value is stored untrimmed.
	 */
	public void WriteConfig(String param, String value) {
		Iterator<String> it = vs.iterator();
		int i = 0;
		while (it.hasNext()) {
			String c = it.next();
			if (c.startsWith(param + "=")) {
				vs.set(i, param+"="+value);
				return;
			}
			i++;
		}
		vs.add(param+"="+value);
	}

	/**
	 * Overwrites SmartEye.ini in app-private storage with one CRLF-terminated line per vs entry.
	 * Any exception is swallowed, so a failed write leaves no trace.
	 */
	public void Destroy(Context act) {
		try {
			OutputStream os = act.openFileOutput(strFilename, Context.MODE_PRIVATE);
			OutputStreamWriter sr = new OutputStreamWriter(os);
			BufferedWriter bw = new BufferedWriter(sr);
			Iterator<String> it = vs.iterator();
			while (it.hasNext()) {
				String str = it.next();
				bw.write(str + "\r\n");
			}
			// Closing the BufferedWriter flushes the buffered lines before the file is closed.
			bw.close();
			sr.close();
			os.close();
		} catch (Exception e) {}
	}
}
