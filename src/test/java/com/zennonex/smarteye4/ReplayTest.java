package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Replay: the source (ActRePlayType), the search by date (ActRePlayDate), playing (ActRePlay), the recording camera list (ActCameraList2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveViewTest.Screen.class)
public class ReplayTest extends AppRunner {
	private static final String SN = "SC226A0002"; // Garage: recordings on its TF card and in the cloud on 2024-05-01

	@Before
	public void setUp() throws Exception {
		// The shared screen bitmap keeps pixels between tests, so it is cleared first.
		LiveViewTest.Screen.shown.eraseColor(Color.TRANSPARENT);
	}

	@After
	public void tearDown() throws Exception {
		Activity top = AppRunner.top();
		// Only the play screen is exited here; other screens are left as they are.
		if (top instanceof ActRePlay)
			top.findViewById(R.id.btn_exit).performClick();
		LiveViewTest.watch(600, () -> false); // its threads end their round
	}

	@Test
	public void recordMenuOffersTheCloudOnlyToACameraThatRecordsThere() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		ActRePlayType type = openType(list, "Garage");
		assertTrue(type.findViewById(R.id.btn_cloud).isEnabled());
		assertEquals(R.drawable.cloud_video_record_yes, background(type, R.id.btn_cloud));
		for (int button : new int[] { R.id.btn_cloud, R.id.btn_point }) {
			type.findViewById(button).performClick();
			ActRePlayDate date = (ActRePlayDate) AppRunner.next(3000);
			// The search query expected at the server: "21 " then the serial, 123456, the day
			// shown as yyyyMMdd, and 1 for cloud or 0 for the card.
			String query = "21 " + SN + ",123456," + shown(date) + "," + (button == R.id.btn_cloud ? 1 : 0);
			assertTrue(LiveViewTest.watch(5000, () -> AppRunner.server.heard().contains(query)));
			AppRunner.leave(date);
		}
		AppRunner.leave(type);
		LiveViewTest.tap(AppRunner.top(), "Home"); // the group
		type = openType(list, "Front door");
		// A camera with no cloud recording gets a disabled cloud button with the "no" background.
		assertFalse(type.findViewById(R.id.btn_cloud).isEnabled());
		assertEquals(R.drawable.cloud_video_record_no, background(type, R.id.btn_cloud));
	}

	@Test
	public void searchListsTheRecordingsOfTheChosenDayAsTimes() throws Exception {
		ActRePlayDate date = dates(openType(AppRunner.signInAdmin("admin", "admin123"), "Garage"), R.id.btn_point);
		assertTrue(AppRunner.toast(R.string.record_search_nofile)); // today: none
		// Times come back in order as HH:mm:ss strings; a day without recordings gives an empty
		// list.
		assertEquals(Arrays.asList("08:15:00", "21:40:12"), search(date, 2024, 5, 1));
		assertEquals(Collections.emptyList(), search(date, 2024, 5, 2));
	}

	@Test
	public void anOfflineCameraIsNotSearchedButTheCloudStillIs() throws Exception {
		ActRePlayType type = openType(AppRunner.signInAdmin("admin", "admin123"), "Garage");
		// Set offline only after the source screen has read the cloud status.
		AppRunner.server.setOnline(SN, false);
		ActRePlayDate date = dates(type, R.id.btn_point);
		assertTrue(search(date, 2024, 5, 1).isEmpty());
		assertTrue(AppRunner.toast(R.string.record_search_offline));
		AppRunner.leave(date);
		// The cloud search still answers for the offline camera, with one recording that day.
		assertEquals(Arrays.asList("08:15:00"), search(dates(type, R.id.btn_cloud), 2024, 5, 1));
	}

	@Test
	public void tappingARecordingPlaysItSwipesSeekAndTheCarButtonsReachTheCamera() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("fleet", "fleet123");
		ActRePlayDate date = dates(openType(list, "Car"), R.id.btn_point);
		assertEquals(Arrays.asList("09:30:00"), search(date, 2024, 5, 2));
		// Opens the first recording found; the click returns the play screen.
		ActRePlay play = (ActRePlay) AppRunner.clickRow(date, R.id.gv_list, 0);
		assertTrue(LiveViewTest.watch(10000, () -> text(play, R.id.tv_fps).endsWith("FPS") && LiveViewTest.colours(100) > 2));
		assertEquals(Arrays.asList((int) 's', 0x70), cmds("SC436A0001").subList(0, 2)); // the file, then one picture a request
		swipe(play, 140, 290); // forward
		assertTrue(LiveViewTest.watch(3000, () -> cmds("SC436A0001").contains(0x71)));
		swipe(play, 290, 140); // back
		assertTrue(LiveViewTest.watch(3000, () -> cmds("SC436A0001").contains(0x72)));
		assertTrue(play.findViewById(R.id.ptz_left).isShown()); // a car camera's recording
		play.findViewById(R.id.ptz_left).performClick();
		play.findViewById(R.id.ptz_right).performClick();
		// Left and right both send 0x75, so two of them are expected.
		assertTrue(LiveViewTest.watch(3000, () -> Collections.frequency(cmds("SC436A0001"), 0x75) == 2));
		play.findViewById(R.id.btn_exit).performClick();
		// Exiting the play screen goes back to the same date screen.
		assertSame(date, AppRunner.settle(play, 2000));
	}

	@Test
	public void aMissingRecordingOrAWrongPasswordEndsThePlayWithItsMessage() throws Exception {
		ActRePlayDate date = dates(openType(AppRunner.signInAdmin("admin", "admin123"), "Garage"), R.id.btn_point);
		// Fills the list so that rows 0 and 1 can be tapped after the card is formatted.
		search(date, 2024, 5, 1);
		AppRunner.server.formatCard(SN);
		// The message expected when the recording is no longer on the card.
		assertEquals("摄像机无录像文件", dialog(AppRunner.clickRow(date, R.id.gv_list, 0)));
		AppRunner.server.setPass(SN, "654321"); // changed at the camera after the phone learnt it
		// Keeps the last dot-separated part of HOST after a fixed prefix, giving another local
		// address on the same port.
		String backup = "127.0.1" + AppRunner.HOST.substring(AppRunner.HOST.lastIndexOf('.')); // the second server
		// Backlog 1: only the app's connection attempt needs to be accepted.
		try (ServerSocket second = new ServerSocket(AppRunner.server.tcpPort(), 1, InetAddress.getByName(backup))) {
			CompletableFuture<Boolean> tried = CompletableFuture.supplyAsync(() -> {
				// Reads up to 256 bytes of the app's login, answers '1' and reports true; any I/O
				// error reports false.
				try (Socket s = second.accept()) {
					s.getInputStream().read(new byte[256]); // the login; the camera's password is wrong there too
					s.getOutputStream().write('1');
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			gmGlobal.Instance().serverIP2 = backup;
			assertEquals("密码错误", dialog(AppRunner.clickRow(date, R.id.gv_list, 1)));
			// getNow gives false if no connection was accepted by the time the dialog was handled.
			assertTrue(tried.getNow(false)); // the last of the three tries went to it
		}
	}

	@Test
	public void recordingCameraListFromTheMainMenuShowsOnlineCamerasFirstAndSearchesTheTappedOne() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		AppRunner.server.setOnline("SC226A0001", false);
		ActMain main = AppRunner.launch(ActMain.class);
		main.findViewById(R.id.bn_record).performClick();
		Activity cams = AppRunner.next(3000);
		AdapterView<?> rows = (AdapterView<?>) cams.findViewById(R.id.list);
		assertTrue(LiveViewTest.watch(10000, () -> rows.getAdapter() != null));
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			titles.add(((Map<?, ?>) rows.getAdapter().getItem(i)).get("TITLE"));
		// Titles in the order the adapter holds them.
		assertEquals(Arrays.asList("Garage", "Front door", "Backyard"), titles);
		// Row 1 is the camera set offline above; tapping it opens no screen.
		assertNull(AppRunner.clickRow(cams, R.id.list, 1)); // offline: nothing to search
		ActRePlayDate date = (ActRePlayDate) AppRunner.clickRow(cams, R.id.list, 0);
		assertEquals(Arrays.asList("08:15:00", "21:40:12"), search(date, 2024, 5, 1));
		cams.findViewById(R.id.bn_helpback).performClick(); // ends its refreshing
	}

	// ---- helpers ----

	/** The record item of a camera's menu: the source screen, once it knows the cloud status. */
	private static ActRePlayType openType(ActCameraList list, String tile) throws Exception {
		// Item 3 of the camera's menu opens the source screen.
		ActRePlayType type = (ActRePlayType) AppRunner.fromMenu(list, tile, 3);
		List<Integer> status = Arrays.asList(R.drawable.cloud_video_record_yes, R.drawable.cloud_video_record_no);
		// The cloud button's background is only one of these two once the cloud status has been
		// read.
		assertTrue(LiveViewTest.watch(5000, () -> status.contains(background(type, R.id.btn_cloud))));
		return type;
	}

	/** The date screen a source button opens, once its first search (today) is done. */
	private static ActRePlayDate dates(ActRePlayType type, int button) throws Exception {
		type.findViewById(button).performClick();
		ActRePlayDate date = (ActRePlayDate) AppRunner.next(3000);
		// An adapter only appears after the first search, for the day already shown, has finished.
		assertTrue(LiveViewTest.watch(5000, () -> ((AdapterView<?>) date.findViewById(R.id.gv_list)).getAdapter() != null));
		return date;
	}

	/** Picks the day (month 1-12), searches and returns the times listed. */
	private static List<String> search(ActRePlayDate date, int year, int month, int day) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) date.findViewById(R.id.gv_list);
		// The adapter is replaced after each search, so a new object, even an empty one, marks the
		// search as done.
		Object before = grid.getAdapter();
		((DatePicker) date.findViewById(R.id.dp_date)).updateDate(year, month - 1, day);
		date.findViewById(R.id.btn_search).performClick();
		assertTrue(LiveViewTest.watch(5000, () -> grid.getAdapter() != before));
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			times.add((String) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("time"));
		return times;
	}

	/** The day the date screen shows, as the server is asked for it. */
	private static String shown(ActRePlayDate date) {
		DatePicker dp = (DatePicker) date.findViewById(R.id.dp_date);
		// Turns DatePicker's zero-based month back to 1-12, so index 4 is written as 05 between a
		// four-digit year and a two-digit day.
		return String.format("%04d%02d%02d", dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth());
	}

	/** The message of the error dialog the play ends with; the date screen comes back. */
	private static String dialog(Activity play) throws Exception {
		// ProgressDialog is ruled out because a progress box can be the latest dialog while the
		// error is still to come.
		assertTrue(LiveViewTest.watch(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(d).getMessage());
		AppRunner.confirm();
		ShadowAlertDialog.reset();
		// After the error is confirmed, the play screen must hand back to the date screen.
		assertTrue(AppRunner.settle(play, 2000) instanceof ActRePlayDate);
		return message;
	}

	private static int background(Activity a, int id) {
		View v = a.findViewById(id);
		// 0 stands for a view with no background.
		return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static List<Integer> cmds(String sn) {
		return AppRunner.server.side(sn).commands();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void swipe(Activity a, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		// A horizontal swipe at y=120, 100 ms from down to up, with no move events.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 120, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, 120, 0));
	}
}
