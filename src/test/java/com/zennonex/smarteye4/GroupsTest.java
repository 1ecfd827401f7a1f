/*
 * Robolectric tests for camera groups, the alarm SMS number and video settings, each checked on
 * screen and against the records of AppRunner.server. Most tests sign in the admin and reach a
 * screen through the settings menu or a tile's context menu. They drive it with the helpers below:
 * openGroups and backToCameraList move between the list and ActGroup, tap and swipeLeft send
 * clicks and gestures, and groupRows and cameraRows read adapter contents. The main looper is
 * idled around taps and reads so queued UI work finishes before assertions.
 */
package com.zennonex.smarteye4;

import static com.zennonex.smarteye4.AppRunner.next;
import static com.zennonex.smarteye4.AppRunner.server;
import static com.zennonex.smarteye4.AppRunner.tiles;
import static com.zennonex.smarteye4.AppRunner.toast;
import static com.zennonex.smarteye4.AppRunner.top;
import static com.zennonex.smarteye4.AppRunner.type;
import static com.zennonex.smarteye4.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppRunner {
	@Test
	public void deletingAGroupTakesItsCamerasOutOfIt() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		ActGroup groups = openGroups(list);
		SwipeListView rows = (SwipeListView) groups.findViewById(R.id.group_list);
		View row = rows.getChildAt(0);
		// The swipe must scroll the row by exactly the width of its right-hand view, exposing the
		// delete control group_right.
		swipeLeft(rows, row);
		assertEquals(rows.getRightViewWidth(), row.getScrollX());
		row.findViewById(R.id.group_right).performClick();
		AppRunner.confirm();
		// Deleting the only group empties the server's group list and ungroups its cameras. The
		// camera list then shows plain tiles in the order Front door, Garage, Backyard.
		assertTrue(waitFor(5000, () -> rows.getAdapter().getCount() == 0));
		assertEquals(List.of(), server.groups("admin"));
		assertNull(server.camera("SC226A0001").group);
		backToCameraList();
		assertEquals(Arrays.asList("Front door", "Garage", "Backyard"), tiles(list));
	}

	@Test
	public void aNewGroupJoinsTheList() throws Exception {
		ActGroup groups = openGroups(AppRunner.signInAdmin("admin", "admin123"));
		groups.findViewById(R.id.group_add).performClick();
		Activity add = next(3000);
		type(add, R.id.et_groupname, "Office");
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(R.string.group_success));
		// After group_success the add screen closes, leaving the groups screen on top with the new
		// group after Home, both on screen and on the server.
		assertSame(groups, top());
		assertEquals(Arrays.asList("Home", "Office"), groupRows(groups));
		assertEquals(Arrays.asList("Home", "Office"), server.groups("admin"));
	}

	@Test
	public void aGroupNeedsANameNotYetTaken() throws Exception {
		ActGroup groups = openGroups(AppRunner.signInAdmin("admin", "admin123"));
		groups.findViewById(R.id.group_add).performClick();
		Activity add = next(3000);
		// An empty name is refused with group_empty and a taken one with group_exist. The add
		// screen stays open and the server keeps only Home.
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(R.string.group_empty));
		type(add, R.id.et_groupname, "Home");
		add.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(R.string.group_exist));
		assertFalse(add.isFinishing());
		assertEquals(List.of("Home"), server.groups("admin"));
	}

	@Test
	public void camerasPutIntoAGroupShowUnderItsTile() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		ActGroup groups = openGroups(list);
		// Row 0 of the groups list is Home, and its manage screen lists the admin's three cameras.
		Activity manage = AppRunner.clickRow(groups, R.id.group_list, 0);
		assertEquals(Arrays.asList("Front door", "Backyard", "Garage"), cameraRows(manage));
		// the filter by sn shows Garage alone; the cameras it hides stay in the group
		type(manage, R.id.groupmanage_edit, "0002");
		assertEquals(List.of("Garage"), cameraRows(manage));
		// Tapping the filtered row 0 selects Garage; saving then puts every camera of the admin
		// into Home.
		tap(manage, R.id.groupmanage_list, 0);
		manage.findViewById(R.id.groupmanage_ok).performClick();
		assertTrue(toast(R.string.group_success));
		for (String sn : server.cameraSns("admin"))
			assertEquals("Home", server.camera(sn).group);
		backToCameraList();
		assertEquals(List.of("Home"), tiles(list));
		// Opening the Home tile lists all three cameras, in an order that differs from the manage
		// screen's.
		tap(list, R.id.gv_camList, 0);
		assertEquals(Arrays.asList("Front door", "Garage", "Backyard"), tiles(list));
	}

	@Test
	public void theAlarmSmsNumberIsKeptOnTheServer() throws Exception {
		// Menu item 4 of Garage opens the alarm screen. The SMS screen fills its number from the
		// server after opening, hence the wait before changing it. It closes itself once the new
		// number is saved.
		Activity alarm = fromMenu(AppRunner.signInAdmin("admin", "admin123"), "Garage", 4);
		alarm.findViewById(R.id.bn_caution_sms).performClick();
		final Activity sms = next(3000);
		final EditText mobile = (EditText) sms.findViewById(R.id.sms_mobile);
		assertTrue(waitFor(5000, () -> mobile.getText().toString().equals("13800138000")));
		mobile.setText("13912345678");
		sms.findViewById(R.id.btn_ok).performClick();
		assertTrue(waitFor(5000, sms::isFinishing));
		assertEquals("13912345678", server.camera("SC226A0002").mobile);
	}

	@Test
	public void theSmsNumberMustBeAMobileNumber() throws Exception {
		Activity alarm = fromMenu(AppRunner.signInAdmin("admin", "admin123"), "Garage", 4);
		alarm.findViewById(R.id.bn_caution_sms).performClick();
		Activity sms = next(3000);
		type(sms, R.id.sms_mobile, "");
		sms.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(R.string.mobile_empty));
		// An empty number gives mobile_empty and this eleven-digit number gives mobile_error.
		// Neither press changes the server's number.
		type(sms, R.id.sms_mobile, "12345678901");
		sms.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(R.string.mobile_error));
		assertEquals("13800138000", server.camera("SC226A0002").mobile);
	}

	@Test
	public void videoSettingsComeFromTheCameraAndGoBackToIt() throws Exception {
		Activity set = fromMenu(AppRunner.signInAdmin("admin", "admin123"), "Garage", 6);
		final Spinner quality = (Spinner) set.findViewById(R.id.spin_video_quality);
		final Spinner speed = (Spinner) set.findViewById(R.id.spin_framespeed);
		final Spinner ori = (Spinner) set.findViewById(R.id.spin_ori);
		// The spinners are filled from the camera after the screen opens, so the wait covers
		// orientation 1 and frame speed 2 before quality is checked.
		assertTrue(waitFor(5000, () -> ori.getSelectedItemPosition() == 1 && speed.getSelectedItemPosition() == 2));
		assertEquals(1, quality.getSelectedItemPosition());
		assertEquals(View.GONE, set.findViewById(R.id.row_name).getVisibility()); // this camera takes no name
		quality.setSelection(2);
		// Idling lets the spinner deliver its new selection before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		set.findViewById(R.id.btn_ok).performClick();
		assertTrue(toast(R.string.setting_success));
		Map<String, Object> config = server.camera("SC226A0002").config;
		// The server keeps config numbers as Long, so the expected values are 2L, 2L and 1L.
		// Integer values would not be equal to them.
		assertEquals(Arrays.asList(2L, 2L, 1L), Arrays.asList(config.get("quality"), config.get("fps"), config.get("ori")));
	}

	@Test
	public void videoSettingsNeedTheCameraOnlineAndItsPassword() throws Exception {
		// a camera added without signing in, with a password that is not its own
		AppRunner.launch(ActLoading.class);
		// The loader ends on the empty page, whose camadd button leads to the add screen; OK there
		// opens the camera list.
		Activity empty = AppRunner.settle(next(8000), 3000);
		empty.findViewById(R.id.ibtn_camadd).performClick();
		Activity add = next(3000);
		type(add, R.id.et_sn, "SC226A0004");
		type(add, R.id.et_password, "000000");
		add.findViewById(R.id.btn_ok).performClick();
		ActCameraList list = (ActCameraList) next(5000);
		// With the wrong password, the settings screen opens but reports text_nopower. Once the
		// camera is offline, reopening from the list now on top reports camera_disconnect instead.
		Activity set = fromMenu(list, "SC226A0004", 6);
		assertTrue(toast(R.string.text_nopower));
		set.findViewById(R.id.btn_back).performClick();
		server.setOnline("SC226A0004", false);
		fromMenu((ActCameraList) top(), "SC226A0004", 6);
		assertTrue(toast(R.string.camera_disconnect));
	}

	/** From the camera list: settings, then its row 1 (groups, for an admin); returns once the groups are shown. */
	private static ActGroup openGroups(ActCameraList list) throws Exception {
		list.findViewById(R.id.btn_config).performClick();
		// Row 1 of the settings list opens ActGroup, and the wait ends once its group rows have
		// loaded.
		final ActGroup groups = (ActGroup) AppRunner.clickRow(next(3000), R.id.list, 1);
		assertTrue(waitFor(5000, () -> !groupRows(groups).isEmpty()));
		return groups;
	}

	/** From the groups screen back through the settings menu to the camera list. */
	private static void backToCameraList() {
		// Each step acts on whatever is on top after the previous click.
		top().findViewById(R.id.group_back).performClick();
		top().findViewById(R.id.bn_helpback).performClick();
		top();
	}

	private static void tap(Activity a, int listId, int row) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(listId);
		// Idling first lets the adapter fill, and idling after runs the work the click handler
		// posts. The clicked view comes fresh from getView rather than from the list's children.
		shadowOf(Looper.getMainLooper()).idle();
		v.performItemClick(v.getAdapter().getView(row, null, v), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipeLeft(View list, View row) {
		// Starts 10 px from the right edge at the row's vertical middle and moves 150 px left in
		// one move event over 100 ms.
		float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 150, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 150, y, 0));
	}

	private static List<String> groupRows(ActGroup groups) {
		AdapterView<?> v = (AdapterView<?>) groups.findViewById(R.id.group_list);
		List<String> out = new ArrayList<String>();
		// A missing adapter yields an empty list, which lets openGroups poll before the groups
		// load.
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++)
			out.add(String.valueOf(v.getAdapter().getItem(i)));
		return out;
	}

	/** The camera names ActGroupManage shows, row by row. */
	private static List<String> cameraRows(Activity manage) {
		AdapterView<?> v = (AdapterView<?>) manage.findViewById(R.id.groupmanage_list);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<String>();
		// Each row is built by getView and its name is read from groupmanage_item_cam, so rows
		// that are not laid out still count.
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			out.add(((TextView) v.getAdapter().getView(i, null, v).findViewById(R.id.groupmanage_item_cam)).getText().toString());
		return out;
	}
}
