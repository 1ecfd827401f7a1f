/*
 * Works out the device's NAT type through a chain of UDP probes to two fixed servers, all sent on
 * the shared gmGlobal UDPSocket. Check starts the chain. Each probe runs on its own DataThread,
 * which sends one byte, waits for one reply and hands it to dealData. Based on serverStep and
 * symmetric, dealData either starts the next probe or ends the chain with natResult. natResult
 * stores the type and posts the caller's Runnable to the given Handler, and getNat and the address
 * getters are then meant to be read.
 */
package com.zennonex.smarteye4.nat;

import android.os.Handler;
import android.util.Log;

import com.zennonex.smarteye4.gmGlobal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * 判断NAT类型 类说明
 */
public class NatCheck {
	private static final String Server_Ip1 = "203.0.113.1";
	private static final String Server_Ip2 = "203.0.113.2";
	private static final int Server_Port1 = 60004;
	private static final int Server_Port2 = 60002;

	/**
	 * Stays null until natResult runs.
	 */
	private NatType natType;

	private ServerStep serverStep;
	/**
	 * True during the first symmetric probe to server 1 and false during the second to server 2.
	 * It tells dealData whether to store the reported mapping or compare against it.
	 */
	private boolean symmetric;
	private Handler callback;
	private Runnable run;

	private String localIp;

	private String tempIp;
	private int tempPort;

	/**
	 * Set only from a CHECK_OPEN reply that contains a colon, so until then the getters return
	 * null or 0.
	 */
	private String mLocalIP;
	private int mLocalPort = 0;
	private String mNetIP;
	private int mNetPort = 0;

	public NatCheck(Handler callback, Runnable run) {
		super();
		this.callback = callback;
		this.run = run;
		localIp = getLocalIpAddress();
	}

	public void Check() {
		checkOpen();
	}

	public NatType getNat() {
		return natType;
	}

	public String getLocalIP(){
		return mLocalIP;
	}
	
	public int getLocalPort(){
		return mLocalPort;
	}
	
	public String getNetIP(){
		return mNetIP;
	}
	
	public int getNetPort(){
		return mNetPort;
	}
	
	// 处理NAT返回数据
	private void dealData(byte[] data, int port) {
		String str;
		int p;
		String[] arr;
		// Runs on the probe's worker thread. A null data means no reply, a failed lookup or a
		// socket failure.
		switch (this.serverStep) {
		case CHECK_OPEN:
			if (data == null)
				this.natResult(NatType.UDP_BLOCK);
			else {

				for (p = 0; p < 256; p++) {
					if (data[p] == 0)
						break;
				}

				str = new String(data, 0, p);
				arr = str.split(":");
				if (arr.length > 1) {
					this.mLocalIP = this.localIp;
					this.mLocalPort = gmGlobal.Instance().UDPSocket.getLocalPort();

					this.mNetIP = arr[0];
					this.mNetPort = Integer.parseInt(arr[1]);

					// port is the socket's own local port. If the public address matches the local
					// one, there is no translation; otherwise the full-cone probe follows.
					if (Integer.parseInt(arr[1]) == port && localIp.equals(arr[0]))
						this.natResult(NatType.OPEN_NAT);
					else
						checkFull();
				}
			}

			break;
		// Any reply here counts as full cone. No reply, including a receive timeout, moves on to
		// the symmetric test.
		case CHECK_FULL:
			if (data == null)
				checkSymmetric1();
			else
				this.natResult(NatType.FULL_NAT);
			break;
		case CHECK_SYMMETRIC:
			if (data == null) {
				this.natResult(NatType.UDP_BLOCK);
			} else {
				for (p = 0; p < 256; p++) {
					if (data[p] == 0)
						break;
				}

				str = new String(data, 0, p);
				// The first pass keeps server 1's view of the public address and asks server 2.
				// The second pass compares the two: the same ip and port go on to the restricted
				// test, while any difference means SYMMETRIC_NAT.
				if (this.symmetric) {
					arr = str.split(":");
					this.tempIp = arr[0];
					this.tempPort = Integer.parseInt(arr[1]);
					checkSymmetric2();
				}

				else {
					arr = str.split(":");
					if (this.tempPort == Integer.parseInt(arr[1])
							&& this.tempIp.equals(arr[0]))
						checkRestrict();
					else
						this.natResult(NatType.SYMMETRIC_NAT);
				}
			}
			break;
		case CHECK_RESTRICT:
			// A reply means RESTRICT_NAT and silence means PORT_RESTRICT_NAT.
			if (data == null)
				this.natResult(NatType.PORT_RESTRICT_NAT);
			else
				this.natResult(NatType.RESTRICT_NAT);
			break;
		default:
			break;
		}
	}

