/*
 * Network helpers: whether an active connection exists, the device's first IPv4 address, and a
 * reachability probe.
 */
package com.zennonex.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtil
{
	public static boolean isNetworkConnected(Context c)
	{
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as not connected.
		if (cm == null)
		{
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 第一个非回环IPv4地址，没有时返回127.0.0.1 */
	public static String getLocalIpAddress()
	{
		try
		{
			// The null check covers a device that reports no interfaces; interfaces are scanned in
			// the order the platform gives them.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> addrs = intf.getInetAddresses(); addrs.hasMoreElements();)
				{
					InetAddress addr = addrs.nextElement();
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
					{
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e)
		{
			e.printStackTrace();
		}
		// Reached when no non-loopback IPv4 address exists or listing the interfaces fails.
		return "127.0.0.1";
	}

	public static boolean pingIP(String ip) throws IOException
	{
		// Blocks for the name lookup plus up to 3000 ms, so keep it off the UI thread.
		return InetAddress.getByName(ip).isReachable(3000);
	}
}
