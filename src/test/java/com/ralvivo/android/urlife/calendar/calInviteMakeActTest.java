/*
 * A Robolectric test that starts calInviteMakeAct with one spot's extras and checks that every
 * value appears in the screen's text. It then presses the phone button, the check-in button and
 * the first options item, and checks the activity each one starts. The started intents come off
 * the shadow's queue in order, so each press is followed by its own getNextStartedActivity before
 * the next press. At the end it builds calInvited and Navigator to check that they come up.
 */
package com.ralvivo.android.urlife.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.join.Navigator;
import com.ralvivo.android.urlife.spot.spotAR;
import com.ralvivo.android.urlife.util.Login;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class calInviteMakeActTest {

	/**
	 * Sends a down event and then an up event at the same point 50 ms later, so the view goes
	 * through its touch handling as a real tap instead of performClick.
	 */
	private static void press(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void spotScreenShowsDialsLogsInAndOpensAr() {
		// The counts go in as ints and show up in the Phone.screenText dump as "TextView: n".
		// latitude and longitude are the spot's own position, while latitudePHONE and
		// longitudePHONE carry the phone's position.
		Intent spot = new Intent().putExtra("title", "忠孝牛肉麵").putExtra("address", "臺北市大安區忠孝東路四段50號")
				.putExtra("telephone", "02-2711-0001").putExtra("distance", "0.14km").putExtra("collected", 3)
				.putExtra("recommended", 2).putExtra("comment", 1).putExtra("latitude", 25.0415)
				.putExtra("longitude", 121.5452).putExtra("latitudePHONE", Phone.LAT).putExtra("longitudePHONE", Phone.LNG);
		// setup() runs create, start, resume and visible, so the views and the options menu exist
		// before the checks.
		calInviteMakeAct a = Robolectric.buildActivity(calInviteMakeAct.class, spot).setup().get();
		String screen = Phone.screenText(a.getWindow().getDecorView());
		for (String s : new String[] { "忠孝牛肉麵", "臺北市大安區忠孝東路四段50號", "02-2711-0001", "0.14km", "TextView: 3",
				"TextView: 2", "TextView: 1" }) {
			assertTrue(s, screen.contains(s));
		}

		press(a.findViewById(R.id.DetailPhone));
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02-2711-0001", dial.getDataString());

		// In this state, with nobody logged in, the check-in button starts Login.
		press(a.findViewById(R.id.DetailCheckIn));
		assertEquals(Login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals("AR", menu.getItem(0).getTitle());
		a.onOptionsItemSelected(menu.getItem(0));
		Intent ar = shadowOf(a).getNextStartedActivity();
		assertEquals(spotAR.class.getName(), ar.getComponent().getClassName());
		// The AR screen's own latitude and longitude extras are the phone's position, not the
		// spot's.
		assertEquals(Phone.LAT, ar.getDoubleExtra("latitude", 0), 0);
		assertEquals(Phone.LNG, ar.getDoubleExtra("longitude", 0), 0);
		// The spot travels as one string with its fields joined by "@@@": title, address,
		// distance, the spot's latitude and longitude from the extras, and the word single.
		assertEquals(Arrays.asList("忠孝牛肉麵@@@臺北市大安區忠孝東路四段50號@@@0.14km@@@25.0415@@@121.5452@@@single"),
				ar.getStringArrayListExtra("spotData"));

		// calInvited needs no extras here, and its attendee list holds 10 rows.
		ListView attendees = (ListView) Robolectric.buildActivity(calInvited.class).setup().get()
				.findViewById(R.id.invited_attendees);
		assertEquals(10, attendees.getAdapter().getCount());
		// Navigator is only checked to build and have a window.
		assertTrue(Robolectric.buildActivity(Navigator.class).setup().get().getWindow() != null);
	}
}
