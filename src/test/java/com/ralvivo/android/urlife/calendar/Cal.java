package com.ralvivo.android.urlife.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.urLife;
import com.ralvivo.android.urlife.util.Login;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The calendar tests' kit: setup through the stand-in server, the app's Login, taps, static resets. */
public class Cal {

	/** Seed users: account, password, id. */
	static final String[] AMY = { "amy", "amy123", "1001" }, BOB = { "bob", "bob123", "1002" },
			CATHY = { "cathy", "cathy123", "1003" }, TESTER = { "tester", "", "1004" };

	@Before
	public void phone() {
		// A phone's Gallery reports a new selection after its next layout; Robolectric's spinner
		// shadow reports it at once, inside setSelection, unless told to do as the phone does.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void reset() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		clear();
	}

	/** Clears the statics the app keeps between screens (Robolectric keeps them between tests). */
	static void clear() {
		tabSpot.isLogin = false;
		tabSpot.userId = tabSpot.userName = tabSpot.account = tabSpot.password = null;
		calCalendars.isCalCalendarsView = calCalendars.isCalShowListView = calCalendars.isCalToday = false;
		calCalendars.isCalTodayDetail = calCalendars.isCalRollCall = calCalendars.isCalShowListNextView = false;
		calCalendars.isShowList = false;
		calCalendars.dateEventData = null;
		calCalendars.dataYear = calCalendars.dataMonth = 0;
	}

	/** A form POST to the stand-in server (test setup and checks); returns its answer. */
	static JSONObject post(String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.service.example" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes("UTF-8"));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** An activity of founder at spot 5001 at when, inviting the given ids; returns its id. */
	static String create(String[] founder, Calendar when, String title, String... invitees) throws Exception {
		String id = post("/datekeeperAPI/activity/create", "user.id", founder[2], "asppoiId", "5001", "label", "Noodles",
				"title", title, "dateTime", new SimpleDateFormat("yyyy-M-d H:mm").format(when.getTime()), "lat",
				"25.0415", "lng", "121.5452", "address", "Road " + title).getJSONObject("data").getJSONObject("activity")
				.getString("id");
		post("/datekeeperAPI/invitation/create", "activityId", id, "userIds", String.join(",", invitees));
		return id;
	}

	static void reply(String id, String[] user, boolean yes) throws Exception {
		post("/datekeeperAPI/invitation/update", "activityId", id, "userIds", user[2], "reply", yes + "");
	}

	/** The invitation of user to activity id as the server keeps it. */
	static JSONObject invitation(String id, String[] user) throws Exception {
		JSONArray all = post("/datekeeperAPI/invitation/read", "activityId", id).getJSONObject("data").getJSONArray("invitations");
		for (int i = 0; i < all.length(); i++) {
			if (user[2].equals(all.getJSONObject(i).optString("userId"))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	static Calendar at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c;
	}

	/** Today at a time inside the check-in window (two hours around this hour). */
	static Calendar inWindow() {
		return at(0, Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 22), 30);
	}

	static String title(String what) {
		return what + "-" + Long.toString(System.nanoTime() % 1000000000L, 36);
	}

	/**
	 * Presses a home button, starts the calendar tab from the tab host's intent, answers its Login
	 * with the app's Login screen as user and returns the calendar once its first screen shows.
	 */
	static calCalendars open(int homeButton, String[] user) {
		clear();
		Phone.setUp(Phone.LAT, Phone.LNG);
		Activity home = Robolectric.buildActivity(urLife.class).setup().get();
		home.findViewById(homeButton).performClick();
		calCalendars cal = (calCalendars) Phone.startTab(shadowOf(home).getNextStartedActivity());
		Intent toLogin = shadowOf(cal).getNextStartedActivityForResult().intent;
		assertTrue(toLogin.getComponent().getClassName().equals(Login.class.getName()));
		Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.account)).setText(user[0]);
		((EditText) login.findViewById(R.id.password)).setText(user[1]);
		login.findViewById(R.id.login).performClick();
		assertTrue(Phone.waitFor(login::isFinishing, 15000));
		shadowOf(cal).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(Phone.waitFor(() -> calCalendars.isCalCalendarsView || calCalendars.isCalToday
				|| calCalendars.isCalShowListView, 15000));
		return cal;
	}

	/** Lets ms of the phone's time pass. */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier done) {
		assertTrue(Phone.waitFor(done, 15000));
	}

	static void tap(AdapterView<?> v, int pos) {
		View c = v.getChildAt(pos - v.getFirstVisiblePosition());
		v.performItemClick(c != null ? c : v.getAdapter().getView(pos, null, v), pos, v.getAdapter().getItemId(pos));
		Phone.waitFor(() -> false, 0);
	}

	static String row(AdapterView<?> v, int pos) {
		return Phone.screenText(v.getAdapter().getView(pos, null, v));
	}

	/** The first row of a list that shows text, or -1. */
	static int find(AdapterView<?> v, String text) {
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			if (row(v, i).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> false, 0);
	}

	/** Taps the item that shows text in the dialog's list. */
	static void pick(String text) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		tap(items, find(items, text));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String screen(Activity a) {
		return Phone.screenText(a.getWindow().getDecorView());
	}

	static boolean back(Activity a) {
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Taps today in the month view; returns the day's list. */
	static ListView today(calCalendars cal) {
		GridView gr = (GridView) cal.findViewById(R.id.month);
		tap(gr, calCalendars.daysAdapter.BackgroundStart + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
		return (ListView) cal.findViewById(R.id.today_list);
	}

	/** Presses a button of the 90-day list; returns its list with every date opened. */
	static ExpandableListView bucket(calCalendars cal, int button) {
		cal.findViewById(button).performClick();
		ExpandableListView list = (ExpandableListView) cal.findViewById(R.id.show_cal_list_next_elv);
		for (int g = 0; list.getExpandableListAdapter() != null && g < list.getExpandableListAdapter().getGroupCount(); g++) {
			list.expandGroup(g);
		}
		return list;
	}
}
