/*
 * String helpers: a hex MD5 digest, splitting into one-character strings, and left padding.
 */
package com.zennonex.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil
{
	/** 32位小写MD5 */
	public static String md5(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// Each of the 16 digest bytes becomes two hex digits, giving 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** 每个字符一个字符串 */
	public static String[] toCharArray(String s)
	{
		if (s == null)
		{
			return new String[0];
		}
		String[] arr = new String[s.length()];
		for (int i = 0; i < arr.length; i++)
		{
			// Splits by UTF-16 unit, so a surrogate pair becomes two strings.
			arr[i] = String.valueOf(s.charAt(i));
		}
		return arr;
	}

	/** 左补pad到长度len */
	public static String fill(String s, String pad, int len)
	{
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len)
		{
			// The whole pad is inserted each time, so fill("7", "00", 4) gives "00007"; an empty
			// pad makes the loop never end.
			sb.insert(0, pad);
		}
		return sb.toString();
	}
}
