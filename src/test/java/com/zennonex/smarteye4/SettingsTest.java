/*
 * Robolectric tests that drive the settings menu, remote camera configuration, main menu and small
 * viewer screens by tapping their views, against the server AppRunner provides. Most tests reach
 * the settings menu through openMenu, which launches ActLoading and follows it to the empty page's
 * config button. The remote-configuration tests instead sign in as the admin and wait in
 * openRemoteConfig for three camera rows. State is shared through gmGlobal.Instance(), the
 * "settings" and "config" SharedPreferences and AppRunner.server, which tests read after the app
 * writes to them from background threads. Because many screens hand work to threads, assertions
 * poll with waitFor or toastIs, and the main looper is idled after taps so that posted UI updates
 * land before the next check.
 */
package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zennonex.smarteye4.alarm.AlarmService;
import com.zennonex.smarteye4.config.CameraListActivity;
import com.zennonex.smarteye4.config.LoginActivity;
import com.zennonex.smarteye4.config.SetMenuActivity;
import com.zennonex.smarteye4.config.SwitchButton;
import com.zennonex.smarteye4.config.WifiAndDnsActivity;
import com.zennonex.smarteye4.zxing.activity.ShowScanMessageActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends AppRunner, whose static helpers (launch, next, clickRow, waitFor, server) most tests
 * call.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppRunner {
	@Test
	public void settingsMenuRowsOpenTheirScreensAndTheSwitchesAreKeptOverARestart() throws Exception {
		SetMenuActivity menu = openMenu();
		// A non-admin menu has 8 rows; rows 3 and 4 hold switches instead of opening a screen.
		assertEquals(8, list(menu).getAdapter().getCount());
		// Indexed by row; the two nulls mark the switch rows 3 and 4, which the loop skips.
		Class<?>[] screens = { ActAdminLogin.class, ActWifi.class, LoginActivity.class, null, null, ActFlow.class,
				ActLanguage.class, ActHelp.class };
		for (int i = 0; i < screens.length; i++)
			if (screens[i] != null)
				assertEquals(screens[i], AppRunner.clickRow(menu, R.id.list, i).getClass());
		// Starting state: the alarm switch on and the advanced switch off.
		assertTrue(switchAt(menu, 3).isChecked());
		assertFalse(switchAt(menu, 4).isChecked());
		switchAt(menu, 3).performClick();
		switchAt(menu, 4).performClick();
		// Each default passed to getBoolean is the opposite of the expected value, so a key that
		// was never written fails the assertion.
		SharedPreferences settings = menu.getSharedPreferences("settings", 0);
		assertFalse(settings.getBoolean("switchAlarm", true));
		assertTrue(settings.getBoolean("switchAdvSet", false));
		// a restart: the defaults in memory, then what gmGlobal.onCreate reads
		gmGlobal.Instance().switchAlarm = true;
		gmGlobal.Instance().switchAdvSet = false;
		// The fields are reset before ReadFile so that the checked switches below can only come
		// from the stored preferences, not from the values still in memory.
		gmGlobal.Instance().ReadFile();
		// A new menu builds its switches from gmGlobal, which now holds what ReadFile loaded.
		menu = openMenu();
		assertFalse(switchAt(menu, 3).isChecked());
		assertTrue(switchAt(menu, 4).isChecked());
	}

	@Test
	public void adminMenuAddsAccessUsersAndGroupsRows() throws Exception {
		// The admin's empty page has the same config button, but the menu it opens has 9 rows.
		AppRunner.signInAdmin("admin", "admin123").findViewById(R.id.btn_config).performClick();
		SetMenuActivity menu = (SetMenuActivity) AppRunner.next(3000);
		assertEquals(9, list(menu).getAdapter().getCount());
		// Access users (row 0) and groups (row 1) come first, pushing wifi from row 1 to row 2 and
		// help from row 7 to row 8.
		assertEquals(ActAccessManager.class, AppRunner.clickRow(menu, R.id.list, 0).getClass());
		assertEquals(ActGroup.class, AppRunner.clickRow(menu, R.id.list, 1).getClass());
		assertEquals(ActWifi.class, AppRunner.clickRow(menu, R.id.list, 2).getClass());
		assertEquals(ActHelp.class, AppRunner.clickRow(menu, R.id.list, 8).getClass());
	}

	@Test
	public void serverAddressIsSavedAndTheNewServerGivesTheAddressToUse() throws Exception {
		LoginActivity login = (LoginActivity) AppRunner.clickRow(openMenu(), R.id.list, 2);
		// The field starts with the current host, and the row is shown because debugMode is on in
		// this build.
		assertEquals(AppRunner.HOST, text(login, R.id.setting_ip));
		assertEquals(View.VISIBLE, login.findViewById(R.id.setting_ip_row).getVisibility());
		// the stand-in's own address, typed in its IPv6-mapped form; its server list answers with the plain form
		AppRunner.type(login, R.id.setting_ip, "::ffff:" + AppRunner.HOST);
		AppRunner.type(login, R.id.et_serverip2, AppRunner.HOST);
		// Drains the services already started, for example at launch, so that the next one read is
		// the one the back tap starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			;
		// Back saves the addresses, finishes the screen and starts AlarmService.
		login.findViewById(R.id.bn_helpback).performClick();
		assertTrue(login.isFinishing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
		SharedPreferences settings = login.getSharedPreferences("settings", 0);
		// serverIP is written from another thread, so the check polls. It equals the plain HOST
		// although the mapped form was typed, so the stored value is the server's answer, not the
		// typed text.
		assertTrue(AppRunner.waitFor(5000, () -> AppRunner.HOST.equals(settings.getString("serverIP", ""))));
		assertEquals(AppRunner.HOST, settings.getString("serverIP2", ""));
		assertEquals(AppRunner.HOST, gmGlobal.Instance().serverIP);
	}

	@Test
	public void debugCodeTellsADebugBuildItIsOneAndUnlocksAReleaseBuildOnlyWithItsPassword() throws Exception {
		// The same menu is reused so that both passes open LoginActivity from row 2.
		SetMenuActivity menu = openMenu();
		LoginActivity login = (LoginActivity) AppRunner.clickRow(menu, R.id.list, 2);
		// With debugMode on, the code only shows a toast.
		enterDebugCode(login);
		assertTrue(toastIs("别再点了,已经是调试模式"));
		login.finish();
		gmGlobal.Instance().debugMode = false; // what a release build (gmGlobal isDebug false) starts with
		login = (LoginActivity) AppRunner.clickRow(menu, R.id.list, 2);
		// With debugMode off, the server address row is hidden.
		assertEquals(View.GONE, login.findViewById(R.id.setting_ip_row).getVisibility());
		enterDebugCode(login);
		// A wrong password leaves the row hidden.
		answer("wrong");
		assertTrue(toastIs("密码输入错误"));
		assertEquals(View.GONE, login.findViewById(R.id.setting_ip_row).getVisibility());
		Thread.sleep(3000); // the code starts again after 2 s without taps
		enterDebugCode(login);
		// The right password shows both the address row and the port row.
		answer("FZZZH");
		assertTrue(toastIs("进入调试模式"));
		assertEquals(View.VISIBLE, login.findViewById(R.id.setting_ip_row).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.setting_port_row).getVisibility());
	}

	@Test
	public void trafficShowsSessionAndTotalAndResetZeroesThem() throws Exception {
		// 3 << 20 is 3145728 bytes, which is shown as 3072KB; the 1 << 20 below, 1048576 bytes, is
		// shown as 1024KB. The expected values assume both counters start at 0.
		gmGlobal.Instance().nFlow += 3 << 20; // as the video screens count what they receive
		gmGlobal.Instance().nFlowTemp += 1 << 20;
		ActFlow flow = (ActFlow) AppRunner.clickRow(openMenu(), R.id.list, 5);
		// The session figure comes from nFlowTemp and the total from nFlow.
		assertEquals("1024KB", text(flow, R.id.tv_theTraffic));
		assertEquals("3072KB", text(flow, R.id.tv_totalTraffic));
		// The reset date shows a fixed initial value until the first reset.
		assertEquals("2014-01-01", text(flow, R.id.tv_resetDate));
		flow.findViewById(R.id.btn_reset).performClick();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(ShadowSystem.currentTimeMillis())); // the app's clock
		assertEquals("0KB", text(flow, R.id.tv_theTraffic));
		assertEquals("0KB", text(flow, R.id.tv_totalTraffic));
		assertEquals(today, text(flow, R.id.tv_resetDate));
		SharedPreferences settings = flow.getSharedPreferences("settings", 0);
		// The default of -1 makes a missing nFlow key fail; the reset stores 0.
		assertEquals(0, settings.getLong("nFlow", -1));
		assertEquals(today, settings.getString("strResetDate", ""));
	}

	@Test
	public void languageSwitchShowsTheMenuAndOtherScreensInEnglish() throws Exception {
		SetMenuActivity menu = openMenu();
		// In Chinese, row 3 is the alarm switch and row 6 names the other language.
		assertEquals("报警", title(menu, 3));
		assertEquals("English", title(menu, 6));
		Activity language = AppRunner.clickRow(menu, R.id.list, 6);
		((Spinner) language.findViewById(R.id.act_language_spinner)).setSelection(1);
		Activity loading = AppRunner.next(3000);
		assertEquals(ActLoading.class, loading.getClass());
		assertTrue(loading.isFinishing());
		assertTrue(language.isFinishing());
		assertEquals(1, menu.getSharedPreferences("config", 0).getInt("language", 0));
		menu.onResume(); // back on the menu
		assertEquals("Alarm", title(menu, 3));
		// The language row now offers Chinese as the other choice.
		assertEquals("中文", title(menu, 6));
		// Row 5, the traffic screen, also shows English labels.
		assertTrue(AppRunner.texts(AppRunner.clickRow(menu, R.id.list, 5)).contains("This session"));
		assertNull(AppRunner.next(4000)); // the locale pass of ActLoading leads nowhere
	}

	@Test
	public void helpShowsTheVersionAndTheHelpTexts() throws Exception {
		List<String> texts = AppRunner.texts(AppRunner.clickRow(openMenu(), R.id.list, 7));
		// The list of texts is used as the failure message so that a miss shows what the screen
		// held.
		assertTrue(texts.toString(), texts.contains("SmartEye V4.0"));
		assertTrue(texts.contains(RuntimeEnvironment.getApplication().getString(R.string.help_info)));
	}

	@Test
	public void wifiSetupTurnsTheNetworkIntoAQrCodeForTheCamera() throws Exception {
		ActWifi wifi = (ActWifi) AppRunner.clickRow(openMenu(), R.id.list, 1);
		ImageView image = (ImageView) wifi.findViewById(R.id.act_wifi_image);
		// Tapping encode with empty fields gives a toast and sets no image.
		wifi.findViewById(R.id.act_wifi_encode).performClick();
		assertTrue(AppRunner.toast(R.string.wifi_empty));
		assertNull(image.getDrawable());
		// The semicolon in the SSID must come out escaped as \; in the WIFI: payload, with T:WPA
		// because a password is given.
		AppRunner.type(wifi, R.id.act_wifi_ssid, "Home;Net");
		AppRunner.type(wifi, R.id.act_wifi_pass, "homepass1");
		wifi.findViewById(R.id.act_wifi_encode).performClick();
		Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The QR image is read back pixel by pixel and decoded with ZXing, so the test checks its
		// content rather than its look.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals("WIFI:S:Home\\;Net;T:WPA;P:homepass1;;", text);
	}

	@Test
	public void remoteConfigurationIsSavedOnTheCameraAndReadBackNextTime() throws Exception {
		CameraListActivity cameras = openRemoteConfig();
		// Online cameras are listed first; row 2, the third and last row, is the offline one and
		// is drawn gray.
		assertEquals("Front door", title(cameras, 0));
		assertEquals("Backyard", title(cameras, 2)); // offline, last, in gray
		assertEquals(cameras.getColor(R.color.gray), rowTitle(cameras, 2).getCurrentTextColor());
		// Password 123456 opens the camera's settings in WifiAndDnsActivity.
		WifiAndDnsActivity config = (WifiAndDnsActivity) connect(cameras, 0, "123456");
		assertTrue(toastIs("连接成功"));
		assertEquals("Front door", text(config, R.id.edit_camera_name));
		assertEquals("HomeNet", text(config, R.id.edit_wifi_name));
		// The DNS servers are shown as hints, not as text.
		assertEquals("8.8.8.8", ((EditText) config.findViewById(R.id.edit_dns_default)).getHint().toString());
		assertEquals(0, ((Spinner) config.findViewById(R.id.spin_video_mode)).getSelectedItemPosition());
		click(config, "List"); // the networks the camera sees
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		config.onWindowFocusChanged(false); // the focusable popup takes the window's focus
		ListView networks = (ListView) popup.getContentView().findViewById(R.id.list);
		// Picks row 1 of the camera's network list, which fills the wifi name read back later as
		// Office.
		networks.getAdapter().getView(1, null, networks).findViewById(R.id.item_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
		AppRunner.type(config, R.id.edit_camera_name, "Porch");
		AppRunner.type(config, R.id.edit_wifi_passwrod, "office123");
		AppRunner.type(config, R.id.edit_dns_default, "1.1.1.1");
		((Spinner) config.findViewById(R.id.spin_video_mode)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		config.findViewById(R.id.bn_helpback).performClick();
		assertFalse(config.isFinishing()); // the camera is written to off the main thread
		assertTrue(toastIs("保存成功"));
		assertTrue(config.isFinishing());
		// Polls because the camera's saved name reaches the server from a background thread.
		assertTrue(AppRunner.waitFor(3000, () -> "Porch".equals(AppRunner.server.camera("SC226A0001").name)));
		// Connecting again reads back everything the save wrote.
		config = (WifiAndDnsActivity) connect(cameras, 0, "123456");
		assertEquals("Porch", text(config, R.id.edit_camera_name));
		assertEquals("Office", text(config, R.id.edit_wifi_name));
		assertEquals("office123", text(config, R.id.edit_wifi_passwrod));
		assertEquals("1.1.1.1", ((EditText) config.findViewById(R.id.edit_dns_default)).getHint().toString());
		assertEquals("8.8.4.4", ((EditText) config.findViewById(R.id.edit_dns_backup)).getHint().toString());
		assertEquals(1, ((Spinner) config.findViewById(R.id.spin_video_mode)).getSelectedItemPosition());
		cameras.findViewById(R.id.bn_helpback).performClick();
	}

	@Test
	public void remoteConfigurationRefusesAWrongPasswordAndAnOfflineCamera() throws Exception {
		CameraListActivity cameras = openRemoteConfig();
		// With a wrong password no screen opens within connect's 2 s, so it returns null.
		assertNull(connect(cameras, 0, "654321"));
		assertTrue(toastIs("密码输入错误"));
		// Tapping the offline camera brings an error toast instead of a password dialog.
		clickCamera(cameras, 2);
		assertTrue(toastIs("连接服务器读取数据错误"));
		cameras.findViewById(R.id.bn_helpback).performClick();
	}

	@Test
	public void remoteConfigurationOfACameraWithoutWifiOpensAndAFailedSaveSaysSoAndStays() throws Exception {
		// A camera JSON without any wifi fields must still open, leaving the wifi name empty.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WifiAndDnsActivity.class).putExtra("JSON", "{\"name\":\"Porch\",\"userList\":{}}");
		WifiAndDnsActivity config = Robolectric.buildActivity(WifiAndDnsActivity.class, i).setup().get();
		assertEquals("", text(config, R.id.edit_wifi_name));
		// With the server stopped the save fails, and the screen stays open.
		AppRunner.server.stop();
		config.findViewById(R.id.bn_helpback).performClick();
		assertTrue(toastIs("保存失败"));
		assertFalse(config.isFinishing());
	}

	@Test
	public void remoteConfigurationListIsReplacedOnlyOnTheMainThreadAndMayBeEmpty() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		// Taking SC226A0001 offline before the list loads puts Garage first.
		AppRunner.server.setOnline("SC226A0001", false);
		CameraListActivity cameras = AppRunner.launch(CameraListActivity.class);
		assertTrue(AppRunner.waitFor(8000, () -> list(cameras).getAdapter() != null && list(cameras).getAdapter().getCount() == 3));
		assertEquals("Garage", title(cameras, 0)); // online first
		refresh();
		// The tap picks SC226A0002, the camera in the list already on screen, so the refresh
		// thread has not replaced the shown list off the main thread.
		clickCamera(cameras, 0); // the new list is in, not yet shown
		assertEquals("SC226A0002", gmGlobal.Instance().strCamera);
		// Deletes every camera through a separate admin connection, so the next refresh returns an
		// empty list.
		Client admin = new Client(cameras); // the admin gives up all three cameras
		for (int n = 1; n <= 3; n++)
			assertTrue(admin.connect() && admin.delCamera("SC226A000" + n));
		refresh();
		// The list must accept a count of 0 rather than keep the old rows.
		assertTrue(AppRunner.waitFor(3000, () -> list(cameras).getAdapter().getCount() == 0));
		cameras.findViewById(R.id.bn_helpback).performClick();
	}

	@Test
	public void cameraUsersFollowThePhoneNumberAndPasswordRules() throws Exception {
		CameraListActivity cameras = openRemoteConfig();
		WifiAndDnsActivity config = (WifiAndDnsActivity) connect(cameras, 0, "123456");
		// The camera starts with one user.
		assertEquals(List.of("13800000000"), users(config));
		// Rejected cases follow: an account number the rule refuses, a password with a space, a
		// password of five characters; the letters-only password of six is accepted.
		addUser(config, "12345678901", "123456");
		assertTrue(toastIs("账号格式错误！"));
		addUser(config, "13900000000", "12 456");
		assertTrue(toastIs("密码格式错误！"));
		addUser(config, "13900000000", "12345");
		assertTrue(toastIs("密码格式错误！"));
		addUser(config, "13900000000", "abcdef");
		assertEquals(List.of("13800000000", "13900000000"), users(config));
		ViewGroup list = (ViewGroup) config.findViewById(R.id.user_list);
		list.getChildAt(0).findViewById(R.id.user_item).performClick(); // edit
		answerUser("15800000000", "654321");
		longPress(list.getChildAt(1).findViewById(R.id.user_item)); // delete, and only that: no edit as the finger lifts
		// Confirms the delete in the dialog the long press opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("15800000000"), users(config));
		config.findViewById(R.id.bn_helpback).performClick();
		// Polls until the saved user list on the server holds the edited number.
		assertTrue(AppRunner.waitFor(3000, () -> AppRunner.server.camera("SC226A0001").config.get("userList").toString().contains("15800000000")));
		assertEquals(List.of("15800000000"), users((WifiAndDnsActivity) connect(cameras, 0, "123456")));
		cameras.findViewById(R.id.bn_helpback).performClick();
	}

	@Test
	public void remoteConfigurationWithoutTheServerSaysSoAndCloses() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		// The server is stopped before the list opens, so its first read fails.
		AppRunner.server.stop();
		CameraListActivity cameras = AppRunner.launch(CameraListActivity.class);
		// Waits up to 15 s for the error dialog, which comes after the connection attempt fails on
		// another thread.
		assertTrue(AppRunner.waitFor(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "无法连接服务器!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		// Its positive button closes the camera list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cameras.isFinishing());
	}

	@Test
	public void mainMenuButtonsOpenTheirScreensAndExitAsksFirst() throws Exception {
		ActMain main = AppRunner.launch(ActMain.class);
		int[] buttons = { R.id.bn_server, R.id.bn_record, R.id.bn_flow2, R.id.bn_setting, R.id.bn_help };
		// Both bn_server and bn_flow2 lead to ActCameraList.
		Class<?>[] screens = { ActCameraList.class, ActCameraList2.class, ActCameraList.class, SetMenuActivity.class, ActHelp.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes one queued intent per tap without launching the screen.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.bn_exit).performClick();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.text_exit), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // never the positive one: it calls System.exit
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		// The back key shows the exit dialog again instead of finishing.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void imageAndScanScreensShowWhatTheyAreGiven() throws Exception {
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActImage.class).putExtra("bitmap", picture);
		ActImage image = Robolectric.buildActivity(ActImage.class, i).setup().get();
		// The image sent in the intent extra is shown at its own size of 64 by 48.
		Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.act_image_view)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		image.findViewById(R.id.act_image_back).performClick();
		assertTrue(image.isFinishing());
		i = new Intent(RuntimeEnvironment.getApplication(), ShowScanMessageActivity.class).putExtra("message", "SC226A0004");
		ShowScanMessageActivity scan = Robolectric.buildActivity(ShowScanMessageActivity.class, i).setup().get();
		// The scan screen shows the message extra exactly as given.
		assertEquals("SC226A0004", text(scan, R.id.show_scan));
	}

	// ---- helpers ----

	/** From the launcher to the empty page and its settings button. */
	private static SetMenuActivity openMenu() throws Exception {
		// The launcher's next screen settles on the empty page, as StartTest shows for a fresh
		// install.
		AppRunner.launch(ActLoading.class);
		Activity empty = AppRunner.settle(AppRunner.next(8000), 3000);
		empty.findViewById(R.id.btn_config).performClick();
		return (SetMenuActivity) AppRunner.next(3000);
	}

	/** Signed in as the admin, the remote configuration's camera list once it shows the admin's three cameras. */
	private static CameraListActivity openRemoteConfig() throws Exception {
		AppRunner.signInAdmin("admin", "admin123");
		CameraListActivity cameras = AppRunner.launch(CameraListActivity.class);
		// Only when all three rows are in is the list ready for taps.
		assertTrue(AppRunner.waitFor(8000, () -> list(cameras).getAdapter() != null && list(cameras).getAdapter().getCount() == 3));
		return cameras;
	}

	/**
	 * Taps a row with the view its adapter builds, asserts that no dialog opens during the tap
	 * itself, then runs the posted main-thread work.
	 */
	private static void clickCamera(CameraListActivity cameras, int row) {
		ListView l = list(cameras);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog()); // the tap leaves the server to a thread
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Wakes the list's refresh thread (it sleeps 20 s) and waits, without running the main thread, until it has read the list and sleeps again. */
	private static void refresh() throws Exception {
		// The refresh threads are found by their class name ending in $ThreadLogin.
		List<Thread> threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$ThreadLogin")).toList();
		// Counts the requests starting with "6 " that the server has heard so far, so that a new
		// one can be detected.
		long asked = AppRunner.server.heard().stream().filter(h -> h.startsWith("6 ")).count();
		// Interrupting wakes each thread from its 20 s sleep.
		threads.forEach(Thread::interrupt);
		long end = System.currentTimeMillis() + 5000;
		// Loops until a new request has been heard and each live refresh thread is back in a timed
		// wait; after 5 s the assertion fails.
		while (AppRunner.server.heard().stream().filter(h -> h.startsWith("6 ")).count() == asked
				|| threads.stream().anyMatch(t -> t.isAlive() && t.getState() != Thread.State.TIMED_WAITING)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Taps a camera, types its password into the dialog and returns the screen that opens, or null. */
	private static Activity connect(CameraListActivity cameras, int row, String pass) throws Exception {
		// The dialog shown before the tap is kept so that a newer one can be told apart.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		clickCamera(cameras, row);
		assertTrue(AppRunner.waitFor(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != before));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password_value)).setText(pass);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return AppRunner.next(2000);
	}

	private static void addUser(WifiAndDnsActivity config, String user, String pass) throws Exception {
		click(config, "Add user");
		answerUser(user, pass);
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		// Both events share this downtime, so the view treats them as one gesture.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The tap timeout plus the long-press timeout plus 100 ms lets the long press fire before
		// the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answerUser(String user, String pass) {
		// Fills in and confirms the latest dialog, which is the one the last tap opened.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.username)).setText(user);
		((EditText) d.findViewById(R.id.password)).setText(pass);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> users(WifiAndDnsActivity config) {
		// Reads the username of each row in layout order.
		ViewGroup list = (ViewGroup) config.findViewById(R.id.user_list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.username)).getText().toString());
		return out;
	}

	private static void enterDebugCode(LoginActivity login) {
		// The code is code1 twice, then code2 twice; the idle lets the toast or dialog it posts
		// appear.
		for (int id : new int[] { R.id.bnsetting_code1, R.id.bnsetting_code1, R.id.bnsetting_code2, R.id.bnsetting_code2 })
			login.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(String password) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.password_value)).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private static TextView rowTitle(Activity a, int row) {
		// Idles first so that data updates posted to the adapter are applied before the row is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
		return (TextView) list(a).getAdapter().getView(row, null, list(a)).findViewById(R.id.tv_title);
	}

	private static String title(Activity a, int row) {
		return rowTitle(a, row).getText().toString();
	}

	/** The switch a settings row shows, as the list lays it out. */
	private static SwitchButton switchAt(SetMenuActivity menu, int row) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible row, so that row's position is subtracted; the
		// switch is the row's last child.
		ViewGroup item = (ViewGroup) list(menu).getChildAt(row - list(menu).getFirstVisiblePosition());
		return (SwitchButton) item.getChildAt(item.getChildCount() - 1);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean toastIs(String text) throws Exception {
		// Polls for up to 5 s because many toasts are posted from background threads.
		return AppRunner.waitFor(5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the view that shows this text (buttons the layout wires by android:onClick). */
	private static void click(Activity a, String label) throws Exception {
		// A breadth-first walk over the window: the list grows as each ViewGroup's children are
		// appended.
		List<View> all = new ArrayList<View>();
		all.add(a.getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++)
			if (all.get(i) instanceof ViewGroup)
				for (int k = 0; k < ((ViewGroup) all.get(i)).getChildCount(); k++)
					all.add(((ViewGroup) all.get(i)).getChildAt(k));
		for (View v : all)
			if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
				v.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Fails the test when no view shows the label.
		throw new AssertionError("no " + label);
	}
}
