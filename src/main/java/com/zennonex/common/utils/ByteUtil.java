/*
 * Big-endian packing and unpacking of ints and shorts in byte arrays, plus hex text of a string's
 * UTF-8 bytes.
 */
package com.zennonex.common.utils;

import java.nio.charset.StandardCharsets;

/** 字节工具，整数均为大端序 */
public class ByteUtil
{
	public static int readInt(byte[] b, int off)
	{
		// Masking with 0xff stops sign extension; without it a byte 0xFF would fill the upper bits
		// with ones.
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	public static void writeInt(byte[] b, int value, int off)
	{
		b[off] = (byte) (value >>> 24);
		b[off + 1] = (byte) (value >>> 16);
		b[off + 2] = (byte) (value >>> 8);
		b[off + 3] = (byte) value;
	}

	public static byte[] intToBytes(int value)
	{
		byte[] b = new byte[4];
		writeInt(b, value, 0);
		return b;
	}

	public static void writeString(byte[] dst, byte[] src, int off, int len)
	{
		// Throws if off plus len runs past dst or len runs past src.
		System.arraycopy(src, 0, dst, off, len);
	}

	/** 字节 [start, end) 的无符号值 */
	public static int getInt(byte[] b, int start, int end)
	{
		// Each byte shifts the earlier ones up eight bits: bytes 01 02 give 258, and spans longer
		// than four bytes drop the leading ones.
		int value = 0;
		for (int i = start; i < end; i++)
		{
			value = (value << 8) | (b[i] & 0xff);
		}
		return value;
	}

	public static byte[] shortToBytes(short value)
	{
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static short bytesToShort(byte[] b)
	{
		return (short) (((b[0] & 0xff) << 8) | (b[1] & 0xff));
	}

	/** 字符串UTF-8字节的十六进制 */
	public static String ToHexString(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
		{
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
