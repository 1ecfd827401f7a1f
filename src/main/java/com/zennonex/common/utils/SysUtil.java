/*
 * Starts activities from any thread and any context, and offers logging, dashless UUIDs and an
 * OpenGL ES 2.0 check.
 */
package com.zennonex.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class SysUtil
{
	private static final String TAG = "smarteye";

	public static void goActivity(Context c, Class<?> cls)
	{
		start(c, new Intent(c, cls));
	}

	public static void goActivityAndClear(Context c, Class<?> cls)
	{
		Intent intent = new Intent(c, cls);
		// An instance already in the task is reused, and the activities above it finish.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		start(c, intent);
	}

	private static void start(final Context c, final Intent intent)
	{
		if (!(c instanceof Activity))
		{
			// Starting from a context that is not an activity requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			c.startActivity(intent);
			return;
		}
		// Off the main thread, the start is posted to the main looper and happens later.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				c.startActivity(intent);
			}
		});
	}

	public static void LOGD(String msg)
	{
		Log.d(TAG, msg);
	}

	/** 32位UUID（不含“-”） */
	public static String getUUID()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean detectOpenGLES20(Context c)
	{
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		// The major version sits in the upper 16 bits, so 0x20000 means 2.0.
		return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}
}
