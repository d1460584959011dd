package com.ralvivo.android.urlife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The phone's part that Robolectric leaves to the caller: an address book, a location fix,
 * starting the current tab's activity (Robolectric's TabHost starts none), waiting for
 * background work, and reading or photographing what the screen shows.
 */
public class Phone {

	/** A point in Taipei, inside the app's Taiwan box. */
	public static final double LAT = 25.0418, LNG = 121.5438;

	/** The phone's address book (authority "contacts"): two e-mail entries. */
	public static class AddressBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : new Object[][] { { "amy@mail.example", "Amy" }, { "bob@mail.example", null } }) {
				c.addRow(projection.length == 2 ? row : new Object[] { row[0] });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Registers the address book and gives the phone a network and GPS fix at lat, lng. */
	public static void setUp(double lat, double lng) {
		Robolectric.setupContentProvider(AddressBook.class, "contacts");
		for (String p : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			fix(p, lat, lng);
		}
	}

	/** Enables the provider and makes lat, lng its last known location (lat null: no fix). */
	public static void fix(String provider, Double lat, Double lng) {
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(provider, true);
		Location l = null;
		if (lat != null) {
			l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
		}
		lm.setLastKnownLocation(provider, l);
	}

	/** Turns the phone's network off: mobile and Wi-Fi disconnected, no active network. */
	public static void networkOff() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(null); // also forgets every network type
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
					false, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** Starts urLifeTabHost from the intent the home screen sent, then its current tab. */
	public static Activity startTab(Intent toTabHost) {
		Robolectric.buildActivity(urLifeTabHost.class, toTabHost).setup();
		Intent[] tabs = { urLifeTabHost.iSpot, urLifeTabHost.iJoin, urLifeTabHost.iCal, urLifeTabHost.iTrans };
		Intent child = tabs[urLifeTabHost.tabHost.getCurrentTab()];
		return Robolectric.buildActivity(classOf(child), child).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent i) {
		try {
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until done holds (background tasks post their results there). */
	public static boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The texts on screen and the ids of the shown views without text, one per line. */
	public static String screenText(View v) {
		StringBuilder b = new StringBuilder();
		describe(v, b);
		return b.toString();
	}

	private static void describe(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
		} else if (!(v instanceof ViewGroup) && v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
			b.append(v.getClass().getSimpleName()).append(" ")
					.append(v.getResources().getResourceEntryName(v.getId())).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, String file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
