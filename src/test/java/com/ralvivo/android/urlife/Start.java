package com.ralvivo.android.urlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches urLife on Robolectric as the phone would, prints what the screen shows and
 * writes target/screen.png. With -Dpress=ID (a home button's id, e.g. ib_mainSpot) it presses that
 * button and shows the tab it opens instead. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Phone.setUp(Phone.LAT, Phone.LNG);
		Activity screen = Robolectric.buildActivity(urLife.class).setup().get();
		String press = System.getProperty("press", "");
		if (!press.isEmpty()) {
			screen.findViewById(screen.getResources().getIdentifier(press, "id", screen.getPackageName())).performClick();
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = Phone.startTab(next);
			Phone.waitFor(() -> false, Long.getLong("wait", 3000));
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " shows:\n"
				+ Phone.screenText(screen.getWindow().getDecorView()));
		Phone.screenshot(screen, "target/screen.png");
		System.out.println("== screenshot: target/screen.png");
	}
}
