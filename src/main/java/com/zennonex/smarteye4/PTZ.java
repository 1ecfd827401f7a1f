/*
 * Sends three-byte pan/tilt packets whose last byte is cmd cut to 8 bits (300 becomes 44). A
 * packet goes over UDT when the global P2P flag is set and a Udt is attached, otherwise over the
 * socket, and is dropped if neither is set. longMove repeats one command on a daemon timer until
 * longStop or a different move. All state is guarded by this object's lock.
 */
package com.zennonex.smarteye4;

import com.zennonex.Udt;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 云台控制: 发送 G M cmd，P2P时走udt，否则走TCP
 */
public class PTZ {
	private static final int LONG_PERIOD = 300;

	private CommSocket socket = null;
	private Udt udt = null;
	private Timer longTimer = null;
	private int longCmd = -1;

	public PTZ() {
	}

	public synchronized void setSocket(CommSocket socket) {
		this.socket = socket;
	}

	public synchronized void setUdt(Udt udt) {
		this.udt = udt;
	}

	public synchronized void sendPtz(int cmd) {
		byte[] b = new byte[3];
		b[0] = (byte) 0x47;
		b[1] = (byte) 0x4D;
		b[2] = (byte) cmd;
		if (gmGlobal.Instance().isP2P && udt != null) {
			udt.sendData(b, 3);
		} else if (socket != null) {
			socket.sendBuffer(b);
		}
	}

	public synchronized void move(int cmd) {
		// 新的命令(如松开时的停止命令)结束长按重复
		if (cmd != longCmd) {
			longStop();
		}
		sendPtz(cmd);
	}

	/**
	 * 长按: 每300ms重发一次，直到longStop/stopLongMove
	 */
	public synchronized void longMove(final int cmd) {
		longStop();
		longCmd = cmd;
		longTimer = new Timer(true);
		longTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (PTZ.this) {
					// This check runs under the lock because cancel cannot stop a tick already
					// waiting here. A stale tick after longStop or a newer longMove therefore
					// sends nothing.
					if (longCmd == cmd) {
						sendPtz(cmd);
					}
				}
			}
		}, LONG_PERIOD, LONG_PERIOD);
	}

	public synchronized void longStop() {
		longCmd = -1;
		if (longTimer != null) {
			longTimer.cancel();
			longTimer = null;
		}
	}

	public void stopLongMove() {
		longStop();
	}

	public synchronized void clear() {
		longStop();
		socket = null;
	}

	public synchronized void release() {
		clear();
		udt = null;
	}
}
