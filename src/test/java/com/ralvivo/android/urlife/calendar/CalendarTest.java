/*
 * Robolectric tests of the calendar tab and of its camera and gallery screens. Most tests seed
 * activities and invitations on the server through Cal's post, create and reply. They enter the
 * calendar through open, which goes from the home button through the tab host and Login. They then
 * drive the screens with tap, pick, yes and waitFor, and check both the views and what the server
 * reports afterwards. Other tests build a screen object such as calToday, calRollCall,
 * calTodayDetail or calShowList90DaysNext on a bare Activity, or set the calCalendars and tabSpot
 * statics by hand. This reaches events with missing fields or ids the server does not hold. The
 * JpegCamera shadow, registered in @Config, makes each shot deliver real JPEG bytes, which the
 * camera tests then find in folder().
 */
package com.ralvivo.android.urlife.calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bramerio.ShowLocation.ProximityAlert;
import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The calendar tab, from the home screen's buttons or the camera intent, and their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarTest.JpegCamera.class)
public class CalendarTest extends Cal {

	/** Month view after Login, the user's founded and invited activities, months wrapping years. */
	@Test
	public void monthView() throws Exception {
		// title adds a suffix from System.nanoTime, so rows seeded by earlier tests on the same
		// server do not match these.
		String mine = title("mine"), theirs = title("theirs");
		create(AMY, at(0, 12, 0), mine);
		// Today holds one activity of AMY's own and one of BOB's with AMY invited, so the day list
		// shows both kinds of row.
		create(BOB, at(0, 13, 0), theirs, AMY[2]);
		calCalendars cal = open(R.id.ib_mainCal, AMY);
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), day = now.get(Calendar.DAY_OF_MONTH);
		TextView yearText = (TextView) cal.findViewById(R.id._year);
		Gallery months = (Gallery) cal.findViewById(R.id.Gallery01);
		// The month Gallery puts the current month at month + 3, for example position 3 for
		// January and 14 for December.
		assertEquals(month + 3, months.getSelectedItemPosition());
		// BackgroundStart is the grid position of the 1st, after the weekday titles and the
		// blanks, so BackgroundStart + day - 1 is today's cell. Today holds events, so its text is
		// blue.
		TextView cell = (TextView) calCalendars.daysAdapter.getView(calCalendars.daysAdapter.BackgroundStart + day - 1, null, null);
		assertEquals(Color.BLUE, cell.getCurrentTextColor());
		assertEquals(Color.BLACK, ((ColorDrawable) cal.findViewById(R.id.month).getBackground()).getColor()); // white weekday titles read
		ListView list = today(cal);
		assertTrue(screen(cal).contains(year + " " + (month + 1) + " " + day));
		// AMY's own row lacks the founder-name text that the row of BOB's activity carries,
		// together with its reply-status text.
		assertFalse(row(list, find(list, mine)).contains("阿博"));
		assertTrue(row(list, find(list, theirs)).contains("阿博\n") && row(list, find(list, theirs)).contains("尚未回覆"));
		assertTrue(back(cal));
		// Position 2 lies before January (3), so the view wraps to the previous year: the year
		// text drops by one and the selection becomes 14, December.
		months.setSelection(2);
		idle(1000);
		assertEquals(year - 1 + "", yearText.getText().toString());
		assertEquals(14, months.getSelectedItemPosition());
		// From that December, position 16 is past the year's last month, so the year text is back
		// to the current year and the selection lands on 3, January.
		months.setSelection(16);
		idle(1000);
		assertEquals(year + "", yearText.getText().toString());
		assertEquals(3, months.getSelectedItemPosition());
		// This picks a month other than the current one: March (5) when now is January, otherwise
		// January (3). The screen then shows that month number with today's day, and its day list
		// has no adapter set.
		months.setSelection(month == 0 ? 5 : 3);
		idle(1000);
		list = today(cal);
		assertTrue(screen(cal).contains(year + " " + (month == 0 ? 3 : 1) + " " + day));
		assertNull(list.getAdapter());
	}

	/** A day's list shows each event; a cancelled one toasts who cancelled it, others open. */
	@Test
	public void dayList() throws Exception {
		// open stays live and invites BOB. gone is deleted by its founder AMY. own is BOB's own
		// activity, deleted too. BOB then sees all three today.
		String open = title("open"), gone = title("gone"), own = title("own");
		create(AMY, at(0, 12, 0), open, BOB[2]);
		post("/datekeeperAPI/activity/delete", "id", create(AMY, at(0, 12, 30), gone, BOB[2]));
		post("/datekeeperAPI/activity/delete", "id", create(BOB, at(0, 13, 0), own));
		calCalendars cal = open(R.id.ib_mainCal, BOB);
		ListView list = today(cal);
		String row = row(list, find(list, open));
		// Each TextView of a row appears in order, one per line: time, label, title, address, then
		// the status and name texts checked second.
		assertTrue(row, row.contains("12:00:00\nTextView: Noodles\nTextView: " + open + "\nTextView: Road " + open)
				&& row.contains("尚未回覆\nTextView: 小美"));
		// The two deleted rows toast different texts, depending on whether the founder or the
		// viewing user deleted the activity.
		tap(list, find(list, gone));
		waitToast("這個約會已被發起人取消");
		tap(list, find(list, own));
		waitToast("您已取消這個約會");
		// Neither deleted row opened the detail.
		assertFalse(calCalendars.isCalTodayDetail);
		tap(list, find(list, open));
		assertEquals(open, ((TextView) cal.findViewById(R.id.todaydetail_title)).getText().toString());
	}

	/** The detail's attendees; the founder adds, photographs, calls the roll, deletes; the invitee replies. */
	@Test
	public void eventDetail() throws Exception {
		String t = title("detail"), asked = title("asked");
		// Both activities belong to AMY and invite BOB. t serves AMY's founder actions and ends
		// deleted, and asked is kept for BOB's replies in the second half.
		String id = create(AMY, at(0, 12, 0), t, BOB[2]), id2 = create(AMY, at(0, 12, 0), asked, BOB[2]);
		// BOB accepts t, so the attendee list opens with one row, checked.
		reply(id, BOB, true);
		calCalendars cal = open(R.id.ib_mainCal, AMY);
		ListView list = today(cal);
		tap(list, find(list, t));
		ListView attendees = (ListView) cal.findViewById(R.id.attendees);
		waitFor(() -> attendees.getCount() == 1);
		assertTrue(attendees.isItemChecked(0));
		click(cal, R.id.addAttendee);
		// The added attendee appears as a second, unchecked row, and the server now holds an
		// invitation for CATHY.
		pick("凱西");
		yes();
		waitFor(() -> attendees.getCount() == 2);
		assertFalse(attendees.isItemChecked(1));
		assertTrue(invitation(id, CATHY) != null);
		click(cal, R.id.takepicture);
		Intent camera = shadowOf(cal).getNextStartedActivity();
		// The intent is resolved through the package manager instead of being compared by
		// component, so the check passes whether the detail names calTakePicture or sends an
		// action that calTakePicture handles.
		assertEquals(calTakePicture.class.getName(), cal.getPackageManager().resolveActivity(camera, 0).activityInfo.name);
		click(cal, R.id.rollcall);
		assertTrue(cal.findViewById(R.id.rollcall_list).isShown());
		assertTrue(back(cal));
		click(cal, R.id.cancelAttendee);
		yes();
		// Deleting returns the calendar to the day view, shows the deletion toast and marks the
		// activity deleted on the server.
		waitFor(() -> calCalendars.isCalToday);
		waitToast("約會已刪除");
		assertTrue(post("/datekeeperAPI/activity/read", "id", id).toString().contains("\"deleted\":true"));
		// The day list is looked up again after the return from the detail.
		list = (ListView) cal.findViewById(R.id.today_list);
		tap(list, find(list, t));
		waitToast("您已取消這個約會");

		// open calls clear() first, so BOB's session starts from reset statics and a new Login.
		cal = open(R.id.ib_mainCal, BOB);
		ListView day = today(cal);
		int pos = find(day, asked);
		tap(day, pos);
		ListView names = (ListView) cal.findViewById(R.id.attendees);
		waitFor(() -> names.getCount() == 1);
		// BOB replies yes and then no. After each reply the attendee row, the in-memory
		// calToday.eventRows and the server's invitation must agree.
		for (boolean answer : new boolean[] { true, false }) {
			click(cal, R.id.today_reply);
			yes();
			waitFor(() -> names.isItemChecked(0) == answer);
			// eventRows keeps the reply as a String, so the boolean is compared as text.
			assertEquals(answer + "", calToday.eventRows.get(pos).get("reply"));
			assertEquals(answer, invitation(id2, BOB).getBoolean("reply"));
		}
	}

	/** Roll call: the founder ticks and uploads, sends and clears; an invitee in check-in mode reads. */
	@Test
	public void rollCall() throws Exception {
		String t = title("roll");
		// inWindow puts the activity inside today's check-in window, so BOB can reach it again
		// later through the check-in button.
		String id = create(AMY, inWindow(), t, BOB[2], CATHY[2]);
		reply(id, BOB, true);
		reply(id, CATHY, true);
		// CATHY is checked in on the server before AMY opens the roll call, so one of the two
		// accepted attendees counts as present, and the summary shows 2 and 1.
		post("/datekeeperAPI/activity/attendance", "id", id, "checkIn", CATHY[2]);
		calCalendars cal = open(R.id.ib_mainCal, AMY);
		ListView list = today(cal);
		tap(list, find(list, t));
		click(cal, R.id.rollcall);
		ListView names = (ListView) cal.findViewById(R.id.rollcall_list);
		waitFor(() -> names.getCount() == 2);
		assertFalse(names.isItemChecked(find(names, "阿博")));
		assertTrue(names.isItemChecked(find(names, "凱西")));
		assertTrue(screen(cal).contains("應到:2  實到:1"));
		// Ticking the unchecked row and uploading by hand sets BOB's checkIn on the server.
		tap(names, find(names, "阿博"));
		click(cal, R.id.update_attendees_by_Hand);
		waitToast("參加者名單已更新");
		assertTrue(invitation(id, BOB).getBoolean("checkIn"));
		EditText message = (EditText) cal.findViewById(R.id.rollcall_message);
		message.setText("meet at gate 2");
		// Sending empties the field and stores the text as the activity's message on the server.
		click(cal, R.id.rollclear_send);
		waitToast("訊息已送出");
		assertEquals("", message.getText().toString());
		assertTrue(post("/datekeeperAPI/activity/read", "id", id).toString().contains("\"message\":\"meet at gate 2\""));
		message.setText("typo");
		// Clearing asks for confirmation and then empties the field without sending.
		click(cal, R.id.rollcall_clear);
		yes();
		assertEquals("", message.getText().toString());

		// The check-in button opens the day list directly, without the month view, and lists this
		// event because BOB accepted it and it falls in the window.
		cal = open(R.id.ib_mainCheckIn, BOB);
		list = (ListView) cal.findViewById(R.id.today_list);
		tap(list, find(list, t));
		TextView broadcast = (TextView) cal.findViewById(R.id.rollcall_broadcast);
		// The invitee's roll call has no send button and only reads the broadcast message.
		assertFalse(cal.findViewById(R.id.rollclear_send).isShown());
		// 1.1 s of main-looper time passes before the test waits for the founder's message to
		// appear.
		idle(1100);
		waitFor(() -> broadcast.getText().toString().contains("meet at gate 2"));
	}

	/** Check-in mode lists today's events near now that the user founded or accepted. */
	@Test
	public void checkInMode() throws Exception {
		// out is 23:30 when now is before noon, otherwise 0:30 today. Either way it is more than
		// two hours from now and outside the window.
		Calendar in = inWindow(), out = at(0, in.get(Calendar.HOUR_OF_DAY) < 12 ? 23 : 0, 30);
		String yes = title("yes"), unanswered = title("unanswered"), own = title("own"), later = title("later");
		// There are four kinds of event: accepted, unanswered, founded by CATHY, and accepted but
		// outside the window. Only the first and third should be listed.
		reply(create(AMY, in, yes, CATHY[2]), CATHY, true);
		create(AMY, in, unanswered, CATHY[2]);
		create(CATHY, in, own);
		reply(create(AMY, out, later, CATHY[2]), CATHY, true);
		calCalendars cal = open(R.id.ib_mainCheckIn, CATHY);
		ListView list = (ListView) cal.findViewById(R.id.today_list);
		assertTrue(find(list, yes) >= 0 && find(list, own) >= 0);
		// Both lookups must give -1: -1 + -1 + 1 = -1. Any found index makes the sum 0 or more.
		assertEquals(-1, find(list, unanswered) + find(list, later) + 1);
		assertFalse(cal.findViewById(R.id.today_showList).isShown());
		// The check-in list starts ProximityAlert and puts the listed events in its arrays_data
		// extra. That extra names the two kept titles and not the unanswered one.
		Intent alert = shadowOf(cal.getApplication()).getNextStartedService();
		assertEquals(ProximityAlert.class.getName(), alert.getComponent().getClassName());
		String watched = alert.getStringArrayListExtra("arrays_data").toString();
		assertTrue(watched.contains(yes) && watched.contains(own) && !watched.contains(unanswered));
		tap(list, find(list, yes));
		assertTrue(cal.findViewById(R.id.rollcall_broadcast).isShown());
	}

	/** The 90-day list groups by date; a row opens the detail; reply and delete there update it. */
	@Test
	public void ninetyDayList() throws Exception {
		String asked = title("asked"), mine = title("mine");
		create(BOB, at(5, 12, 0), asked, AMY[2]);
		create(AMY, at(3, 12, 0), mine);
		calCalendars cal = open(R.id.ib_mainBottomInivteList, AMY);
		ExpandableListView list = bucket(cal, R.id.f_7days);
		int pos = find(list, asked);
		assertTrue(row(list, pos).contains("阿博") && row(list, pos).contains("尚未回覆"));
		int group = ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(pos));
		String date = new SimpleDateFormat("yyyy-MM-dd").format(at(5, 12, 0).getTime());
		assertEquals("TextView: " + date + "\n", row(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))));
		tap(list, pos);
		click(cal, R.id.today_reply);
		yes();
		waitFor(() -> ((ListView) cal.findViewById(R.id.attendees)).isItemChecked(0));
		assertTrue(back(cal));
		assertTrue(row(list, find(list, asked)).contains("已回覆"));
		tap(list, find(list, mine));
		click(cal, R.id.cancelAttendee);
		yes();
		waitFor(() -> calCalendars.isCalShowListNextView);
		tap(list, find(list, mine));
		waitToast("您已取消這個約會");
	}

	/** ProximityAlert, as the check-in list starts it, posts checkIn near the activity and checkOut away. */
	@Test
	public void proximityAlert() throws Exception {
		// BOB is the accepted invitee whose checkIn the service posts.
		String id = create(AMY, inWindow(), title("near"), BOB[2]);
		reply(id, BOB, true);
		// checkIn builds calToday without a Login, so the user id is set by hand.
		tabSpot.userId = BOB[2];
		// The phone sits about 0.0001 degrees from the activity's point (25.0415, 121.5452), which
		// must count as arriving.
		Phone.setUp(25.0416, 121.5451);
		// The event's id is replaced by the server's real id, so the service posts attendance for
		// a known activity.
		JSONObject near = event("near", inWindow().get(Calendar.HOUR_OF_DAY), 30, false, true).put("id", id);
		Activity a = checkIn(new ArrayList<>(List.of(near.put("lat", 25.0415).put("lng", 121.5452))));
		Intent start = shadowOf(a.getApplication()).getNextStartedService();
		// startCommand(0, 1) passes no flags and start id 1, as a first start.
		ServiceController<ProximityAlert> service = Robolectric.buildService(ProximityAlert.class, start).create().startCommand(0, 1);
		waitFor(() -> checkedIn(id));
		// The phone moves about 0.02 degrees away. Three minutes of looper time then pass before
		// the test waits for the server to show checkOut.
		Phone.setUp(25.0600, 121.5600);
		idle(180000);
		waitFor(() -> !checkedIn(id));
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		service.destroy(); // stopped from outside: the location updates go too
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// With every provider disabled, a fresh start must show the no-response toast.
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, false);
		}
		Robolectric.buildService(ProximityAlert.class, start).create().startCommand(0, 1); // no provider: no crash
		waitToast(a.getString(R.string.GPS_has_no_response));
	}

	/**
	 * A BooleanSupplier cannot throw checked exceptions, so a failed read becomes an
	 * AssertionError. optBoolean gives false when checkIn is absent or null.
	 */
	static boolean checkedIn(String id) {
		try {
			return invitation(id, BOB).optBoolean("checkIn");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A day list in check-in mode over the given events, as the check-in button makes it. */
	static Activity checkIn(ArrayList<JSONObject> events) {
		// A bare Activity supplies the window and context that calToday draws into.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle b = new Bundle();
		// checkInButton true puts calToday in check-in mode, as the home screen's check-in button
		// does.
		b.putBoolean("checkInButton", true);
		new calToday(a, b, a.getWindow(), new DisplayMetrics(), events);
		return a;
	}

	/** An activity as the server's read gives it, today at hh:mm, founded or answered. */
	static JSONObject event(String title, int hour, int minute, boolean founder, Object reply) throws Exception {
		// The id is fixed at 7, and founded events carry userId 1001, AMY's id. The datetime uses
		// the server's seconds format, and reply may be JSONObject.NULL for no answer.
		return new JSONObject().put("id", 7).put("userId", founder ? "1001" : "1002").put("userName", "x").put("title", title)
				.put("label", "l").put("address", "a").put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(at(0, hour, minute).getTime())).put("deleted", false).put("founder", founder).put("reply", reply);
	}

	/** Month grid: weekday titles from Sunday, blanks up to the 1st, today and event days of the loaded month marked. */
	@Test
	public void monthGrid() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Calendar months count from 0, so 1 is February. February 2028 begins on a Tuesday and
		// has 29 days, which gives seven titles, two blanks (Sunday, Monday) and 7 + 2 + 29 = 38
		// cells.
		calCalendarDaysAdapter feb2028 = new calCalendarDaysAdapter(a, 2028, 1, null);
		assertEquals("[日, 一, 二, 三, 四, 五, 六, , , 1]", feb2028.items.subList(0, 10).toString());
		assertEquals(7 + 2 + 29, feb2028.getCount());

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH), today = now.get(Calendar.DAY_OF_MONTH);
		// other is a day of this month other than today: 2 when today is the 1st, otherwise 1.
		int other = today == 1 ? 2 : 1;
		Map<Integer, ArrayList<JSONObject>> data = new HashMap<>();
		// An empty list under the day's key is enough to mark that day.
		data.put(other, new ArrayList<>());
		// dataYear and dataMonth name the month whose data is loaded. The same month one year
		// later must mark neither today nor the event day, which the loop's second pass checks.
		calCalendars.dataYear = year;
		calCalendars.dataMonth = month;
		for (int y : new int[] { year, year + 1 }) {
			calCalendarDaysAdapter days = new calCalendarDaysAdapter(a, y, month, data);
			TextView todayCell = (TextView) days.getView(days.BackgroundStart + today - 1, null, null);
			TextView eventCell = (TextView) days.getView(days.BackgroundStart + other - 1, null, null);
			assertEquals(y == year, todayCell.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) todayCell.getBackground()).getColor() == Color.BLACK);
			assertEquals(y == year, eventCell.getCurrentTextColor() == Color.BLUE);
		}
	}

	/** Check-in keeps events strictly inside the whole hours two before and two after this hour. */
	@Test
	public void checkInWindow() throws Exception {
		// end is two hours ahead, capped at 23, and in is this hour, capped at 22. At 10:00, for
		// example, 11:59 and 10:30 are kept while 12:00 and 8:00 fall on the excluded edges.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), end = Math.min(hour + 2, 23), in = Math.min(hour, 22);
		ArrayList<JSONObject> events = new ArrayList<>(List.of(event("founded", end - 1, 59, true, JSONObject.NULL),
				event("accepted", in, 30, false, true), event("declined", in, 30, false, false),
				event("unanswered", in, 30, false, JSONObject.NULL), event("atEnd", end, 0, true, JSONObject.NULL),
				event("atStart", Math.max(hour - 2, 0), 0, true, JSONObject.NULL)));
		Activity a = checkIn(events);
		// Only the founded event and the accepted one remain, in input order. The declined and
		// unanswered ones are dropped by their reply, and the two edge events by time.
		assertEquals(2, calToday.data.size());
		assertEquals("founded", calToday.data.get(0).getString("title"));
		assertEquals("accepted", calToday.data.get(1).getString("title"));
		// The same two events reach ProximityAlert.
		assertEquals(2, shadowOf(a.getApplication()).getNextStartedService().getStringArrayListExtra("arrays_data").size());
	}

	/** Of the second read (the user as member) the user's own activities are dropped, the rest marked not founded. */
	@Test
	public void secondReadDropsOwnActivities() throws Exception {
		// event() gives founded events AMY's id, so the own event counts as the logged-in user's.
		tabSpot.userId = AMY[2];
		calCalendars cal = Robolectric.buildActivity(calCalendars.class, new Intent().putExtra("showlist", false)).create().get();
		// pickDateTime is private, so reflection calls it on an inner CalendarEvent of a created
		// calCalendars.
		Method pick = calCalendars.CalendarEvent.class.getDeclaredMethod("pickDateTime", String.class);
		pick.setAccessible(true);
		calCalendars.CalendarEvent task = cal.new CalendarEvent();
		JSONObject own = event("own", 12, 0, true, JSONObject.NULL), theirs = event("theirs", 13, 0, false, true);
		// The first call stands for the user's founded read. The second stands for the member
		// read, which repeats own and adds theirs.
		for (JSONArray read : new JSONArray[] { new JSONArray().put(own), new JSONArray().put(own).put(theirs) }) {
			pick.invoke(task, new JSONObject().put("data", new JSONObject().put("activities", read)).toString());
		}
		// dateEventData is keyed by day of month. Today's list must hold own once, as founder, and
		// theirs as not founded.
		List<JSONObject> day = calCalendars.dateEventData.get(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		assertEquals(2, day.size());
		assertTrue(day.get(0).getBoolean("founder"));
		assertFalse(day.get(1).getBoolean("founder"));
	}

	/** A day's rows keep step with its events when one lacks a field; one without "deleted" opens, as in the 90-day list. */
	@Test
	public void eventsMissingFields() throws Exception {
		JSONObject noAddress = event("noAddress", 12, 0, false, true), noDeleted = event("noDeleted", 13, 0, false, true);
		noAddress.remove("address");
		noDeleted.remove("deleted");
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = (ListView) new calToday(a, new Bundle(), a.getWindow(), new DisplayMetrics(),
				new ArrayList<>(List.of(noAddress, noDeleted))).getLayout().findViewById(R.id.today_list);
		// The row for noDeleted is 1, so the rows stayed in step with the events despite the
		// missing address, and tapping it opens that event's detail.
		assertEquals(1, find(list, "noDeleted"));
		tap(list, 1);
		assertEquals("noDeleted", ((TextView) a.findViewById(R.id.todaydetail_title)).getText().toString());
		ExpandableListView days = (ExpandableListView) new calShowList90DaysNext(a, a.getWindow(), new DisplayMetrics(),
				Map.of(1, new ArrayList<>(List.of(noDeleted.put("title", "in90")))), new Bundle()).getLayout()
				.findViewById(R.id.show_cal_list_next_elv);
		// With group 0 expanded, flat position 1 is the first child, just under the date header.
		days.expandGroup(0);
		tap(days, 1);
		assertEquals("in90", ((TextView) a.findViewById(R.id.todaydetail_title)).getText().toString());
	}

	/** Roll call uploads only the attendees changed since the last upload: checkIn or checkOut. */
	@Test
	public void rollCallUploadsChanges() throws Exception {
		String id = create(AMY, at(0, 12, 0), title("changes"), BOB[2], CATHY[2], TESTER[2]);
		// All three invitees accept, and CATHY is checked in on the server, so the list starts
		// with two rows unticked and one ticked.
		for (String[] u : new String[][] { BOB, CATHY, TESTER }) {
			reply(id, u, true);
		}
		post("/datekeeperAPI/activity/attendance", "id", id, "checkIn", CATHY[2]);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle b = new Bundle();
		b.putString("object", new JSONObject().put("id", id).put("founder", true).toString());
		new calRollCall(a, b, a.getWindow(), new DisplayMetrics());
		ListView names = (ListView) a.findViewById(R.id.rollcall_list);
		waitFor(() -> names.getCount() == 3);
		// Each tap toggles a row. BOB becomes checked in and CATHY checked out. TESTER is tapped
		// twice and ends as it began, so it is not uploaded and its checkIn stays null.
		for (String name : new String[] { "阿博", "凱西", "測試員", "測試員" }) {
			tap(names, find(names, name));
		}
		click(a, R.id.update_attendees_by_Hand);
		waitToast("參加者名單已更新");
		assertTrue(invitation(id, BOB).getBoolean("checkIn"));
		assertFalse(invitation(id, CATHY).getBoolean("checkIn"));
		assertTrue(invitation(id, TESTER).isNull("checkIn"));
		// A second upload with no change since the last one gets the failure toast.
		click(a, R.id.update_attendees_by_Hand);
		waitToast("參加者名單更新失敗");
		// Unticking BOB's row uploads a checkOut, and BOB's checkIn becomes false on the server.
		tap(names, find(names, "阿博"));
		click(a, R.id.update_attendees_by_Hand);
		waitToast("參加者名單已更新");
		assertFalse(invitation(id, BOB).getBoolean("checkIn"));
	}

	/** The 90-day buckets: next 7 days, next 90 days, the 90 days before; counted across year ends. */
	@Test
	public void ninetyDayBuckets() throws Exception {
		String run = title("b");
		// The offsets in days include -362 and 368 so the buckets are counted across year ends.
		// Each title embeds its offset between slashes so it can be read back from the row.
		for (int d : new int[] { -362, -100, -10, 0, 6, 7, 20, 89, 100, 368 }) {
			create(AMY, at(d, 0, 30), run + "/" + d + "/");
		}
		calCalendars cal = open(R.id.ib_mainBottomInivteList, AMY);
		// The next 7 days hold 0 and 6 but not 7. The next 90 days run to 89 but not 100. The 90
		// days before hold -10 but not -100.
		String[] expect = { "[0, 6]", "[0, 6, 7, 20, 89]", "[-10]" }; // in date order
		int[] buttons = { R.id.f_7days, R.id.f_90days, R.id.ex_90days };
		for (int b = 0; b < 3; b++) {
			ExpandableListView list = bucket(cal, buttons[b]);
			List<Integer> got = new ArrayList<>();
			for (int i = 0; i < list.getCount(); i++) {
				if (row(list, i).contains(run)) {
					// A row holding "b-xyz/20/" splits after the run prefix into "20/", and the
					// text before the next slash gives 20.
					got.add(Integer.parseInt(row(list, i).split(run + "/")[1].split("/")[0]));
				}
			}
			assertEquals(expect[b], got.toString());
			// Back leaves the bucket list so the next button can be pressed.
			assertTrue(back(cal));
		}
	}


	/** The phone's part: Robolectric's camera, whose shot delivers JPEG bytes a moment later. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Only the JPEG callback is invoked. The shutter and raw callbacks are not used.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// ShadowCamera keeps the real Camera in its realCamera field, which is read by
			// reflection to pass to the callback.
			Camera camera = ReflectionHelpers.getField(this, "realCamera");
			// Posting to the main looper delivers the picture after the caller returns, once the
			// looper runs, as a phone does a moment after the shot.
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(), camera));
		}
	}

	static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64x48 bitmap compressed at quality 90 gives small but valid JPEG bytes.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "urLifeDatePicture");
	}

	/** The camera as the detail's take-picture intent starts it, once the phone has made its preview surface. */
	static calTakePicture camera() {
		// External storage is set to mounted before the activity is built, so the camera screen
		// can use folder().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		calTakePicture cam = Robolectric.buildActivity(calTakePicture.class,
				new Intent("android.media.action.STILL_IMAGE_CAMERA")).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.findViewById(R.id.showCamera)).getFakeSurfaceHolder();
		// The preview starts only once surfaceCreated runs, so the test calls each registered
		// callback by hand, as the phone does when the surface exists.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		return cam;
	}

	static void key(Activity a, int code) {
		// Both a down and an up event are sent, as a real key press has both.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Phone.waitFor(() -> false, 0);
	}

	/** Preview, zoom, shooting into the folder, save under a name or give up, gallery and settings. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void takePicture() {
		calTakePicture cam = camera();
		// The preview is running once the surface exists.
		assertTrue(shadowOf(cam.camera).isPreviewing());
		SeekBar bar = (SeekBar) cam.findViewById(R.id.adjust_focus);
		click(cam, R.id.takepicture_zoomIn);
		// One zoom-in step moves the bar to 1 and sets the camera's zoom to 10, so zoom is
		// progress × 10: 4 gives 40.
		assertEquals(1, bar.getProgress());
		assertEquals("10", cam.camera.getParameters().get("zoom"));
		bar.setProgress(4);
		assertEquals("40", cam.camera.getParameters().get("zoom"));
		// At progress 4 the zoom-in button is disabled, the top step here.
		assertFalse(cam.findViewById(R.id.takepicture_zoomIn).isEnabled());

		// The camera key shoots straight into folder() under the name shown in the save-as field,
		// before any save.
		key(cam, KeyEvent.KEYCODE_CAMERA);
		EditText name = (EditText) cam.findViewById(R.id.picture_save_as);
		assertTrue(cam.findViewById(R.id.showImage).isShown());
		File shot = new File(folder(), name.getText() + ".jpg");
		assertTrue(shot.length() > 0);
		name.setText("party night");
		click(cam, R.id.takepicture_save);
		waitToast("照片已儲存");
		// Saving renames the shot, a space becoming an underscore, and removes the file under the
		// first name.
		assertTrue(new File(folder(), "party_night.jpg").exists() && !shot.exists());
		assertTrue(cam.findViewById(R.id.showCameraToolbar).isShown());

		// DPAD_CENTER also shoots, and giving up deletes that shot's file.
		key(cam, KeyEvent.KEYCODE_DPAD_CENTER);
		File second = new File(folder(), name.getText() + ".jpg");
		assertTrue(second.exists());
		click(cam, R.id.take_picture_give_up);
		waitToast("已放棄這張照片");
		assertFalse(second.exists());

		click(cam, R.id.takepicture_gallery);
		assertEquals(calDateGallery.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
		// With storage unmounted, a shot shows the no-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		key(cam, KeyEvent.KEYCODE_CAMERA);
		waitToast("找不到SD卡");
	}

	/** The settings screen lists the camera's options, keeps the choice in its file and hands it back. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingsRoundTrip() {
		calTakePicture cam = camera();
		click(cam, R.id.takepicture_controller);
		Intent toSettings = shadowOf(cam).getNextStartedActivityForResult().intent;
		// The settings intent lists the camera's picture sizes as a comma-separated extra. No
		// picture-format extra is sent.
		assertEquals("320x240,640x480,800x600", toSettings.getStringExtra("picture-size"));
		assertFalse(toSettings.hasExtra("picture-format"));
		calTakePicturePreference settings = Robolectric.buildActivity(calTakePicturePreference.class, toSettings).setup().get();
		ListView rows = settings.getListView();
		assertTrue(row(rows, find(rows, "flash-mode")).contains("auto"));
		tap(rows, find(rows, "flash-mode"));
		pick("off");
		yes();
		tap(rows, find(rows, "picture-size"));
		yes(); // OK without a pick keeps the preselected size
		assertTrue(row(rows, find(rows, "picture-size")).contains("320x240"));
		// Back finishes the settings and returns the chosen parameters as a flattened string under
		// "flatten", with key and value joined by a comma.
		key(settings, KeyEvent.KEYCODE_BACK);
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getResultIntent();
		assertTrue(back.getStringExtra("flatten").contains("flash-mode,off"));
		// Receiving that result applies the flash choice to the camera's params.
		shadowOf(cam).receiveResult(toSettings, Activity.RESULT_OK, back);
		assertEquals("off", cam.params.get("flash-mode"));

		// A new settings screen reads off from its file, and a new camera starts with flash off.
		rows = Robolectric.buildActivity(calTakePicturePreference.class, toSettings).setup().get().getListView();
		assertTrue(row(rows, find(rows, "flash-mode")).contains("off"));
		assertEquals("off", camera().camera.getParameters().get("flash-mode"));
	}

	/** Thumbnails of the folder, tap to view, long press to mark, share one or several; no card. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // native decodeFile needs java.io opened to Robolectric on JDK 17
	public void dateGallery() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder().mkdirs();
		// Three valid JPEGs are written to the folder, so the gallery shows three thumbnails.
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(folder(), n))) {
				out.write(jpeg());
			}
		}
		calDateGallery gallery = Robolectric.buildActivity(calDateGallery.class).setup().get();
		Gallery thumbs = (Gallery) gallery.findViewById(R.id.Gallery01);
		waitFor(() -> thumbs.getCount() == 3);
		tap(thumbs, 0);
		assertNotNull(((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.dateGallery_image)).getDrawable()).getBitmap());
		View upload = gallery.findViewById(R.id.dategallery_upload);
		// Upload stays disabled until a long press marks a thumbnail.
		assertFalse(upload.isEnabled());
		longPress(thumbs, 0);
		assertTrue(upload.isEnabled());
		upload.performClick();
		Intent one = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, one.getAction());
		// With one file marked, the gallery sends ACTION_SEND with that file's Uri as
		// EXTRA_STREAM.
		assertEquals(Uri.fromFile(gallery.list[0]), one.getParcelableExtra(Intent.EXTRA_STREAM));

		// A fresh gallery starts with no marks.
		gallery = Robolectric.buildActivity(calDateGallery.class).setup().get();
		Gallery more = (Gallery) gallery.findViewById(R.id.Gallery01);
		waitFor(() -> more.getCount() == 3);
		longPress(more, 0);
		longPress(more, 1);
		click(gallery, R.id.dategallery_upload);
		// With several files marked, the started intent wraps the real one under EXTRA_INTENT.
		// That inner intent is ACTION_SEND_MULTIPLE with two streams.
		Intent several = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// Removed storage makes the gallery toast and finish.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		gallery = Robolectric.buildActivity(calDateGallery.class).setup().get();
		waitToast("找不到SD卡");
		assertTrue(gallery.isFinishing());
	}

	/** A finger held on the thumbnail at pos past the long-press time. */
	static void longPress(Gallery g, int pos) {
		// Idling first lets the gallery lay out its children, so getChildAt finds the thumbnail.
		idle(100);
		View child = g.getChildAt(pos - g.getFirstVisiblePosition());
		// The touch lands at the centre of the thumbnail's bounds.
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for 100 ms past the long-press timeout lets the long press fire before the up
		// event.
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		// The up event keeps the down time of the press, as one gesture.
		g.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	/** Until the latest progress dialog is gone, i.e. the screen's background task has ended. */
	static void settled() {
		// The latest dialog is the one the screen's task showed.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Detail of an event without address that the server no longer has: invitation and delete fail, nothing changes. */
	@Test
	public void detailRefusedChanges() throws Exception {
		// Credentials are set directly instead of through Login.
		tabSpot.account = AMY[0];
		tabSpot.password = AMY[1];
		JSONObject gone = event("gone", 12, 0, true, JSONObject.NULL).put("id", 999999);
		gone.remove("address");
		// dateEventData holds the same gone object the detail shows, so the later check reads the
		// calendar's own data. Its id 999999 is one the server does not hold.
		calCalendars.dateEventData = new HashMap<>(Map.of(1, new ArrayList<>(List.of(gone))));
		calCalendars.dataDay = 1;
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle b = new Bundle();
		b.putString("object", gone.toString());
		calTodayDetail d = new calTodayDetail(a, b, a.getWindow(), new DisplayMetrics());
		// The detail's layout is put on screen by hand, so a.findViewById can reach its buttons.
		a.setContentView(d.getLayout());
		settled();
		click(a, R.id.addAttendee);
		pick("凱西");
		yes();
		settled();
		// After the refused invitation the attendee list is still empty.
		assertEquals(0, d.attendees.getCount());
		click(a, R.id.cancelAttendee);
		yes();
		waitToast("刪除約會失敗");
		// The refused delete leaves the object's deleted flag false.
		assertFalse(gone.getBoolean("deleted"));
	}

	/** From the 90-day list, a reply or delete the server refuses leaves the event as it was. */
	@Test
	public void ninetyDayRefusals() throws Exception {
		tabSpot.userId = BOB[2];
		tabSpot.userName = "阿博";
		JSONObject asked = event("asked", 12, 0, false, JSONObject.NULL).put("id", 999999);
		JSONObject mine = event("mine", 13, 0, true, JSONObject.NULL).put("id", 999999);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle b = new Bundle();
		// title "7" is the bucket name, as the seven-day button's list would pass it.
		b.putString("title", "7");
		calShowList90DaysNext next = new calShowList90DaysNext(a, a.getWindow(), new DisplayMetrics(),
				Map.of(1, new ArrayList<>(List.of(asked, mine))), b);
		// The adapter and layout are placed in calCalendars' statics, where the detail looks for
		// the list it returns to.
		calCalendars.exSimpleExpandableListAdapter = next.getAdapter();
		a.setContentView(calCalendars.calShowListNextView = next.getLayout());
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.show_cal_list_next_elv);
		list.expandGroup(0);
		tap(list, find(list, "asked"));
		settled();
		click(a, R.id.today_reply);
		yes();
		settled();
		// The refused reply leaves the reply null.
		assertTrue(asked.isNull("reply"));
		tap(list, find(list, "mine"));
		settled();
		click(a, R.id.cancelAttendee);
		yes();
		waitToast("刪除約會失敗");
		assertFalse(mine.getBoolean("deleted"));
		// After the refused delete the detail stays open instead of returning to the list.
		assertTrue(calCalendars.isCalTodayDetail);
	}

	/** Roll call: the three-minute refresh keeps the founder's ticks not yet uploaded. */
	@Test
	public void rollCallRefreshKeepsTicks() throws Exception {
		String id = create(AMY, at(0, 12, 0), title("ticks"), BOB[2]);
		reply(id, BOB, true);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Bundle b = new Bundle();
		b.putString("object", new JSONObject().put("id", id).put("founder", true).toString());
		new calRollCall(a, b, a.getWindow(), new DisplayMetrics());
		ListView names = (ListView) a.findViewById(R.id.rollcall_list);
		// BOB's row starts unticked, since no checkIn was posted.
		waitFor(() -> names.getCount() == 1);
		tap(names, 0);
		// Three minutes of looper time bring the refresh. The tick not yet uploaded must survive
		// it and be uploaded afterwards.
		idle(180000);
		settled();
		assertTrue(names.isItemChecked(0));
		click(a, R.id.update_attendees_by_Hand);
		waitToast("參加者名單已更新");
		assertTrue(invitation(id, BOB).getBoolean("checkIn"));
	}

	/** Shots in one minute keep their own files, a key while a shot is shown takes none, a pause frees the camera. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraKeepsShotsAndFreesCamera() {
		calTakePicture cam = camera();
		EditText name = (EditText) cam.findViewById(R.id.picture_save_as);
		key(cam, KeyEvent.KEYCODE_CAMERA);
		String first = name.getText().toString();
		key(cam, KeyEvent.KEYCODE_CAMERA);
		// A second key while the shot is shown takes no new shot, so the name is unchanged.
		assertEquals(first, name.getText().toString());
		click(cam, R.id.takepicture_save);
		key(cam, KeyEvent.KEYCODE_CAMERA);
		// After saving, the next shot gets a new name within the same minute, and the first file
		// is kept.
		assertNotEquals(first, name.getText().toString());
		assertTrue(new File(folder(), first + ".jpg").exists());
		// The pause is driven through the activity's Instrumentation, so only onPause runs and not
		// the controller's full lifecycle.
		Camera used = cam.camera;
		((android.app.Instrumentation) ReflectionHelpers.getField(cam, "mInstrumentation")).callActivityOnPause(cam);
		assertTrue(shadowOf(used).isReleased());
	}

	/** A camera whose size list mentions VGA gets the 2048 choice as a size it reads. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void vgaSizeReachesCamera() {
		// The manufacturer is set before the camera is built.
		org.robolectric.shadows.ShadowBuild.setManufacturer("Acer");
		calTakePicture cam = camera();
		// The size list mentions VGA. Choosing 2048x1536 must still set a width of 2048 that the
		// camera reads.
		cam.params.set("picture-size-values", "320x240,VGA");
		click(cam, R.id.takepicture_controller);
		Intent toSettings = shadowOf(cam).getNextStartedActivityForResult().intent;
		calTakePicturePreference settings = Robolectric.buildActivity(calTakePicturePreference.class, toSettings).setup().get();
		tap(settings.getListView(), find(settings.getListView(), "picture-size"));
		pick("2048x1536");
		yes();
		key(settings, KeyEvent.KEYCODE_BACK);
		shadowOf(cam).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals(2048, cam.params.getPictureSize().width);
	}

	/** A file in the folder that is no picture; the gallery still shows and closes. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void galleryWithNonPictureCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone decodes
		// The folder holds one file that is no picture, and it still counts as one gallery item.
		folder().mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder(), "notes.txt"))) {
			out.write("no picture".getBytes());
		}
		org.robolectric.android.controller.ActivityController<calDateGallery> c = Robolectric.buildActivity(calDateGallery.class).setup();
		waitFor(() -> ((Gallery) c.get().findViewById(R.id.Gallery01)).getCount() == 1);
		// The gallery is paused, stopped and destroyed after showing the non-picture item, and
		// must get through without an exception.
		c.pause().stop().destroy();
	}
}
