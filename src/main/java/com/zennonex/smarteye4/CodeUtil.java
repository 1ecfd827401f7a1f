/*
 * UTF-8 URL encoding and decoding; spaces become "+", so "a b&c" encodes to "a+b%26c".
 */
package com.zennonex.smarteye4;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** HTTP 数据的编解码：UTF-8 的 URL 编码 */
public class CodeUtil {

	public static String getEncoderString(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this cannot be reached in practice.
			throw new IllegalStateException(e);
		}
	}

	public static String getDecoderString(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
