/*
 * Tests shared helpers under Robolectric. A phone with only Wi-Fi must still open the tab host
 * from the home screen. ContactsList must return e-mail contacts only, each once, even over
 * repeated calls. RequestHttp must send GET parameters and hand null to its parser when a request
 * fails.
 */
package com.ralvivo.android.urlife.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Contacts.ContactMethods;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.urLife;
import com.ralvivo.android.urlife.urLifeTabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The shared helpers' cases: network check, address-book e-mails, RequestHttp. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The address book also holds a postal address, listed with the contact methods of every kind. */
	public static class WithPostal extends Phone.AddressBook {
		/**
		 * Adds a postal row to every query except the e-mail URI, so a query over all contact
		 * methods contains a row that ContactsList must not return.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = (MatrixCursor) super.query(uri, projection, selection, args, sort);
			if (!uri.equals(ContactMethods.CONTENT_EMAIL_URI)) {
				c.addRow(new Object[] { "臺北市忠孝東路四段50號", "Amy" });
			}
			return c;
		}
	}

	@Test
	public void aWifiOnlyPhoneOpensTheTabs() {
		Phone.setUp(Phone.LAT, Phone.LNG);
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing the active network first leaves Wi-Fi as the only connected type once it is set
		// below.
		cm.setActiveNetworkInfo(null); // forgets every network type: no mobile radio
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		urLife home = Robolectric.buildActivity(urLife.class).setup().get();
		// Tapping the spot button must still start urLifeTabHost without a mobile network.
		home.findViewById(R.id.ib_mainSpot).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(urLifeTabHost.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void contactsListGivesEachEmailOnceAndNoOtherKind() {
		// Registers WithPostal for the "contacts" authority, so ContactsList's queries reach it.
		Robolectric.setupContentProvider(WithPostal.class, "contacts");
		ContactsList l = new ContactsList(app);
		// getEmail is called twice, and the second result must still list each address once, so a
		// repeated call must not add duplicates.
		l.getEmail();
		List<String> emails = new ArrayList<String>();
		for (Contact c : l.getEmail()) {
			emails.add(c.getEmail() + " " + c.getName());
		}
		l.close();
		// The second entry's name is its own address.
		assertEquals("[amy@mail.example Amy, bob@mail.example bob@mail.example]", emails.toString());
	}

	@Test
	public void getSendsItsParametersAndAFailureReachesTheCallback() {
		List<String> got = new ArrayList<String>();
		// The parser records the response body as text, or null when it is given no stream.
		RequestHttp.ResponseParser keep = is -> got.add(is == null ? null : RequestHttp.convertToString(is));
		// The values and names arrays run in parallel: catId=32 and output=json.
		new RequestHttp("http://www.spotguide.example/android/tag.orz", new String[] { "32", "json" },
				new String[] { "catId", "output" }, false, keep).request();
		assertTrue(got.get(0), got.get(0).startsWith("{\"tags\":[{\"id\":"));
		// With an unknown host, request() still calls the parser exactly once, with null.
		new RequestHttp("http://unknown.example/android/tag.orz", null, null, false, keep).request();
		assertEquals(2, got.size());
		assertNull(got.get(1));
	}
}
