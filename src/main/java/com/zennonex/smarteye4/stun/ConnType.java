/*
 * Byte codes naming a connection's type, from blocked through relayed and direct links to failed
 * verification.
 */
package com.zennonex.smarteye4.stun;

public class ConnType
{
	//连接类型(0:阻塞,1:中继,2:P2P,3:UpNp,4:lan,6:验证失败)
	public static final byte BLOCK = 0;
	public static final byte TURN = 1;
	public static final byte P2P = 2;
	public static final byte UPNP = 3;
	public static final byte LAN = 4;
	/**
	 * Value 5 has no constant here.
	 */
	public static final byte PASS_ERROR = 6;
}
