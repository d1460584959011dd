/*
 * Robolectric tests of tabJoin's step button as reached from the home screen. While
 * tabSpot.isLogin is false, the button starts Login and the tab host stays on tab 1. Once logged
 * in, the button switches urLifeTabHost to tab 0 and starts nothing. The @Before path opens home,
 * clicks the join button and passes the started intent to Phone.startTab, so each test begins on
 * the join page. A login result is fed back by hand through receiveResult, and this is the step
 * that changes what the button does.
 */
package com.ralvivo.android.urlife.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.urLife;
import com.ralvivo.android.urlife.urLifeTabHost;
import com.ralvivo.android.urlife.util.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The join tab's description page and its button. */
@RunWith(RobolectricTestRunner.class)
public class TabJoinTest {

	private tabJoin join;

	/** Home, join button, the tab host on the join tab, and the join tab's page. */
	@Before
	public void openTheJoinTab() {
		// isLogin is static and shared, so it is reset here to make each test start logged out.
		tabSpot.isLogin = false;
		Phone.setUp(Phone.LAT, Phone.LNG);
		urLife home = Robolectric.buildActivity(urLife.class).setup().get();
		home.findViewById(R.id.ib_mainJoin).performClick();
		// Phone.startTab returns the activity of the tab it opens, which here is tabJoin.
		join = (tabJoin) Phone.startTab(shadowOf(home).getNextStartedActivity());
		// Tab index 1 is the join tab; index 0, checked in the tests, is the spot tab.
		assertEquals(1, urLifeTabHost.tabHost.getCurrentTab());
		assertEquals(View.VISIBLE, join.findViewById(R.id.step_btn).getVisibility());
	}

	@Test
	public void loggedOutTheButtonAsksForLoginThenGoesToTheSpotTab() {
		join.findViewById(R.id.step_btn).performClick();
		Intent toLogin = shadowOf(join).getNextStartedActivity();
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());
		assertEquals(1, urLifeTabHost.tabHost.getCurrentTab());

		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.account)).setText("amy");
		((EditText) login.findViewById(R.id.password)).setText("amy123");
		login.findViewById(R.id.login).performClick();
		// Waits up to 10 seconds for Login to finish after the button press.
		assertTrue(Phone.waitFor(login::isFinishing, 10000));
		// Hands Login's result code and intent to tabJoin as if the platform were returning them
		// for this request.
		shadowOf(join).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		join.findViewById(R.id.step_btn).performClick();
		assertEquals(0, urLifeTabHost.tabHost.getCurrentTab());
		// Nothing is started: once logged in, the button only switches tabs.
		assertNull(shadowOf(join).getNextStartedActivity());
	}

	@Test
	public void loggedInTheButtonGoesToTheSpotTab() {
		tabSpot.isLogin = true;
		join.findViewById(R.id.step_btn).performClick();
		assertEquals(0, urLifeTabHost.tabHost.getCurrentTab());
		assertNull(shadowOf(join).getNextStartedActivity());
	}

	@Test
	public void aCancelledLoginLeavesThePage() {
		join.findViewById(R.id.step_btn).performClick();
		Intent toLogin = shadowOf(join).getNextStartedActivity();
		// A cancelled result with no data leaves the user logged out, so the next press asks for
		// login again and the tab does not change.
		shadowOf(join).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		join.findViewById(R.id.step_btn).performClick();
		assertEquals(1, urLifeTabHost.tabHost.getCurrentTab());
		assertEquals(Login.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
	}
}
