package com.ralvivo.android.urlife.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.urLife;
import com.ralvivo.android.urlife.util.Login;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The calendar tests' kit: test setup through the stand-in server, the app's login, static resets. */
public class Cal {

	/** Seed users: account, password, id. */
	static final String[] AMY = { "amy", "amy123", "1001" }, BOB = { "bob", "bob123", "1002" },
			CATHY = { "cathy", "cathy123", "1003" };

	/** A form POST to the stand-in server, as test setup; returns the answer. */
	static JSONObject post(String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.service.example" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	/** Creates an activity of founder at the spot 5001 at when, invites the given user ids; returns its id. */
	static String create(String[] founder, Calendar when, String title, String... invitees) throws Exception {
		String id = post("/datekeeperAPI/activity/create", "user.id", founder[2], "asppoiId", "5001", "label", "Noodles",
				"title", title, "dateTime", new SimpleDateFormat("yyyy-M-d H:mm").format(when.getTime()), "lat",
				"25.0415", "lng", "121.5452", "address", "Road " + title).getJSONObject("data").getJSONObject("activity")
				.getString("id");
		if (invitees.length > 0) {
			post("/datekeeperAPI/invitation/create", "activityId", id, "userIds", String.join(",", invitees));
		}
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

	/** Today at a time inside the check-in window (within two hours of this hour). */
	static Calendar inWindow() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return at(0, Math.min(hour, 22), 30);
	}

	/** A time days from now at hour:minute. */
	static Calendar at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c;
	}

	/** A unique title for this run. */
	static String title(String what) {
		return what + "-" + Long.toString(System.nanoTime() % 1000000000L, 36);
	}

	/**
	 * Presses a home button, starts the calendar tab from the tab host's intent, answers its Login
	 * with the app's Login screen as user and returns the calendar once its first screen shows.
	 */
	static calCalendars open(int homeButton, String[] user) {
		reset();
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

	/** Lets ms of the phone's time pass (layout frames, delayed posts). */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the item at pos of a list, grid or gallery, as a finger on its row would. */
	static void tap(AdapterView<?> v, int pos) {
		View c = v.getChildAt(pos - v.getFirstVisiblePosition());
		v.performItemClick(c != null ? c : v.getAdapter().getView(pos, null, v), pos, v.getAdapter().getItemId(pos));
		Phone.waitFor(() -> false, 0);
	}

	/** The position of the first row of a list that shows text, or -1. */
	static int find(AdapterView<?> v, String text) {
		for (int i = 0; i < v.getAdapter().getCount(); i++) {
			if (Phone.screenText(v.getAdapter().getView(i, null, v)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static void waitToast(String text) {
		assertTrue(text, Phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000));
	}

	/** Presses the positive button of the dialog on screen. */
	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> false, 0);
	}

	/** Waits for a dialog, then ticks its list item that shows text. */
	static void pick(String text) {
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null, 15000));
		ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		tap(items, find(items, text));
	}

	static String screen(Activity a) {
		return Phone.screenText(a.getWindow().getDecorView());
	}

	/** Waits until the screen of a shows text. */
	static void waitText(Activity a, String text) {
		assertTrue(text, Phone.waitFor(() -> screen(a).contains(text), 15000));
	}

	/** Opens today's list from the month view. */
	static ListView today(calCalendars cal) {
		GridView gr = (GridView) cal.findViewById(R.id.month);
		tap(gr, calCalendars.daysAdapter.BackgroundStart + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
		return (ListView) cal.findViewById(R.id.today_list);
	}

	/** The rows of the 90-day list on screen, one text per event, after pressing the bucket's button. */
	static List<String> bucket(calCalendars cal, int button) {
		cal.findViewById(button).performClick();
		return rows(cal);
	}

	/** The rows of the 90-day list on screen. */
	static List<String> rows(calCalendars cal) {
		ExpandableListView list = (ExpandableListView) cal.findViewById(R.id.show_cal_list_next_elv);
		List<String> rows = new ArrayList<>();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			String date = Phone.screenText(a.getGroupView(g, false, null, list));
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				rows.add(date + Phone.screenText(a.getChildView(g, c, false, null, list)));
			}
		}
		return rows;
	}

	/** Taps the row of the 90-day list that shows text. */
	static void tapRow(calCalendars cal, String text) {
		ExpandableListView list = (ExpandableListView) cal.findViewById(R.id.show_cal_list_next_elv);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, list);
				if (Phone.screenText(row).contains(text)) {
					list.expandGroup(g);
					list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
					return;
				}
			}
		}
		throw new AssertionError(text);
	}

	/** Clears the statics the app keeps between screens (Robolectric keeps them between tests). */
	static void reset() {
		tabSpot.isLogin = false;
		tabSpot.userId = tabSpot.userName = tabSpot.account = tabSpot.password = null;
		calCalendars.isCalCalendarsView = calCalendars.isCalShowListView = calCalendars.isCalToday = false;
		calCalendars.isCalTodayDetail = calCalendars.isCalRollCall = calCalendars.isCalShowListNextView = false;
		calCalendars.isShowList = false;
		calCalendars.dateEventData = null;
	}
}
