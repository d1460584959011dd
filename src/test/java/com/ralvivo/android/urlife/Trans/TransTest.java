/*
 * Drives the trans tab end to end under Robolectric. open goes through the home screen's button
 * and urLifeTabHost's intent, as a user would, and openLoaded then waits for the stop markers. The
 * tests inspect the map, the nearby-bus list, the XML parser, the arrivals splitter and double-tap
 * zoom. tabTrans keeps its pages, window, flags and loaded stops in static fields, so reset clears
 * them before each open and after each test. Background work is awaited with Phone.waitFor on the
 * main looper.
 */
package com.ralvivo.android.urlife.Trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.join.tabJoin;
import com.ralvivo.android.urlife.urLife;
import com.ralvivo.android.urlife.urLifeTabHost;
import com.ralvivo.android.urlife.util.dataTransfer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransTest {

	/** Home's trans button, then the trans tab from urLifeTabHost's intent; the phone is at lat, lng. */
	public static tabTrans open(double lat, double lng) {
		// Clearing first matters because nearbyBuses calls open twice, and the second tab would
		// otherwise pick up the first tab's views and stops.
		reset();
		Phone.setUp(lat, lng);
		urLife home = Robolectric.buildActivity(urLife.class).setup().get();
		home.findViewById(R.id.ib_mainTrans).performClick();
		// Kept so busMap can start the tabs again from the same intent after the network drops.
		toTabs = shadowOf(home).getNextStartedActivity();
		return (tabTrans) Phone.startTab(toTabs);
	}

	static Intent toTabs;

	static tabTrans openLoaded(double lat, double lng) {
		tabTrans t = open(lat, lng);
		// Overlay 0 holds the stop markers. Its item 0 is the user and each stop adds one, hence
		// the busStops.size() + 1 in the wait below.
		ItemOverlay markers = (ItemOverlay) ((MapView) t.findViewById(R.id.gMapView)).getOverlays().get(0);
		// The request's thread stores the stops, then adds their markers.
		assertTrue(Phone.waitFor(() -> tabTrans.busStops != null && markers.size() == tabTrans.busStops.size() + 1, 20000));
		return t;
	}

	@After
	public void after() {
		reset();
	}

	public static void reset() {
		tabTrans.busStops = null;
		tabTrans.tabTransView = tabTrans.transBusView = null;
		tabTrans.window = null;
		tabTrans.isTransBus = tabTrans.isTabTrans = false;
	}

	static View content(Activity a) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * A down and an up at the same point, 50 ms apart, make one tap; x and y are relative to v.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A zero timeout still idles the main looper once, so work posted by the button's handler
		// has run before the test goes on.
		Phone.waitFor(() -> true, 0);
	}

	/** The map, its stop markers and balloon, the menu, and the offline page. */
	@Test
	public void busMap() {
		tabTrans t = openLoaded(Phone.LAT, Phone.LNG);
		MapView map = (MapView) t.findViewById(R.id.gMapView);
		GeoPoint here = new GeoPoint((int) (Phone.LAT * 1E6), (int) (Phone.LNG * 1E6));
		assertEquals(here, map.getMapCenter());
		ItemOverlay markers = (ItemOverlay) map.getOverlays().get(0);
		assertEquals(4, markers.size()); // the user and the three stops within 200 m
		OverlayItem stop = null;
		for (int i = 1; i < markers.size(); i++) {
			if ("忠孝復興".equals(markers.getItem(i).getSnippet())) {
				stop = markers.getItem(i);
			}
		}
		Point p = map.getProjection().toPixels(stop.getPoint(), null);
		// Taps 5 px above the stop's projected point; the balloon it opens is the map's last
		// child.
		tap(map, p.x, p.y - 5);
		String balloon = Phone.screenText(map.getChildAt(map.getChildCount() - 1));
		// Each route appears as its name plus 線, one per line, followed by the stop name. 忠孝新幹線線
		// shows the suffix is added even when the name already ends in 線.
		assertTrue(balloon, balloon.contains("232線\n262線\n忠孝新幹線線") && balloon.contains("忠孝復興"));
		// Opening the balloon moves the center away from the user, which lets the menuMyLocation
		// step below prove it recentres.
		assertTrue(!here.equals(map.getMapCenter()));
		markers.showIconInfo(new OverlayItem(here, "x", "")); // no marker of its own: the default one

		shadowOf(t).clickMenuItem(tabTrans.menuMyLocation);
		assertEquals(here, map.getMapCenter());
		shadowOf(t).clickMenuItem(tabTrans.menuMapTypes);
		// Item 1 of the map-type list is satellite, and it takes effect only after OK.
		shadowOf(latestDialog()).clickOnItem(1);
		ok(latestDialog());
		assertTrue(map.isSatellite());
		shadowOf(t).clickMenuItem(tabTrans.menuSearch);
		((EditText) shadowOf(latestDialog()).getView()).setText(" 板橋 ");
		ok(latestDialog());
		Intent search = shadowOf(t).getNextStartedActivity();
		assertEquals("com.google.android.maps.MapsActivity", search.getComponent().getClassName());
		assertEquals("http://maps.google.com/maps/geo?q='板橋'&h1=tw", search.getDataString());
		shadowOf(t).clickMenuItem(tabTrans.menuRouting);
		Intent routing = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, routing.getAction());
		assertEquals("com.google.android.apps.maps", routing.getComponent().getPackageName());
		// The start address is the phone's fix, written with Java's default double-to-text
		// conversion.
		assertTrue(routing.getDataString().contains("saddr=" + Phone.LAT + "," + Phone.LNG));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Both types are marked available but DISCONNECTED; the restarted tab below still
			// shows its offline page.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		// Dropping the statics makes the restart build its page from scratch instead of reusing
		// the loaded map.
		reset();
		Activity offline = Phone.startTab(toTabs); // the network dropped after home opened the tabs
		assertEquals("請檢查您的網路連線狀況", ((TextView) content(offline)).getText().toString());
		assertNull(offline.findViewById(R.id.gMapView));
		// Neither menu action may throw or replace the offline text when there is no MapView.
		shadowOf(offline).clickMenuItem(tabTrans.menuMyLocation); // no map to move, and no crash
		shadowOf(offline).clickMenuItem(tabTrans.menuMapTypes);
		shadowOf(latestDialog()).clickOnItem(0);
		ok(latestDialog());
		assertEquals("請檢查您的網路連線狀況", ((TextView) content(offline)).getText().toString());
	}

	/** The buses arriving near the user, back to the map, tabJoin's choices, no data. */
	@Test
	public void nearbyBuses() {
		tabTrans t = openLoaded(Phone.LAT, Phone.LNG);
		View mapPage = content(t);
		t.findViewById(R.id.ib_bus).performClick();
		// ib_bus fetches arrivals in the background. transBusView is set only once rows arrive, so
		// this wait also covers the network reply.
		assertTrue(Phone.waitFor(() -> tabTrans.transBusView != null, 20000));
		assertSame(tabTrans.transBusView, content(t));
		ListView lv = (ListView) ((ViewGroup) tabTrans.transBusView).getChildAt(0);
		assertEquals(12, lv.getAdapter().getCount()); // the stand-in's rows for the three stops within 300 m
		Map<?, ?> first = (Map<?, ?>) lv.getAdapter().getItem(0); // 262 towards its last stop at the nearest stop
		assertEquals("262", first.get("ItembBusName"));
		assertEquals("忠孝復興(復興)", first.get("ItemBusStopName"));
		assertEquals(R.drawable.ui_device8_icon_01_go, first.get("ItembBusDirectionImage"));
		assertTrue(Integer.parseInt((String) first.get("ItemeBusEstTime")) > 0);
		// Distance is shown in kilometres with one decimal: about 80 m gives 0.1 here and about
		// 184 m gives 0.2 in row 11.
		assertEquals("0.1", first.get("ItemeBusDistance")); // about 80 m
		Map<?, ?> back = (Map<?, ?>) lv.getAdapter().getItem(1); // 262 in direction 2
		assertEquals(R.drawable.ui_device8_icon_02_back, back.get("ItembBusDirectionImage"));
		Map<?, ?> last = (Map<?, ?>) lv.getAdapter().getItem(11); // 232 at 大安路口, about 184 m
		assertEquals("大安路口", last.get("ItemBusStopName"));
		assertEquals("0.2", last.get("ItemeBusDistance"));
		String shown = Phone.screenText(lv);
		// Cells show the direction icon first, named by its id because it has no text, then the
		// bus and the stop.
		assertTrue(shown, shown.startsWith("ImageView ItembBusDirectionImage\nTextView: 262\nTextView: 忠孝復興(復興)\n"));

		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the bus list brings back the same map view object rather than finishing the tab.
		assertSame(mapPage, content(t));
		assertTrue(!t.isFinishing());

		tabJoin join = Robolectric.buildActivity(tabJoin.class, urLifeTabHost.iJoin).setup().get();
		// Choice 2 switches to tab index 3 and shows the static transBusView built above; choice 1
		// then restores the map page.
		join.onClick(null, 2); // the "bus" choice
		assertSame(tabTrans.transBusView, content(t));
		assertEquals(3, urLifeTabHost.tabHost.getCurrentTab());
		join.onClick(null, 1); // the "map" choice
		assertSame(mapPage, content(t));

		// openLoaded still succeeds here, because its wait needs only the user's marker plus
		// however many stops came back.
		tabTrans far = openLoaded(24.1750, 120.6460); // Taichung: no stop within 300 m
		far.findViewById(R.id.ib_bus).performClick();
		String none = far.getString(R.string.no_bus_data);
		assertTrue(Phone.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()), 20000));
		// With no rows, only a toast appears and transBusView stays null, so the map page is not
		// replaced.
		assertNull(tabTrans.transBusView);
	}

	/** The bus-stop source's XML: stops, their routes, and what a broken answer leaves. */
	@Test
	public void busStopXml() {
		tabTrans t = openLoaded(Phone.LAT, Phone.LNG);
		ItemOverlay markers = (ItemOverlay) ((MapView) t.findViewById(R.id.gMapView)).getOverlays().get(0);
		String stop = "<result>\n <lat>25.05</lat><sid>A1</sid><type>B</type><name>甲站</name><lng>121.55</lng>"
				+ "\n <routes>\n  <id>9307</id><na>307</na></routes><routes><id>91</id><na>1</na></routes></result>";
		// Called directly on the test thread. It replaces busStops and appends one marker per stop
		// to the overlay that already exists.
		t.parseInputStream(xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results>"
				+ "<result><sid>A2</sid><name/></result>\n" + stop + "</results>"));
		assertEquals(2, tabTrans.busStops.size()); // white space and an empty name end no reading
		assertEquals("", tabTrans.busStops.get(0).getName());
		BSInfo a = tabTrans.busStops.get(1);
		assertEquals(Arrays.asList("A1", "甲站", 25.05, 121.55, "9307", "1"),
				Arrays.asList(a.getSid(), a.getName(), a.getLat(), a.getLng(), a.getRoutes().get(0).getId(),
						a.getRoutes().get(1).getNa()));
		OverlayItem m = markers.getItem(markers.size() - 1);
		// The title joins each route's na plus 線 with newlines, and the point is the coordinates
		// times 1e6.
		assertEquals("307線\n1線", m.getTitle());
		assertEquals("甲站", m.getSnippet());
		assertEquals(new GeoPoint(25050000, 121550000), m.getPoint());

		int before = markers.size();
		// Truncated XML leaves busStops null and adds no markers, so a broken answer does not
		// leave half a list behind.
		t.parseInputStream(xml("<results><result><sid>"));
		assertNull(tabTrans.busStops);
		assertEquals(before, markers.size());
	}

	static ByteArrayInputStream xml(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The arrivals text: head and tail dropped, rows split by _| and fields by _, . */
	@Test
	public void busFormatSplitting() throws Exception {
		String[] body = new String[1];
		// Port 0 lets the system pick a free loopback port. The handler sends whatever body[0]
		// holds when a request arrives, so the test can change the reply between calls.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/quickLink";
			// The head up to the first _| and the trailing _|END are dropped. The rest splits at
			// _| into two rows and each row at _, into fields, so rows may differ in length, here
			// 8 and 2.
			body[0] = "OK_,2_|307_,甲站_,9307_,2_,5_,A1_,121.55_,25.05_|1_,乙站_|END";
			ArrayList<String[]> rows = new dataTransfer.getBUSFormat(url, 0).call();
			assertEquals(2, rows.size());
			assertEquals(Arrays.asList("307", "甲站", "9307", "2", "5", "A1", "121.55", "25.05"), Arrays.asList(rows.get(0)));
			assertEquals(Arrays.asList("1", "乙站"), Arrays.asList(rows.get(1)));
			body[0] = "OK_,0_|END";
			assertEquals(0, new dataTransfer.getBUSFormat(url, 0).call().size());
		} finally {
			server.stop(0);
		}
	}

	/** Two presses within 300 ms zoom in one level around the tapped place; none past the top level. */
	@Test
	public void markerDoubleTapZoom() throws Exception {
		tabTrans t = openLoaded(Phone.LAT, Phone.LNG);
		MapView map = (MapView) t.findViewById(R.id.gMapView);
		int x = 40, y = 60; // no marker there
		// Read before any zoom, so the check after zooming can confirm the tapped place stayed
		// under the finger.
		GeoPoint place = map.getProjection().fromPixels(x, y);
		tap(map, x, y);
		// 350 ms is past the 300 ms window, so these two taps stay single and the level remains
		// 18.
		Thread.sleep(350);
		tap(map, x, y);
		assertEquals(18, map.getZoomLevel()); // two single taps
		// Within 300 ms of the previous tap, so the pair counts as a double press and zooms to 19.
		tap(map, x, y);
		assertEquals(19, map.getZoomLevel());
		Point at = map.getProjection().toPixels(place, null);
		assertTrue(at.toString(), Math.abs(at.x - x) <= 1 && Math.abs(at.y - y) <= 1);
		// Each tap within 300 ms of the one before zooms again, so these two raise 19 to 21
		// instead of pairing up.
		tap(map, x, y);
		tap(map, x, y);
		assertEquals(21, map.getZoomLevel()); // the top level
		// At the top level a further double press keeps 21 and shows the zoom_scale_max toast.
		tap(map, x, y);
		assertEquals(21, map.getZoomLevel());
		assertEquals(t.getString(R.string.zoom_scale_max), ShadowToast.getTextOfLatestToast());
	}
}
