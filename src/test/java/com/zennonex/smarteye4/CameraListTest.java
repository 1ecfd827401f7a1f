package com.zennonex.smarteye4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraListTest {
	@Before
	public void setUp() throws Exception {
		AppRunner.start();
	}

	@After
	public void tearDown() throws Exception {
		AppRunner.stop();
	}

	@Test
	public void adminSignInListsTheAdminsCamerasWithTheirState() throws Exception {
		final ActCameraList list = AppRunner.signInAdmin("admin", "admin123");
		AppRunner.waitFor(5000, () -> AppRunner.tiles(list).contains("Garage"));
		// the group "Home" holds two cameras; Garage has none
		assertEquals(Arrays.asList("Home", "Garage"), AppRunner.tiles(list));
		assertEquals("1", ((TextView) list.findViewById(R.id.cameralist_green)).getText().toString());
		assertTrue(gmGlobal.Instance().isAdmin);
		assertEquals("admin", list.getSharedPreferences("settings", 0).getString("adminUser", ""));
	}
}
