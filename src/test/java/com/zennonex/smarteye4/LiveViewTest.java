package com.zennonex.smarteye4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonex.smarteye.SC6410H264Encoder2;
import com.zennonex.smarteye4.packet.H264Packet;
import com.zennonex.standin.CameraSide;
import com.zennonex.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Live view (ActPlaySoft) from the camera list, against the stand-in server and its camera side. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LiveViewTest.Screen.class)
public class LiveViewTest extends AppRunner {
	/** Robolectric's SurfaceView hands out no canvas to draw on; this one draws on a bitmap: the phone's screen. */
	@Implements(GLSurfaceView.class)
	public static class Screen extends ShadowGLSurfaceView {
		/**
		 * Static, so the app's view, these tests and ReplayTest all see the same 640x480 picture;
		 * it keeps its pixels between tests, which is why setUp clears it.
		 */
		static final Bitmap shown = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
		/**
		 * Each lockCanvas wraps the same bitmap, so every frame the app draws lands on top of the
		 * one before.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(shown);
			}
		};

		/**
		 * Swaps in the holder above for the one Robolectric would give the app's GL view.
		 */
		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private static final String SN = "SC226A0002";
	/**
	 * Set by each test and by openLive; text(), swipe(), pinch() and dialog() all act on this
	 * screen, and tearDown exits it.
	 */
	private ActPlaySoft live;

	@Before
	public void setUp() throws Exception {
		// Clearing to transparent means a later colour count can only pass on pixels drawn during
		// this test.
		Screen.shown.eraseColor(Color.TRANSPARENT);
	}

	@After
	public void tearDown() throws Exception {
		// A screen that already ended with an error dialog is finishing, so only a view that is
		// still running is exited here.
		if (live != null && !live.isFinishing())
			live.findViewById(R.id.btn_exit).performClick();
		// A condition that never holds turns watch into a plain 600 ms pause that still runs the
		// looper.
		watch(600, () -> false); // its threads end their round
	}

	@Test
	public void tappingACameraShowsItsVideoAndKeepsAThumbnailForTheList() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		live = (ActPlaySoft) tap(list, "Garage");
		assertNotNull(live.findViewById(R.id.reloading_layout)); // "connecting" until the pictures come
		// The regex rejects "0FPS", so at least one frame must have been counted; a null
		// reloading_layout means the connecting overlay has been taken off.
		assertTrue(watch(10000, () -> live.findViewById(R.id.reloading_layout) == null && text(R.id.tv_fps).matches("[1-9]\\d*FPS")));
		assertTrue(text(R.id.tv_speed).matches("\\d+K"));
		assertEquals("L", text(R.id.tv_nettype));
		// The connection-type icon must be the one built from opt_conn_relay.
		assertEquals(R.drawable.opt_conn_relay, shadowOf(((ImageView) live.findViewById(R.id.iv_conntype)).getDrawable()).getCreatedFromResId());
		assertTrue(colours(100) > 2); // the test picture's colour bars
		File thumb = new File(live.getFilesDir(), SN + ".jpg");
		// The saved thumbnail is at most 300 pixels wide.
		assertTrue(BitmapFactory.decodeFile(thumb.getPath()).getWidth() <= 300);
		live.findViewById(R.id.btn_exit).performClick();
		AppRunner.settle(live, 3000);
		// Tiles are found by title order in the grid, and the tile's "PIC" entry must point at the
		// thumbnail saved above.
		Map<?, ?> tile = (Map<?, ?>) grid(list).getAdapter().getItem(AppRunner.tiles(list).indexOf("Garage"));
		assertEquals(thumb.getPath(), tile.get("PIC"));
	}

