/*
 * Robolectric tests that drive the camera list app through its screens and check both what is
 * shown and what the test server in AppRunner.server ends up holding. Most tests start from a
 * sign-in: either an admin through AppRunner.signInAdmin, or a shared or demo account reached from
 * the empty page. They then assert the tiles and status counters of ActCameraList, the toasts
 * shown, and the local stores boCamera and boAccess. The private helpers build these starting
 * points in order: fromEmptyPage launches the loader and presses a button on the empty page,
 * listShowing waits for a tile, openGroup enters a group tile, and guestInHome chains all three
 * for the shared account.
 */
package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennonex.smarteye4.list.BoCameraCache;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest extends AppRunner {
	/** From the launcher to the empty page, then one of its buttons. */
	private Activity fromEmptyPage(int button) throws Exception {
		// With no account signed in, the loader is expected to settle on the empty page. The
		// button pressed there opens the screen that next returns.
		Activity empty = AppRunner.settle(AppRunner.launch(ActLoading.class), 5000);
		empty.findViewById(button).performClick();
		return AppRunner.next(3000);
	}

	/**
	 * Takes whatever activity is on top as the list, so callers must already be on ActCameraList.
	 * The assertion fails if the tile has not appeared within ten seconds, which also covers tiles
	 * that only come with a later refresh.
	 */
	private ActCameraList listShowing(final String tile) throws Exception {
		final ActCameraList list = (ActCameraList) AppRunner.settle(AppRunner.top(), 1000);
		assertTrue(AppRunner.waitFor(10000, () -> AppRunner.tiles(list).contains(tile)));
		return list;
	}

	/**
	 * Clicks the grid row at the tile's current position. The tile must already be shown, so call
	 * listShowing first, because indexOf gives -1 for a missing name.
	 */
	private void openGroup(ActCameraList list, String group) throws Exception {
		AppRunner.clickRow(list, R.id.gv_camList, AppRunner.tiles(list).indexOf(group));
	}

	/** Types the shared account guest@admin into a sign-in screen and presses OK. */
	private static void signInGuest(Activity login) {
		AppRunner.type(login, R.id.et_username, "guest@admin");
		AppRunner.type(login, R.id.et_password, "guest123");
		login.findViewById(R.id.btn_ok).performClick();
	}

	/** Signs in as guest@admin from the empty page and opens the group Home on the list it reaches. */
	private ActCameraList guestInHome() throws Exception {
		// After OK is pressed, next reaches the screen the sign-in starts. The list then on top
		// must show the group Home before it is opened.
		signInGuest(fromEmptyPage(R.id.ibtn_accesslogin));
		AppRunner.next(5000);
		ActCameraList list = listShowing("Home");
		openGroup(list, "Home");
		return list;
	}

	/**
	 * Reads the current text of a TextView; used here for the cameralist_green and cameralist_red
	 * counters.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void adminSignInListsTheAdminsCamerasWithTheirState() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		ActCameraList list = listShowing("Garage");
		// the group "Home" holds two cameras; Garage has none
		assertEquals(Arrays.asList("Home", "Garage"), AppRunner.tiles(list));
		// The green counter at top level and the red one inside Home each read 1. The adminUser
		// key in the settings prefs keeps the signed-in admin's name.
		assertEquals("1", text(list, R.id.cameralist_green));
		assertEquals("admin", list.getSharedPreferences("settings", 0).getString("adminUser", ""));
		openGroup(list, "Home");
		assertEquals(Arrays.asList("Front door", "Backyard"), AppRunner.tiles(list));
		assertEquals("1", text(list, R.id.cameralist_red));
		// btn_back leaves the group and must restore the top-level tiles in the same order.
		list.findViewById(R.id.btn_back).performClick();
		assertEquals(Arrays.asList("Home", "Garage"), AppRunner.tiles(list));
	}

	@Test
	public void adminSignInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		// Each press of OK is checked in turn: an empty name is reported before an empty password.
		// The wrong password is reported only once both fields are filled, and the global isAdmin
		// flag must stay false afterwards.
		ActAdminLogin login = AppRunner.openAdminLogin();
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.login_nameempty));
		AppRunner.type(login, R.id.et_username, "admin");
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.login_passempty));
		AppRunner.type(login, R.id.et_password, "wrong");
		login.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.login_error));
		assertFalse(gmGlobal.Instance().isAdmin);
	}

	@Test
	public void sharedAccountSignInListsItsCamerasOnce() throws Exception {
		// guestInHome has already opened Home, so the tiles are the two cameras the shared account
		// sees.
		ActCameraList list = guestInHome();
		assertEquals(Arrays.asList("Front door", "Backyard"), AppRunner.tiles(list));
		// signed in already: a second sign-in with the same account is refused
		list.findViewById(R.id.btn_back).performClick();
		// From the top level, btn_add leads to the screen with the access-login button. Signing in
		// the same account a second time must bring a toast that names the account.
		list.findViewById(R.id.btn_add).performClick();
		AppRunner.next(3000).findViewById(R.id.ibtn_accesslogin).performClick();
		signInGuest(AppRunner.next(3000));
		assertTrue(AppRunner.toast(R.string.login_accessexist, "guest@admin"));
	}

	@Test
	public void anAdminsOwnSharedAccountCannotSignInBesideIt() throws Exception {
		// Here the refusal comes with login_accesslimit rather than the duplicate-account message.
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		list.findViewById(R.id.btn_add).performClick();
		AppRunner.next(3000).findViewById(R.id.ibtn_accesslogin).performClick();
		signInGuest(AppRunner.next(3000));
		assertTrue(AppRunner.toast(R.string.login_accesslimit));
	}

	@Test
	public void camerasStayListedWhenTheServerCannotBeReachedOnTheNextStart() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		list.findViewById(R.id.btn_add).performClick();
		AppRunner.next(3000).findViewById(R.id.ibtn_demologin).performClick(); // a shared account beside the admin
		AppRunner.next(5000);
		listShowing("Garage");
		// Leaves each open activity until none is on top, so the next launch starts from an empty
		// stack.
		for (Activity a; (a = AppRunner.top()) != null;)
			AppRunner.leave(a);
		AppRunner.server.stop(); // no network when the list starts again
		// The list is launched directly, without the loader, and with the server stopped. The
		// groups and the camera of the account added by the demo button must come from what was
		// stored on the phone.
		AppRunner.launch(ActCameraList.class);
		list = listShowing("Garage");
		assertEquals(Arrays.asList("Home", "Garage"), AppRunner.tiles(list));
		assertEquals(1, list.boCamera.getListByUsername("open@sini").size());
	}

	/** Signs in the demo account and dates its sign-in six days back; the list showing its camera. */
	private ActCameraList demoSixDaysOld() throws Exception {
		// Only the demo account is signed in here, so boAccess holds exactly one entry before its
		// date is moved.
		fromEmptyPage(R.id.ibtn_demologin);
		AppRunner.next(5000);
		ActCameraList list = listShowing("Garage");
		assertEquals(1, list.boAccess.getList().size());
		// 6 * 86400000 ms is six days, one day past the five-day limit the test names. The day is
		// written as yyyy-MM-dd, overwriting the demologin value in the config prefs.
		String sixDaysAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 6 * 86400000L));
		list.getSharedPreferences("config", 0).edit().putString("demologin", sixDaysAgo).commit();
		return list;
	}

	@Test
	public void demoAccountSignsInAndExpiresAfterFiveDays() throws Exception {
		ActCameraList list = demoSixDaysOld();
		// Opening settings and finishing that screen brings the list back to the front. The
		// expired demo must then be gone from the tiles, boAccess and boCamera.
		list.findViewById(R.id.btn_config).performClick();
		AppRunner.next(3000).finish();
		AppRunner.top();
		assertFalse(AppRunner.tiles(list).contains("Garage")); // the list shown on coming back has no expired tile
		assertEquals(0, list.boAccess.getList().size());
		assertEquals(0, list.boCamera.count());
	}

	@Test
	public void aDemoOlderThanFiveDaysIsGoneOnTheNextStart() throws Exception {
		demoSixDaysOld();
		for (Activity a; (a = AppRunner.top()) != null;) // the user leaves the app, and starts it again later
			AppRunner.leave(a);
		// a slow phone: the list's loading thread reads the accounts before the list goes on, and the server
		// answers only once the list is on screen
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, args) -> {
					// The proxy answers every lifecycle callback with null and acts only in
					// onActivityPostCreated of an ActCameraList. There it blocks in 20 ms steps,
					// for at most 3000 ms, while boCamera still counts cameras.
					for (long end = System.currentTimeMillis() + 3000; m.getName().equals("onActivityPostCreated")
							&& args[0] instanceof ActCameraList && ((ActCameraList) args[0]).boCamera.count() > 0
							&& System.currentTimeMillis() < end;)
						Thread.sleep(20); // until the thread has dropped the cameras it is about to load again
					return null;
				}));
		// Holding the monitor of AppRunner.server while the loader starts and hands over means any
		// code synchronizing on the same object must wait until both calls have returned.
		synchronized (AppRunner.server) {
			AppRunner.launch(ActLoading.class);
			AppRunner.next(6000);
		}
		// With the expired demo gone no account is left, so the app must land on the empty page. A
		// new BoCameraCache read afresh must find no cameras.
		Activity first = AppRunner.settle(AppRunner.top(), 5000);
		assertEquals(ActCameraEmpty.class, first.getClass());
		assertEquals(0, new BoCameraCache(first).count());
	}

	@Test
	public void aCameraAddedWithoutAnAdminIsKeptOnThePhone() throws Exception {
		Activity add = fromEmptyPage(R.id.ibtn_camadd);
		// Pressing OK with no serial shows serial_empty. With serial and password filled, the
		// camera is created and the list shows it as New camera.
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.serial_empty));
		AppRunner.type(add, R.id.et_sn, "SC226A0004");
		AppRunner.type(add, R.id.et_password, "666666");
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.create_success));
		AppRunner.next(3000);
		listShowing("New camera");
		// No admin is signed in, so the server record for the serial has no owner.
		assertNull(AppRunner.server.camera("SC226A0004").owner);
	}

	@Test
	public void anAdminAddsACameraOnTheServerAndChangesItsPassword() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		list.findViewById(R.id.btn_add).performClick();
		AppRunner.next(3000).findViewById(R.id.ibtn_camadd).performClick();
		Activity add = AppRunner.next(3000);
		AppRunner.type(add, R.id.et_sn, "SC226A0004");
		// A wrong camera password is refused with serial_error, and the same add screen takes the
		// second try.
		AppRunner.type(add, R.id.et_password, "wrong");
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.serial_error));
		AppRunner.type(add, R.id.et_password, "666666");
		add.findViewById(R.id.btn_ok).performClick();
		// back on the list (its names come with the next refresh)
		list = listShowing("SC226A0004");
		assertEquals("admin", AppRunner.server.camera("SC226A0004").owner);

		// Menu item 1 of the tile opens the password screen, where a wrong old password gives
		// modify_error. After it is corrected, the new password must reach both the server record
		// and the cached camera in boCamera.
		Activity edit = AppRunner.fromMenu(list, "SC226A0004", 1);
		AppRunner.type(edit, R.id.et_oldpassword, "000000");
		AppRunner.type(edit, R.id.et_password, "777777");
		AppRunner.type(edit, R.id.et_repassword, "777777");
		edit.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.modify_error));
		AppRunner.type(edit, R.id.et_oldpassword, "666666");
		edit.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.modify_success));
		assertEquals("777777", AppRunner.server.camera("SC226A0004").pass);
		assertEquals("777777", list.boCamera.getListBySn("SC226A0004").get(0).getPass());
	}

	@Test
	public void anAdminDeletesAndRenamesCameras() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		ActCameraList list = listShowing("Garage");
		// Menu item 9 opens the rename screen. An empty name is refused, while a valid one is
		// stored on the server under Garage's serial and shown on the list, which is on top again.
		Activity name = AppRunner.fromMenu(list, "Garage", 9);
		AppRunner.type(name, R.id.et_name, "");
		name.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.name_empty));
		AppRunner.type(name, R.id.et_name, "Carport");
		name.findViewById(R.id.btn_ok).performClick();
		assertTrue(AppRunner.toast(R.string.modify_success));
		assertEquals("Carport", AppRunner.server.camera("SC226A0002").name);
		assertEquals(list, AppRunner.top());
		assertTrue(AppRunner.tiles(list).contains("Carport"));

		// Menu item 2 asks to delete. After confirming, the tile disappears and the serial is gone
		// from the admin's cameras on the server.
		assertNotNull(AppRunner.menu(list, "Carport", 2));
		AppRunner.confirm();
		assertTrue(AppRunner.toast(R.string.delete_success));
		assertEquals(Arrays.asList("Home"), AppRunner.tiles(list));
		assertFalse(AppRunner.server.cameraSns("admin").contains("SC226A0002"));
	}

	@Test
	public void theRecordingListOfAnAdminWithoutCamerasIsEmpty() throws Exception {
		// After Car is deleted, the fleet admin has no cameras, so the recording screen opened
		// from ActMain must have no rows. Its adapter is set later, hence the wait before
		// counting.
		final ActCameraList list = AppRunner.signInAdmin("fleet", "fleet123");
		assertTrue(AppRunner.waitFor(5000, () -> AppRunner.tiles(list).contains("Car")));
		assertNotNull(AppRunner.menu(list, "Car", 2));
		AppRunner.confirm();
		assertTrue(AppRunner.toast(R.string.delete_success));
		AppRunner.launch(ActMain.class).findViewById(R.id.bn_record).performClick();
		Activity cams = AppRunner.next(3000);
		ListView rows = (ListView) cams.findViewById(R.id.list);
		assertTrue(AppRunner.waitFor(10000, () -> rows.getAdapter() != null));
		assertEquals(0, rows.getAdapter().getCount());
		cams.findViewById(R.id.bn_helpback).performClick();
	}

	@Test
	public void aSharedAccountIsLoggedOutFromItsCameraMenu() throws Exception {
		ActCameraList list = guestInHome();
		// Menu item 5 shows a popup whose lv_logout list has a logout button per row. Logging out
		// its first row and confirming removes the only access, so the app falls back to the empty
		// page.
		assertNotNull(AppRunner.menu(list, "Front door", 5));
		ListView users = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_logout);
		users.getAdapter().getView(0, null, users).findViewById(R.id.btn_logout).performClick();
		AppRunner.confirm();
		assertEquals(ActCameraEmpty.class, AppRunner.settle(list, 2000).getClass());
		assertEquals(0, list.boAccess.getList().size());
	}

	@Test
	public void pullingDownRefreshesAndSearchFiltersBySerial() throws Exception {
		final ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		listShowing("Garage");
		// Taking Garage's camera offline on the server changes the counters only after a refresh,
		// which the pull-down gesture below triggers.
		AppRunner.server.setOnline("SC226A0002", false);
		View grid = list.findViewById(R.id.gv_camList);
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 down to y 400 in 30 px steps, 13 moves all stamped with the same time.
		// Afterwards one camera must count as red and none as green.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 30)
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(AppRunner.waitFor(10000, () -> text(list, R.id.cameralist_red).equals("1")));
		assertEquals("0", text(list, R.id.cameralist_green));

		// cameralist_status opens the filter field, which filters camera tiles by part of the
		// serial. A0009 matches none and leaves only the group tile Home, while A0002 brings
		// Garage back.
		list.findViewById(R.id.cameralist_status).performClick();
		AppRunner.type(list, R.id.cameralist_edit, "A0009");
		assertEquals(Arrays.asList("Home"), AppRunner.tiles(list));
		AppRunner.type(list, R.id.cameralist_edit, "A0002");
		assertEquals(Arrays.asList("Home", "Garage"), AppRunner.tiles(list));
	}

	@Test
	public void tappingACameraOpensTheLiveViewOnlyWithTheRightToWatch() throws Exception {
		ActCameraList list = guestInHome();
		int backyard = AppRunner.tiles(list).indexOf("Backyard");
		GridView grid = (GridView) list.findViewById(R.id.gv_camList);
		// The position doubles as the item id. Backyard is refused with text_nopower, while Front
		// door starts ActPlaySoft with serial, password and the server host as extras.
		grid.performItemClick(null, backyard, backyard);
		assertTrue(AppRunner.toast(R.string.text_nopower));
		int front = AppRunner.tiles(list).indexOf("Front door");
		grid.performItemClick(null, front, front);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActPlaySoft.class.getName(), play.getComponent().getClassName());
		assertEquals("SC226A0001", play.getStringExtra("sn"));
		assertEquals("123456", play.getStringExtra("pass"));
		assertEquals(AppRunner.HOST, play.getStringExtra("ip"));
	}
}
