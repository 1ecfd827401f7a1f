/*
 * Robolectric tests for three features: the capture list with its saved pictures, the map that
 * follows a GPS-reporting camera, and the GpsCorrect coordinate shift. The first two are reached
 * through a tile's context menu by fromMenu, which also checks the menu item's title. The map
 * checks parse the fix printed in the map's text view, convert it as markerAtReportedFix does, and
 * compare it with the AMap marker, the camera target and the saved prefs. plotsLastReport compares
 * the AlarmView drawing with numbers from the same text. Camera-side faults are set on
 * AppRunner.server before mapToasts opens the map.
 */
package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureMapTest extends AppRunner {
	/**
	 * Serial of the fleet admin's camera shown as the tile Car; the server calls that change its
	 * online state and track use it.
	 */
	private static final String CAR = "SC436A0001";

	@Test
	public void captureListSavesEachNewerPictureNewestFirstAndShowsItOnTap() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		AppRunner.waitFor(5000, () -> AppRunner.tiles(list).contains("Garage"));
		ActCaptureList captures = (ActCaptureList) fromMenu(list, "Garage", 7, R.string.operat_capture);
		GridView grid = (GridView) captures.findViewById(R.id.xgv_imageList);
		// Waits for at least two pictures, so the first two rows can be compared by order.
		assertTrue(AppRunner.waitFor(8000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 2));
		// each picture of a newer second is saved under smarteye/capture/<sn>/yyyyMMddHHmmss.jpg, titled yyMMddHHmmss
		File dir = new File(Environment.getExternalStorageDirectory(), "smarteye/capture/SC226A0002");
		Map<?, ?> newest = (Map<?, ?>) grid.getAdapter().getItem(0), older = (Map<?, ?>) grid.getAdapter().getItem(1);
		// Titles drop the century, so the file name is "20" plus the twelve-digit title. Titles
		// have a fixed width, so string order equals time order, and the newest must sort above
		// the second row.
		assertTrue(new File(dir, "20" + newest.get("name") + ".jpg").isFile());
		assertTrue(newest.get("name").toString().compareTo(older.get("name").toString()) > 0);
		// Tapping the newest row opens ActCaptureView, whose image must be 64 pixels wide.
		ActCaptureView view = (ActCaptureView) AppRunner.clickRow(captures, R.id.xgv_imageList, 0);
		ImageView shown = (ImageView) view.findViewById(R.id.imageView);
		assertEquals(64, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		AppRunner.leave(captures);
	}

	@Test
	public void mapFollowsTheCarAlongItsTrackAndReopensWhereItWasLast() throws Exception {
		ActCameraList list = openFleet();
		ActMap map = (ActMap) fromMenu(list, "Car", 8, R.string.operat_map);
		AMap amap = ((MapView) map.findViewById(R.id.map)).getMap();
		List<LatLng> seen = new ArrayList<LatLng>();
		// seen grows only when the marker's longitude changes, so two entries prove the marker
		// moved at least once.
		assertTrue(AppRunner.waitFor(8000, () -> markerAtReportedFix(map, amap, seen) && seen.size() >= 2));
		assertTrue(AppRunner.waitFor(3000, () -> plotsLastReport(map)));
		// the marker's position is kept in prefs; the map opens there again, zoomed in
		SharedPreferences config = map.getSharedPreferences("config", 0);
		// The prefs hold floats, so the last seen position is narrowed to float before it is
		// compared with gpsLat and gpsLng.
		assertTrue(AppRunner.waitFor(3000, () -> markerAtReportedFix(map, amap, seen)
				&& (float) seen.get(seen.size() - 1).latitude == config.getFloat("gpsLat", 0)
				&& (float) seen.get(seen.size() - 1).longitude == config.getFloat("gpsLng", 0)));
		LatLng last = seen.get(seen.size() - 1);
		AppRunner.leave(map);
		// Reopening must start at zoom 17, centred within 0.01 degrees of longitude on the last
		// marker position.
		ActMap again = (ActMap) fromMenu(list, "Car", 8, R.string.operat_map);
		AMap reopened = ((MapView) again.findViewById(R.id.map)).getMap();
		assertEquals(17, reopened.getCameraPosition().zoom, 0);
		assertEquals(last.longitude, reopened.getCameraPosition().target.longitude, 0.01);
		AppRunner.leave(again);
	}

	@Test
	public void mapTellsWhenTheCameraIsUnreachableHasNoFixOrAReceiverError() throws Exception {
		ActCameraList list = openFleet();
		// Each server state gives its own toast: an offline camera gives unreachable, the track
		// value - gives text_gps_fail, and ? gives text_gps_error.
		AppRunner.server.setOnline(CAR, false);
		mapToasts(list, R.string.text_gps_unreachable);
		AppRunner.server.setOnline(CAR, true);
		AppRunner.server.setTrack(CAR, "-");
		mapToasts(list, R.string.text_gps_fail);
		AppRunner.server.setTrack(CAR, "?");
		mapToasts(list, R.string.text_gps_error);
	}

	@Test
	public void gpsCorrectShiftsWgs84ToGcj02InsideChinaOnly() {
		double[] out = new double[2];
		// The expected values are fixed outputs of GpsCorrect. The Paris point lies outside the
		// shifted region, so it must come back unchanged with zero tolerance.
		GpsCorrect.transform(39.911954, 116.377817, out); // Beijing
		assertEquals(39.91334545536069, out[0], 1e-6);
		assertEquals(116.38404722455657, out[1], 1e-6);
		GpsCorrect.transform(31.1774276, 121.5272106, out); // Shanghai
		assertEquals(31.17530398364597, out[0], 1e-6);
		assertEquals(121.531541859215, out[1], 1e-6);
		GpsCorrect.transform(48.8566, 2.3522, out); // Paris stays
		assertEquals(48.8566, out[0], 0);
		assertEquals(2.3522, out[1], 0);
	}

	/** Signs in as the admin who owns the car. */
	private static ActCameraList openFleet() throws Exception {
		ActCameraList list = AppRunner.signInAdmin("fleet", "fleet123");
		assertTrue(AppRunner.waitFor(5000, () -> AppRunner.tiles(list).contains("Car")));
		return list;
	}

	/** Long-presses the tile, checks its context menu offers the item and picks it; returns the screen it opens. */
	private static Activity fromMenu(ActCameraList list, String tile, int item, int title) throws Exception {
		MenuItem offered = AppRunner.menu(list, tile, item);
		// Comparing the title catches an item index that points at a different menu entry.
		assertEquals(list.getString(title), offered.getTitle().toString());
		return AppRunner.next(3000);
	}

	private static void mapToasts(ActCameraList list, int text) throws Exception {
		Activity map = fromMenu(list, "Car", 8, R.string.operat_map);
		assertTrue(AppRunner.toast(text));
		AppRunner.leave(map);
	}

	/**
	 * Each coordinate is split by the greedy \d+ backtracking to leave two digits before the
	 * point. For example, 3954.7172 gives degrees 39 and minutes 54.7172, which become 39 +
	 * 54.7172/60 ≈ 39.91195.
	 */
	private static final Pattern FIX = Pattern.compile("获取数据:51,(\\d+)(\\d\\d\\.\\d+),(\\d+)(\\d\\d\\.\\d+),");

	/** True when the one marker and the map's centre sit at the fix the screen shows (NMEA ddmm.mmmm to degrees,
	 * shifted by GpsCorrect); notes each new position in seen. */
	private static boolean markerAtReportedFix(ActMap map, AMap amap, List<LatLng> seen) {
		Matcher m = FIX.matcher(((TextView) map.findViewById(R.id.map_tv)).getText());
		if (!m.find() || amap.getMapScreenMarkers().size() != 1)
			return false;
		double[] gcj = new double[2];
		GpsCorrect.transform(Integer.parseInt(m.group(1)) + Double.parseDouble(m.group(2)) / 60,
				Integer.parseInt(m.group(3)) + Double.parseDouble(m.group(4)) / 60, gcj);
		LatLng at = amap.getMapScreenMarkers().get(0).getPosition(), centre = amap.getCameraPosition().target;
		// The marker may differ from the converted fix by at most 1e-5 degrees. The map centre
		// must be the very same LatLng object as the marker's position, not merely an equal one.
		if (Math.abs(at.latitude - gcj[0]) > 1e-5 || Math.abs(at.longitude - gcj[1]) > 1e-5 || centre != at)
			return false;
		if (seen.isEmpty() || seen.get(seen.size() - 1).longitude != at.longitude)
			seen.add(at);
		return true;
	}

	/** The AlarmView plots the satellite numbers it is given: its last line ends at height - the last one shown. */
	private static boolean plotsLastReport(ActMap map) {
		AlarmView plot = (AlarmView) map.findViewById(R.id.map_alarm);
		// The group captures the last number of the comma-separated list that ends the line. With
		// a view 100 high and a last number of 12, the last drawn line must end at y 88.
		Matcher m = Pattern.compile("编号：(?:\\d+,)*(\\d+)\n").matcher(((TextView) map.findViewById(R.id.map_tv)).getText());
		// Robolectric's shadow canvas records drawLine calls, so drawing into a throwaway 300 by
		// 100 bitmap lets the last line's end point be read back.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
		plot.draw(canvas);
		int lines = shadowOf(canvas).getLinePaintHistoryCount();
		return m.find() && lines > 0 && shadowOf(canvas).getDrawnLine(lines - 1).stopY == plot.getHeight() - Integer.parseInt(m.group(1));
	}
}
