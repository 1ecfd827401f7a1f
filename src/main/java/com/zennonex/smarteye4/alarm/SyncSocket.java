/*
 * Keeps one static TCP connection to the server address and port held in gmGlobal, and sends
 * length-prefixed command packets over it. CreateSocket must succeed before SendBuffer or
 * ReadBuffer do anything; while netSocket is null they return false or 0. Close resets the shared
 * socket so that the next CreateSocket connects again. Both connecting and reading time out after
 * 10 seconds.
 */
package com.zennonex.smarteye4.alarm;

import android.util.Log;

import com.zennonex.common.utils.ByteUtil;
import com.zennonex.smarteye4.gmGlobal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SyncSocket {
	/**
	 * This one connection is shared by every caller. volatile makes a socket set or cleared by one
	 * thread visible to the others.
	 */
	protected static volatile Socket netSocket = null;// 连接服务器的socket
	protected static volatile Object lock = new Object();

	/**
	 * Synchronized on the class, so concurrent callers cannot open two sockets. Returns true
	 * without reconnecting when a socket already exists. On any failure it leaves netSocket null
	 * and returns false.
	 */
	public synchronized static boolean CreateSocket() {
		boolean ret = true;
		if (netSocket == null) {
			try {
				int port = gmGlobal.Instance().serverPort;
				d1("++++++ " + gmGlobal.Instance().serverIP + " " + port);
				netSocket = new Socket();

				InetSocketAddress isa = new InetSocketAddress(
						gmGlobal.Instance().serverIP, port);
				netSocket.connect(isa, 10000);// 获取Socket连接

				netSocket.setKeepAlive(true);
				// Reads that get no data within 10 seconds throw a timeout, which ReadBuffer
				// catches as an IOException.
				netSocket.setSoTimeout(10000);
			} catch (IOException e) {
				ret = false;
				netSocket = null;
				e.printStackTrace();
			} catch (Exception e) {
				ret = false;
				netSocket = null;
				e.printStackTrace();
			}

		}
		return ret;
	}

	public synchronized static void Close() {
		if (netSocket != null) {
			try {
				netSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		netSocket = null;
		d1("socket closed..");
	}

	/**
	 * Sends one urgent byte. Any exception, including the NullPointerException thrown when no
	 * socket exists, is reported as closed.
	 */
	public static boolean isServerClose() {
		try {
			netSocket.sendUrgentData(0);// 发送1个字节的紧急数据
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	public static void d1(String strLog) {
		Log.e(">>>>>SyncSocket debug<<<<<", " " + strLog);
	}

	public static boolean SendBuffer(byte[] bytesend) {
		boolean bReturncode = false;
		if (netSocket != null) {
			try {
				OutputStream os = netSocket.getOutputStream();
				os.write(bytesend, 0, bytesend.length);
				os.flush();
				bReturncode = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bReturncode;
	}

	/**
	 * Returns the count that InputStream.read gives, which is -1 at end of stream. Returns 0 when
	 * there is no socket or the read throws, for example on a timeout.
	 */
	public static int ReadBuffer(byte[] bytesend) {
		int iRevNum = 0;
		if (netSocket != null) {
			try {
				InputStream is = netSocket.getInputStream();

				iRevNum = is.read(bytesend, 0, bytesend.length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return iRevNum;
	}

	/**
	 * The packet is the cmd byte, then a 4-byte payload length at offset 1 written by
	 * ByteUtil.writeInt, then "sn,password" from offset 5. For example, sn "A1" and password "p"
	 * give a 4-byte payload in a 9-byte packet. The strings are encoded with the default charset.
	 */
	public static boolean SendCmd(int cmd, String sn, String password) {
		boolean bReturnCode = false;
		if (netSocket != null) {

			String tempStr = sn + "," + password;
			byte[] tempBuff = tempStr.getBytes();

			byte[] sendBuff = new byte[tempBuff.length + 5];

			sendBuff[0] = (byte) cmd;
			ByteUtil.writeInt(sendBuff, tempBuff.length, 1);

			System.arraycopy(tempBuff, 0, sendBuff, 5, tempBuff.length);

			if (SendBuffer(sendBuff) == false) {
				d1("SendMsg err");
			} else {
                bReturnCode = true;
			}
		}

		return bReturnCode;
	}

	/**
	 * The packet is type byte 21, then the PTZ bytes with no length prefix, then a 4-byte name
	 * length and the name, then a 4-byte password length and the password. For example, 2 PTZ
	 * bytes, a 3-byte name and a 1-byte password give 1+2+4+3+4+1 = 15 bytes, which equals the
	 * allocated size.
	 */
	public static boolean SendXWPtz(byte[] nPtzCmd, String camera_name,
			String password) {
		boolean bReturnCode = false;
		if (netSocket != null) {
			byte[] byteName = camera_name.getBytes();
			byte[] bytePassword = password.getBytes();

			int sendmake = 0;
			byte[] sendPackage = new byte[1 + 4 + 4 + byteName.length
					+ +nPtzCmd.length + bytePassword.length];

			sendPackage[0] = 21;
			sendmake++;
			ByteUtil.writeString(sendPackage, nPtzCmd, sendmake,
					nPtzCmd.length);
			sendmake += nPtzCmd.length;
			
			ByteUtil.writeInt(sendPackage, byteName.length, sendmake);
			sendmake += 4;
			ByteUtil.writeString(sendPackage, byteName, sendmake,
					byteName.length);
			sendmake += byteName.length;

			ByteUtil.writeInt(sendPackage, bytePassword.length, sendmake);
			sendmake += 4;
			ByteUtil.writeString(sendPackage, bytePassword, sendmake,
					bytePassword.length);
			sendmake += bytePassword.length;

			if (SendBuffer(sendPackage) == false) {
				d1("SendMsg err");
			} else {
                bReturnCode = true;
			}
		}

		return bReturnCode;
	}

}
