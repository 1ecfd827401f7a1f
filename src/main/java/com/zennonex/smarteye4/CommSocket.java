/*
 * TCP client holding one socket: connect replaces any earlier socket, sendBuffer writes whole
 * buffers, and readBuffer fills a buffer or reports how much arrived. Reads and writes copy
 * netSocket into a local first, so a close from another thread leaves them with the old socket or
 * null.
 */
package com.zennonex.smarteye4;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 与服务器/摄像机的TCP连接，每次connect都新建Socket
 */
public class CommSocket {
	private static final int READ_TIMEOUT = 10000;

	private String serverIP = "";
	private int serverPort = 0;
	private volatile Socket netSocket = null;

	public CommSocket() {
	}

	public CommSocket(String ip, int port) {
		serverIP = ip;
		serverPort = port;
	}

	public String getServerIP() {
		return serverIP;
	}

	public boolean connect(int timeout) {
		// Any earlier socket is closed first, even when the new connect then fails.
		close();
		if (serverIP == null || serverIP.equals("")) {
			return false;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(serverIP, serverPort), timeout);
			// Reads give up after 10 s; Nagle is off so small requests go out at once.
			s.setSoTimeout(READ_TIMEOUT);
			s.setTcpNoDelay(true);
			netSocket = s;
			return true;
		} catch (Exception e) {
			log("connect " + serverIP + ":" + serverPort + " " + e);
			try {
				s.close();
			} catch (IOException e1) {
			}
			return false;
		}
	}

	/**
	 * Synchronized so buffers from two threads are not interleaved.
	 */
	public synchronized boolean sendBuffer(byte[] buf) {
		Socket s = netSocket;
		if (s == null || buf == null) {
			return false;
		}
		try {
			OutputStream os = s.getOutputStream();
			os.write(buf, 0, buf.length);
			os.flush();
			return true;
		} catch (Exception e) {
			log("send " + e);
			return false;
		}
	}

	/**
	 * 读满buf，超时/断开时返回已读的字节数（没有数据时为0）
	 */
	public int readBuffer(byte[] buf) {
		Socket s = netSocket;
		int pos = 0;
		if (s == null || buf == null) {
			return 0;
		}
		try {
			InputStream is = s.getInputStream();
			while (pos < buf.length) {
				int n = is.read(buf, pos, buf.length - pos);
				// -1 means the peer closed; a timeout ends the loop through the catch instead.
				if (n < 0) {
					break;
				}
				pos += n;
			}
		} catch (Exception e) {
			log("read " + pos + "/" + buf.length + " " + e);
		}
		return pos;
	}

	public void close() {
		Socket s = netSocket;
		netSocket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static void log(String strLog) {
		Log.d("CommSocket", strLog);
	}
}
