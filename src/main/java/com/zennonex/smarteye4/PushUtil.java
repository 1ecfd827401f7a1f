/*
 * Holds two mutable static push strings, both empty until some code assigns them.
 */
package com.zennonex.smarteye4;

public class PushUtil {

	public static String PUSH_CHANNEL_ID = "";
	public static String PUSH_TOKEN = "";
}
