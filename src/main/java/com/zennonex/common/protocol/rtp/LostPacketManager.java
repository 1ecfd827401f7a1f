/*
 * Keeps one process-wide list of lost packet ids, with no duplicates, that callers fill and drain
 * one id at a time or by inclusive ranges. The list can be written out as a byte array of two
 * bytes per id, or replaced (setLostArr) or merged into (add(byte[])) from such an array.
 */
package com.zennonex.common.protocol.rtp;

import android.util.Log;

import com.zennonex.common.utils.ByteUtil;

import java.util.ArrayList;

/**
 * 丢包管理类
 * 
 * 
 */
public class LostPacketManager
{
	/**
	 * Static, so every caller shares this one list; add checks contains first, so each id is
	 * stored once.
	 */
	public static ArrayList<Integer> lostArr = new ArrayList<Integer>(10);

	public static long sendTime = System.currentTimeMillis();

	public static int size()
	{
		return lostArr.size();
	}

	public synchronized static void add(Integer id)
	{
		if (!lostArr.contains(id))
		{
			lostArr.add(id);
		}
	}

	/**
	 * Inclusive range: add(5, 7) adds 5, 6 and 7, and nothing is added when start > end.
	 */
	public synchronized static void add(Integer start, Integer end)
	{
		for (Integer i = start; i <= end; i++)
		{
			add(i);
		}
	}

	public synchronized static void remove(Integer id)
	{
		if (lostArr.contains(id))
		{
			// id is an Integer, so this removes by value; an int argument would remove by index
			// instead.
			lostArr.remove(id);
		}
	}

	public synchronized static void remove(Integer start, Integer end)
	{
		if (lostArr.size() > 0)
		{
			for (Integer i = start; i <= end; i++)
			{
				remove(i);
			}
		}
	}

	/**
	 * 将lostArr 通过short的方式输出
	 * 
	 * @return lostArr short 数组
	 */
	public synchronized static byte[] toShortBytes()
	{
		byte[] ret = new byte[lostArr.size() * 2];
		int i = 0;
		for (Integer temp : lostArr)
		{
			Log.e("debugLog debug", "丢包：" + temp);
			// The cast keeps only the low 16 bits, so 65537 is written as 1.
			System.arraycopy(ByteUtil.shortToBytes((short) temp.intValue()), 0, ret, i, 2);
			i += 2;
		}
		return ret;
	}

	public synchronized static void setLostArr(byte[] data)
	{
		if (lostArr.size() > 0)
		{
			lostArr.clear();
		}
		// An odd data length makes arraycopy throw on the last, incomplete pair.
		for (int i = 0; i < data.length; i += 2)
		{
			byte[] temp = new byte[2];
			System.arraycopy(data, i, temp, 0, 2);
			// Decoded ids are signed shorts, in the range -32768 to 32767.
			lostArr.add((int) ByteUtil.bytesToShort(temp));
		}
	}

	public static void add(byte[] data)
	{
		for (int i = 0; i < data.length; i += 2)
		{
			byte[] temp = new byte[2];
			System.arraycopy(data, i, temp, 0, 2);
			add((int) ByteUtil.bytesToShort(temp));
		}
	}
}
