/*
 * Drives the Login activity through Robolectric. It covers refused and accepted logins, and the
 * saved-account store that refills the form and supplies the name field's suggestions. It also
 * covers the empty-field toasts, the no-network toast and the register link. Before each test the
 * user is logged out and tabSpot's static user fields are cleared. Server replies arrive
 * asynchronously, so the results are polled with Phone.waitFor up to a timeout.
 */
package com.ralvivo.android.urlife.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The login screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** The stand-in server's message for a wrong pair, which the failure toast shows. */
	private static final String REFUSED = "帳號或密碼錯誤";

	@Before
	public void loggedOut() {
		// Runs before every test so that a login from an earlier test cannot leave isLogin or the
		// user fields set.
		Phone.setUp(Phone.LAT, Phone.LNG);
		tabSpot.isLogin = false;
		tabSpot.userId = tabSpot.userName = tabSpot.account = tabSpot.password = null;
	}

	/** A wrong password is refused with its toast; the seed account then logs in. */
	@Test
	public void logsInWithASeedAccountAndRefusesAWrongPassword() {
		Login screen = open();
		logIn(screen, "amy", "wrong", false);
		// The refusal toast carries the server's message; the screen stays open and isLogin stays
		// false.
		assertTrue(Phone.waitFor(() -> ShadowToast.showedToast(REFUSED), 10000));
		assertFalse(screen.isFinishing());
		assertFalse(tabSpot.isLogin);

		logIn(screen, "amy", "amy123", false);
		// A success finishes the activity with RESULT_OK and fills tabSpot's id and name from the
		// reply, and its account and password from the typed pair.
		assertTrue(Phone.waitFor(screen::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(ShadowToast.showedToast(screen.getString(R.string.login_true)));
		assertTrue(tabSpot.isLogin);
		assertEquals("1001", tabSpot.userId);
		assertEquals("\u5c0f\u7f8e", tabSpot.userName);
		assertEquals("amy", tabSpot.account);
		assertEquals("amy123", tabSpot.password);
	}

	@Test
	public void savedAccountFillsTheNameAndTheSavedPassword() {
		// Each logInAndWait opens a fresh screen. The next screen is prefilled with the last
		// account used, and with its password only when "save" was checked.
		logInAndWait("amy", "amy123", true);
		Login again = open();
		assertEquals("amy", text(R.id.account, again));
		assertEquals("amy123", text(R.id.password, again));
		assertTrue(((CheckBox) again.findViewById(R.id.save_password)).isChecked());

		logInAndWait("bob", "bob123", false);
		again = open();
		assertEquals("bob", text(R.id.account, again));
		// With "save" left unchecked, the password field comes back empty and the box comes back
		// unchecked.
		assertEquals("", text(R.id.password, again));
		assertFalse(((CheckBox) again.findViewById(R.id.save_password)).isChecked());
	}

	/** Typing offers the saved accounts that start so; picking one fills its saved password. */
	@Test
	public void nameFieldOffersSavedAccounts() {
		logInAndWait("amy", "amy123", true);
		Login screen = open();
		// A refused account is still stored as typed, so it appears among the suggestions.
		logIn(screen, "amelia", "nope", false); // refused by the server, but kept as typed
		assertTrue(Phone.waitFor(() -> ShadowToast.showedToast(REFUSED), 10000));

		// Both stored names starting with the typed prefix are offered, in the order asserted.
		pick(screen, "am", 0, "amelia", "amy");
		assertEquals("amelia", text(R.id.account, screen));
		// Picking a suggestion sets the password field to that account's saved password, or
		// empties it when none was saved, replacing what was typed.
		assertEquals("", text(R.id.password, screen)); // "nope" goes: amelia's password was not saved
		pick(screen, "am", 1, "amelia", "amy");
		assertEquals("amy", text(R.id.account, screen));
		assertEquals("amy123", text(R.id.password, screen));
	}

	/** Types the start of a name, checks the offered accounts and taps the one at position. */
	private static void pick(Login screen, String typed, int position, String... offers) {
		AutoCompleteTextView name = screen.findViewById(R.id.account);
		name.setText(typed);
		ListAdapter offered = name.getAdapter();
		// Filtering finishes asynchronously, so the adapter's count is polled until it matches the
		// expected number of offers.
		assertTrue(Phone.waitFor(() -> offered.getCount() == offers.length, 5000));
		for (int i = 0; i < offers.length; i++) {
			assertEquals(offers[i], account(offered.getItem(i)));
		}
		name.showDropDown();
		Phone.waitFor(() -> true, 0);
		// The dropdown's ListView is reached by reflection on AutoCompleteTextView's mPopup field.
		ListView list = ((ListPopupWindow) ReflectionHelpers.getField(name, "mPopup")).getListView();
		// Passes the row's view, position and id, as a tap would, so the widget handles the
		// selection.
		list.performItemClick(list.getChildAt(position), position, offered.getItemId(position));
	}

	@Test
	public void emptyFieldsAreNamedInAToast() {
		Login screen = open();
		String please = screen.getString(R.string.please_input);
		// Each empty field appends a tab and its label to the "please input" text; for example,
		// both empty gives please + "\t" + account + "\t" + password.
		String account = "\t" + screen.getString(R.string.account), password = "\t" + screen.getString(R.string.password);
		String[][] cases = { { "", "", please + account + password }, { "", "amy123", please + account },
				{ "amy", "", please + password } };
		for (String[] c : cases) {
			logIn(screen, c[0], c[1], false);
			// The toast is read at once, without waiting, since these cases need no server reply.
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withoutNetworkItToastsNoConnect() {
		// With the network off, the no-connect toast is shown at once. The half-second wait, whose
		// condition never holds, gives any late work time to finish the screen, and the asserts
		// below require that this does not happen.
		Phone.networkOff();
		Login screen = open();
		logIn(screen, "amy", "amy123", false);
		assertEquals(screen.getString(R.string.no_connect), ShadowToast.getTextOfLatestToast());
		Phone.waitFor(() -> false, 500);
		assertFalse(screen.isFinishing());
		assertFalse(tabSpot.isLogin);
	}

	@Test
	public void registerOpensTheRegisterPageInABrowser() {
		Login screen = open();
		screen.findViewById(R.id.register).performClick();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.lifeguide.example/mobile/register", browser.getDataString());
		// Exactly one activity is started by the register button.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	private static Login open() {
		// setup() takes the activity through create, start and resume, so its views exist.
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	/** Types the pair, sets "save" and presses the login button. */
	private static void logIn(Login screen, String account, String password, boolean save) {
		((EditText) screen.findViewById(R.id.account)).setText(account);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		CheckBox box = screen.findViewById(R.id.save_password);
		// performClick toggles the box, so it is clicked only when the current state differs from
		// the one wanted.
		if (box.isChecked() != save) {
			box.performClick();
		}
		screen.findViewById(R.id.login).performClick();
	}

	private static void logInAndWait(String account, String password, boolean save) {
		Login screen = open();
		// Toasts are cleared first so the wait below ends on this login's toast and not an earlier
		// one.
		ShadowToast.reset();
		logIn(screen, account, password, save);
		// Any toast, success or refusal, ends the wait; callers check the outcome themselves.
		assertTrue(Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
	}

	private static String text(int id, Activity screen) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static String account(Object row) {
		// Suggestion rows are Cursor rows from the saved-account database, and the FIELD_ACCOUNT
		// column holds the name.
		Cursor c = (Cursor) row;
		return c.getString(c.getColumnIndexOrThrow(UserDataBase.FIELD_ACCOUNT));
	}
}
