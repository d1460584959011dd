/*
 * Checks how urLifeTabHost turns the home screen's intent and the phone's last known locations
 * into the four tab intents. Each test starts home with a Taipei fix on both providers and presses
 * a home button to capture the intent it would start. It then builds the tab host from that intent
 * and reads the static iSpot, iJoin, iCal, iTrans and tabHost fields. Cases cover the check-in
 * button's tab, network winning over GPS, no fix, and a fix outside Taiwan.
 */
package com.ralvivo.android.urlife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.ralvivo.android.urlife.Trans.tabTrans;
import com.ralvivo.android.urlife.calendar.calCalendars;
import com.ralvivo.android.urlife.join.tabJoin;
import com.ralvivo.android.urlife.spot.tabSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The tab host reads the phone's place and builds the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class UrLifeTabHostTest {

	/** Kaohsiung, in Taiwan; Tokyo, outside it. */
	private static final double KHH_LAT = 22.6273, KHH_LNG = 120.3014, TYO_LAT = 35.6812, TYO_LNG = 139.7671;
	/**
	 * Toast text expected for a fix outside Taiwan, compared exactly by showedToast.
	 */
	private static final String OUT_OF_RANGE = "GPS\u7bc4\u570d\u932f\u8aa4\uff0c\u672c\u8edf\u9ad4\u53ea\u9069\u5408\u53f0\u7063\u5883\u5167\u4f7f\u7528";

	private urLife home;

	@Before
	public void start() {
		// Both providers start at the Taipei point; single tests overwrite one provider
		// afterwards.
		Phone.setUp(Phone.LAT, Phone.LNG);
		home = Robolectric.buildActivity(urLife.class).setup().get();
	}

	/** Check-in on the home screen: the calendar tab is current, each tab has its place and flags. */
	@Test
	public void checkInOpensTheCalendarTabWithItsFlags() {
		// Check-in makes tab index 2, the calendar, current and sets the two calendar flags
		// checked below.
		Robolectric.buildActivity(urLifeTabHost.class, press(R.id.ib_mainCheckIn)).setup();
		assertEquals(2, urLifeTabHost.tabHost.getCurrentTab());
		Intent[] tabs = { urLifeTabHost.iSpot, urLifeTabHost.iJoin, urLifeTabHost.iCal, urLifeTabHost.iTrans };
		Class<?>[] classes = { tabSpot.class, tabJoin.class, calCalendars.class, tabTrans.class };
		for (int i = 0; i < 4; i++) {
			assertEquals(classes[i].getName(), tabs[i].getComponent().getClassName());
			// All four tabs carry the same place, with gpsEnable 1 for an in-range fix.
			assertPlace(tabs[i], Phone.LAT, Phone.LNG, 1);
		}
		assertTrue(urLifeTabHost.iCal.getBooleanExtra("checkInButton", false));
		assertFalse(urLifeTabHost.iCal.getBooleanExtra("showlist", true));
	}

	@Test
	public void networkFixIsPreferredAndGpsComesNext() {
		// GPS moves to Kaohsiung while network stays in Taipei, so the first build can pass only
		// by using the network fix.
		Phone.fix(LocationManager.GPS_PROVIDER, KHH_LAT, KHH_LNG);
		Intent toSpot = press(R.id.ib_mainSpot);
		Robolectric.buildActivity(urLifeTabHost.class, toSpot).setup();
		assertPlace(urLifeTabHost.iSpot, Phone.LAT, Phone.LNG, 1);

		Phone.networkOff(); // lost after home's button was pressed
		// The same intent is reused, so the changed place shows the host reads the location when
		// it is built; with the network off it falls back to GPS.
		Robolectric.buildActivity(urLifeTabHost.class, toSpot).setup();
		assertPlace(urLifeTabHost.iSpot, KHH_LAT, KHH_LNG, 1);
	}

	@Test
	public void noFixToastsAndStillBuildsTheTabs() {
		Phone.fix(LocationManager.NETWORK_PROVIDER, null, null);
		Phone.fix(LocationManager.GPS_PROVIDER, null, null);
		Intent spot = openSpotTab();
		assertTrue(ShadowToast.showedToast(home.getString(R.string.GPS_has_no_response)));
		// With no fix the place is 0, 0 and gpsEnable is 0, yet the tabs are built and spot, index
		// 0, is current.
		assertPlace(spot, 0, 0, 0);
		assertEquals(0, urLifeTabHost.tabHost.getCurrentTab());
	}

	@Test
	public void aFixOutsideTaiwanToastsAndDisablesGps() {
		Phone.fix(LocationManager.NETWORK_PROVIDER, TYO_LAT, TYO_LNG);
		Intent spot = openSpotTab();
		assertTrue(ShadowToast.showedToast(OUT_OF_RANGE));
		// The out-of-range coordinates are still passed on; only gpsEnable drops to 0.
		assertPlace(spot, TYO_LAT, TYO_LNG, 0);
	}

	private Intent press(int id) {
		home.findViewById(id).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private Intent openSpotTab() {
		Robolectric.buildActivity(urLifeTabHost.class, press(R.id.ib_mainSpot)).setup();
		return urLifeTabHost.iSpot;
	}

	/**
	 * The -1 defaults make a missing extra fail instead of matching an expected 0. Coordinates are
	 * compared within 1e-9.
	 */
	private static void assertPlace(Intent tab, double lat, double lng, int gpsEnable) {
		assertEquals(lat, tab.getDoubleExtra("latitude", -1), 1e-9);
		assertEquals(lng, tab.getDoubleExtra("longitude", -1), 1e-9);
		assertEquals(gpsEnable, tab.getIntExtra("gpsEnable", -1));
	}
}