	// 判断开放NAT
	private void checkOpen() {
		this.serverStep = ServerStep.CHECK_OPEN;
		byte[] msg = new byte[1];
		// The request is one byte holding the step's ordinal, here 1 (CHECK_FULL sends 2), so
		// reordering ServerStep changes the bytes sent.
		msg[0] = (byte) this.serverStep.ordinal();

		DataThread dat = new DataThread(Server_Ip1, Server_Port1, msg);
		dat.start();
	}

	// 判断全锥型NAT
	private void checkFull() {
		this.serverStep = ServerStep.CHECK_FULL;
		byte[] msg = new byte[1];
		msg[0] = (byte) this.serverStep.ordinal();

		DataThread dat = new DataThread(Server_Ip1, Server_Port1, msg);
		dat.start();
	}

	// 判断对称型NAT
	private void checkSymmetric1() {
		this.symmetric = true;
		this.serverStep = ServerStep.CHECK_SYMMETRIC;
		byte[] msg = new byte[1];
		msg[0] = (byte) this.serverStep.ordinal();

		DataThread dat = new DataThread(Server_Ip1, Server_Port1, msg);
		dat.start();
	}

	private void checkSymmetric2() {
		this.symmetric = false;
		this.serverStep = ServerStep.CHECK_SYMMETRIC;
		byte[] msg = new byte[1];
		msg[0] = (byte) this.serverStep.ordinal();

		DataThread dat = new DataThread(Server_Ip2, Server_Port2, msg);
		// Only this probe goes to the second server and port.
		dat.start();
	}

	// 判断限制锥型或端口限制锥型NAT
	private void checkRestrict() {
		this.serverStep = ServerStep.CHECK_RESTRICT;
		byte[] msg = new byte[1];
		msg[0] = (byte) this.serverStep.ordinal();

		DataThread dat = new DataThread(Server_Ip1, Server_Port1, msg);
		dat.start();
	}

	// 通知获得NAT类型
	private void natResult(NatType rs) {
		// natType is set before posting, so the Runnable can read it through getNat.
		this.natType = rs;
		this.callback.post(this.run);
	}
	
	/**
	 * 取得本机IP地址
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first address that is neither loopback nor link-local, in
					// interface order, and it may be IPv4 or IPv6. Returns "" when none is found
					// or listing fails.
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return "";
	}

	class DataThread extends Thread {
		String ip;
		int port;
		byte msg[];

		public DataThread(String ip, int port, byte[] msg) {
			this.ip = ip;
			this.port = port;
			this.msg = msg;
		}

		@Override
		public void run() {
			// The socket is created by whichever probe finds it missing, and a socket created here
			// gets a 2000 ms receive timeout.
			if (gmGlobal.Instance().UDPSocket == null) {
				try {
					gmGlobal.Instance().UDPSocket = new DatagramSocket();
					gmGlobal.Instance().UDPSocket.setSoTimeout(2000);
				} catch (Exception e) {
					e.printStackTrace();
					NatCheck.this.dealData(null, 0);
					return;
				}
			}

			InetAddress srv;
			try {
				srv = InetAddress.getByName(this.ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				NatCheck.this.dealData(null, 0);
				return;
			}
			DatagramPacket pack = new DatagramPacket(msg, msg.length, srv,
					this.port);

			try {
				gmGlobal.Instance().UDPSocket.send(pack);
				// This local port is what CHECK_OPEN compares with the port the server reports.
				int port = gmGlobal.Instance().UDPSocket.getLocalPort();
				byte[] buff = new byte[256];
				DatagramPacket data = new DatagramPacket(buff, 256);
				gmGlobal.Instance().UDPSocket.receive(data);

				NatCheck.this.dealData(buff, port);
			} catch (Exception e) {
				// Any send or receive failure, including a timeout, reaches dealData as no reply.
				e.printStackTrace();
				NatCheck.this.dealData(null, 0);
			}
		}
	}
}
