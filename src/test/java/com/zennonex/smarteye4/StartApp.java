package com.zennonex.smarteye4;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): opens the launcher against the stand-in server and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The server starts before the launch and stops after it.
		AppRunner.start();
		// Gives the launcher 8 s to reach its last screen.
		Activity screen = AppRunner.settle(AppRunner.launch(ActLoading.class), 8000);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : AppRunner.texts(screen))
			System.out.println("  " + text);
		AppRunner.stop();
	}
}
