package com.zennonex.smarteye4;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zennonex.smarteye4.list.BoAccessLogin;
import com.zennonex.smarteye4.list.BoCameraCache;
import com.zennonex.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric the way Android would: it starts the activities the app asks for. */
public class AppRunner {
	public static StandInServer server;
	/** A loopback address of this JVM's own, so that test runs side by side don't share the fixed HTTP ports. */
	public static final String HOST = System.getProperty("standin.host", "127.0.0." + (2 + ProcessHandle.current().pid() % 250));

	static {
		// This is written back so that every later read of standin.host in this JVM gets the same
		// address as HOST.
		System.setProperty("standin.host", HOST);
	}

	/** Starts the stand-in server and points the app's server setting at it (prefs "settings"). */
	public static StandInServer start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO");
		// Port 0 lets the server take any free TCP port. That port is then stored in the app's
		// settings.
		server = StandInServer.start(0);
		// commit writes the settings synchronously, before gmGlobal's ReadFile runs on the next
		// line.
		app.getSharedPreferences("settings", 0).edit().putString("adminUser", "")
				.putString("serverIP", HOST).putInt("serverPort", server.tcpPort()).commit();
		gmGlobal.Instance().ReadFile();
		return server;
	}

	/** Each test of a class that extends this one runs against a stand-in server of its own. */
	@Before
	public void startApp() throws Exception {
		start();
	}

	@After
	public void stopApp() throws Exception {
		stop();
	}

	/** Stops the server and forgets the app's static state, so the next test starts afresh. */
	public static void stop() throws Exception {
		server.stop();
		live.clear();
		// The static g_Instance is cleared by reflection because the app keeps it across tests in
		// the same JVM.
		Field f = gmGlobal.class.getDeclaredField("g_Instance");
		f.setAccessible(true);
		f.set(null, null);
		BoCameraCache.dao = null;
		BoAccessLogin.dao = null;
		// every BoCameraCache/BoAccessLogin took the shared helper; release them all
		Field helper = OpenHelperManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		// releaseHelper is called once per acquisition, so it is called until the shared helper is
		// gone.
		while (helper.get(null) != null)
			OpenHelperManager.releaseHelper();
	}

	private static final List<ActivityController<? extends Activity>> live = new ArrayList<ActivityController<? extends Activity>>();

	public static <T extends Activity> T launch(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Opens a screen, or hands the intent to a live one the way CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT
	 * do; the screen below is paused and stopped as Android does.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent i) {
		int reuse = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		// The first live screen is the top one unless it is already finishing.
		ActivityController<? extends Activity> top = live.isEmpty() || live.get(0).get().isFinishing() ? null : live.get(0);
		// This is true only for CLEAR_TOP without SINGLE_TOP. With SINGLE_TOP, the existing screen
		// is kept and gets the intent instead.
		boolean anew = (i.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) == Intent.FLAG_ACTIVITY_CLEAR_TOP;
		for (ActivityController<? extends Activity> c : live)
			if (c.get().getClass() == cls && !c.get().isFinishing() && (i.getFlags() & reuse) != 0) {
				if (anew) { // CLEAR_TOP alone: Android finishes the (standard) screen and creates it anew
					c.get().finish();
					// After the break, a fresh screen is built below. The finished one stays in
					// live until popFinished drops it.
					break;
				}
				if (c == top) {
					// A screen already on top gets onNewIntent between pause and resume.
					c.pause().newIntent(i).resume();
				} else {
					if (top != null)
						top.pause().stop();
					live.remove(c);
					live.add(0, c);
					// The screen is moved to the front of live, which is where top() and
					// popFinished look.
					c.newIntent(i).restart().resume();
				}
				return cls.cast(c.get());
			}
		if (top != null)
			top.pause().stop();
		ActivityController<T> c = Robolectric.buildActivity(cls, i).create();
		if (!c.get().isFinishing()) // as Android does, a screen that finishes in onCreate is neither started nor resumed
			c.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
		live.add(0, c);
		return c.get();
	}

	/** Drops the screens that finished; when the top one did, the one below gets its result and comes back. */
	private static void popFinished() {
		// The finished top screen is noted before removal so that its result can be handed to the
		// screen that comes back.
		Activity gone = live.isEmpty() || !live.get(0).get().isFinishing() ? null : live.get(0).get();
		live.removeIf(c -> c.get().isFinishing());
		if (gone == null || live.isEmpty())
			return;
		ActivityController<? extends Activity> c = live.get(0);
		try {
			// Robolectric throws when the finished screen was not started for a result. That case
			// is ignored.
			shadowOf(c.get()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
		} catch (RuntimeException notForResult) {
			// it was not started for a result
		}
		c.restart().resume();
	}

	/** The screen on top, after the finished ones are gone. */
	public static Activity top() {
		// Idling first lets pending finish() calls take effect before the stack is read.
		shadowOf(Looper.getMainLooper()).idle();
		popFinished();
		return live.isEmpty() ? null : live.get(0).get();
	}

	/** Leaves a screen the way Back does: it finishes and goes through pause, stop and destroy. */
	public static void leave(Activity a) {
		for (ActivityController<? extends Activity> c : live)
			if (c.get() == a) {
				a.finish();
				c.pause().stop().destroy();
			}
	}

	/** Idles the main looper until the condition holds; false when it does not within timeoutMs. */
	public static boolean waitFor(long timeoutMs, Callable<Boolean> condition) throws Exception {
		// This uses the wall clock, not the looper's clock, because the server and the service's
		// work run on real threads.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			// The sleep lets those threads move on between checks.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Waits for the toast with this string (an R.string id, formatted with args). */
	public static boolean toast(int id, Object... args) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(id, args);
		// Only the latest toast is compared, so a toast with the same text shown earlier also
		// counts.
		return waitFor(8000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the next activity the app starts and opens it; null when none comes in time. */
	public static Activity next(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// as on Android, a screen started before its starter finished comes up first
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null)
				return open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
			popFinished();
			Thread.sleep(50);
		}
		return null;
	}

	/** Follows the app from screen to screen until it stays on one for quietMs. */
	public static Activity settle(Activity a, long quietMs) throws Exception {
		while (next(quietMs) != null)
			;
		return top();
	}

	/** From the launcher to the empty page, then settings row 0: the admin sign-in screen. */
	public static ActAdminLogin openAdminLogin() throws Exception {
		launch(ActLoading.class);
		Activity empty = settle(next(8000), 3000); // the splash stays ~3.2 s
		empty.findViewById(R.id.btn_config).performClick();
		return (ActAdminLogin) clickRow(next(3000), R.id.list, 0);
	}

	/** Signs in as an admin the way a user does and returns the camera list once its tiles are shown. */
	public static ActCameraList signInAdmin(String user, String pass) throws Exception {
		ActAdminLogin login = openAdminLogin();
		type(login, R.id.et_username, user);
		type(login, R.id.et_password, pass);
		login.findViewById(R.id.btn_ok).performClick();
		final ActCameraList list = (ActCameraList) next(8000);
		waitFor(10000, () -> tiles(list).size() > 0);
		return list;
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a row of a list or grid and returns the screen it opens. */
	public static Activity clickRow(Activity a, int listId, int row) throws Exception {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(listId);
		shadowOf(Looper.getMainLooper()).idle();
		// getView builds a fresh row view for the click, with the row index also used as its id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return next(3000);
	}

	/** The titles of the camera list's tiles. */
	public static List<String> tiles(ActCameraList a) {
		GridView grid = (GridView) a.findViewById(R.id.gv_camList);
		List<String> out = new ArrayList<String>();
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			out.add(String.valueOf(((Map<?, ?>) grid.getAdapter().getItem(i)).get("TITLE")));
		return out;
	}

	/**
	 * Long-presses a tile and picks an item of the context menu the grid builds through the app (as Android does
	 * when the long-click listener leaves the press to it); the item, or null when it is not offered.
	 */
	public static MenuItem menu(ActCameraList a, String tile, int itemId) {
		GridView grid = (GridView) a.findViewById(R.id.gv_camList);
		int pos = tiles(a).indexOf(tile);
		// A listener that returns true consumes the press, and then Android shows no context menu.
		if (grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid), pos, pos))
			return null;
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// createContextMenu lets the app fill the menu the way a real long press would.
		grid.createContextMenu(menu);
		MenuItem item = menu.findItem(itemId);
		if (item != null)
			a.onContextItemSelected(item);
		return item;
	}

	/** A long press on the tile once it is shown, then the context menu item, which it must offer: the screen it opens. */
	public static Activity fromMenu(ActCameraList list, String tile, int item) throws Exception {
		assertTrue(waitFor(5000, () -> tiles(list).contains(tile)));
		assertNotNull(menu(list, tile, item));
		return next(3000);
	}

	/** Presses the positive button of the dialog on screen. */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts of a screen. */
	public static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// An invisible view hides its whole subtree, children included.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
