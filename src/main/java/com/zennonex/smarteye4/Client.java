/*
 * Talks to a camera server over a CommSocket with a one-request, one-reply binary protocol, and
 * also fetches images and an XML setting over HTTP. Each request method builds a comma- and
 * pipe-separated text string from its arguments, often led by the global admin credentials. It
 * passes that string to sendCmd with one of the opcode constants, then calls readResult, which
 * reads the reply's opcode byte, an ASCII result digit and an optional length-prefixed payload
 * into the shared data field. Callers first open the socket with connect, connectMulti, local or
 * connect(ip), issue requests one after another because socket and data are instance state, and
 * then call close. uploadAlarmTime opens and closes its own connection, while captureImage and
 * getCaptureInterval use HttpURLConnection and need no socket.
 */
package com.zennonex.smarteye4;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.zennonex.common.typeconverter.Convert;
import com.zennonex.common.utils.ByteUtil;
import com.zennonex.common.utils.SysUtil;
import com.zennonex.smarteye4.alarm.db.AlarmClock;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Client {
	/**
	 * Opcodes sent as the first byte of each request; readResult compares the reply's first byte
	 * against the same value when a result is expected.
	 */
	public static final byte GET_NAME_ONLINE = 65;
	public static final byte GET_NAME_ONLINE_PUSH = 63;
	public static final byte GET_SERVERLIST = 5;
	
	public static final byte ADMIN_REGISTER = 67;
	public static final byte ADMIN_LOGIN = 68;
	public static final byte ADMIN_ADD_CAMERA= 69; //增加摄像头
	public static final byte ADMIN_DEL_CAMERA = 70;
	public static final byte ADMIN_EDIT_CAMERA = 71;
	public static final byte ADMIN_ADD_ACCESS = 72;  //增加用户
	public static final byte ADMIN_GET_ACCESSLIST = 73; //获取接入用户列表
	public static final byte ADMIN_EDIT_ACCESS = 74; //修改接入用户密码
	public static final byte ADMIN_DEL_ACCESS = 75; //删除接入用户
	public static final byte GET_ACCESS_AUTH = 76; //获取权限
	public static final byte SET_ACCESS_AUTH = 77;  //设置权限
	
	public static final byte ACCESS_LOGIN = 78; //接入用户登录
	
	public static final byte ADMIN_CHANGE_PASS = 79;  //修改管理员密码

	public static final byte CAMERA_CONFIG_EDIT = 80;  //设置设备侧配置文件
	public static final byte CAMERA_CONFIG_GET = 81; //获取设备侧配置文件

	public static final byte CAMERA_ALARM_LIST_GET = 82; //获取告警集合

	public static final byte CAMERA_MODIFY_NAME = 87;  //修改摄像头用户名
	public static final byte CAMERA_MODIFY_PASS = 89; //修改摄像头密码
	
	public static final byte GPS_READ = 88;  //读取GPS信息

	public static final byte CAMERA_ALARMTIMER_UPLOAD = 24;  //上传告警时间
	public static final byte CAMERA_ALARMTIMER_DOWNLOAD = 32;
	
	public static final byte GET_CLOUD_STATUS = 19; //云状态查询

	public static final byte GET_REPLAY_LIST = 21; //回放查询
	
	private Context mContext = null;
	/**
	 * Replaced by every connect variant; null after connect(ip) fails, in which case sendCmd
	 * returns false and read returns 0.
	 */
	private CommSocket socket;
	/**
	 * Payload of the most recent readResult call that had data; each such call overwrites it, so
	 * read it with getData before the next request.
	 */
	private byte[] data;
	
	/**
	 * Set only by the context-only constructor and used only for the connectMulti log line; the
	 * other constructor leaves it empty.
	 */
	private String connectIP = "";
	
	public static final byte CONN_ERROR = -18;
	public byte[] getData() {
		return data;
	}
	
	/**
	 * Builds the socket from the global server IP and port but does not connect; a connect method
	 * must still be called.
	 */
	public Client(Context context) {
		mContext = context;
		connectIP = gmGlobal.Instance().serverIP;
		socket = new CommSocket(connectIP,gmGlobal.Instance().serverPort);
	}
	
	/**
	 * Uses the given address instead of the global one, and connectIP stays empty.
	 */
	public Client(Context context,String ip, int port) {
		mContext = context;
		socket = new CommSocket(ip,port);
	}
	
	public boolean connect() {
		return connectSingle();
	}
	
	/**
	 * Reuses the current socket unless its IP is a different String reference from the global
	 * local IP, in which case a new socket to the local IP and port is built before connecting
	 * with a 2000 timeout.
	 */
	public boolean local() {
		if(socket == null || socket.getServerIP()!= gmGlobal.Instance().localIp ) {
			socket = new CommSocket(gmGlobal.Instance().localIp,gmGlobal.Instance().localPort);
		}
		boolean isConn = socket.connect(2000);
		debugLog("connect:"+gmGlobal.Instance().localIp+":"+gmGlobal.Instance().localPort+","+isConn);
		return isConn;
	}
	
	/**
	 * Same reuse rule as local, but against the global server IP and port.
	 */
	public boolean connectSingle() {
		if(socket == null || socket.getServerIP()!= gmGlobal.Instance().serverIP ) {
			socket = new CommSocket(gmGlobal.Instance().serverIP,gmGlobal.Instance().serverPort);
		}
		boolean isConn = socket.connect(2000);
		debugLog("connect:"+gmGlobal.Instance().serverIP+":"+gmGlobal.Instance().serverPort+","+isConn);
		return isConn;
	}
	
	/**
	 * Tries serverIP, serverIP2 and serverIP3 in that order and stops at the first that connects;
	 * returns false if all three are empty or all fail.
	 */
	public boolean connectMulti() {
		boolean isConn = false;
		int i = 1;
		int maxNum = 3;
		String tempIp = gmGlobal.Instance().serverIP;
		while(isConn == false && i<=maxNum) {
			if(i==1){
				tempIp = gmGlobal.Instance().serverIP;
			}else if(i == 2) {
				tempIp = gmGlobal.Instance().serverIP2;
			}else if(i==3) {
				tempIp = gmGlobal.Instance().serverIP3;
			}
			// An empty address slot still advances the counter, so e.g. an empty serverIP2 moves
			// straight on to serverIP3.
			if(tempIp.equals("")) {
				i++;
				continue;
			}
			socket = new CommSocket(tempIp,gmGlobal.Instance().serverPort);
			isConn = socket.connect(2000);
			i++;
		}
		debugLog("connect:"+connectIP+":"+gmGlobal.Instance().serverPort+","+isConn);
		return isConn;
	}
	
	/**
	 * Connects to an explicit IP on the global server port; on failure or exception the socket is
	 * set to null so later sends and reads do nothing.
	 */
	public boolean connect(String ip) {
		boolean isConn = true;
		try{
			socket = new CommSocket(ip,gmGlobal.Instance().serverPort);
			isConn = socket.connect(2000);
			debugLog("connect:"+ip+","+isConn);
			if(isConn == false) {
				socket.close();
				socket = null;
			}
		}catch(Exception exx) {
			exx.printStackTrace();
			isConn = false;
			socket = null;
		}
		return isConn;
	}
	
	/**
	 * Frames a request as the command byte, then a 4-byte payload length when pack is true, then
	 * the string's bytes in the platform default charset; e.g. opcode 69 with "a,b" and pack gives
	 * 1+4+3 = 8 bytes.
	 */
	public boolean sendCmd(byte cmd,String str,boolean pack) {
		boolean ret = false;
		int len = 1;
		byte[] tempBuff = new byte[0];
		if(str!=null) {
			tempBuff = str.getBytes();
			// A null string sends only the command byte with no length field, while an empty
			// string with pack sends the byte plus a zero length (5 bytes).
			len = 1+tempBuff.length;
			if(pack == true)
				len += 4;
		}
		
		byte[] sendBuff = new byte[len];
		int index = 0;
		sendBuff[index] = cmd;
		index++;
		if(pack &&  str!=null) {
			ByteUtil.writeInt(sendBuff, tempBuff.length , index);
			index+=4;
		}
		// The copy is skipped for an empty string because there are no bytes to copy.
		if(str!=null && !str.equals(""))
			System.arraycopy(tempBuff, 0, sendBuff, index, tempBuff.length);
		if(socket!=null) 
			ret = socket.sendBuffer(sendBuff);
		return ret;
	}
	
	/**
	 * Returns the count reported by the socket, or 0 with the buffer untouched when there is no
	 * socket.
	 */
	public int read(byte[] bytebuf) {
		if(socket == null)
			return 0;
		return socket.readBuffer(bytebuf);
	}
	
	public void close() {
		if(socket != null)
			socket.close();
	}
	
	public int readResult(byte readCmd) {
		return readResult(readCmd,false);
	}
	
	public int readResult(byte readCmd,boolean hasData) {
		return readResult(readCmd,hasData,-1,true);
	}
	
	public int readResult(byte readCmd,boolean hasData,boolean hasResult) { 
		return readResult(readCmd,hasData,-1,hasResult);
	}
	
	/**
	 * Reads one opcode byte, then, if hasResult, one ASCII result byte; if hasData, it also reads
	 * a payload whose size is len, or a 4-byte length read from the stream when len is 0 or less.
	 * It returns the parsed result digit when hasResult is true, otherwise the payload length, or
	 * -1 when there is neither.
	 */
	public int readResult(byte readCmd,boolean hasData,int len,boolean hasResult) {
		byte[] readCmdData = new byte[1];
		int tempInt = -1;
		read(readCmdData);
		String readStr= "1";
		if(hasResult) {
			byte[] readData = new byte[1];
			// The opcode is only checked when a result byte is expected; with hasResult false any
			// first byte is accepted.
			if(readCmdData[0] != readCmd) {
				debugLog("ReadErr:"+readCmdData[0]);
				return -1;
			}
			read(readData);
			// The single result byte is turned into a one-character string, so byte '1' parses to
			// 1; a non-digit byte makes Integer.parseInt throw NumberFormatException to the
			// caller.
			readStr = new String(readData);
			debugLog("read:"+readData[0]+","+readStr);
		}
			
		if(hasData) { // read data
			if(len<=0) {
				byte[] temp = new byte[4];
				read(temp);
				len = ByteUtil.readInt(temp,0);
				// Lengths below zero or above 1,000,000 return -1 before any buffer is allocated,
				// and data keeps its previous contents.
				if(len<0 || len > 1000000)
					return -1;
				debugLog("read:"+len);
			}
			 
			data = new byte[len];
			read(data);
	
		}
		// A failed result (e.g. '0') still consumes the payload first when hasData is set, which
		// keeps the stream aligned for the next reply.
		if(hasResult) {
			tempInt = Integer.parseInt(readStr);
		} else
			tempInt = len;
		return tempInt;
	}
	
	public boolean adminLogin(String adminName,String password) {
		
		return false;
	}
	/**
	 * Success means the server's result digit is exactly 1; the edit and delete methods below
	 * follow the same pattern with extra fields.
	 */
	public boolean addCamera(String sn,String password) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
							+","+sn+","+password;
		debugLog("sendStr addCamera:"+tempStr);
		sendCmd(ADMIN_ADD_CAMERA,tempStr,true);
		int readLen = readResult(ADMIN_ADD_CAMERA);
		return (readLen == 1);
	}
	
	public boolean editCamera(String oldSn,String sn,String password) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+oldSn+","+sn+","+password;
		debugLog("sendStr editCamera:"+tempStr);
		sendCmd(ADMIN_EDIT_CAMERA,tempStr,true);
		int readLen = readResult(ADMIN_EDIT_CAMERA);
		return (readLen == 1);
	}
	
	public boolean delCamera(String sn) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+sn;
		debugLog("sendStr delCamera:"+tempStr);
		sendCmd(ADMIN_DEL_CAMERA,tempStr,true);
		int readLen = readResult(ADMIN_DEL_CAMERA);
		return (readLen == 1);
	}
	
	/**
	 * The reply carries a result digit and a length-prefixed payload of users joined by '|';
	 * returns null unless the digit is 1.
	 */
	public String[] getAccessList() {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword;
		debugLog("sendStr getAccessList:"+tempStr);
		sendCmd(ADMIN_GET_ACCESSLIST,tempStr,true);
		int readLen = readResult(ADMIN_GET_ACCESSLIST,true);
		if(readLen == 1) {
			data = getData();
			String accessList = new String(data);
			debugLog("read:"+accessList);
			return accessList.split("\\|");
		}
		return null;
	}

	/**
	 * Sends "sn,pass|" for each camera, prefixed with "imei,channel,3|" and sent as the push
	 * opcode when a channel_id preference is stored. Returns null for an empty list or a reply
	 * with no payload, otherwise the payload split on '|'.
	 */
	public String[] getStatus(List<CameraCache> cams) {
		String tempStr = "";
		if(cams.size()==0) {
			return null;
		}
		String channel = PreferenceManager
				.getDefaultSharedPreferences(mContext)
				.getString("channel_id", "");
		 TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		 // getDeviceId needs the READ_PHONE_STATE permission on Android.
		 String imei = mTelephonyMgr.getDeviceId();
		 if(!channel.equals("")) {
		 	tempStr = imei+","+channel+","+"3"+"|";
		 }
		for(int i=0;i<cams.size();i++) {
			CameraCache camera = cams.get(i);
			tempStr += (camera.getSn()+","+camera.getPass()+"|");
		}
		if(channel.equals(""))
			sendCmd(GET_NAME_ONLINE,tempStr,true);
		else
			sendCmd(GET_NAME_ONLINE_PUSH,tempStr,true);
		// The reply has no result byte, so the payload length is returned and the opcode byte is
		// not checked, which lets the push request share the GET_NAME_ONLINE reply handling.
		int readLen = readResult(GET_NAME_ONLINE,true,false);
		if(readLen>0) {
			data = getData();
			String accessList = new String(data);
			debugLog("read:"+readLen+","+accessList);
			return accessList.split("\\|");
		}
		return null;
	}

	/**
	 * Same exchange as getStatus but always uses the plain online opcode with no device or channel
	 * prefix.
	 */
	public String[] getRedStatus(List<CameraCache> cams) {
		String tempStr = "";
		if(cams.size()==0) {
			return null;
		}
		
		for(int i=0;i<cams.size();i++) {
			CameraCache camera = cams.get(i);
			tempStr += (camera.getSn()+","+camera.getPass()+"|");
		}
		debugLog("sendStr getStatus:"+tempStr);
		sendCmd(GET_NAME_ONLINE,tempStr,true);
		int readLen = readResult(GET_NAME_ONLINE,true,false);
		if(readLen>0) {
			data = getData();
			String accessList = new String(data);
			debugLog("read:"+readLen+","+accessList);
			return accessList.split("\\|");
		}
		return null;
	}

	
	public boolean addAccess(String accessName,String accessPass) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+accessName+","+accessPass;
		debugLog("sendStr addAccess:"+tempStr);
		sendCmd(ADMIN_ADD_ACCESS,tempStr,true);
		int readLen = readResult(ADMIN_ADD_ACCESS,true);
		return readLen == 1;
	}
	
	public boolean editAccess(String accessName,String accessPass) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+accessName+","+accessPass;
		debugLog("sendStr editAccess:"+tempStr);
		sendCmd(ADMIN_EDIT_ACCESS,tempStr,true);
		int readLen = readResult(ADMIN_EDIT_ACCESS,true);
		return readLen == 1;
	}
	
	public boolean delAccess(String adminUser) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+adminUser;
		debugLog("sendStr delAccess:"+tempStr);
		sendCmd(ADMIN_DEL_ACCESS,tempStr,true);
		int readLen = readResult(ADMIN_DEL_ACCESS,true);
		return readLen == 1;
	}
	
	public String[] getAuth(String adminName,String sn) {
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+adminName+","+sn;
		debugLog("sendStr getAuth:"+tempStr);
		sendCmd(GET_ACCESS_AUTH,tempStr,true);
		// The reply has a result digit followed by exactly 5 payload bytes with no length prefix.
		int readLen = readResult(GET_ACCESS_AUTH,true,5,true);
		int i=0;
		String[] auth = null;
		if(readLen == 1) {
			data = getData();
			String strAuth = new String(data);
			debugLog("read:"+strAuth);
			auth = new String[5];
			for(i=0;i<5;i++) {
				auth[i] = strAuth.substring(i, i+1);
			}
		} else {
			auth = new String[5];
			for(i=0;i<5;i++) {
				auth[i] = "0";
			}
		}
		return auth;
	}
	
	public boolean setAuth(String adminName,String sn,String adminPass,String[] auth) {
		// auth must have at least 5 entries; the five flags are concatenated with no separator,
		// mirroring the 5-character payload getAuth reads.
		String tempStr = gmGlobal.Instance().adminUser+","+gmGlobal.Instance().adminPassword
				+","+adminName+","+sn+","+adminPass+","+auth[0]+auth[1]+auth[2]+auth[3]+auth[4];
		debugLog("sendStr setAuth:"+tempStr);
		sendCmd(SET_ACCESS_AUTH,tempStr,true);
		int readLen = readResult(SET_ACCESS_AUTH);
		
		return readLen==1;
	}
	
	/**
	 * Returns the raw result digit (or -1); any reply payload is left in data for the caller.
	 */
	public int accessLogin(String accessName,String accessPass) {
		String tempStr = accessName+","+accessPass+",android";
		debugLog("sendStr accessLogin:"+tempStr);
		sendCmd(ACCESS_LOGIN,tempStr,true);
		return readResult(ACCESS_LOGIN,true);
	}
	
	public int adminChangePass(String accessName,String oldPass,String newPass) {
		String tempStr = accessName+","+oldPass+","+newPass;
		debugLog("send adminChangePass:"+tempStr);
		sendCmd(ADMIN_CHANGE_PASS,tempStr,true);
		return readResult(ADMIN_CHANGE_PASS);
	}
	
	public int cameraEditSet(String sn,String pass,String light,String wave,String fanSwitch) {
		// light, wave and fanSwitch are joined with no separator after the last comma, so each is
		// expected to be a fixed-width field.
		String tempStr = sn+","+pass+","+light+wave+fanSwitch;
		sendCmd(CAMERA_CONFIG_EDIT,tempStr,true);
		return readResult(CAMERA_CONFIG_EDIT);
	}
	
	public int cameraPassword(String sn,String oldPass,String newPass) {
		String tempStr = sn + "," + oldPass + "," + newPass;
		sendCmd(CAMERA_MODIFY_PASS,tempStr,true);
		return readResult(CAMERA_MODIFY_PASS,true);
	}
	
	public int cameraGetSet(String sn,String pass) {
		String tempStr = sn+","+pass;
		debugLog("send cameraGetSet:"+tempStr);
		sendCmd(CAMERA_CONFIG_GET,tempStr,true);
		return readResult(CAMERA_CONFIG_GET,true);
	}
	
	private int alarmTimerUpload(String sn,String pass,String timer){
		String tempStr = sn+","+pass+"|"+timer;
		debugLog("send alarmTimerUpload:"+tempStr);
		sendCmd(CAMERA_ALARMTIMER_UPLOAD,tempStr,true);
		return readResult(CAMERA_ALARMTIMER_UPLOAD);
	}
	
	/**
	 * Encodes each alarm as "weekdays,time,type,open|" and uploads the whole list in one request
	 * on a connection it opens and closes itself; returns the server's result digit, or -1.
	 */
	public int uploadAlarmTime(List<AlarmClock> alarms,String sn,String pass){
		int len = alarms.size();
		String str = "";
		for(int i=0;i<len;i++) {
			AlarmClock clock = alarms.get(i);
			String repeat = clock.getRepeatdate();
			String[] repeatArr = repeat.split(",");
			debugLog("repeat:"+repeat+",repeatArr:"+repeatArr.length);
			int t;
			String t_mon="0";//1-7依次为一、二、三、四、五、六、日
			String t_tues="0";
			String t_wed="0";
			String t_thur="0";
			String t_fri="0";
			String t_sat="0";
			String t_sun="0";
			
			// Empty entries are skipped, numbers outside 1 to 7 are ignored, and a non-numeric
			// entry throws NumberFormatException.
			for(int j=0;j<repeatArr.length;j++) {
				if(repeatArr[j] == null || repeatArr[j].equals(""))
					continue;
				t = Integer.parseInt(repeatArr[j]);
				switch(t) {
				case 1:
					t_mon="1";
					break;
				case 2:
					t_tues="1";
					break;
				case 3:
					t_wed="1";
					break;
				case 4:
					t_thur="1";
					break;
				case 5:
					t_fri="1";
					break;
				case 6:
					t_sat="1";
					break;
				case 7:
					t_sun="1";
					break;
				}
				
			}
			
			// Weekday flags are ordered Sunday first; e.g. repeat "1,3,7" sets Monday, Wednesday
			// and Sunday, giving "1101000".
			String tempStr = t_sun+t_mon+t_tues+t_wed+t_thur+t_fri+t_sat+",";
			String timeType ;
			String alarmTime;
			// A bftime of "24:00" means no fixed time, so cftime is sent with type 0; any other
			// bftime is sent with type 1.
			if(!clock.getBftime().equals("24:00")) {
				timeType = "1"; //定时
				alarmTime = clock.getBftime();
			} else {
				timeType = "0";
				alarmTime = clock.getCftime();
			}
			String isOpen = "0";
			// Only that exact literal maps to 1; any other value uploads the alarm as off.
			if(clock.getIsopen().equals("开")) {
				isOpen = "1";
			}
			tempStr += (alarmTime + ","+ timeType + "," + isOpen);
			str += tempStr +"|";
		}
		
		connect();
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		String imei = mTelephonyMgr.getDeviceId();
		// The device IMEI is appended to the password with a comma, so the credential field reads
		// "pass,imei".
		int readLen = alarmTimerUpload(sn,pass+","+imei,str);
		close();
		return readLen;
	}
	
	/**
	 * Returns the result digit; the downloaded alarm payload is left in data.
	 */
	public int alarmTimerDownload(String sn,String pass) {
		String tempStr = sn+","+pass;
		debugLog("send alarmTimerDownload:"+tempStr);
		sendCmd(CAMERA_ALARMTIMER_DOWNLOAD,tempStr,true);
		return readResult(CAMERA_ALARMTIMER_DOWNLOAD,true);
	}
	
	/**
	 * The reply has no result byte; an empty or rejected reply gives an empty array rather than
	 * null.
	 */
	public String[] alarmListGet(String sn,String pass) {
		String tempStr = sn+","+pass;
		debugLog("send alarmListGet:"+tempStr);
		sendCmd(CAMERA_ALARM_LIST_GET,tempStr,true);
		int readLen = readResult(CAMERA_ALARM_LIST_GET,true,false);
		String[] alarms;
		if(readLen>0) {
			byte[] data = getData();
			String str = new String(data);
			debugLog("read:"+str);
			alarms = str.split("\\|");
		} else {
			alarms = new String[0];
		}
		return alarms;
	}
	
	/**
	 * useCloud is sent as "1" or "0" in the fourth field; the list itself is left in data.
	 */
	public int getReplayList(String sn,String pass,String date,boolean useCloud) {
		String temp;
		if(useCloud)
			temp = "1";
		else
			temp = "0";
		String tempStr = sn+","+pass+","+date+","+temp;
		debugLog("send getReplayList:"+tempStr);
		sendCmd(GET_REPLAY_LIST,tempStr,true);
		return readResult(GET_REPLAY_LIST,true);
	}
	
	/**
	 * Reads the reply by hand as an opcode byte followed by one raw status byte, returning that
	 * byte unparsed, or -1 when the opcode does not match.
	 */
	public byte getCloudStatus(String singleName) {
		String tempStr = singleName;
		debugLog("send getCloudStatus:"+tempStr);
		sendCmd(GET_CLOUD_STATUS,tempStr,true);
		byte[] readCmd = new byte[1];
		byte value = -1;
		read(readCmd);
		byte[] readData = new byte[1];
		if(readCmd[0] == GET_CLOUD_STATUS) {
			read(readData);
			debugLog("read:"+readData[0]);
			value = readData[0];
		} else {
			debugLog("ReadErr:"+readCmd[0]);
		}
		return value;
	}
	
	/**
	 * Sends a fixed "1" payload and returns the comma-separated server addresses from the reply,
	 * or an empty array when nothing comes back.
	 */
	public String[] getServerList() {
		debugLog("send getServerlist");
		sendCmd(GET_SERVERLIST,"1",true);
		int readLen = readResult(GET_SERVERLIST,true,false);
		
		String[] otherServer;
		if(readLen > 0) {
			byte[] data = getData();
			debugLog("read len:"+data.length);
			if(data.length<=0) {
				otherServer = new String[0];
			} else {
				String str = new String(data);
				debugLog("read:"+str);
				otherServer = str.split(",");
			}
		} else {
			otherServer = new String[0];
		}
		return otherServer;
	}
	
	/**
	 * Downloads an XML document and returns the integer text of its first "rate" element, or -1 if
	 * the element is missing or any step throws.
	 */
	public int getCaptureInterval(String xmlPath) {
		int interval = -1;
		try {
			URL url = new URL(xmlPath);
			if (url != null) {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				InputStream is = conn.getInputStream();
				if (is != null) {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// refuse DTDs so external entities are never resolved
					try {
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception ignored) {
						factory.setExpandEntityReferences(false);
					}
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(is);
	
					// Only the first matching element is used, at any depth under the root; an
					// element without a text child throws inside the try and leaves -1.
					Node node = document.getDocumentElement()
							.getElementsByTagName("rate")
							.item(0);
					if (node != null) {
						interval = Convert.toInteger(node.getFirstChild()
								.getNodeValue());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return interval;
	}
	
	/**
	 * Downloads the image only when its Last-Modified time is newer than the newest timestamped
	 * file already in dir, saving it as yyyyMMddHHmmss plus the URL's extension. Returns the new
	 * file's Uri, or null when nothing was saved.
	 */
	public Uri captureImage(String filePath, String dir) {
		Uri uri = null;
		File file = new File(dir);
		if (file.exists() != true) {
			file.mkdirs();
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			URL url = new URL(filePath);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5 * 1000);// 设置超时时间
			conn.setRequestMethod("GET");// 使用GET方法获取
			conn.setDoInput(true);
			if (conn.getResponseCode() == 200) {
				long lastFileTime = getLastFileTime(dir);
				SysUtil.LOGD("lastFileTime:" + lastFileTime);
				long lastModified = conn.getLastModified();
				SysUtil.LOGD("lastModified:" + lastModified);
				// With no Last-Modified header the value is 0, which is never newer, so nothing is
				// downloaded, even into an empty directory.
				if (lastModified > lastFileTime) {
					Timestamp currentTime = new Timestamp(lastModified);
					String str = fmt.format(currentTime);
					// The extension is everything from the last '.' in the URL; a URL without a
					// dot throws here and the method returns null.
					String temp = filePath.substring(filePath.lastIndexOf("."));
					file = new File(dir, str + temp);

					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int len = 0;
					try {
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
					} finally {
						is.close();
						fos.close();
						if (len != -1) // 未读完,删除不完整的文件
							file.delete();
					}
					uri = Uri.fromFile(file);
				} else {
					SysUtil.LOGD("lastModified<=lastFileTime");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uri;
	}
	
	/**
	 * Returns the time encoded in the newest file name in the directory, or 0 when the path is not
	 * a directory or holds no files.
	 */
	private long getLastFileTime(String filePath) {
		long fileTime = 0;
		File file = new File(filePath);
		if (file.isDirectory()) {
			String[] files = file.list();
			if (files.length > 0) {
				// names are timestamps, so the newest sorts last
				Arrays.sort(files);

				String temp = files[files.length - 1];
				temp = temp.substring(0, temp.lastIndexOf("."));
				SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
				// If the last name does not parse as yyyyMMddHHmmss, the current time is used, so
				// captureImage then saves only images modified after now.
				Date parse = new Date();
				try {
					parse = fmt.parse(temp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				fileTime = parse.getTime();
			}
		}
		return fileTime;
	}
	
	protected void debugLog(String log) {
	}
}
