package com.ralvivo.android.urlife.calendar;

import static com.ralvivo.android.urlife.calendar.Cal.AMY;
import static com.ralvivo.android.urlife.calendar.Cal.BOB;
import static com.ralvivo.android.urlife.calendar.Cal.CATHY;
import static com.ralvivo.android.urlife.calendar.Cal.find;
import static com.ralvivo.android.urlife.calendar.Cal.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the calendar jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	@After
	public void tearDown() {
		Cal.reset();
		calCalendars.dataYear = calCalendars.dataMonth = 0;
	}

	static Activity screen() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** An activity as the server's read gives it, at today's time hh:mm, founded or answered. */
	static JSONObject event(String title, int hour, int minute, boolean founder, Object reply) throws Exception {
		Calendar c = Cal.at(0, hour, minute);
		return new JSONObject().put("id", title.hashCode() & 0xffff).put("userId", founder ? "1001" : "1002")
				.put("userName", "x").put("title", title).put("label", "l").put("address", "a")
				.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()))
				.put("lat", 25.0415).put("lng", 121.5452).put("deleted", false).put("founder", founder)
				.put("reply", reply);
	}

	/** Month grid: weekday titles from Sunday, blanks up to the 1st, today and event days marked. */
	@Test
	public void monthGrid() {
		Activity a = screen();
		Map<Integer, ArrayList<JSONObject>> none = new HashMap<>();
		calCalendarDaysAdapter feb2026 = new calCalendarDaysAdapter(a, 2026, 1, none);
		assertEquals(7 + 28, feb2026.getCount());
		assertEquals("日", feb2026.getItem(0));
		assertEquals("六", feb2026.getItem(6));
		assertEquals("1", feb2026.getItem(7));
		calCalendarDaysAdapter feb2028 = new calCalendarDaysAdapter(a, 2028, 1, none);
		assertEquals(7 + 2 + 29, feb2028.getCount());
		assertEquals("", feb2028.getItem(8));
		assertEquals("1", feb2028.getItem(9));

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), today = now.get(Calendar.DAY_OF_MONTH);
		int other = today == 1 ? 2 : 1;
		Map<Integer, ArrayList<JSONObject>> data = new HashMap<>();
		data.put(other, new ArrayList<>());
		calCalendars.dataYear = year;
		calCalendars.dataMonth = month;
		calCalendarDaysAdapter days = new calCalendarDaysAdapter(a, year, month, data);
		TextView todayCell = (TextView) days.getView(days.BackgroundStart + today - 1, null, null);
		assertEquals(today + "", todayCell.getText().toString());
		assertEquals(Color.BLACK, ((ColorDrawable) todayCell.getBackground()).getColor());
		assertEquals(Color.BLUE, ((TextView) days.getView(days.BackgroundStart + other - 1, null, null)).getCurrentTextColor());
		calCalendarDaysAdapter nextYear = new calCalendarDaysAdapter(a, year + 1, month, data);
		assertFalse(Color.BLUE == ((TextView) nextYear.getView(nextYear.BackgroundStart + other - 1, null, null)).getCurrentTextColor());
		assertFalse(nextYear.getView(nextYear.BackgroundStart + today - 1, null, null).getBackground() instanceof ColorDrawable);
	}

	/** Check-in keeps today's events strictly inside the whole hours two before and after this one. */
	@Test
	public void checkInWindow() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int start = Math.max(hour - 2, 0), end = Math.min(hour + 2, 23);
		List<JSONObject> items = new ArrayList<>();
		items.add(event("founded", end - 1, 59, true, JSONObject.NULL));
		items.add(event("accepted", Math.min(hour, 22), 30, false, true));
		items.add(event("declined", Math.min(hour, 22), 30, false, false));
		items.add(event("unanswered", Math.min(hour, 22), 30, false, JSONObject.NULL));
		items.add(event("atEnd", end, 0, true, JSONObject.NULL));
		items.add(event("atStart", start, 0, true, JSONObject.NULL));
		Activity a = screen();
		Bundle b = new Bundle();
		b.putBoolean("checkInButton", true);
		new calToday(a, b, a.getWindow(), new DisplayMetrics(), new ArrayList<>(items));
		assertEquals(2, calToday.data.size());
		assertEquals("founded", calToday.data.get(0).getString("title"));
		assertEquals("accepted", calToday.data.get(1).getString("title"));
		Intent alert = shadowOf(a.getApplication()).getNextStartedService();
		assertEquals(2, alert.getStringArrayListExtra("arrays_data").size());
		assertEquals(200, alert.getLongExtra("distance", 0));
	}

	/** The member read's own activities are dropped; the rest are marked as not founded. */
	@Test
	public void secondReadDropsOwnActivities() throws Exception {
		tabSpot.userId = AMY[2];
		calCalendars cal = Robolectric.buildActivity(calCalendars.class, new Intent().putExtra("showlist", false)).create().get();
		Method pick = calCalendars.CalendarEvent.class.getDeclaredMethod("pickDateTime", String.class);
		pick.setAccessible(true);
		calCalendars.CalendarEvent task = cal.new CalendarEvent();
		JSONObject own = event("own", 12, 0, true, JSONObject.NULL), theirs = event("theirs", 13, 0, false, true);
		pick.invoke(task, new JSONObject().put("data", new JSONObject().put("activities", new JSONArray().put(own))).toString());
		own.remove("founder");
		theirs.remove("founder");
		pick.invoke(task, new JSONObject().put("data", new JSONObject().put("activities", new JSONArray().put(own).put(theirs))).toString());
		List<JSONObject> day = calCalendars.dateEventData.get(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		assertEquals(2, day.size());
		assertTrue(day.get(0).getBoolean("founder"));
		assertEquals("theirs", day.get(1).getString("title"));
		assertFalse(day.get(1).getBoolean("founder"));
	}

	/** Roll call uploads only the attendees changed since the last upload: checkIn or checkOut. */
	@Test
	public void rollCallUploadsChanges() throws Exception {
		String[] tester = { "tester", "", "1004" };
		String id = Cal.create(AMY, Cal.at(0, 12, 0), Cal.title("changes"), BOB[2], CATHY[2], tester[2]);
		for (String[] u : new String[][] { BOB, CATHY, tester }) {
			Cal.reply(id, u, true);
		}
		Cal.post("/datekeeperAPI/activity/attendance", "id", id, "checkIn", CATHY[2]);
		Activity a = screen();
		Bundle b = new Bundle();
		b.putString("object", new JSONObject().put("id", id).put("founder", true).toString());
		DisplayMetrics dm = new DisplayMetrics();
		dm.heightPixels = 480;
		new calRollCall(a, b, a.getWindow(), dm);
		ListView names = (ListView) a.findViewById(R.id.rollcall_list);
		assertTrue(Phone.waitFor(() -> names.getCount() == 3, 15000));
		tap(names, find(names, "阿博"));
		tap(names, find(names, "凱西"));
		tap(names, find(names, "測試員"));
		tap(names, find(names, "測試員"));
		a.findViewById(R.id.update_attendees_by_Hand).performClick();
		Cal.waitToast("參加者名單已更新");
		assertTrue(Cal.invitation(id, BOB).getBoolean("checkIn"));
		assertFalse(Cal.invitation(id, CATHY).getBoolean("checkIn"));
		assertTrue(Cal.invitation(id, tester).isNull("checkIn"));
		a.findViewById(R.id.update_attendees_by_Hand).performClick();
		Cal.waitToast("參加者名單更新失敗");
		tap(names, find(names, "阿博"));
		a.findViewById(R.id.update_attendees_by_Hand).performClick();
		Cal.waitToast("參加者名單已更新");
		assertFalse(Cal.invitation(id, BOB).getBoolean("checkIn"));
	}
}