	@Test
	public void wrongPasswordOfflineCameraAndNoServerEndTheViewWithTheirMessage() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		AppRunner.server.setPass(SN, "654321"); // changed at the camera after the phone learnt it
		live = (ActPlaySoft) tap(list, "Garage");
		// dialog() waits for the error box, confirms it and checks that the view has ended.
		assertEquals(live.getString(R.string.text_incorrect_pass), dialog());
		live = (ActPlaySoft) tap(AppRunner.top(), "Home", "Backyard"); // offline: retried, then given up
		// Shortens the reader thread's reconnect wait so the offline result arrives within
		// dialog()'s 15 s.
		giveUpAtOnce(live);
		assertEquals(live.getString(R.string.text_camera_offline), dialog());
		// With the server down and the phone's local address set to HOST, every connection attempt
		// fails.
		AppRunner.server.stop();
		gmGlobal.Instance().localIp = AppRunner.HOST; // the camera's own Wi-Fi, the last try, is not there either
		live = (ActPlaySoft) tap(AppRunner.top(), "Front door");
		assertEquals(live.getString(R.string.text_server_unconnected), dialog());
	}

	@Test
	public void ptzButtonsAndGesturesMoveTheCamera() throws Exception {
		live = openLive();
		tapScreen(); // shows the controls
		// Each of these six controls must be on screen after the tap before it is pressed.
		for (int id : new int[] { R.id.ptz_up, R.id.ptz_down, R.id.ptz_left, R.id.ptz_right, R.id.btn_zoomin, R.id.btn_light_up }) {
			assertTrue(live.findViewById(id).isShown());
			press(live.findViewById(id));
		}
		assertTrue(watch(5000, () -> "2X".equals(text(R.id.tv_zoomx)))); // the camera zoomed in
		swipe(140, 120, 290, 120); // to the right: moves, and stops by itself
		// The six presses leave ten codes, 32 to 40 and 53; the swipe adds 38 and 39 for twelve,
		// and the pinch adds 40 for thirteen.
		assertTrue(watch(3000, () -> cmds().size() == 12));
		pinch(40, 200);
		assertTrue(watch(3000, () -> cmds().size() == 13));
		assertEquals(Arrays.asList(32, 33, 34, 35, 36, 37, 38, 39, 40, 53, 38, 39, 40), cmds());
		int port = AppRunner.server.tcpPort();
		AppRunner.server.stop(); // the network drops; the view connects again once the server is back
		// Starting on the old port keeps the address the app already holds valid.
		AppRunner.server = StandInServer.start(port);
		assertTrue(watch(10000, () -> live.findViewById(R.id.reloading_layout) != null));
		assertTrue(watch(30000, () -> live.findViewById(R.id.reloading_layout) == null));
		swipe(140, 120, 290, 120); // still stops by itself
		// The new server's camera side starts a fresh log, so exactly the swipe's two codes are
		// expected.
		assertTrue(watch(3000, () -> cmds().equals(Arrays.asList(38, 39))));
	}

	@Test
	public void withoutRightsPtzAndTalkAreRefused() throws Exception {
		AppRunner.launch(ActLoading.class);
		// settle gives the first screen after loading up to 3 s to settle before its login button
		// is used.
		Activity empty = AppRunner.settle(AppRunner.next(8000), 3000);
		empty.findViewById(R.id.ibtn_accesslogin).performClick();
		Activity login = AppRunner.next(3000);
		AppRunner.type(login, R.id.et_username, "guest@admin"); // live and alarm, no PTZ, no talk
		AppRunner.type(login, R.id.et_password, "guest123");
		login.findViewById(R.id.btn_ok).performClick();
		ActCameraList list = (ActCameraList) AppRunner.next(8000);
		// The group tile only appears once the guest's camera list has arrived.
		AppRunner.waitFor(10000, () -> AppRunner.tiles(list).contains("Home"));
		live = (ActPlaySoft) tap(list, "Home", "Front door");
		// The mic button showing is used as the sign that the view is ready.
		assertTrue(watch(10000, () -> live.findViewById(R.id.btn_mic).getVisibility() == View.VISIBLE));
		swipe(140, 120, 290, 120);
		assertEquals(live.getString(R.string.text_nopower), ShadowToast.getTextOfLatestToast());
		// Cleared so the next check can only see a toast raised by the mic tap.
		ShadowToast.reset();
		live.findViewById(R.id.btn_mic).performClick();
		assertEquals(live.getString(R.string.text_nopower), ShadowToast.getTextOfLatestToast());
		assertTrue(watch(2000, () -> !AppRunner.server.side("SC226A0001").commands().isEmpty()));
		assertEquals(Arrays.asList(0x10), AppRunner.server.side("SC226A0001").commands()); // only "audio off"
	}

	@Test
	public void listeningPlaysWhatTheCameraHears() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every byte any AudioTrack writes; the listener is static in the shadow, so it
		// is removed in finally.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			live = openLive();
			live.findViewById(R.id.btn_speaker).performClick();
			// The tone is 16-bit, so 2 * TONE.length bytes is one whole tone.
			assertTrue(watch(8000, () -> played.size() >= 2 * CameraSide.TONE.length));
			live.findViewById(R.id.btn_speaker).performClick();
			live.findViewById(R.id.btn_speaker).performClick(); // and on again at once
			// Off and on straight away must reach the camera as two more codes, after the first
			// 0x11.
			assertTrue(watch(3000, () -> cmds().equals(Arrays.asList(0x11, 0x10, 0x11))));
			short[] pcm = new short[CameraSide.TONE.length];
			// Reads the first TONE.length samples back as little-endian 16-bit values to compare
			// with what the camera sent.
			ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
			assertClose(CameraSide.TONE, pcm);
			int before = played.size();
			// Sound must go on arriving after the quick off and on.
			assertTrue(watch(8000, () -> played.size() > before));
			// Counts live threads by class-name suffix; two would mean the old player kept running
			// beside the new one.
			assertTrue(watch(3000, () -> Thread.getAllStackTraces().keySet().stream() // one player plays it
					.filter(t -> t.getClass().getName().endsWith("AudioPlayer$ThreadPlay")).count() == 1));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}

	@Test
	public void talkingSendsTheMicrophoneToTheCamera() throws Exception {
		// An array, so the anonymous source below can read a flag the test changes later.
		boolean[] busy = { true }; // another app holds the microphone at first
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int sample;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// While busy, every read fails, which the app reports as a busy microphone.
				if (busy[0])
					return AudioRecord.ERROR_INVALID_OPERATION;
				// Writes TONE as little-endian 16-bit samples, looping over it; `sample` lives in
				// the source, so the tone carries on across reads. With size 4, two samples are
				// written; an odd last byte is left untouched.
				for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
					short s = CameraSide.TONE[sample % CameraSide.TONE.length];
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
		try {
			live = openLive();
			assertTrue(watch(10000, () -> live.findViewById(R.id.btn_mic).getVisibility() == View.VISIBLE));
			live.findViewById(R.id.btn_mic).performClick();
			assertTrue(AppRunner.toast(R.string.text_mic_busy)); // and talk is off again
			busy[0] = false;
			live.findViewById(R.id.btn_mic).performClick();
			// heard() holds samples, so this waits for at least one whole tone at the camera.
			assertTrue(watch(8000, () -> AppRunner.server.side(SN).heard().length >= CameraSide.TONE.length));
			live.findViewById(R.id.btn_mic).performClick();
			assertTrue(watch(3000, () -> cmds().get(cmds().size() - 1) == 0x10));
			assertClose(CameraSide.TONE, AppRunner.server.side(SN).heard());
		} finally {
			// The record source is static in the shadow and would otherwise stay for later tests.
			ShadowAudioRecord.clearSource();
		}
	}

	@Test
	public void snapshotSavesTheNextPicture() throws Exception {
		live = openLive();
		tapScreen();
		live.findViewById(R.id.btn_take_picture).performClick();
		// The toast comes at once; the file is written later, hence the wait below.
		assertEquals(live.getString(R.string.capture_success), ShadowToast.getTextOfLatestToast());
		File dir = new File(Environment.getExternalStorageDirectory(), "smarteye/screenshots");
		assertTrue(watch(5000, () -> dir.list() != null && dir.list().length == 1));
		Bitmap shot = BitmapFactory.decodeFile(dir.listFiles()[0].getPath());
		// Full frame width, not the 320-pixel view the screen shows.
		assertEquals(640, shot.getWidth());
		// Name is eight digits, a dash, six digits, then .jpg.
		assertTrue(dir.listFiles()[0].getName().matches("\\d{8}-\\d{6}\\.jpg"));
		Uri saved = Uri.fromFile(dir.listFiles()[0]); // the gallery is told of it
		// Looks for a media-scanner broadcast whose data is the saved file's URI.
		assertTrue(watch(3000, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && saved.equals(i.getData()))));
	}

	@Test
	public void sirenSoundsAtTheCameraUntilSwitchedOff() throws Exception {
		live = openLive();
		tapScreen();
		live.findViewById(R.id.btn_alarm).performClick();
		// The toast text the app shows when the siren is switched on.
		assertEquals("已开启报警...", ShadowToast.getTextOfLatestToast());
		// lastIndexOf past indexOf means 0x12 was sent at least twice, so the siren keeps being
		// repeated.
		assertTrue(watch(5000, () -> cmds().lastIndexOf(0x12) > cmds().indexOf(0x12))); // it goes on
		live.findViewById(R.id.btn_alarm).performClick();
		assertEquals("正在关闭报警...", ShadowToast.getTextOfLatestToast());
		assertTrue(watch(3000, () -> cmds().get(cmds().size() - 1) == 0x10));
		// No new code within 500 ms after the final 0x10 shows the repeating has stopped.
		int sent = cmds().size();
		watch(500, () -> false);
		assertEquals(sent, cmds().size());
	}

	@Test
	public void advancedSetupSetsLimitsAndTheLed() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		list.findViewById(R.id.btn_config).performClick();
		Activity menu = AppRunner.next(3000);
		// Runs pending main-thread work so the menu list has its rows before one is picked by
		// position.
		shadowOf(Looper.getMainLooper()).idle();
		// The sixth row; its last child is taken to be the switch.
		ViewGroup row = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.list)).getChildAt(5);
		row.getChildAt(row.getChildCount() - 1).performClick(); // the advanced setup switch
		menu.findViewById(R.id.bn_helpback).performClick();
		live = (ActPlaySoft) tap(AppRunner.top(), "Garage");
		assertTrue(watch(10000, () -> text(R.id.tv_fps).endsWith("FPS"))); // what the camera has: zoom, LED
		tapScreen();
		live.findViewById(R.id.btn_setup).performClick();
		for (int id : new int[] { R.id.btn_limit_center, R.id.btn_limit_left, R.id.btn_limit_right, R.id.btn_led_status })
			live.findViewById(id).performClick();
		// One code per button: 20, 21, 22 for the three limits and 0x33 for the LED.
		assertTrue(watch(3000, () -> cmds().size() == 4));
		assertEquals(Arrays.asList(20, 21, 22, 0x33), cmds());
		// The LED button's background must turn to led_half once the camera answers.
		assertTrue(watch(3000, () -> shadowOf(live.findViewById(R.id.btn_led_status).getBackground()).getCreatedFromResId() == R.drawable.led_half));
	}

	@Test
	public void changeSizeSwitchesBetweenFullAndFitScreen() throws Exception {
		live = openLive();
		tapScreen();
		assertTrue(colours(50) > 2); // stretched over the whole screen
		live.findViewById(R.id.btn_change_size).performClick(); // fit: 640x480 keeps its shape, black bands above and below
		// The button then shows the other mode's icon, opt_full_screen here and opt_fit_screen
		// after the second tap.
		assertEquals(R.drawable.opt_full_screen, shadowOf(live.findViewById(R.id.btn_change_size).getBackground()).getCreatedFromResId());
		// Row 50 must be a single colour, black, in fit mode.
		assertTrue(watch(3000, () -> colours(50) == 1 && Screen.shown.getPixel(0, 50) == Color.BLACK));
		live.findViewById(R.id.btn_change_size).performClick();
		assertEquals(R.drawable.opt_fit_screen, shadowOf(live.findViewById(R.id.btn_change_size).getBackground()).getCreatedFromResId());
		assertTrue(watch(3000, () -> colours(50) > 2));
		SC6410H264Encoder2 view = (SC6410H264Encoder2) live.findViewById(R.id.h264view);
		view.surfaceDestroyed(view.getHolder()); // the screen goes off and on again
		watch(600, () -> false);
		// Cleared after the surface goes away, so only frames drawn on the new surface can pass
		// the check below.
		Screen.shown.eraseColor(Color.TRANSPARENT);
		view.surfaceCreated(view.getHolder());
		assertTrue(watch(5000, () -> colours(50) > 2)); // the video goes on
	}

	@Test
	public void videoHeaderGivesPictureTypeLengthIFrameAndCameraState() {
		byte[] key = CameraSide.clip().get(0), next = CameraSide.clip().get(1);
		// The flag byte is 3<<6 | 0x10 | 0x08 | 0x05 = 221; 1250 comes back as timestamp 1 and
		// 250000 microseconds.
		H264Packet i = new H264Packet(CameraSide.video(CameraSide.VGA, key, 1250, 3 << 6 | 0x10 | 0x08 | 0x05, 3));
		assertEquals(H264Packet.VGA, i.getResolution());
		assertEquals(key.length, i.getDataLength()); // the length counts the 17 header bytes after it too
		assertEquals(H264Packet.FRAME_I, i.getFrameType());
		assertEquals(1, i.getTimeStamp());
		assertEquals(250000, i.getMicroseconds());
		assertEquals(Arrays.asList(3, H264Packet.MIC_NORMAL, 3), Arrays.asList(i.getLedStatus(), i.getMicStatus(), i.getZoomNum()));
		assertEquals(Arrays.asList(true, true, false, true), Arrays.asList(i.isHasZoom(), i.isLimitCenter(), i.isLimitLeft(), i.isLimitRight()));
		// With a flag byte of 0, the second frame of the clip reads as a P frame.
		assertEquals(H264Packet.FRAME_P, new H264Packet(CameraSide.video(CameraSide.VGA, next, 1350, 0, 0)).getFrameType());
		// Parsing the packet's own bytes again must give back the same picture data.
		assertArrayEquals(key, new H264Packet(i.getPacketData()).getH264Data()); // built again, it reads the same
	}

	// ---- helpers ----

	/** Signs in as the admin and opens the live view of the camera "Garage"; returns once its video plays. */
	private ActPlaySoft openLive() throws Exception {
		// Stored in `live` before the wait, because the condition reads it.
		live = (ActPlaySoft) tap(AppRunner.signInAdmin("admin", "admin123"), "Garage");
		assertTrue(watch(10000, () -> live.findViewById(R.id.reloading_layout) == null && text(R.id.tv_fps).endsWith("FPS")));
		return live;
	}

	/** Taps the tiles with these titles one after the other (a group, then a camera) and returns the screen opened. */
	static Activity tap(Activity list, String... titles) throws Exception {
		Activity a = null;
		for (String t : titles) {
			AppRunner.waitFor(5000, () -> AppRunner.tiles((ActCameraList) list).contains(t));
			a = AppRunner.clickRow(list, R.id.gv_camList, AppRunner.tiles((ActCameraList) list).indexOf(t));
		}
		return a;
	}

	private static GridView grid(ActCameraList list) {
		return (GridView) list.findViewById(R.id.gv_camList);
	}

	/** Waits while time goes by for the app too (its clock is Robolectric's); false when the condition does not hold in time. */
	static boolean watch(long timeoutMs, Callable<Boolean> condition) throws Exception {
		// Real time bounds the loop, and each round advances Robolectric's clock by 50 ms and
		// sleeps 50 ms, so looper tasks and background threads both progress; the condition is
		// first checked after the first step, and any exception it throws propagates.
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return true;
		}
		return false;
	}

	/** The message of the error dialog the view ends with. */
	private String dialog() throws Exception {
		// Up to 15 s for an error box to be showing.
		watch(15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AppRunner.confirm();
		// Reset so the next dialog() call finds only a newer dialog.
		ShadowAlertDialog.reset();
		AppRunner.settle(live, 2000);
		// Every error message checked here must also end the view.
		assertTrue(live.isFinishing());
		return message;
	}

	/** How many colours a row of the screen shows (the view is 320 pixels wide). */
	static int colours(int y) {
		// Every 8th pixel of the first 320 columns, 40 samples; a result of 1 means the row is one
		// flat colour.
		Set<Integer> c = new HashSet<Integer>();
		for (int x = 0; x < 320; x += 8)
			c.add(Screen.shown.getPixel(x, y));
		return c.size();
	}

	private List<Integer> cmds() {
		return AppRunner.server.side(SN).commands();
	}

	private String text(int id) {
		return ((TextView) live.findViewById(id)).getText().toString();
	}

	private void tapScreen() throws Exception {
		// A swipe that starts and ends at one point is a tap.
		swipe(160, 200, 160, 200);
		watch(200, () -> false);
	}

	/**
	 * Down and up 100 ms apart at (5,5) in the view's own coordinates, sent straight to the view
	 * rather than through the activity.
	 */
	private static void press(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Only down and up, with no move events between them, sent through the activity so its touch
	 * handling sees them.
	 */
	private void swipe(float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		live.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		live.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** Two fingers from `from` to `to` pixels apart: apart is zoom in. */
	private void pinch(float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 goes down and comes up; only two events are sent, with the finger
		// distance changing between them.
		live.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from));
		live.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to));
	}

	private static MotionEvent twoFingers(long t, int action, float apart) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			p[i].id = i;
			// Fingers sit around x=160: at 40 apart they are at 140 and 180.
			c[i].x = 160 + (i == 0 ? -apart : apart) / 2;
			c[i].y = 200;
		}
		return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** The sound came through the 3-bit ADPCM: close to what was said once the codec has settled. */
	private static void assertClose(short[] said, short[] got) {
		long err = 0;
		// The first 256 samples are skipped, and got must hold at least said.length samples.
		for (int i = 256; i < said.length; i++)
			err += Math.abs(said[i] - got[i]);
		// Mean absolute error over the rest, in integer division, must stay below 1000.
		assertTrue("mean error " + err / (said.length - 256), err / (said.length - 256) < 1000);
	}

	/** The view gives a camera that is not there 2 minutes; this one gives up after its first wait (10 s). */
	private static void giveUpAtOnce(ActPlaySoft a) throws Exception {
		// The field is read without setAccessible, which this test in the same package depends on.
		Object reader = ActPlaySoft.class.getDeclaredField("thNetRead").get(a);
		java.lang.reflect.Field f = reader.getClass().getDeclaredField("reConnTimeOut");
		f.setAccessible(true);
		// The field must hold a long for the boxed 0L to be accepted.
		f.set(reader, 0L);
	}
}
