/*
 * Robolectric tests of the home activity urLife. start builds a fresh home screen before each
 * test. The tests then check that the seven image buttons in IDS are shown and have click
 * listeners, that each click starts urLifeTabHost with the expected tabID, checkInButton and
 * showlist extras, and that with the network off each click only shows the no_connect toast and
 * starts nothing. The first and third tests share IDS, so they cover the same buttons.
 */
package com.ralvivo.android.urlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home screen and its seven buttons. */
@RunWith(RobolectricTestRunner.class)
public class UrLifeTest {

	/**
	 * These are the same seven buttons that the rows of the expected table in
	 * eachButtonOpensItsTab name.
	 */
	private static final int[] IDS = { R.id.ib_mainSpot, R.id.ib_mainJoin, R.id.ib_mainCal, R.id.ib_mainTrans,
			R.id.ib_mainCheckIn, R.id.ib_mainBottomInivte, R.id.ib_mainBottomInivteList };

	private urLife home;

	@Before
	public void start() {
		// Phone.setUp runs before buildActivity, so the phone state it sets with Phone.LAT and
		// Phone.LNG is already in place when setup() creates and resumes the activity.
		Phone.setUp(Phone.LAT, Phone.LNG);
		home = Robolectric.buildActivity(urLife.class).setup().get();
	}

	@Test
	public void homeShowsItsSevenButtons() {
		for (int id : IDS) {
			View b = home.findViewById(id);
			assertTrue(b instanceof ImageButton);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertTrue(b.hasOnClickListeners());
		}
	}

	/** Each button opens the tab host on its tab; the calendar's buttons also say which view. */
	@Test
	public void eachButtonOpensItsTab() {
		// id, tabID, checkInButton, showlist (null: the key is absent)
		Object[][] expected = { { R.id.ib_mainSpot, 0, null, null }, { R.id.ib_mainJoin, 1, null, null },
				{ R.id.ib_mainCal, 2, false, false }, { R.id.ib_mainTrans, 3, null, null },
				{ R.id.ib_mainCheckIn, 2, true, false }, { R.id.ib_mainBottomInivte, 1, null, null },
				{ R.id.ib_mainBottomInivteList, 2, false, true } };
		for (Object[] row : expected) {
			// performClick runs the listener at once, so the started intent can be read straight
			// away. getNextStartedActivity also removes it from the queue, so each row sees only
			// its own intent.
			home.findViewById((Integer) row[0]).performClick();
			Intent next = shadowOf(home).getNextStartedActivity();
			// The button's resource entry name labels each assertion, so a failure names the
			// button instead of a row index.
			String name = home.getResources().getResourceEntryName((Integer) row[0]);
			assertEquals(name, urLifeTabHost.class.getName(), next.getComponent().getClassName());
			Bundle extras = next.getExtras();
			// The default -1 matches none of the expected tabs, 0 to 3, so a missing tabID fails.
			assertEquals(name, row[1], extras.getInt("tabID", -1));
			// get returns null for an absent key, which the null cells expect. The true and false
			// cells are boxed Booleans, so they compare equal to the stored booleans.
			assertEquals(name, row[2], extras.get("checkInButton"));
			assertEquals(name, row[3], extras.get("showlist"));
		}
	}

	@Test
	public void withoutNetworkEachButtonOnlyToasts() {
		Phone.networkOff();
		for (int id : IDS) {
			// Resetting before each click keeps the previous button's toast from passing this
			// button's check.
			ShadowToast.reset();
			home.findViewById(id).performClick();
			assertEquals(home.getString(R.string.no_connect), ShadowToast.getTextOfLatestToast());
			// Null means the click started no activity at all.
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		// The home screen stays open after all seven refused clicks.
		assertFalse(home.isFinishing());
	}
}
