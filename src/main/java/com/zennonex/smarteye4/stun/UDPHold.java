/*
 * Punches a UDP path to a peer over the shared socket held by gmGlobal, then keeps it open with
 * heartbeats. The constructor starts a listener thread at once, so incoming packets are read even
 * before setServer and setRemote are called. makeHold sends UDP_HOLD probes to both the peer and
 * the server in rounds and blocks on holdDone, which the listener sets when a UDP_HOLDOK arrives.
 * waitTime blocks the same way on waitDone without sending anything. When the listener gets a
 * UDP_HOLD it answers with UDP_HOLDOK. After the first UDP_HOLDOK it marks the link as created and
 * stops listening.
 */
package com.zennonex.smarteye4.stun;

import com.zennonex.common.event.ManualResetEvent;
import com.zennonex.smarteye4.gmGlobal;
import com.zennonex.smarteye4.nat.ServerStep;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

public class UDPHold {
	/**
	 * Static, so one event is shared by every instance; makeHold replaces it each round, and the
	 * listener sets it.
	 */
	private static ManualResetEvent holdDone;
	private static ManualResetEvent waitDone;
	/**
	 * One static timer is shared, so holdLine and holdLineToRemote cancel each other's heartbeat.
	 */
	private static Timer holdLineTimer = null;
	private static TimerTask holdLineTimerTask = null;

	/**
	 * 客户端Sock
	 */
	public DatagramSocket ClientSocket;

	/**
	 * 打洞状态
	 */
	public volatile boolean testHold = false;

	/**
	 * 打洞状态
	 */
	public volatile boolean testWait = false;

	public volatile boolean isCreatedLink = false;

	public volatile boolean isSendOK = false;

	/**
	 * A one-byte heartbeat holding the UDP_HEART ordinal, filled in by the constructor.
	 */
	byte[] udpHeartBytes = new byte[1];

	/** 对端地址 */
	public volatile InetSocketAddress remoteAD = null;

	/** 服务器地址 */
	public volatile InetSocketAddress serverAD = null;

	/**
	 * 提供接收服务
	 */
	public volatile boolean thListen = true;

	private String mServerIP = "";
	private int mServerPort = 0;
	private String mRemoteIP = "";
	private int mRemotePort = 0;

	/**
	 * 构造函数
	 */
	public UDPHold() {
		udpHeartBytes[0] = (byte) ServerStep.UDP_HEART.ordinal();
		try {
			ClientSocket = gmGlobal.Instance().UDPSocket;
			// A timeout of 0 makes receive block until a packet arrives, so the listener thread
			// never wakes up just to poll.
			ClientSocket.setSoTimeout(0);
		} catch (SocketException e) {
			e.printStackTrace();

		}

		new ThreadListen().start();
	}

	public void setServer(String serverIP, int serverPort) {
		mServerIP = serverIP;
		mServerPort = serverPort;
		serverAD = new InetSocketAddress(mServerIP, mServerPort);
	}

	public void setRemote(String remoteIP, int remotePort) {
		mRemoteIP = remoteIP;
		mRemotePort = remotePort;
		remoteAD = new InetSocketAddress(mRemoteIP, mRemotePort);
	}

	public void CloseListen() {
		thListen = false;
	}

	public boolean getLink() {
		remoteAD = new InetSocketAddress(mRemoteIP, mRemotePort);
		// The payload is text of the form "ordinal|ip|port" carrying this side's public address,
		// unlike holdOK and linkOK, which start with a raw command byte.
		byte[] holdOKBytes = (ServerStep.UDP_HOLDOK.ordinal() + "|"
				+ gmGlobal.Instance().UDPNetIP + "|" + gmGlobal.Instance().UDPNetPort)
				.getBytes();

		SendPack(remoteAD, holdOKBytes);
		logMessage("向对方发送连接确认信息" + mRemoteIP + ":" + mRemotePort);
		isSendOK = true;
		return true;
	}

	public InetSocketAddress getRemoteAddress() {
		remoteAD = new InetSocketAddress(mRemoteIP, mRemotePort);
		return remoteAD;
	}

