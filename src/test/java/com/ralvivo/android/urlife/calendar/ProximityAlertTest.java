package com.ralvivo.android.urlife.calendar;

import static com.ralvivo.android.urlife.calendar.Cal.AMY;
import static com.ralvivo.android.urlife.calendar.Cal.BOB;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.bramerio.ShowLocation.ProximityAlert;
import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.spot.tabSpot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 20: ProximityAlert, started by the check-in list, posts checkIn near the activity and checkOut away. */
@RunWith(RobolectricTestRunner.class)
public class ProximityAlertTest {

	@After
	public void tearDown() {
		Cal.reset();
	}

	@Test
	public void checksInNearAndOutAway() throws Exception {
		String title = Cal.title("near");
		String id = Cal.create(AMY, Cal.inWindow(), title, BOB[2]);
		Cal.reply(id, BOB, true);
		tabSpot.userId = BOB[2];
		Phone.setUp(25.0416, 121.5451);
		ArrayList<JSONObject> today = new ArrayList<>();
		JSONArray invited = Cal.post("/datekeeperAPI/activity/read", "memberId", BOB[2]).getJSONObject("data")
				.getJSONArray("activities");
		for (int i = 0; i < invited.length(); i++) {
			if (invited.getJSONObject(i).getString("id").equals(id)) {
				today.add(invited.getJSONObject(i).put("founder", false));
			}
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle b = new Bundle();
		b.putBoolean("checkInButton", true);
		new calToday(a, b, a.getWindow(), new DisplayMetrics(), today);
		Intent start = shadowOf(a.getApplication()).getNextStartedService();
		Robolectric.buildService(ProximityAlert.class, start).create().startCommand(0, 1);
		assertTrue(Phone.waitFor(() -> checkIn(id), 15000));
		Phone.setUp(25.0600, 121.5600);
		Cal.idle(180000);
		assertTrue(Phone.waitFor(() -> !checkIn(id), 15000));
	}

	static boolean checkIn(String id) {
		try {
			return Cal.invitation(id, BOB).optBoolean("checkIn");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
