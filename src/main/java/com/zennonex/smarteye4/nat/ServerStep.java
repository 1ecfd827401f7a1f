package com.zennonex.smarteye4.nat;

public enum ServerStep {
	CHECK_NONE, // 无
	CHECK_OPEN, // 判断开放NAT
	CHECK_FULL, // 判断全锥型NAT
	CHECK_SYMMETRIC, // 判断对称型NAT
	CHECK_RESTRICT, // 判断限制锥型或端口限制锥型NAT

	UDP_HEART, // 保持心跳连接
	UDP_HOLD, // 向服务器发送打洞命令
	UDP_HOLDOK, // 设备收到打洞命令后向目标主机发送打洞
}
