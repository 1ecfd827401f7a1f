package com.zennonex.smarteye4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zennonex.smarteye4.list.BoAccessLogin;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric the way Android would: it starts the activities the app asks for. */
public class AppRunner {
	public static StandInServer server;

	/** Starts the stand-in server and points the app's server setting at it (prefs "settings"). */
	public static StandInServer start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO");
		server = StandInServer.start(0);
		app.getSharedPreferences("settings", 0).edit().putString("adminUser", "")
				.putString("serverIP", "127.0.0.1").putInt("serverPort", server.tcpPort()).commit();
		gmGlobal.Instance().ReadFile();
		return server;
	}

	/** Stops the server and forgets the app's static state, so the next test starts afresh. */
	public static void stop() throws Exception {
		server.stop();
		Field f = gmGlobal.class.getDeclaredField("g_Instance");
		f.setAccessible(true);
		f.set(null, null);
		BoCameraCache.dao = null;
		BoAccessLogin.dao = null;
		OpenHelperManager.releaseHelper();
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Waits for the next activity the app starts and opens it; null when none comes in time. */
	public static Activity next(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) {
				Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
				return Robolectric.buildActivity(cls, i).setup().get();
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Follows the app from screen to screen until it stays on one for quietMs. */
	public static Activity settle(Activity a, long quietMs) throws Exception {
		for (Activity b; (b = next(quietMs)) != null;)
			a = b;
		return a;
	}

	/** The visible texts of a screen. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
