/*
 * Robolectric tests that drive the spot tab the way a person would and check what it shows and
 * what the server ends up holding. Helpers open the tab through urLifeTabHost, click views, expand
 * list groups, type into fields and back out, and most of them call settle() so the next assertion
 * sees data loaded by the tab's latest AsyncTask, tabSpot.sat. tabSpot, SpotARItem and urLife keep
 * their screen, login and flag state in static fields, so reset() runs before and after every test
 * to wait out running work and clear that state. Some tests also post straight to SERVER to seed
 * favourites or read back a created event.
 */
package com.ralvivo.android.urlife.spot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.urLife;
import com.ralvivo.android.urlife.urLifeTabHost;
import com.ralvivo.android.urlife.util.Login;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The spot tab, started from urLifeTabHost's spot intent, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TabSpotTest {
	/**
	 * Base address used only by post(), which seeds favourites and reads created events back
	 * without going through the app.
	 */
	static final String SERVER = "http://www.spotguide.example/";

	/**
	 * Runs both before and after each test: it polls for up to 15 seconds until no AsyncTask pool
	 * thread is active and the main looper is idle, and fails the test if that never happens.
	 */
	@Before
	@After
	public void reset() {
		// Tasks a test leaves running (e.g. a detail page's ad banner) end in it, not in the next test.
		assertTrue(Phone.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
				&& shadowOf(Looper.getMainLooper()).isIdle(), 15000));
		// These fields are static on tabSpot, so they outlive each activity; left set, the next
		// test would start on an old flipper, wait on an old task in settle(), or already be
		// logged in.
		tabSpot.flipper = null;
		tabSpot.sat = null;
		tabSpot.isLogin = false;
		tabSpot.userId = tabSpot.userName = tabSpot.account = tabSpot.password = null;
		tabSpot.isMyFavoriteView = tabSpot.isMyFavoriteDetailView = tabSpot.isFromFavorite = false;
		tabSpot.isJoinMakeFromFavorite = tabSpot.isJoinEventConfirmFromFavorite = false;
		tabSpot.isJoinEventMake = tabSpot.isJoinEventMakeConfirm = false;
		// SpotARItem keeps its dialog and flag statically as well; resetting them lets the AR
		// test's repeated label taps start from the same state every run.
		SpotARItem.isShowOne = true;
		SpotARItem.dialog = null;
		// Cleared so each test that needs an account goes through the Login screen again.
		urLife.loginClient = null;
	}

	// ---- how a person drives the tab ----

	static tabSpot open() {
		// Every test starts from the same fixed position, so near-spot order and AR bearings come
		// out the same each run; tabID 0 selects the spot tab in urLifeTabHost.
		Phone.setUp(Phone.LAT, Phone.LNG);
		return (tabSpot) Phone.startTab(new Intent(RuntimeEnvironment.getApplication(), urLifeTabHost.class).putExtra("tabID", 0));
	}

	/**
	 * Clicking alone only starts the tab's work; settle() makes the caller wait for the task the
	 * click started before it asserts.
	 */
	static void press(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	/** Waits for the tab's latest task to finish. */
	static void settle() {
		// Does nothing until some task has run; otherwise it polls up to 15 seconds for FINISHED.
		// Only the task currently held in sat is watched.
		if (tabSpot.sat != null) {
			assertTrue(Phone.waitFor(() -> tabSpot.sat.getStatus() == AsyncTask.Status.FINISHED, 15000));
		}
	}

	/**
	 * Clicks a child row the way a finger would: expand the group, turn (group, child) into a flat
	 * list position, scroll it into view, then click the on-screen view at that position.
	 */
	static void child(Activity a, int list, int group, int child) {
		ExpandableListView el = a.findViewById(list);
		el.expandGroup(group);
		// The flat position counts group headers and children of expanded groups, so child 5 of
		// group 7 is not simply index 5.
		int flat = el.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		el.setSelection(flat);
		// Lets the list lay out after setSelection, so the wanted row exists as a child view.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt indexes only the visible rows: with flat 12 and first visible position 10,
		// the row clicked is child 2.
		el.performItemClick(el.getChildAt(flat - el.getFirstVisiblePosition()), flat, 0);
		settle();
	}

	static ListView list(Activity a) {
		return a.findViewById(R.id.spot_lookfor_list_lv);
	}

	/**
	 * Rows are live mutable maps from the adapter; tests put() into them to change what the detail
	 * page reads when it is opened next.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, String> row(ListView lv, int i) {
		return (Map<String, String>) lv.getItemAtPosition(i);
	}

	static void open(ListView lv, int i) {
		// A null view is enough for the list's item listener; unlike press(), this does not
		// settle().
		lv.performItemClick(null, i, 0);
	}

	/** The near spots of the first tag (小吃) of the first category. */
	static tabSpot nearList() {
		// The shared starting point for tests that need a filled spot list: index, near spots,
		// first tag of the first group.
		tabSpot t = open();
		press(t, R.id.spotIndexIVNearSpot);
		child(t, R.id.spot_expendablelist, 0, 0);
		return t;
	}

	static void search(tabSpot t, String word) {
		((EditText) t.findViewById(R.id.spot_expendablelist_search_input)).setText(word);
		press(t, R.id.spot_expendablelist_search_button);
	}

	/**
	 * Sends only ACTION_DOWN and returns whether the activity consumed it; false is how the tests
	 * see that back at the index screen leaves the tab.
	 */
	static boolean back(Activity a) {
		return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * isShown() is false if the view or any ancestor is hidden, so a screen held inside a flipper
	 * counts only while it is the displayed one.
	 */
	static boolean shows(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	static String screen(Activity a) {
		// Phone.screenText renders the view tree as lines such as "TextView: <text>\n", which the
		// tests search for.
		return Phone.screenText(a.getWindow().getDecorView());
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Finds the field under the given root, so the same helper works for the activity, a single
	 * inflated row and a dialog.
	 */
	static void type(View parent, int id, String s) {
		((EditText) parent.findViewById(id)).setText(s);
	}

	static void type(Activity a, int id, String s) {
		type(a.getWindow().getDecorView(), id, s);
	}

	/**
	 * A dialog has its own window, so its fields can't be found from the activity's decor view.
	 */
	static void type(Dialog d, int id, String s) {
		type(d.getWindow().getDecorView(), id, s);
	}

	/** Logs in as amy on the Login screen the tab started, and hands its result back. */
	static void login(tabSpot t) {
		// The tab starts Login for a result; the test plays Login itself, then hands its result
		// code and intent back through receiveResult, which is what makes the tab carry on with
		// the action that needed the login.
		Intent sent = shadowOf(t).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), sent.getComponent().getClassName());
		// setup() runs create, start and resume, so Login's views exist before typing into them.
		Login l = Robolectric.buildActivity(Login.class, sent).setup().get();
		type(l, R.id.account, "amy");
		type(l, R.id.password, "amy123");
		l.findViewById(R.id.login).performClick();
		// Login finishes only after its own login request answers, hence the wait before its
		// result is read.
		assertTrue(Phone.waitFor(l::isFinishing, 15000));
		shadowOf(t).receiveResult(sent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		settle();
	}

	static AlertDialog dialog() {
		// ProgressDialog is an AlertDialog too, so without the instanceof check a loading spinner
		// would be taken for the dialog being waited on.
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog msnLogin() {
		// Keeps the last showing dialog that holds the account field and returns null when none is
		// showing; callers look it up again each time because a new dialog can replace it.
		Dialog d = null;
		for (Dialog x : ShadowDialog.getShownDialogs()) {
			if (x.isShowing() && x.findViewById(R.id.msn_input_account) != null) {
				d = x;
			}
		}
		return (AlertDialog) d;
	}

	static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's listener may post work to the main looper; idling runs it before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void scrollToEnd(ListView lv) {
		// Scrolling to the last row is what makes the list ask for its next page; idleFor lets the
		// smooth scroll run its 3 seconds of frames before settle() waits on the load.
		lv.smoothScrollToPosition(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	static String post(String url, String form) throws Exception {
		// A plain form POST sent outside the app. getInputStream throws on an error status, so a
		// failed call fails the test instead of returning a page.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	/**
	 * Turns the list's distance text back into metres: "1.2k" gives 1200.0 and "999.0" gives
	 * 999.0.
	 */
	static double metres(String distanceText) {
		return distanceText.endsWith("k") ? 1000 * Double.parseDouble(distanceText.replace("k", "")) : Double.parseDouble(distanceText);
	}

	// ---- near spots ----

	@Test
	public void nearSpotsShowTheTagsThenTheNearestSpotsPageByPage() {
		tabSpot t = open();
		press(t, R.id.spotIndexIVNearSpot);
		ExpandableListAdapter a = ((ExpandableListView) t.findViewById(R.id.spot_expendablelist)).getExpandableListAdapter();
		// 5 tag groups; group 0 has 3 tags and group 4 has 2.
		assertEquals(5, a.getGroupCount());
		assertEquals(3, a.getChildrenCount(0));
		assertEquals(2, a.getChildrenCount(4));
		((ExpandableListView) t.findViewById(R.id.spot_expendablelist)).expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Group and tag names appear only once group 0 is expanded and laid out, hence the idle
		// before reading the screen.
		assertTrue(screen(t), screen(t).contains("餐飲美食\n") && screen(t).contains("小吃\n") && screen(t).contains("火鍋\n"));

		child(t, R.id.spot_expendablelist, 0, 0);
		ListView lv = list(t);
		int firstPage = lv.getCount();
		// More than 10 rows proves a full first page came back, so there is a later page for
		// scrolling to fetch.
		assertTrue(firstPage > 10);
		// Each row shows the title with its address on the next line.
		assertTrue(screen(t).contains(row(lv, 0).get("ItemTitle") + "\n" + "TextView: " + row(lv, 0).get("ItemTextAddress")));
		for (int i = 1; i < firstPage; i++) {
			// Rows must come nearest first; comparing parsed metres keeps "999.0" before "1.2k".
			assertTrue(metres(row(lv, i - 1).get("ItemTextDistance")) <= metres(row(lv, i).get("ItemTextDistance")));
		}
		scrollToEnd(lv);
		assertTrue(lv.getCount() > firstPage);
		int all = lv.getCount();
		// A second scroll to the end must fetch nothing more and say so in a toast.
		scrollToEnd(lv);
		assertEquals(all, lv.getCount());
		assertEquals(text(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
	}

	// ---- keyword search ----

	@Test
	public void searchListsTheMatchingSpotsNearbyOrInTheChosenAreaOrSaysThereAreNone() {
		tabSpot t = open();
		press(t, R.id.spotIndexIVNearSpot);
		search(t, "夜市");
		// Searched before choosing any tag, the query matches one near spot.
		assertEquals("遼寧街夜市", row(list(t), 0).get("ItemTitle"));
		assertEquals(1, list(t).getCount());
		t.findViewById(R.id.showWorldByAR).performClick(); // AR from a search before any tag was opened
		spotAR a = Robolectric.buildActivity(spotAR.class, shadowOf(t).getNextStartedActivity()).setup().get();
		// As in the AR test, the overlay holds the user's own position plus one marker per listed
		// row, so one result gives 2.
		assertEquals(2, ((ItemizedOverlay<?>) ((MapView) a.findViewById(R.id.gMapViewForSpotAR)).getOverlays().get(0)).size());
		back(t);
		// Two backs take the tab from the AR launch back to the index.
		back(t);

		press(t, R.id.spotIndexIVAllSpot);
		child(t, R.id.spot_expendablelist_all, 7, 5); // 臺中市 西屯區
		search(t, "夜市");
		// After an area is chosen, the same word finds the spot of that area instead.
		assertEquals("逢甲夜市", row(list(t), 0).get("ItemTitle"));
		assertEquals(1, list(t).getCount());
		back(t);
		// A word with no match empties the list and shows a toast instead of leaving old rows.
		search(t, "沒有這家店");
		assertEquals(0, list(t).getCount());
		assertEquals(text(R.string.search_with_no_any_relation), ShadowToast.getTextOfLatestToast());
	}

	// ---- all spots ----

	@Test
	public void allSpotsListTheCitiesAndAreasThenTheSpotsOfAnArea() {
		tabSpot t = open();
		press(t, R.id.spotIndexIVAllSpot);
		ExpandableListAdapter a = ((ExpandableListView) t.findViewById(R.id.spot_expendablelist_all)).getExpandableListAdapter();
		// 25 city groups; the first has 12 areas.
		assertEquals(25, a.getGroupCount());
		assertEquals(12, a.getChildrenCount(0));
		assertTrue(screen(t).contains("臺北市\n") && screen(t).contains("臺中市\n"));

		child(t, R.id.spot_expendablelist_all, 16, 4); // 臺南市 安平區
		// Choosing an area opens the same tag list the near-spot path uses.
		assertTrue(shows(t, R.id.spot_expendablelist));
		child(t, R.id.spot_expendablelist, 1, 1); // 旅遊休閒 古蹟
		// Within that area the chosen tag matches exactly one spot.
		assertEquals(1, list(t).getCount());
		assertTrue(screen(t).contains("安平古堡\n"));
	}

	// ---- spot detail ----

	@Test
	public void detailShowsTheSpotItsMapAndAdAndDialsItsPhone() {
		tabSpot t = nearList();
		ListView lv = list(t);
		Map<String, String> s = row(lv, 1);
		open(lv, 1);
		String shown = screen(t);
		// The detail page shows whole metres with an "m" suffix, while the list row holds the
		// float text.
		int metres = (int) metres(s.get("ItemTextDistance"));
		for (String v : new String[] { s.get("ItemTitle"), s.get("ItemTextAddress"), s.get("ItemTelephone"), metres + "m" }) {
			assertTrue(shown, shown.contains("TextView: " + v + "\n"));
		}
		MapView map = t.findViewById(R.id.gMapViewForSpotDetail);
		// GeoPoint takes microdegrees, truncated: a latitude of 25.0330 becomes 25033000.
		GeoPoint at = new GeoPoint((int) (Double.parseDouble(s.get("ItemLatitude")) * 1E6),
				(int) (Double.parseDouble(s.get("ItemLongitude")) * 1E6));
		assertEquals(at, map.getMapCenter());
		assertEquals(at, ((ItemizedOverlay<?>) map.getOverlays().get(0)).getItem(0).getPoint());
		ImageView ad = t.findViewById(R.id.ad_banner);
		assertTrue(Phone.waitFor(() -> ad.getDrawable() != null, 15000));
		// Waits for the banner to load; reset() waits for any task still running it.
		assertEquals(300, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());

		t.findViewById(R.id.DetailPhone).performClick();
		Intent dial = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + s.get("ItemTelephone"), dial.getDataString());

		back(t);
		// The detail page reads the phone number from this row map, so a number like "02" makes
		// the phone button show a message instead of starting the dialer.
		row(lv, 2).put("ItemTelephone", "02");
		open(lv, 2);
		t.findViewById(R.id.DetailPhone).performClick();
		assertNull(shadowOf(t).getNextStartedActivity());
		assertEquals("本店家尚未提供電話號碼。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// ---- add to favourites ----

	@Test
	public void addingAFavouriteAsksForLoginThenToastsTheServersAnswer() {
		tabSpot t = nearList();
		open(list(t), 0);
		t.findViewById(R.id.DetailFavorite).performClick();
		login(t);
		String first = ShadowToast.getTextOfLatestToast();
		// The server keeps favourites between runs, so the first add may answer either success or
		// already added.
		assertTrue(first, first.equals(text(R.string.add_to_my_favorite_true)) || first.equals(text(R.string.add_to_my_favorite_in_the_pass)));
		press(t, R.id.DetailFavorite);
		assertEquals(text(R.string.add_to_my_favorite_in_the_pass), ShadowToast.getTextOfLatestToast());
		// Changes only the row the detail page reads its id from.
		row(list(t), 0).put("ItemID", "0"); // a spot the server no longer knows
		press(t, R.id.DetailFavorite);
		assertEquals(text(R.string.add_to_my_favorite_false), ShadowToast.getTextOfLatestToast());
	}

	// ---- my favourites ----

	@Test
	public void myFavouritesPageForwardAndBackOpenOneAndRemoveIt() throws Exception {
		// Sixteen favourites for user 1001, so the first page fills with 15 and a second page
		// exists.
		for (int id = 6001; id <= 6016; id++) {
			post(SERVER + "android/collectPmsPoi.orz", "userId=1001&poiTags=&asppoiId=" + id);
		}
		tabSpot t = nearList();
		open(list(t), 0); // a spot seen before must not be added by the favourites' login
		back(t);
		back(t);
		back(t);
		t.findViewById(R.id.my_favorite_block).performClick();
		login(t);
		ListView fl = t.findViewById(R.id.cal_my_favorite_main_list);
		assertEquals(15, fl.getCount());
		Object top = fl.getItemAtPosition(0);
		// Paging back is disabled on the first page.
		assertFalse(t.findViewById(R.id.forward_page).isEnabled());
		press(t, R.id.next_page);
		fl = t.findViewById(R.id.cal_my_favorite_main_list);
		assertTrue(fl.getCount() > 0);
		assertNotEquals(top, fl.getItemAtPosition(0));
		assertTrue(t.findViewById(R.id.forward_page).isEnabled());
		press(t, R.id.next_page);
		// The third page is empty and toasts; the list shown there has no rows.
		assertEquals(0, ((ListView) t.findViewById(R.id.cal_my_favorite_main_list)).getCount());
		assertEquals(text(R.string.no_more_data), ShadowToast.getTextOfLatestToast());
		List<Runnable> held = new ArrayList<>();
		// Held tasks don't run until released, so both presses below are made while the first load
		// is still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the first page is slow to come
		t.findViewById(R.id.forward_page).performClick();
		// Cancels the load's progress dialog, which would otherwise block the second press.
		ShadowDialog.getLatestDialog().cancel();
		t.findViewById(R.id.forward_page).performClick(); // pressed again meanwhile
		// Restores the normal executor before the held tasks are released.
		ShadowPausedAsyncTask.reset();
		// The held tasks run on another thread as the pool would, then idling the main looper
		// delivers their results; whatever order they finish in, the list must end on the first
		// page with paging back disabled.
		Thread slow = new Thread(() -> held.forEach(Runnable::run));
		slow.start();
		slow.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(t.findViewById(R.id.forward_page).isEnabled());
		fl = t.findViewById(R.id.cal_my_favorite_main_list);
		assertEquals(top, fl.getItemAtPosition(0));

		int pick = 0;
		// Looks for the first row whose name starts with the seeded prefix.
		while (!String.valueOf(fl.getItemAtPosition(pick)).startsWith("巷口小吃")) {
			pick++;
		}
		String name = (String) fl.getItemAtPosition(pick);
		open(fl, pick);
		assertTrue(screen(t).contains("TextView: " + name + "\n"));
		// Back from a favourite's detail page returns to the favourites list, not the index.
		assertTrue(back(t));
		assertTrue(shows(t, R.id.cal_my_favorite_main_list));
		open(fl, pick);
		// A detail page opened from favourites offers removal in place of adding.
		assertTrue(screen(t).contains("Button: " + text(R.string.remove_it_from_my_favorite) + "\n"));
		ListView before = fl;
		t.findViewById(R.id.DetailFavorite).performClick();
		assertTrue(Phone.waitFor(() -> { // the detail page holds no list; wait for the reloaded one
			View l = t.findViewById(R.id.cal_my_favorite_main_list);
			return l != null && l != before;
		}, 15000));
		assertTrue(ShadowToast.showedToast(text(R.string.remove_it_from_my_favorite_true)));
		fl = t.findViewById(R.id.cal_my_favorite_main_list);
		// The reloaded list no longer holds the removed spot's name.
		for (int i = 0; i < fl.getCount(); i++) {
			assertNotEquals(name, fl.getItemAtPosition(i));
		}
		assertTrue(back(t));
		assertTrue(shows(t, R.id.my_favorite_block));
	}

	// ---- make an event ----

	@Test
	public void makingAnEventInvitesFriendsAndEmailsAndCreatesItOnTheServer() throws Exception {
		tabSpot t = nearList();
		Map<String, String> spot = row(list(t), 0);
		open(list(t), 0);
		t.findViewById(R.id.DetailCheckIn).performClick();
		login(t);
		// The event form starts with the spot's title as its place.
		assertEquals(spot.get("ItemTitle"), ((EditText) t.findViewById(R.id.et_eventMake1)).getText().toString());

		Calendar day = Calendar.getInstance();
		// 200 days ahead keeps the date in the future on any run day.
		day.add(Calendar.DAY_OF_YEAR, 200);
		t.findViewById(R.id.et_eventMake2).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based, like Calendar's.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		ok(date);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 5);
		ok(time);
		// The field shows a one-based month, an unpadded hour and a two-digit minute, e.g. 9 and 5
		// become "9:05".
		String when = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH) + " 9:05";
		assertEquals(when, ((EditText) t.findViewById(R.id.et_eventMake2)).getText().toString());
		// A title that differs between runs, so the server read below finds this run's event among
		// older ones.
		String title = "聚餐" + System.nanoTime() % 1000000;
		type(t, R.id.et_eventMake3, title);
		// Back from the form returns to the detail page, and reopening the form keeps the typed
		// title.
		assertTrue(back(t));
		assertTrue(shows(t, R.id.DetailTitle));
		t.findViewById(R.id.DetailCheckIn).performClick();
		assertEquals(title, ((EditText) t.findViewById(R.id.et_eventMake3)).getText().toString());

		press(t, R.id.b_event_make_friends);
		AlertDialog d = dialog();
		// Choosing the first friend and confirming adds that friend to the invitations.
		assertEquals("阿博", d.getListView().getItemAtPosition(0));
		shadowOf(d.getListView()).performItemClick(0);
		ok(d);
		t.findViewById(R.id.b_event_make_contacts).performClick();
		d = dialog();
		assertEquals("bob@mail.example", d.getListView().getItemAtPosition(1));
		shadowOf(d.getListView()).performItemClick(1);
		ok(d);

		t.findViewById(R.id.b_event_make_msn).performClick();
		// The mail-contact login dialog is found again before each step because a new one may be
		// showing.
		type(msnLogin(), R.id.msn_input_account, "amy@hotmail.example");
		type(msnLogin(), R.id.msn_input_pwd, "wrong");
		msnLogin().findViewById(R.id.msn_input_checked).performClick();
		ok(msnLogin());
		// A wrong password only toasts; the account stays typed when the dialog is reopened.
		assertTrue(Phone.waitFor(() -> ShadowToast.showedToast(text(R.string.error_by_account_pwd)), 15000));
		t.findViewById(R.id.b_event_make_msn).performClick();
		assertEquals("amy@hotmail.example", ((EditText) msnLogin().findViewById(R.id.msn_input_account)).getText().toString());
		type(msnLogin(), R.id.msn_input_pwd, "msn123");
		ok(msnLogin());
		// Waits until the loaded contact list has all 3 entries before choosing one.
		assertTrue(Phone.waitFor(() -> dialog().getListView() != null && dialog().getListView().getCount() == 3, 15000));
		d = dialog();
		assertEquals("yijun@mail.example", d.getListView().getItemAtPosition(2));
		shadowOf(d.getListView()).performItemClick(2);
		ok(d);

		LinearLayout rows = t.findViewById(R.id.add_friend_list_block);
		// Five rows are added, each typed into the newest one.
		String[] typed = { "typed@mail.example", "@mail.example", "wrong", "", "extra@mail.example" };
		for (String e : typed) {
			t.findViewById(R.id.b_event_make_add_friends).performClick();
			type(rows.getChildAt(rows.getChildCount() - 1), R.id.invite_account, e);
		}
		rows.getChildAt(4).findViewById(R.id.remove_invited_from_list).performClick();
		// Removing the fifth row leaves four.
		assertEquals(4, rows.getChildCount());
		t.findViewById(R.id.b_event_make).performClick();
		// The invalid rows block the event; the toast is the error text followed by 2, and the
		// confirm fields still show what the form holds.
		assertEquals(text(R.string.email_type_error) + 2, ShadowToast.getTextOfLatestToast());
		// The typed address and the two picked contacts are joined with semicolons; the friend
		// appears separately in the confirm list.
		assertEquals("typed@mail.example;bob@mail.example;yijun@mail.example",
				((EditText) t.findViewById(R.id.et_eventMakeConfirm_invited_account_list)).getText().toString());
		assertEquals("阿博", ((Map<?, ?>) ((ListView) t.findViewById(R.id.lv_eventMakeConfirm)).getItemAtPosition(0)).get("NickName"));
		assertEquals(title + "\n" + spot.get("ItemTitle") + "\n" + when, ((EditText) t.findViewById(R.id.et_eventMakeConfirm1)).getText()
				+ "\n" + ((EditText) t.findViewById(R.id.et_eventMakeConfirm2)).getText() + "\n" + ((EditText) t.findViewById(R.id.et_eventMakeConfirm3)).getText());

		assertTrue(back(t));
		// The second removal hits what moved into index 1, so the two invalid rows go and the
		// typed address plus the empty row remain.
		rows.getChildAt(1).findViewById(R.id.remove_invited_from_list).performClick();
		rows.getChildAt(1).findViewById(R.id.remove_invited_from_list).performClick();
		t.findViewById(R.id.b_event_make).performClick();
		press(t, R.id.b_event_make_confirm);
		// Creating the event, inviting the friend and mailing the invitations each answer with
		// their own toast.
		for (String toast : new String[] { "已成功建立邀約", "已成功邀約朋友", "邀約郵件發送成功" }) {
			assertTrue(toast, ShadowToast.showedToast(toast));
		}
		assertTrue(shows(t, R.id.DetailTitle));

		// Reads the user's events straight from the server and keeps the one with this run's
		// title.
		JSONArray acts = new JSONObject(post(SERVER + "datekeeperAPI/activity/read", "userId=1001")).getJSONObject("data").getJSONArray("activities");
		JSONObject made = null;
		for (int i = 0; i < acts.length(); i++) {
			if (title.equals(acts.getJSONObject(i).getString("title"))) {
				made = acts.getJSONObject(i);
			}
		}
		assertNotNull(title, made);
		assertEquals(spot.get("ItemTitle"), made.getString("label"));
		assertEquals(spot.get("ItemTextAddress"), made.getString("address"));
		// The server stores the time with seconds and padded hours.
		assertTrue(made.getString("datetime").endsWith(" 09:05:00"));
		String invited = post(SERVER + "datekeeperAPI/invitation/read", "activityId=" + made.getInt("id"));
		// The friend is invited by quoted id and the addresses by mail.
		for (String who : new String[] { "\"1002\"", "typed@mail.example", "yijun@mail.example" }) {
			assertTrue(invited, invited.contains(who));
		}
	}

	// ---- AR view ----

	@Test
	public void arFromTheIndexAndFromAListShowsMapCompassAndLabelsByBearing() {
		tabSpot t = open();
		SensorManager sm = (SensorManager) t.getSystemService(Context.SENSOR_SERVICE);
		// A shadow orientation sensor is registered so tilt() can feed readings to the AR screen.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(orientation);

		t.findViewById(R.id.spotIndexIVAR).performClick();
		ActivityController<spotAR> c = Robolectric.buildActivity(spotAR.class, shadowOf(t).getNextStartedActivity()).setup();
		spotAR a = c.get();
		MapView map = a.findViewById(R.id.gMapViewForSpotAR);
		// Opened from the index, the map centres on the fixed position in microdegrees and shows
		// only the user's own marker.
		assertEquals(new GeoPoint((int) (Phone.LAT * 1e6), (int) (Phone.LNG * 1e6)), map.getMapCenter());
		assertEquals(1, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		assertTrue(((ViewGroup) a.findViewById(R.id.spot_ar_parent)).getChildAt(3) instanceof spotAR.Compass);
		a.surfaceCreated(a.sholder);
		a.surfaceCreated(a.sholder); // made again while the camera is held
		// The preview must still be running after the second surfaceCreated.
		assertTrue(shadowOf(a.camera).isPreviewing());
		tilt(sm, orientation, 0, 60);
		// Holding the phone up (roll 60) shows the camera labels; lying flat (roll 10) shows the
		// map.
		assertTrue(shows(a, R.id.spot_ar) && !shows(a, R.id.MapView_workspace));
		tilt(sm, orientation, 0, 10);
		assertTrue(shows(a, R.id.MapView_workspace) && !shows(a, R.id.spot_ar));
		c.pause();

		press(t, R.id.spotIndexIVNearSpot);
		child(t, R.id.spot_expendablelist, 0, 0);
		t.findViewById(R.id.showWorldByAR).performClick();
		a = Robolectric.buildActivity(spotAR.class, shadowOf(t).getNextStartedActivity()).setup().get();
		spotAR ar = a;
		// Label positions are ready only after the bearing task has placed them.
		assertTrue(Phone.waitFor(() -> ar.bearingTask.isDistanceXYReady, 15000));
		map = a.findViewById(R.id.gMapViewForSpotAR);
		assertEquals(1 + list(t).getCount(), ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		List<SpotARItem> labels = new ArrayList<>();
		ViewGroup workspace = a.findViewById(R.id.spot_ar);
		for (int i = 0; i < workspace.getChildCount(); i++) {
			if (workspace.getChildAt(i) instanceof SpotARItem) {
				labels.add((SpotARItem) workspace.getChildAt(i));
			}
		}
		// One label view per listed spot, in row order.
		assertEquals(list(t).getCount(), labels.size());
		int k = 0; // the label furthest round from north (遼寧街夜市, just west of it)
		for (int i = 0; i < labels.size(); i++) {
			k = rAngle(t, i) > rAngle(t, k) ? i : k;
		}
		// Facing 10 degrees past the label furthest round, so labels on both sides of north are in
		// play.
		float bearing = rAngle(t, k) + 10; // facing just past north
		// The reading's azimuth is sent 90 degrees below the bearing the labels are checked
		// against.
		tilt(sm, orientation, bearing - 90, 60);
		for (int i = 0; i < labels.size(); i++) {
			// Angular distance folded into 0 to 180: rAngle 355 against bearing 365 gives 10.
			// Labels within 15 degrees must show and those beyond 25 must hide; the band between
			// is left unchecked.
			float off = Math.abs(rAngle(t, i) - bearing) % 360;
			off = Math.min(off, 360 - off);
			if (off < 15 || off > 25) {
				assertEquals(row(list(t), i).get("ItemTitle"), off < 15, labels.get(i).getVisibility() == View.VISIBLE);
			}
		}
		labels.get(k).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// back on a dialog closes it without going through its buttons.
		first.onBackPressed(); // closed with the back key, the label opens its dialog again
		shadowOf(Looper.getMainLooper()).idle();
		labels.get(k).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The second tap must build a new dialog, not reuse the closed one.
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		String shown = Phone.screenText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
		Map<String, String> s = row(list(t), k);
		// The label dialog lists title, then address, then telephone.
		assertTrue(shown, shown.startsWith("TextView: " + s.get("ItemTitle") + "\nTextView: " + s.get("ItemTextAddress") + "\n"));
		assertTrue(shown, shown.contains("TextView: " + s.get("ItemTelephone") + "\n"));
		// Laying the phone flat again brings the map back.
		tilt(sm, orientation, bearing - 90, 0);
		assertTrue(shows(a, R.id.MapView_workspace));
	}

	static float rAngle(tabSpot t, int i) {
		// Each row carries its label's angle as text.
		return Float.parseFloat(row(list(t), i).get("rAngle"));
	}

	static void tilt(SensorManager sm, Sensor s, float azimuth, float roll) {
		// Orientation values are azimuth, pitch and roll; pitch stays 0 and idling lets the
		// listener's UI change land.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, new float[] { azimuth, 0, roll }).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSpotListOpensAgainInARecreatedTab() {
		// A second tabSpot built from the intent the first one received.
		ActivityController<tabSpot> c = Robolectric.buildActivity(tabSpot.class, open().getIntent()).setup();
		press(c.get(), R.id.spotIndexIVNearSpot);
		c.recreate(); // e.g. the phone turned
		// The static screen state survives recreation, so pressing near spots again must still
		// reach the tag list.
		press(c.get(), R.id.spotIndexIVNearSpot);
		assertTrue(shows(c.get(), R.id.spot_expendablelist));
	}

	// ---- back key ----

	@Test
	public void backKeyWalksBackThroughEverySpotScreen() {
		tabSpot t = nearList();
		open(list(t), 0);
		// Screens from the detail page back to the index, in the order back must reveal them.
		int[] near = { R.id.DetailTitle, R.id.spot_lookfor_list_lv, R.id.spot_expendablelist, R.id.spotIndexIVAR };
		for (int i = 1; i < near.length; i++) {
			assertTrue(shows(t, near[i - 1]));
			assertTrue(back(t));
		}
		assertTrue(shows(t, R.id.spotIndexIVAR));
		// At the index the key is not consumed, so it falls through to the tab host.
		assertFalse(back(t));

		press(t, R.id.spotIndexIVAllSpot);
		child(t, R.id.spot_expendablelist_all, 0, 4);
		child(t, R.id.spot_expendablelist, 0, 0);
		open(list(t), 0);
		int[] all = { R.id.DetailTitle, R.id.spot_lookfor_list_lv, R.id.spot_expendablelist, R.id.spot_expendablelist_all, R.id.spotIndexIVAR };
		for (int i = 1; i < all.length; i++) {
			assertTrue(shows(t, all[i - 1]));
			assertTrue(back(t));
			// Going back may start a reload, so each step waits before checking the next screen.
			settle();
		}
		assertTrue(shows(t, R.id.spotIndexIVAR));
	}

	// ---- rules ----

	@Test
	public void distanceTextIsMetresOrTenthsOfKilometresAndARepeatedDistanceIsSkipped() throws Exception {
		// Only the row-building method is used, so no window is needed.
		SpotAsyncTask s = new SpotAsyncTask(RuntimeEnvironment.getApplication(), (Window) null);
		JSONArray markers = new JSONArray();
		// Repeats at positions 2 and 5: one follows the same value directly, the other reappears
		// after other values.
		String[] distances = { "999", "1000", "1000", "1234", "15678", "999" };
		for (int i = 0; i < distances.length; i++) {
			markers.put(new JSONObject().put("id", "" + i).put("label", "s" + i).put("address", "a").put("tel", "1")
					.put("distance", distances[i]).put("lat", "25").put("lng", "121"));
		}
		s.selectCategoriesListProcess(markers, 1);
		StringBuilder b = new StringBuilder();
		for (Map<String, String> m : s.grandsonData) {
			b.append(m.get("ItemTitle")).append(' ').append(m.get("ItemTextDistance")).append(' ').append(m.get("ItemDistance")).append(';');
		}
		// Distances up to 1000 stay in metres as float text, larger ones become tenths of a
		// kilometre rounded (15678 gives 15.7k); the row repeating its predecessor's distance is
		// dropped, while a later 999 is kept.
		assertEquals("s0 999.0 999m;s1 1000.0 1000m;s3 1.2k 1234m;s4 15.7k 15678m;s5 999.0 999m;", b.toString());
	}
}
