/*
 * Checks the first launch: ActLoading builds the alarm addresses from the stored server setting,
 * then opens ActCameraList, which for a fresh install settles on ActCameraEmpty.
 */
package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRunner {
	@Test
	public void launcherLeadsAFreshInstallThroughTheCameraListToTheEmptyPage() throws Exception {
		AppRunner.launch(ActLoading.class);
		// the alarm addresses follow the stored server setting read at start, not the built-in default
		assertEquals("http://" + AppRunner.HOST + ":8000/", gmGlobal.Instance().ALARM_PIC_URL);
		assertEquals("http://" + AppRunner.HOST + ":8000/SC226-ALARM/", gmGlobal.Instance().URL_ADDRESS);
		// Waits up to 6 s for the launcher to open the camera list.
		Activity screen = AppRunner.next(6000);
		assertEquals(ActCameraList.class, screen.getClass());
		screen = AppRunner.settle(screen, 3000);
		assertEquals(ActCameraEmpty.class, screen.getClass());
	}
}
