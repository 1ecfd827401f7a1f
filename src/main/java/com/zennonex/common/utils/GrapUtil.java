/*
 * Packs separate Y, U and V planes into one planar YUV420 frame, converts such a frame to
 * interleaved NV21, and compresses it to JPEG. YUV420SP2Jpeg takes planar input and converts it
 * first.
 */
package com.zennonex.common.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

public class GrapUtil
{
	public static byte[] packetYUV420P(byte[] y, byte[] u, byte[] v)
	{
		SysUtil.LOGD("packetYUV420P begin");

		int yCount = y.length;
		// For 640x480, Y is 307200 bytes, U starts at 307200 and V at 384000, each 76800 bytes.
		byte[] data = new byte[yCount * 3 / 2];

		System.arraycopy(y, 0, data, 0, yCount);

		System.arraycopy(u, 0, data, yCount, yCount / 4);
		System.arraycopy(v, 0, data, yCount * 5 / 4, yCount / 4);

		SysUtil.LOGD("packetYUV420P end");

		return data;
	}

	public static byte[] YUV420SP2Jpeg(byte[] data, int w, int h)
	{
		byte[] rawImage = YUV420P2SP(data, w, h);

		YuvImage image = new YuvImage(rawImage, ImageFormat.NV21, w, h, null);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(rawImage.length); 
		// Quality 80, over the whole frame.
		image.compressToJpeg(new Rect(0, 0, w, h), 80, baos);
		
		return baos.toByteArray();
	}

	public static byte[] YUV420P2SP(byte[] data, int w, int h)
	{
		SysUtil.LOGD("YUV420P2SP begin");
		int frameSize = w * h;
		// The output has the input's length, which must be at least w*h*3/2.
		byte[] yuv420sp = new byte[data.length];
		System.arraycopy(data, 0, yuv420sp, 0, frameSize);
		// Even slots after Y get V samples and odd slots get U samples, giving NV21's V,U order.
		for (int j = 0, i = 0; j < frameSize / 2; j += 2, i++)
		{
			yuv420sp[j + frameSize] = data[frameSize * 5 / 4 + i];
		}
		for (int j = 1, i = 0; j < frameSize / 2; j += 2, i++)
		{
			yuv420sp[j + frameSize] = data[i + frameSize];
		}
		SysUtil.LOGD("YUV420P2SP end");
		return yuv420sp;
	}
}
