package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zennonex.smarteye4.alarm.AlarmList;
import com.zennonex.smarteye4.alarm.AlarmService;
import com.zennonex.smarteye4.alarm.db.ScheduleTime;
import com.zennonex.standin.StandInServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends AppRunner {
	static final String GARAGE = "SC226A0002";
	static final String CAMERA_FILES = "http://" + AppRunner.HOST + ":8000/SC226-ALARM/" + GARAGE;
	/** The weekday buttons of the schedule screen, Monday first. */
	static final int[] DAYS = { R.id.bn_one, R.id.bn_two, R.id.bn_tree, R.id.bn_four, R.id.bn_five, R.id.bn_six, R.id.bn_zero };

	@After
	public void tearDown() throws Exception {
		if (watch != null)
			watch.destroy(); // its watch thread ends with it
		watch = null;
	}

	@Test
	public void alarmScreenListsTheSchedulesStoredOnTheCamera() throws Exception {
		ActAlarm alarm = openGarage();
		assertEquals("Garage", text(alarm, R.id.tv_camerca_name));
		assertEquals(alarm.getString(R.string.closed), text(alarm, R.id.toggleButton));
		List<String> stored = Arrays.asList("撤防 07:30 Mon Tue Wed Thu Fri on", "布防 22:00 Sat Sun off");
		assertEquals(stored, rows(alarm));
		// opened again, the camera's copy replaces the local one instead of adding to it
		alarm.findViewById(R.id.bn_caution_back).performClick();
		assertEquals(stored, rows(openAlarm((ActCameraList) AppRunner.top(), 1)));
	}

	@Test
	public void addedScheduleIsListedUploadedAndSetForItsDay() throws Exception {
		ActAlarm alarm = openGarage();
		alarm.findViewById(R.id.ibn_add).performClick();
		ActAlarmSet set = (ActAlarmSet) AppRunner.next(3000);
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so taking it modulo 7 gives
		// tomorrow in a Sunday-first count. For example, Tuesday is 3, which gives 3 (Wednesday),
		// and Saturday is 7, which gives 0 (Sunday).
		int tomorrow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7; // 0 = Sunday ... 6 = Saturday
		// DAYS starts on Monday, so adding 6 modulo 7 moves a Sunday-first index into it: Sunday 0
		// becomes 6 (bn_zero), and Wednesday 3 becomes 2.
		set.findViewById(DAYS[(tomorrow + 6) % 7]).performClick();
		String time = text(set, R.id.tv_time_hz) + ":" + text(set, R.id.tv_time_mz);
		set.findViewById(R.id.bn_bz_back).performClick();
		assertTrue(AppRunner.toast(R.string.alarmclock_open_enabled));
		assertEquals(alarm, AppRunner.top());
		assertEquals("布防 " + time + " " + text(set, DAYS[(tomorrow + 6) % 7]) + " on", rows(alarm).get(2));
		// uploaded with the camera's own schedules, Sunday first in the weekday mask
		char[] mask = "0000000".toCharArray();
		// The mask starts on Sunday, so tomorrow's Sunday-first index marks its place directly.
		mask[tomorrow] = '1';
		// Each entry is "mask,HH:mm,kind,on|". Here 0 in the third field goes with 撤防 and 1 with
		// 布防, and the last field is 1 for on and 0 for off, as the two stored rows show.
		assertEquals("0111110,07:30,0,1|1000001,22:00,1,0|" + new String(mask) + "," + time + ",1,1|", timers());
		// The new schedule is for tomorrow, so its alarm is set for tomorrow at the chosen time,
		// with seconds at zero.
		assertEquals(at(time, 1), scheduled("布防").getTriggerAtMs());
	}

	@Test
	public void editSwitchAndDeleteAreEachUploaded() throws Exception {
		ActAlarm alarm = openGarage();
		row(alarm, 0).performClick();
		ActAlarmSet set = (ActAlarmSet) AppRunner.next(3000);
		set.findViewById(R.id.ibn_mza).performClick();
		set.findViewById(R.id.bn_six).performClick();
		set.findViewById(R.id.bn_bz_back).performClick();
		assertTrue(AppRunner.toast(R.string.alarmclock_close_enabled));
		assertEquals(alarm, AppRunner.top());
		// One press of ibn_mza took the minute from 30 to 31, and bn_six added Saturday to the
		// weekdays.
		assertEquals("撤防 07:31 Mon Tue Wed Thu Fri Sat on", rows(alarm).get(0));
		// Counting from Sunday, 0111111 is Monday through Saturday.
		assertEquals("0111111,07:31,0,1|1000001,22:00,1,0|", timers());

		row(alarm, 1).findViewById(R.id.indicator).performClick();
		assertTrue(AppRunner.toast(R.string.alarmclock_open_enabled));
		// Switching the second row on changes only its last field, from 0 to 1.
		assertEquals("0111111,07:31,0,1|1000001,22:00,1,1|", timers());

		row(alarm, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("布防 22:00 Sat Sun on"), rows(alarm));
		assertEquals("1000001,22:00,1,1|", timers());
		// A deleted schedule also loses its alarm in the AlarmManager.
		assertNull(scheduled("撤防"));

		// switched to disarm, it arms no more; switched back and left with the Back key, it is uploaded and set again
		row(alarm, 0).performClick();
		set = (ActAlarmSet) AppRunner.next(3000);
		set.findViewById(R.id.ibn_cf).performClick();
		set.findViewById(R.id.bn_bz_back).performClick();
		assertEquals(alarm, AppRunner.top());
		assertNull(scheduled("布防"));
		row(alarm, 0).performClick();
		set = (ActAlarmSet) AppRunner.next(3000);
		set.findViewById(R.id.ibn_bf).performClick();
		// Here the Back key goes through onKeyDown, not bn_bz_back, and it must upload and set the
		// alarm just the same.
		set.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(alarm, AppRunner.top());
		assertEquals("1000001,22:00,1,1|", timers());
		assertNull(scheduled("撤防"));
		assertNotNull(scheduled("布防"));

		row(alarm, 0).performClick();
		AppRunner.next(3000).findViewById(R.id.bn_cancel).performClick(); // the schedule screen's delete
		assertEquals(alarm, AppRunner.top());
		assertEquals(Arrays.asList(), rows(alarm));
		// With no schedules left, the camera holds the empty string.
		assertEquals("", timers());
	}

	@Test
	public void armAndDisarmNowFollowTheCamera() throws Exception {
		ActAlarm alarm = openGarage();
		// This drains the services the launcher started, so the next lastStartedService call sees
		// only the one the toggle starts.
		lastStartedService(); // the launcher's
		assertTrue(toggle(alarm, R.string.opend));
		assertTrue(AppRunner.server.camera(GARAGE).armed);
		assertEquals(AlarmService.class.getName(), lastStartedService().getComponent().getClassName());
		fireTick(); // the 15-minute tick keeps the watch of an armed camera running
		boolean watched = false;
		// This drains every queued start. The watch counts as running if any of them names
		// AlarmService with the alarmservice action.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			watched |= "com.zennonex.smarteye4.alarmservice".equals(i.getAction())
					&& new Intent(alarm, AlarmService.class).getComponent().equals(i.getComponent());
		assertTrue(watched);
		assertTrue(toggle(alarm, R.string.closed));
		assertTrue(AppRunner.waitFor(3000, () -> !AppRunner.server.camera(GARAGE).armed));
		// while the server is down arming fails and says so; once it is back arming works again
		int port = AppRunner.server.tcpPort();
		AppRunner.server.stop();
		assertTrue(toggle(alarm, R.string.closed));
		assertTrue(AppRunner.toast(R.string.request_fail));
		AppRunner.server = StandInServer.start(port);
		assertTrue(toggle(alarm, R.string.opend));
		assertTrue(AppRunner.server.camera(GARAGE).armed);
	}

	@Test
	public void sharedAccountWithTheAlarmRightArmsNow() throws Exception {
		Activity empty = AppRunner.settle(AppRunner.launch(ActLoading.class), 5000);
		empty.findViewById(R.id.ibtn_accesslogin).performClick();
		Activity login = AppRunner.next(3000);
		AppRunner.type(login, R.id.et_username, "keeper@home");
		AppRunner.type(login, R.id.et_password, "keeper123");
		login.findViewById(R.id.btn_ok).performClick();
		ActCameraList list = (ActCameraList) AppRunner.next(8000);
		AppRunner.waitFor(10000, () -> AppRunner.tiles(list).contains("Garage"));
		// the rights "01001" merge to 1001: the alarm right is the fifth digit all the same
		assertTrue(toggle(openAlarm(list, 0), R.string.opend));
		assertTrue(AppRunner.server.camera(GARAGE).armed);
	}

	@Test
	public void firedScheduleArmsTheCameraAndIsSetForItsNextDay() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		runWatch();
		ActAlarm alarm = openAlarm(list, 1);
		// Switching on the second row (布防 22:00, Saturday and Sunday) sets its alarm, which is
		// fired at once below.
		row(alarm, 1).findViewById(R.id.indicator).performClick(); // arm at 22:00 on Saturdays and Sundays
		shadowOf(alarmManager()).fireAlarm(scheduled("布防"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppRunner.waitFor(3000, () -> AppRunner.server.camera(GARAGE).armed));
		// This picks up the start of the service that the fired schedule asked for.
		runWatch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the watch reads the camera's state back
		assertTrue(AppRunner.waitFor(3000, () -> text(alarm, R.id.toggleButton).equals(alarm.getString(R.string.opend))));
		// This counts the days from tomorrow to the next Saturday or Sunday, because a fired
		// schedule is set for a later day, never today again. From Friday it is 1, from Saturday
		// 1, and from Monday 5.
		int days = 1;
		for (Calendar c = Calendar.getInstance(); ; days++) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				break;
		}
		assertEquals(at("22:00", days), scheduled("布防").getTriggerAtMs());
	}

	@Test
	public void laterOfTwoDisarmSchedulesOfTheDayStillDisarmsAndEachFiredOneIsSetToWakeThePhone() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		runWatch();
		ActAlarm alarm = openAlarm(list, 1);
		assertTrue(toggle(alarm, R.string.opend));
		row(alarm, 0).findViewById(R.id.indicator).performClick(); // the weekday disarm at 07:30 off
		for (String hour : new String[] { "22", "23" }) { // disarm today at 22 and at 23 o'clock
			alarm.findViewById(R.id.ibn_add).performClick();
			ActAlarmSet set = (ActAlarmSet) AppRunner.next(3000);
			set.findViewById(R.id.ibn_cf).performClick();
			// Adding 5 modulo 7 turns today's DAY_OF_WEEK into a Monday-first index into DAYS:
			// Monday 2 becomes 0, and Sunday 1 becomes 6.
			set.findViewById(DAYS[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7]).performClick();
			// Each press of ibn_hza moves the hour on by one until it shows the wanted one.
			while (!text(set, R.id.tv_time_hz).equals(hour))
				set.findViewById(R.id.ibn_hza).performClick();
			set.findViewById(R.id.bn_bz_back).performClick();
			assertEquals(alarm, AppRunner.top());
		}
		for (String hour : new String[] { "22", "23" }) {
			shadowOf(alarmManager()).fireAlarm(disarmAt(hour));
			shadowOf(Looper.getMainLooper()).idle();
			runWatch();
			// After firing, the alarm is found again by its hour, so the schedule must have been
			// set again at the same hour of a later day.
			assertEquals(AlarmManager.RTC_WAKEUP, disarmAt(hour).type); // set again for its next time, as a wake-up alarm
		}
		tick(); // the watch tells the alarm screen the camera is disarmed
		assertTrue(AppRunner.waitFor(3000, () -> text(alarm, R.id.toggleButton).equals(alarm.getString(R.string.closed))));
	}

	/** Garage's disarm schedule set for this hour, or null. */
	static ShadowAlarmManager.ScheduledAlarm disarmAt(String hour) {
		// Both the hour from "%tH" (two digits, 00 to 23, local time) and the 撤防 state must match.
		// The camera is not checked here.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if ("撤防".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("state"))
					&& String.format("%tH", a.getTriggerAtMs()).equals(hour))
				return a;
		return null;
	}

	@Test
	public void firedScheduleSendsItsOwnCamerasPasswordNotThatOfTheLastAlarmScreen() throws Exception {
		AppRunner.server.setPass("SC226A0001", "111111"); // Front door's password is not Garage's
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		ActAlarm garage = openAlarm(list, 1);
		row(garage, 1).findViewById(R.id.indicator).performClick(); // arm at 22:00 on Saturdays and Sundays
		garage.findViewById(R.id.bn_caution_back).performClick();
		AppRunner.clickRow(AppRunner.top(), R.id.gv_camList, 0); // the group Home
		openAlarm((ActCameraList) AppRunner.top(), 0); // Front door's alarm screen is the last one opened
		shadowOf(alarmManager()).fireAlarm(scheduled("布防"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppRunner.waitFor(3000, () -> AppRunner.server.camera(GARAGE).armed));
	}

	@Test
	public void alarmOfAnArmedCameraIsNotifiedAndItsNotificationShowsThePictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		runWatch(); // the watch the launcher started
		// A null intent with startId 2 is how the system hands a sticky service back after a
		// restart. Later starts must still reach this same instance.
		watch.get().onStartCommand(null, 0, 2); // restarted by the system after it was killed, as a sticky service is
		ActAlarm alarm = openAlarm(list, 1);
		assertTrue(toggle(alarm, R.string.opend));
		runWatch();
		// Only a change after this first look counts as new, so the alarm is raised between two
		// ticks.
		tick(); // the first look learns the camera's last alarm
		assertTrue(AppRunner.server.raiseAlarm(GARAGE));
		tick();
		NotificationManager nm = (NotificationManager) alarm.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = null;
		for (Notification each : shadowOf(nm).getAllNotifications())
			if ("Garage报警!!!".equals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TITLE))))
				n = each;
		assertNotNull(n);
		for (String side : new String[] { "a", "b" }) // kept on the phone in slot 1
			assertTrue(new File(Environment.getExternalStorageDirectory(), "pictures/Action_" + side + "1" + GARAGE + ".png").length() > 0);
		n.contentIntent.send();
		Activity view = AppRunner.next(5000);
		assertEquals(served("Action_3_a.jpg"), shown(view));
		// The picture screen turns to the second picture within half a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(served("Action_3_b.jpg"), shown(view));
	}

	@Test
	public void alarmHistoryShowsAnAlarmsPicturesSavesThemAndOpensItsRecording() throws Exception {
		ActAlarm alarm = openGarage();
		alarm.findViewById(R.id.bn_record_caution).performClick();
		AlarmList history = (AlarmList) AppRunner.next(3000);
		ListView lv = (ListView) history.findViewById(R.id.list);
		assertTrue(AppRunner.waitFor(5000, () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2));
		assertEquals("2024-05-03 21:40:12", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("title"));
		Activity view = AppRunner.clickRow(history, R.id.list, 1);
		assertEquals(served("Action_1_a.jpg"), shown(view));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(served("Action_1_b.jpg"), shown(view));
		view.findViewById(R.id.btn_save).performClick();
		assertTrue(AppRunner.toast(R.string.capture_success));
		for (String side : new String[] { "a", "b" }) // the two pictures shown, named by camera and alarm time
			assertEquals(served("Action_1_" + side + ".jpg"), look(BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
					+ "/smarteye/alarms/" + GARAGE + "_20240501081500_" + side + ".jpg")));
		view.findViewById(R.id.bn_video_caution).performClick();
		Intent replay = shadowOf(view).getNextStartedActivity();
		assertEquals(ActRePlay.class.getName(), replay.getComponent().getClassName());
		// The replay gets the same alarm time split into date (yyyyMMdd) and time (HHmmss), along
		// with the camera's serial and password.
		assertEquals(Arrays.asList(GARAGE, "123456", "20240501", "081500"), Arrays.asList(replay.getStringExtra("sn"),
				replay.getStringExtra("pass"), replay.getStringExtra("date"), replay.getStringExtra("time")));
	}

	@Test
	public void pushViewTurnsBetweenTheCamerasTwoAlarmPictures() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActPush.class).putExtra("url", CAMERA_FILES);
		ActivityController<ActPush> c = Robolectric.buildActivity(ActPush.class, i).setup();
		try {
			ViewFlipper flipper = (ViewFlipper) c.get().findViewById(R.id.act_push_flipper);
			// Waiting for the second picture is enough, because the first one is in place by then.
			assertTrue(AppRunner.waitFor(5000, () -> ((ImageView) flipper.getChildAt(1)).getDrawable() != null));
			assertTrue(((ImageView) flipper.getChildAt(0)).getDrawable() != null);
			int first = flipper.getDisplayedChild();
			assertTrue(AppRunner.waitFor(3000, () -> flipper.getDisplayedChild() != first));
		} finally {
			// The screen is torn down even when an assertion fails, so its pictures and timer do
			// not run into the next test.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void timerTickWithNothingArmedStopsTheWatchAndCommandsNoCamera() throws Exception {
		AppRunner.settle(AppRunner.launch(ActLoading.class), 5000);
		fireTick();
		assertEquals(AlarmService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Within half a second, none of the commands the server heard may start with "23 ".
		assertFalse(AppRunner.waitFor(500, () -> AppRunner.server.heard().stream().anyMatch(h -> h.startsWith("23 "))));
	}

	@Test
	public void fullScheduleListAndOfflineCameraAreRefused() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		AppRunner.clickRow(list, R.id.gv_camList, 0); // the group Home: Front door, Backyard
		ActAlarm full = openAlarm(list, 0);
		// Ten schedules is the limit, so the add button only shows a toast and opens no screen.
		assertEquals(10, ((ListView) full.findViewById(R.id.alarms_list)).getAdapter().getCount());
		full.findViewById(R.id.ibn_add).performClick();
		assertTrue(AppRunner.toast(R.string.alarm_record_full));
		assertNull(AppRunner.next(500));
		// gone offline, the camera takes no change: switching a schedule and saving an edit each say so
		AppRunner.server.setOnline("SC226A0001", false);
		row(full, 1).findViewById(R.id.indicator).performClick();
		assertTrue(AppRunner.toast(R.string.request_fail));
		row(full, 0).performClick();
		AppRunner.next(3000).findViewById(R.id.bn_bz_back).performClick();
		assertTrue(AppRunner.toast(R.string.request_fail));
		full.findViewById(R.id.bn_caution_back).performClick();
		// Backyard is offline: no schedules, and arming it fails
		ActAlarm offline = openAlarm((ActCameraList) AppRunner.top(), 1);
		assertTrue(AppRunner.toast(R.string.camera_disconnect));
		assertTrue(toggle(offline, R.string.closed));
		assertTrue(AppRunner.toast(R.string.request_fail));
	}

	@Test
	public void weekdayAndTimeArithmetic() {
		int[] monWedFri = { 1, 0, 3, 0, 5, 0, 0 }; // as a schedule "1,,3,,5,,," keeps its places
		assertEquals(3, ScheduleTime.getResultDifferDay(monWedFri, 3));
		assertEquals(5, ScheduleTime.getMResultDifferDay(monWedFri, 3));
		assertEquals(1, ScheduleTime.getResultDifferDay(monWedFri, 6));
		assertEquals(1, ScheduleTime.getMResultDifferDay(new int[] { 0, 1, 0, 0, 0, 0, 0 }, 1));
		assertEquals(2, ScheduleTime.compareDayNowToNext(6, 1));
		assertEquals(0, ScheduleTime.compareDayNowToNext(4, 4));
		// getNowWeek counts from Monday as 1 to Sunday as 7: Sunday (DAY_OF_WEEK 1) gives 6 + 1 =
		// 7, and Monday (2) gives 0 + 1 = 1.
		assertEquals((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, ScheduleTime.getNowWeek());
		// getSetTime gives today at that time, even when the time has already passed.
		assertEquals(at("07:30", 0), ScheduleTime.getSetTime("07:30"));
	}

	static ActAlarm openGarage() throws Exception {
		return openAlarm(AppRunner.signInAdmin("admin", "admin123"), 1);
	}

	/** Long-presses a tile of the camera list and picks "Alarm" from its menu: that camera's alarm screen, once loaded. */
	static ActAlarm openAlarm(ActCameraList list, int tile) throws Exception {
		// Item 4 of the tile's menu must be offered. Picking it starts the alarm screen.
		assertNotNull(AppRunner.menu(list, AppRunner.tiles(list).get(tile), 4));
		final ActAlarm alarm = (ActAlarm) AppRunner.next(5000);
		String offline = alarm.getString(R.string.camera_disconnect);
		// This returns once the list is loaded or the offline toast has shown. It does not check
		// which, and it ignores a timeout, so callers assert what they expect.
		AppRunner.waitFor(8000, () -> ((ListView) alarm.findViewById(R.id.alarms_list)).getAdapter() != null
				|| offline.equals(ShadowToast.getTextOfLatestToast()));
		return alarm;
	}

	/** Taps the arm/disarm button and waits until it shows this state (an R.string) and can be used again. */
	static boolean toggle(Activity alarm, int state) throws Exception {
		View b = alarm.findViewById(R.id.toggleButton);
		b.performClick();
		return AppRunner.waitFor(8000, () -> b.isEnabled() && text(alarm, R.id.toggleButton).equals(alarm.getString(state)));
	}

	static View row(Activity alarm, int i) throws Exception {
		// rows first waits until every schedule has a view, so getChildAt finds the row.
		rows(alarm);
		return ((ListView) alarm.findViewById(R.id.alarms_list)).getChildAt(i);
	}

	/** The schedule rows as shown: label, time, the chosen days (yellow) and on/off. */
	static List<String> rows(Activity alarm) throws Exception {
		ListView lv = (ListView) alarm.findViewById(R.id.alarms_list);
		// A timeout is ignored here. The rows read are then only those laid out so far.
		AppRunner.waitFor(2000, () -> lv.getChildCount() == lv.getAdapter().getCount());
		int yellow = alarm.getResources().getColor(R.color.yellow);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView time = (TextView) row.findViewById(R.id.alarm_time);
			StringBuilder b = new StringBuilder(text(row, R.id.tv_bc) + " "
					+ (time.getVisibility() == View.VISIBLE ? time : (TextView) row.findViewById(R.id.alarm_endtime)).getText());
			for (int id : DAYS)
				if (((TextView) row.findViewById(id)).getCurrentTextColor() == yellow)
					b.append(" ").append(text(row, id));
			out.add(b + (((CheckBox) row.findViewById(R.id.clock_onoff)).isChecked() ? " on" : " off"));
		}
		return out;
	}

	/** The size and middle colour of the picture an alarm picture screen shows now. */
	static List<Integer> shown(Activity view) {
		return look(((BitmapDrawable) ((ImageView) view.findViewById(R.id.ivv_caution)).getDrawable()).getBitmap());
	}

	/** The size and middle colour of a picture the camera serves. */
	static List<Integer> served(String file) throws Exception {
		try (InputStream in = new URL(CAMERA_FILES + "/" + file).openStream()) {
			return look(BitmapFactory.decodeStream(in));
		}
	}

	static List<Integer> look(Bitmap b) {
		// Pictures are compared by size and middle pixel, not by bytes, because what is shown and
		// what is served are each decoded separately.
		return Arrays.asList(b.getWidth(), b.getHeight(), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	/**
	 * This is static so that tearDown can destroy the service after each test and reset it to
	 * null.
	 */
	static ServiceController<AlarmService> watch;

	/** Runs the alarm service as Android would: made by the app's first start of it, then handed each later one. */
	static void runWatch() {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (AlarmService.class.getName().equals(i.getComponent().getClassName()))
				watch = watch == null ? Robolectric.buildService(AlarmService.class, i).create().startCommand(0, 1)
						: watch.withIntent(i).startCommand(0, 1);
	}

	/** Five seconds pass: the watch looks at the cameras on its own thread; waits until it is done. */
	static void tick() {
		// Five seconds on the main looper let the watch's timer come due. The AlarmService
		// thread's looper then runs the look, and a last idle of the main looper delivers what it
		// posted back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l.getThread().getName().equals("AlarmService") && l.getThread().isAlive())
				shadowOf(l).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String timers() {
		return AppRunner.server.camera(GARAGE).timers;
	}

	/** Today (plus days) at HH:mm. */
	static long at(String time, int days) {
		// This is in the local time zone. Seconds and milliseconds are zeroed so the result
		// matches the trigger times the app sets.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// The time must be "HH:mm" with a two-digit hour: "07:30" gives hour 7 and minute 30.
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Fires the 15-minute tick the launcher set. */
	static void fireTick() {
		// The tick is the alarm whose intent carries the SEARCH_CLOCK extra.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().hasExtra("SEARCH_CLOCK"))
				shadowOf(alarmManager()).fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm set for CallAlarm with this state (布防 arm, 撤防 disarm) for Garage, or null. */
	static ShadowAlarmManager.ScheduledAlarm scheduled(String state) {
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// The camera has to match too, because other cameras may have schedules with the same
			// state.
			if (state.equals(i.getStringExtra("state")) && GARAGE.equals(i.getStringExtra("camera")))
				return a;
		}
		return null;
	}

	/** The last service the app asked to start. */
	static Intent lastStartedService() {
		Intent last = null;
		// This drains the whole queue, so later calls see only the services started after it.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			last = i;
		return last;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
