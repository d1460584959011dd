package com.ralvivo.android.urlife.calendar;

import static com.ralvivo.android.urlife.calendar.Cal.AMY;
import static com.ralvivo.android.urlife.calendar.Cal.BOB;
import static com.ralvivo.android.urlife.calendar.Cal.CATHY;
import static com.ralvivo.android.urlife.calendar.Cal.at;
import static com.ralvivo.android.urlife.calendar.Cal.create;
import static com.ralvivo.android.urlife.calendar.Cal.find;
import static com.ralvivo.android.urlife.calendar.Cal.post;
import static com.ralvivo.android.urlife.calendar.Cal.reply;
import static com.ralvivo.android.urlife.calendar.Cal.screen;
import static com.ralvivo.android.urlife.calendar.Cal.tap;
import static com.ralvivo.android.urlife.calendar.Cal.title;
import static com.ralvivo.android.urlife.calendar.Cal.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramerio.ShowLocation.ProximityAlert;
import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14-19 of the calendar tab, from the home screen's buttons, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	@Before
	public void setUp() {
		// A phone's Gallery reports a selection after its next layout; Robolectric's spinner shadow
		// reports it at once, inside setSelection, unless told to behave like the phone.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		Cal.reset();
	}

	static boolean back(calCalendars cal) {
		return cal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Job 14: month view after Login, the user's founded and invited activities, months wrapping years. */
	@Test
	public void monthView() throws Exception {
		String mine = title("mine"), theirs = title("theirs");
		create(AMY, at(0, 12, 0), mine);
		create(BOB, at(0, 13, 0), theirs, AMY[2]);
		calCalendars cal = Cal.open(R.id.ib_mainCal, AMY);
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		TextView yearText = (TextView) cal.findViewById(R.id._year);
		Gallery months = (Gallery) cal.findViewById(R.id.Gallery01);
		assertEquals(year + "", yearText.getText().toString());
		assertEquals(now.get(Calendar.MONTH) + 3, months.getSelectedItemPosition());
		GridView grid = (GridView) cal.findViewById(R.id.month);
		int todayCell = calCalendars.daysAdapter.BackgroundStart + now.get(Calendar.DAY_OF_MONTH) - 1;
		TextView cell = (TextView) grid.getAdapter().getView(todayCell, null, grid);
		assertEquals(now.get(Calendar.DAY_OF_MONTH) + "", cell.getText().toString());
		assertEquals(Color.BLUE, cell.getCurrentTextColor());

		ListView day = Cal.today(cal);
		assertTrue(screen(cal).contains(year + " " + (now.get(Calendar.MONTH) + 1) + " " + now.get(Calendar.DAY_OF_MONTH)));
		String founded = Phone.screenText(day.getAdapter().getView(find(day, mine), null, day));
		String invited = Phone.screenText(day.getAdapter().getView(find(day, theirs), null, day));
		assertFalse(founded.contains("阿博"));
		assertTrue(invited.contains("阿博") && invited.contains("尚未回覆"));
		assertTrue(back(cal));
		assertTrue(cal.findViewById(R.id.month).isShown());

		months.setSelection(2);
		Cal.idle(1000);
		assertEquals(year - 1 + "", yearText.getText().toString());
		assertEquals(14, months.getSelectedItemPosition());
		months.setSelection(16);
		Cal.idle(1000);
		assertEquals(year + "", yearText.getText().toString());
		assertEquals(3, months.getSelectedItemPosition());
		assertEquals(0, calCalendars.daysAdapter.calendar_month);
		months.setSelection(now.get(Calendar.MONTH) == 0 ? 5 : 3);
		Cal.idle(1000);
		day = Cal.today(cal);
		assertTrue(screen(cal).contains(year + " " + (now.get(Calendar.MONTH) == 0 ? 3 : 1) + " " + now.get(Calendar.DAY_OF_MONTH)));
		assertEquals(null, day.getAdapter());
	}

	/** Job 15: a day's list shows each event; a cancelled one toasts who cancelled it, others open. */
	@Test
	public void dayList() throws Exception {
		String open = title("open"), gone = title("gone"), own = title("own");
		create(AMY, at(0, 12, 0), open, BOB[2]);
		post("/datekeeperAPI/activity/delete", "id", create(AMY, at(0, 12, 30), gone, BOB[2]));
		post("/datekeeperAPI/activity/delete", "id", create(BOB, at(0, 13, 0), own));
		calCalendars cal = Cal.open(R.id.ib_mainCal, BOB);
		ListView day = Cal.today(cal);
		String row = Phone.screenText(day.getAdapter().getView(find(day, open), null, day));
		assertTrue(row, row.contains("12:00:00") && row.contains("Noodles") && row.contains("Road " + open)
				&& row.contains("小美") && row.contains("尚未回覆"));
		tap(day, find(day, gone));
		assertEquals("這個約會已被發起人取消", ShadowToast.getTextOfLatestToast());
		tap(day, find(day, own));
		assertEquals("您已取消這個約會", ShadowToast.getTextOfLatestToast());
		assertFalse(calCalendars.isCalTodayDetail);
		tap(day, find(day, open));
		assertTrue(calCalendars.isCalTodayDetail);
		assertEquals(open, ((TextView) cal.findViewById(R.id.todaydetail_title)).getText().toString());
	}

	/** Job 16: the detail's attendees and the founder's and the invitee's buttons. */
	@Test
	public void eventDetail() throws Exception {
		String t = title("detail");
		String id = create(AMY, at(0, 12, 0), t, BOB[2]);
		post("/datekeeperAPI/invitation/update", "activityId", id, "userIds", BOB[2], "reply", "true");
		calCalendars cal = Cal.open(R.id.ib_mainCal, AMY);
		ListView day = Cal.today(cal);
		tap(day, find(day, t));
		ListView attendees = (ListView) cal.findViewById(R.id.attendees);
		assertTrue(Phone.waitFor(() -> attendees.getCount() == 1, 15000));
		assertTrue(attendees.isItemChecked(0));

		cal.findViewById(R.id.addAttendee).performClick();
		Cal.pick("凱西");
		yes();
		Cal.waitText(cal, "凱西");
		assertTrue(post("/datekeeperAPI/invitation/read", "activityId", id).toString().contains("\"userId\":\"1003\""));
		assertFalse(attendees.isItemChecked(1));

		cal.findViewById(R.id.takepicture).performClick();
		Intent camera = shadowOf(cal).getNextStartedActivity();
		assertEquals(calTakePicture.class.getName(), cal.getPackageManager().resolveActivity(camera, 0).activityInfo.name);

		cal.findViewById(R.id.rollcall).performClick();
		assertTrue(calCalendars.isCalRollCall);
		assertTrue(back(cal));
		assertTrue(calCalendars.isCalTodayDetail);

		cal.findViewById(R.id.cancelAttendee).performClick();
		yes();
		assertTrue(Phone.waitFor(() -> calCalendars.isCalToday, 15000));
		assertEquals("約會已刪除", ShadowToast.getTextOfLatestToast());
		assertTrue(post("/datekeeperAPI/activity/read", "id", id).toString().contains("\"deleted\":true"));
		day = (ListView) cal.findViewById(R.id.today_list);
		tap(day, find(day, t));
		assertEquals("您已取消這個約會", ShadowToast.getTextOfLatestToast());

		// The invitee answers yes, then no: the ticks, the day list and the server follow.
		String asked = title("asked");
		String id2 = create(AMY, at(0, 12, 0), asked, BOB[2]);
		cal = Cal.open(R.id.ib_mainCal, BOB);
		day = Cal.today(cal);
		int row = find(day, asked);
		tap(day, row);
		ListView list = (ListView) cal.findViewById(R.id.attendees);
		assertTrue(Phone.waitFor(() -> list.getCount() == 1, 15000));
		for (boolean answer : new boolean[] { true, false }) {
			cal.findViewById(R.id.today_reply).performClick();
			yes();
			assertTrue(Phone.waitFor(() -> list.isItemChecked(0) == answer, 15000));
			assertEquals(answer + "", calToday.ll.get(row).get("reply"));
			assertTrue(post("/datekeeperAPI/invitation/read", "activityId", id2).toString().contains("\"reply\":" + answer));
		}
	}

	/** Job 17: roll call: the founder ticks and uploads, sends and clears; an invitee in check-in mode reads. */
	@Test
	public void rollCall() throws Exception {
		String t = title("roll");
		String id = create(AMY, Cal.inWindow(), t, BOB[2], CATHY[2]);
		reply(id, BOB, true);
		reply(id, CATHY, true);
		post("/datekeeperAPI/activity/attendance", "id", id, "checkIn", CATHY[2]);
		calCalendars cal = Cal.open(R.id.ib_mainCal, AMY);
		ListView day = Cal.today(cal);
		tap(day, find(day, t));
		cal.findViewById(R.id.rollcall).performClick();
		ListView names = (ListView) cal.findViewById(R.id.rollcall_list);
		assertTrue(Phone.waitFor(() -> names.getCount() == 2, 15000));
		int bob = find(names, "阿博"), cathy = find(names, "凱西");
		assertFalse(names.isItemChecked(bob));
		assertTrue(names.isItemChecked(cathy));
		assertTrue(screen(cal).contains("應到:2  實到:1"));
		tap(names, bob);
		tap(names, cathy);
		cal.findViewById(R.id.update_attendees_by_Hand).performClick();
		Cal.waitToast("參加者名單已更新");
		assertTrue(Cal.invitation(id, BOB).getBoolean("checkIn"));
		assertFalse(Cal.invitation(id, CATHY).getBoolean("checkIn"));

		EditText message = (EditText) cal.findViewById(R.id.rollcall_message);
		message.setText("meet at gate 2");
		cal.findViewById(R.id.rollclear_send).performClick();
		Cal.waitToast("訊息已送出");
		assertEquals("", message.getText().toString());
		assertTrue(post("/datekeeperAPI/activity/read", "id", id).toString().contains("\"message\":\"meet at gate 2\""));
		message.setText("typo");
		cal.findViewById(R.id.rollcall_clear).performClick();
		yes();
		assertEquals("", message.getText().toString());

		cal = Cal.open(R.id.ib_mainCheckIn, BOB);
		ListView list = (ListView) cal.findViewById(R.id.today_list);
		tap(list, find(list, t));
		TextView broadcast = (TextView) cal.findViewById(R.id.rollcall_broadcast);
		assertFalse(cal.findViewById(R.id.rollclear_send).isShown());
		Cal.idle(1100);
		assertTrue(Phone.waitFor(() -> broadcast.getText().toString().contains("meet at gate 2"), 15000));
	}

	/** Job 18: check-in mode lists today's events near now that the user founded or accepted. */
	@Test
	public void checkInMode() throws Exception {
		Calendar in = Cal.inWindow(), out = at(0, in.get(Calendar.HOUR_OF_DAY) < 12 ? 23 : 0, 30);
		String yes = title("yes"), unanswered = title("unanswered"), own = title("own"), later = title("later");
		reply(create(AMY, in, yes, CATHY[2]), CATHY, true);
		create(AMY, in, unanswered, CATHY[2]);
		create(CATHY, in, own);
		reply(create(AMY, out, later, CATHY[2]), CATHY, true);
		calCalendars cal = Cal.open(R.id.ib_mainCheckIn, CATHY);
		ListView day = (ListView) cal.findViewById(R.id.today_list);
		assertTrue(find(day, yes) >= 0 && find(day, own) >= 0);
		assertEquals(-1, find(day, unanswered));
		assertEquals(-1, find(day, later));
		assertFalse(cal.findViewById(R.id.today_showList).isShown());
		Intent alert = shadowOf(cal.getApplication()).getNextStartedService();
		assertEquals(ProximityAlert.class.getName(), alert.getComponent().getClassName());
		String watched = alert.getStringArrayListExtra("arrays_data").toString();
		assertTrue(watched.contains(yes) && watched.contains(own) && !watched.contains(unanswered));
		tap(day, find(day, yes));
		assertTrue(calCalendars.isCalRollCall);
		assertTrue(cal.findViewById(R.id.rollcall_broadcast).isShown());
	}

	/** Job 19: the 90-day list groups by date; a row opens the detail; reply and delete there update it. */
	@Test
	public void ninetyDayList() throws Exception {
		String asked = title("asked"), mine = title("mine");
		create(BOB, at(5, 12, 0), asked, AMY[2]);
		create(AMY, at(3, 12, 0), mine);
		calCalendars cal = Cal.open(R.id.ib_mainBottomInivteList, AMY);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(at(5, 12, 0).getTime());
		String row = rowOf(Cal.bucket(cal, R.id.f_7days), asked);
		assertTrue(row, row.startsWith("TextView: " + date) && row.contains("阿博") && row.contains("尚未回覆"));
		Cal.tapRow(cal, asked);
		assertTrue(calCalendars.isCalTodayDetail);
		cal.findViewById(R.id.today_reply).performClick();
		yes();
		assertTrue(Phone.waitFor(() -> ((ListView) cal.findViewById(R.id.attendees)).isItemChecked(0), 15000));
		assertTrue(back(cal));
		assertTrue(rowOf(Cal.rows(cal), asked).contains("已回覆"));
		Cal.tapRow(cal, mine);
		cal.findViewById(R.id.cancelAttendee).performClick();
		yes();
		assertTrue(Phone.waitFor(() -> calCalendars.isCalShowListNextView, 15000));
		Cal.tapRow(cal, mine);
		assertEquals("您已取消這個約會", ShadowToast.getTextOfLatestToast());
	}

	static String rowOf(List<String> rows, String text) {
		for (String r : rows) {
			if (r.contains(text)) {
				return r;
			}
		}
		return "";
	}

	/** The 90-day buckets: next 7 days, next 90 days, the 90 days before, counted across year ends. */
	@Test
	public void ninetyDayBuckets() throws Exception {
		int[] days = { -362, -100, -10, 0, 6, 7, 89, 100, 368 };
		String run = title("b");
		for (int d : days) {
			create(AMY, at(d, 0, 30), run + "/" + d + "/");
		}
		calCalendars cal = Cal.open(R.id.ib_mainBottomInivteList, AMY);
		String[] expect = { "[0, 6]", "[0, 6, 7, 89]", "[-10]" };
		int[] buttons = { R.id.f_7days, R.id.f_90days, R.id.ex_90days };
		for (int b = 0; b < 3; b++) {
			Set<Integer> got = new TreeSet<>();
			for (String r : Cal.bucket(cal, buttons[b])) {
				if (r.contains(run)) {
					got.add(Integer.parseInt(r.split(run + "/")[1].split("/")[0]));
				}
			}
			assertEquals(expect[b], got.toString());
			assertTrue(back(cal));
		}
	}
}
