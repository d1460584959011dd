package com.ralvivo.android.urlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrLifeTest {

	@Test
	public void homeShowsItsSevenButtons() {
		Phone.setUp(Phone.LAT, Phone.LNG);
		urLife home = Robolectric.buildActivity(urLife.class).setup().get();
		int[] ids = { R.id.ib_mainSpot, R.id.ib_mainJoin, R.id.ib_mainCal, R.id.ib_mainTrans,
				R.id.ib_mainCheckIn, R.id.ib_mainBottomInivte, R.id.ib_mainBottomInivteList };
		for (int id : ids) {
			View b = home.findViewById(id);
			assertTrue(b instanceof ImageButton);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertTrue(b.hasOnClickListeners());
		}
	}
}
