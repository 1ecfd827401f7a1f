/*
 * Enumerates NAT classifications and maps integer codes 0 to 5 onto them in declaration order.
 */
package com.zennonex.smarteye4.nat;

public enum NatType {
	UDP_BLOCK,	//受限，发不出UDP包
	OPEN_NAT,	//开放式
	FULL_NAT,	//完全锥型
	SYMMETRIC_NAT,	//对称型
	RESTRICT_NAT,	//限制锥型
	PORT_RESTRICT_NAT;	//端口限制锥型
	
	public static NatType valueOf(int value) {
		NatType rs = null;
		switch (value) {
		case 0:
			rs = UDP_BLOCK;
			break;
		case 1:
			rs = OPEN_NAT;
			break;
		case 2:
			rs = FULL_NAT;
			break;
		case 3:
			rs = SYMMETRIC_NAT;
			break;
		case 4:
			rs = RESTRICT_NAT;
			break;
		case 5:
			rs = PORT_RESTRICT_NAT;
			break;
		}

		// Codes outside 0 to 5, such as 6 or -1, leave rs null, so callers receive null instead of
		// an exception.
		return rs;
	}
}
