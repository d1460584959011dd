/*
 * Robolectric tests of JoinAsyncTask, which fills tabJoin's event list for the nickname in
 * tabSpot.userName. expected() builds the wanted rows by posting to the same join server through
 * post(). shown() then runs the task, either directly or through JoinList, waits for the static
 * lvEventList to be set, and reads each adapter row into the same title|date|description|ids form.
 * Both static fields are set before each run and cleared after each test, because the task
 * publishes its result through them.
 */
package com.ralvivo.android.urlife.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ListAdapter;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinAsyncTaskTest {

	@After
	public void reset() {
		// Clears the statics that the task and the tests share, so a later test does not see this
		// test's login or list.
		tabSpot.userName = null;
		JoinAsyncTask.lvEventList = null;
	}

	/** POSTs to the stand-in server; the "data" list named list. */
	private static JSONArray post(String url, String body, String list) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			JSONObject o = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			// A null list name means the caller only needs the request to complete, as the
			// activity-create calls do.
			return list == null ? null : o.getJSONObject("data").getJSONArray(list);
		}
	}

	/** The server's view: the newest 15 activities, newest first, with the invitees' ids. */
	private static List<String> expected(String nickname) throws Exception {
		String join = "http://www.lifeapp.example/join/";
		JSONArray acts = post(join + "activity/read?userId=" + URLEncoder.encode(nickname, "UTF-8"), "", "activities");
		List<String> rows = new ArrayList<String>();
		// Walks from the array's last entry back at most 15 entries. With 20 activities, i runs
		// from 19 down to 5, giving 15 rows with the last entry first.
		for (int i = acts.length() - 1; i >= Math.max(0, acts.length() - 15); i--) {
			JSONObject a = acts.getJSONObject(i);
			JSONArray invs = post(join + "invitation/read?activityId=" + a.get("id"), "", "invitations");
			String ids = "";
			for (int j = 0; j < invs.length(); j++) {
				ids += invs.getJSONObject(j).get("userId") + " ";
			}
			// substring(0, 10) keeps only the date part of datetime. Each invitee id is followed
			// by a space, so a row with invitees ends in "id id ".
			rows.add(a.get("title") + "|" + a.getString("datetime").substring(0, 10) + "|" + a.get("description") + "|" + ids);
		}
		return rows;
	}

	/** Runs the task in tabJoin for the logged-in nickname (through JoinList if asked); the rows of its join_list. */
	private static List<String> shown(String nickname, boolean joinList) {
		tabJoin join = Robolectric.buildActivity(tabJoin.class).setup().get();
		tabSpot.userName = nickname;
		// Cleared again here so the wait below only succeeds on this run's list.
		JoinAsyncTask.lvEventList = null;
		if (joinList) {
			// Nothing here executes the task on this path, so the JoinList constructor has to
			// start it.
			new JoinList(join, join.getWindow(), new Bundle(), new DisplayMetrics());
		} else {
			new JoinAsyncTask(join, join.getWindow()).execute();
		}
		// Waits up to 20 seconds for the task to publish its list.
		assertTrue(Phone.waitFor(() -> JoinAsyncTask.lvEventList != null, 20000));
		// The published list must be the ListView in tabJoin's own layout.
		assertSame(JoinAsyncTask.lvEventList, join.findViewById(R.id.lv_eventList));
		List<String> rows = new ArrayList<String>();
		ListAdapter a = JoinAsyncTask.lvEventList.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Each adapter item is a map keyed by EventTitle, EventDate, EventDescription and
			// EventFriends.
			Map<?, ?> r = (Map<?, ?>) a.getItem(i);
			rows.add(r.get("EventTitle") + "|" + r.get("EventDate") + "|" + r.get("EventDescription") + "|" + r.get("EventFriends"));
		}
		return rows;
	}

	@Test
	public void listsTheUsersActivitiesNewestFirstWithTheirInvitees() throws Exception {
		// the server is shared: try again when amy's activities changed while the task ran
		boolean stable = false;
		for (int attempt = 0; attempt < 3 && !stable; attempt++) {
			List<String> before = expected("小美"), rows = shown("小美", false);
			// Fetching the expected rows a second time shows whether others changed the data
			// during the run. Only a matching pair is compared, and three mismatches in a row fail
			// the test.
			stable = before.equals(expected("小美"));
			if (stable) {
				assertEquals(before, rows);
				// At least one row must list invitees, matched as one or more "digits space"
				// groups after the last bar.
				assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches(".*\\|(\\d+ )+")));
			}
		}
		assertTrue(stable);
	}

	/** JoinList starts the task too; a request that fails (a name the URL cannot carry) shows an empty list. */
	@Test
	public void joinListShowsAnEmptyListWhenTheRequestFails() {
		// The space in this nickname makes the request fail, so the list comes out empty.
		assertEquals(0, shown("No Such", true).size());
	}

	@Test
	public void showsAtMostFifteenTheNewestFirst() throws Exception {
		// 測試員 (tester, 1004) gets sixteen activities in 2099, once, outside everyone's calendar
		int made = 0;
		// Counts the cap activities already on the server, so reruns do not add them again.
		for (String row : expected("測試員")) {
			made += row.startsWith("cap ") ? 1 : 0;
		}
		// made is not updated inside the loop. With made = 0 it creates cap 1 to cap 16; with 15
		// counted (expected() sees at most 15) it creates none.
		for (int d = made + 1; made < 15 && d <= 16; d++) {
			post("http://www.spotguide.example/datekeeperAPI/activity/create",
					"user.id=1004&asppoiId=5001&title=cap+" + d + "&dateTime=2099-1-" + d + "+12:00", null);
		}
		List<String> rows = shown("測試員", false);
		assertEquals(15, rows.size());
		for (int i = 0; i < 15; i++) {
			// With sixteen present, the newest fifteen are cap 16 down to cap 2. Row i starts with
			// cap 16-i and the zero-padded day, so row 0 starts "cap 16|2099-01-16".
			assertTrue(rows.get(i), rows.get(i).startsWith("cap " + (16 - i) + "|2099-01-" + String.format("%02d", 16 - i)));
		}
	}
}