	public boolean makeHold(int tryTime) {
		byte cmd = (byte) ServerStep.UDP_HOLD.ordinal();
		byte[] pushStr = (mRemoteIP + ":" + mRemotePort).getBytes();
		byte[] udpHoldBytes = new byte[pushStr.length + 1];
		int pos = 0;
		udpHoldBytes[pos] = cmd;
		pos++;
		System.arraycopy(pushStr, 0, udpHoldBytes, pos, pushStr.length);
		int counter = 0;
		// Each round probes both the peer and the server. With tryTime 3 the method returns false
		// after the third unanswered round, and a tryTime of 0 or less still runs one round.
		while (!testHold) {
			logMessage("打洞ing" + remoteAD.getHostName() + ":"
					+ remoteAD.getPort());
			// The event is recreated before sending, so a Set from the listener wakes only this
			// round's wait.
			holdDone = new ManualResetEvent(false);
			SendPack(remoteAD, udpHoldBytes);
			logMessage("打洞ing" + serverAD.getHostName() + ":"
					+ serverAD.getPort());
			SendPack(serverAD, udpHoldBytes);
			try {
				holdDone.WaitOne(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (testHold) // 收到了确认信息,立即返回
			{
				break;
			}
			counter++;
			if (counter >= tryTime)
				return false;
		}
		// Resetting testHold means the next makeHold call probes again instead of returning at
		// once.
		testHold = false;
		return true;
	}

	private void holdOK(byte[] indata, int recvcount) {

		// The text after the command byte is taken as the "ip:port" to reply to, and it replaces
		// any address given to setRemote.
		String respAD = new String(indata, 1, recvcount - 1);
		String[] ipepstr = respAD.split(":");
		setRemote(ipepstr[0], Integer.parseInt(ipepstr[1]));

		byte cmd = (byte) ServerStep.UDP_HOLDOK.ordinal();
		byte[] pushStr = (mRemoteIP + ":" + mRemotePort).getBytes();
		byte[] holdOKBytes = new byte[pushStr.length + 1];
		holdOKBytes[0] = cmd;
		System.arraycopy(pushStr, 0, holdOKBytes, 1, pushStr.length);
		SendPack(remoteAD, holdOKBytes);
		isSendOK = true;
	}

	private void linkOK() {
		logMessage("发送连接确认信息");
		byte cmd = (byte) ServerStep.UDP_HOLDOK.ordinal();
		byte[] pushStr = (mRemoteIP + ":" + mRemotePort).getBytes();
		byte[] holdOKBytes = new byte[pushStr.length + 1];
		holdOKBytes[0] = cmd;
		System.arraycopy(pushStr, 0, holdOKBytes, 1, pushStr.length);
		SendPack(remoteAD, holdOKBytes);
		isSendOK = true;
	}

	public boolean waitLink(int tryTime) {
		return waitTime(tryTime);
	}

	public boolean waitHold(int tryTime) {
		return waitTime(tryTime);
	}

	/**
	 * Only waits and never sends. It returns true as soon as the listener reports a UDP_HOLDOK,
	 * and false after tryTime quiet rounds.
	 */
	public boolean waitTime(int tryTime) {
		int counter = 0;
		boolean result = false;
		while (!testWait) {

			waitDone = new ManualResetEvent(false);
			try {
				waitDone.WaitOne(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (testWait) // 收到了确认信息,立即返回
			{
				result = true;
				return result;
			}
			counter++;
			if (counter >= tryTime)
				return result;
		}
		testWait = false;
		return true;
	}

	public void holdLine() {
		stopHoldLine();

		holdLineTimer = new Timer();

		holdLineTimerTask = new TimerTask() {
			@Override
			public void run() {
				SendPack(serverAD, udpHeartBytes);
			}
		};

		// The first heartbeat goes out immediately (delay 0), then one every 30000 ms.
		holdLineTimer.scheduleAtFixedRate(holdLineTimerTask, 0, 30000);
	}

	public void holdLineToRemote() {
		stopHoldLine();

		holdLineTimer = new Timer();

		holdLineTimerTask = new TimerTask() {
			@Override
			public void run() {
				SendPack(remoteAD, udpHeartBytes);
			}
		};

		holdLineTimer.scheduleAtFixedRate(holdLineTimerTask, 0, 30000);
	}

	public void stopHoldLine() {
		if (holdLineTimer != null) {
			// The null check covers only the timer, because the two fields are always assigned
			// together.
			holdLineTimerTask.cancel();
			holdLineTimer.cancel();
			holdLineTimer.purge();
			holdLineTimer = null;
		}
	}

	public boolean SendPack(SocketAddress address, byte[] buff) {
		boolean result = false;
		if (ClientSocket != null)
			try {
				DatagramPacket sent_packet = new DatagramPacket(buff,
						buff.length, address);
				ClientSocket.send(sent_packet);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();

			}
		return result;
	}

	class ThreadListen extends Thread {
		@Override
		public void run() {
			while (thListen) {
				// A fresh 1024-byte buffer is used for each receive, and a longer datagram is cut
				// to fit it.
				byte[] data = new byte[1024];
				DatagramPacket recvPacket = new DatagramPacket(data,
						data.length);
				try {
					ClientSocket.receive(recvPacket);
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}
				int recv = recvPacket.getLength();
				byte msgHead = recvPacket.getData()[0];
				logMessage("接收信息：" + msgHead);

				// Only the first byte is inspected, and it is matched against enum ordinals cast
				// to byte.
				if (msgHead == (byte) ServerStep.UDP_HOLD.ordinal()) {
					logMessage("收到打洞消息");

					holdOK(recvPacket.getData(), recv);

				} else if (msgHead == (byte) ServerStep.UDP_HOLDOK.ordinal()) {
					logMessage("收到打洞确认消息");
					testHold = true;
					if (holdDone != null) {
						holdDone.Set();
					}
					testWait = true;
					if (waitDone != null) {
						waitDone.Set();
					}
					// The thread ends after the first confirmation, so no later packets are read
					// by this listener.
					thListen = false;
					isCreatedLink = true;
					// Sends a confirmation back only if this side has not already sent one, so
					// each side confirms at most once.
					if (!isSendOK) {
						linkOK();
					}
					break;
				}
			}

		}
	}

	private void logMessage(final String msgString) {
	}

}
