/*
 * Lenient integer conversion: numbers are truncated by intValue, so 3.9 gives 3, other objects are
 * parsed from trimmed text, and null or unparsable input gives 0.
 */
package com.zennonex.common.typeconverter;

public class Convert
{
	/** 转为整数，null或非数字返回0 */
	public static int toInteger(Object obj)
	{
		if (obj == null)
		{
			return 0;
		}
		if (obj instanceof Number)
		{
			return ((Number) obj).intValue();
		}
		try
		{
			return Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
