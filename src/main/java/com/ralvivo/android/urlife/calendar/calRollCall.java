/*
 * Shows a roll-call screen for one activity and keeps it in step with the server. The constructor
 * inflates the layout into the given window, reads the activity JSON from the bundle and schedules
 * background work. All network work runs through the inner AsyncTask, which picks one of four
 * request methods by action code and applies the result on the UI thread. Attendance lives in
 * shared maps: sentCheckIns is the last state the server reported or accepted, checkIns is the
 * on-screen state that list taps change, and userIds maps each shown name to the id the upload
 * sends.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class calRollCall implements AdapterView.OnItemClickListener {

	/**
	 * Posted once from the constructor, then re-posted by each finished load, so the list
	 * refreshes in a cycle until stopAutoRollCallTask(0) removes the pending callback.
	 */
	Runnable update_roll = new Runnable() {

		@Override
		public void run() {
			new Deal().execute(0);
		}
	};

	/**
	 * Only scheduled for a non-founder opened from the check-in button, first 1000 ms after
	 * construction, then re-posted by each finished poll.
	 */
	Runnable update_message = new Runnable() {

		@Override
		public void run() {
			new Deal().execute(2);
		}
	};

	ImageButton clear, send;
	EditText message;
	TextView info;
	ListView list;
	List<String> items;
	/**
	 * List positions of rows the founder has checked, keyed and valued by position; the
	 * constructor's count shows its size, which is zero at that point.
	 */
	Map<Integer, String> map;
	ArrayAdapter<String> adapter;
	Context context;
	DisplayMetrics dm;
	Window window;
	View layout;
	LayoutInflater inflater;
	Handler handler, messageHandler;
	JSONObject data;
	Bundle bundle;
	TextView broadcast;
	ScrollView scrollView;
	Button updateByHand;
	ProgressDialog pd;
	/**
	 * isCheckInButton hides the progress dialog for every task and, for non-founders, switches the
	 * screen to the read-only broadcast view.
	 */
	boolean isSend_OK, isCheckInSuccess, isCheckInButton;
	HttpPost post;
	HttpClient client;
	HttpResponse response;
	/**
	 * checkIns differs from sentCheckIns only for toggles not yet uploaded; updateCheckIn sends
	 * exactly those differences.
	 */
	Map<String, Boolean> sentCheckIns, checkIns;
	Map<String, String> userIds;
	String http_invitationRead = "http://www.service.example/datekeeperAPI/invitation/read", http_activityRead = "http://www.service.example/datekeeperAPI/activity/read",
			http_rollcallUpdate = "http://www.service.example/datekeeperAPI/activity/update",
			http_rollcallUpdate_attendance = "http://www.service.example/join/activity/attendance", realTimeMessage, currentMessage = "";

	public calRollCall(Context cxt, Bundle b, Window w, DisplayMetrics d) {
		this.context = cxt;
		this.bundle = b;
		this.window = w;
		this.dm = d;
		inflater = LayoutInflater.from(context);

		layout = inflater.inflate(R.layout.rollcall, null);

		try {
			// The bundle's "object" string holds the activity JSON whose "id" and "founder" are
			// read later; if parsing throws, data stays null and isCheckInButton keeps its default
			// false because the next line is skipped.
			data = new JSONObject(bundle.getString("object"));
			this.isCheckInButton = b.getBoolean("checkInButton");
			Log.i("DA", data.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		clear = (ImageButton) layout.findViewById(R.id.rollcall_clear);
		send = (ImageButton) layout.findViewById(R.id.rollclear_send);
		info = (TextView) layout.findViewById(R.id.rollcall_info);
		message = (EditText) layout.findViewById(R.id.rollcall_message);
		// Gives the message box a quarter of the screen height, e.g. 1920 px tall gives 480 px.
		message.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (dm.heightPixels * 0.25)));
		list = (ListView) layout.findViewById(R.id.rollcall_list);
		updateByHand = (Button) layout.findViewById(R.id.update_attendees_by_Hand);

		items = new ArrayList<String>();

		handler = new Handler();
		// A zero delay still queues the first load on this thread's looper, so it runs after the
		// constructor returns and the views exist.
		handler.postDelayed(update_roll, 0);

		// Multiple-choice mode gives each attendee row its own checkbox, read back by
		// isItemChecked in onItemClick.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(this);
		map = new LinkedHashMap<Integer, String>();

		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (message.getText().length() == 0)
					Toast.makeText(context, context.getResources().getString(R.string.input_message), Toast.LENGTH_SHORT).show();
				else {
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
					alert.setMessage(R.string.clear_text);
					alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							message.getEditableText().clear();
						}
					});

					alert.setNegativeButton(R.string.no, null);

					alert.show();
				}
			}
		});

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty message only shows a hint; otherwise only the first argument, 1,
				// selects the send action.
				if (message.getText().length() == 0)
					Toast.makeText(context, context.getResources().getString(R.string.input_message), Toast.LENGTH_SHORT).show();
				else {
					new Deal().execute(1, 1, 1);
				}
			}
		});

		updateByHand.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uploads only attendees whose on-screen state differs from the last synced state.
				new Deal().execute(3);
			}
		});

		// Both counts are zero here; the first finished load replaces this text with real numbers.
		info.setText(context.getResources().getString(R.string.shouldbe) + ":" + items.size() + "  " + context.getResources().getString(R.string.present) + ":" + map.size());
		window.setContentView(layout);
		try {
			// Non-founders opened via the check-in button only see the broadcast messages
			if (isCheckInButton) {
				// Founders keep the editing controls even when opened from the check-in button.
				if (!data.getBoolean("founder")) {
					send.setVisibility(View.GONE);
					clear.setVisibility(View.GONE);
					message.setVisibility(View.GONE);
					updateByHand.setVisibility(View.GONE);
					broadcast = (TextView) layout.findViewById(R.id.rollcall_broadcast);
					broadcast.setVisibility(View.VISIBLE);
					updateByHand = (Button) layout.findViewById(R.id.update_attendees_by_Hand);
					updateByHand.setVisibility(View.GONE);
					scrollView = (ScrollView) layout.findViewById(R.id.ScrollView01);
					scrollView.setVisibility(View.VISIBLE);

					messageHandler = new Handler();
					messageHandler.postDelayed(update_message, 1000);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public View getLayout() {
		calCalendars.exView = layout;
		return layout;
	}

	/**
	 * Only pending callbacks are removed: a Deal already running re-posts its runnable in
	 * onPostExecute when it finishes. Codes other than 0 and 2 do nothing.
	 */
	public void stopAutoRollCallTask(int idx) {
		switch (idx) {
		case 0:
			if (handler != null) {
				handler.removeCallbacks(update_roll);
				Log.d("update roll call 0 is", "close");
			}
			break;
		case 2:
			if (messageHandler != null) {
				messageHandler.removeCallbacks(update_message);
				Log.d("update roll call 2 is", "close");
			}
			break;
		default:
			break;
		}

	}

	// Action codes: 0 load attendee list, 1 send message, 2 poll broadcast message, 3 upload check-ins
	class Deal extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// pd holds only the latest dialog, so onPostExecute dismisses whichever dialog was
			// shown last.
			if (!isCheckInButton)
				pd = ProgressDialog.show(context, null, context.getResources().getString(R.string.process));
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The action code is returned unchanged so onPostExecute can apply the matching result
			// fields set here.
			switch (params[0]) {
			case 0:
				items = getcheckInList();
				break;
			case 1:
				isSend_OK = SendMessage(message.getText().toString());
				break;
			case 2:
				realTimeMessage = getRealTimeMessage();
				break;
			case 3:
				isCheckInSuccess = updateCheckIn();
				break;
			default:
				break;
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pd != null) {
				pd.dismiss();
			}

			switch (result) {
			case 0:
				// The adapter is rebuilt on each load and rows are checked from checkIns, which
				// getcheckInList fills with an entry for each name it adds to items.
				adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, items);
				list.setAdapter(adapter);
				int count = 0;
				for (int i = 0; i < items.size(); i++) {
					boolean b = checkIns.get(items.get(i));
					if (b) {
						count++;
					}
					list.setItemChecked(i, b);
				}
				info.setText(context.getResources().getString(R.string.shouldbe) + ":" + items.size() + "  " + context.getResources().getString(R.string.present) + ":" + count);
				Log.i("updateRollCall", "true");
				// 180000 ms, so the next load starts three minutes after this one finished.
				handler.postDelayed(update_roll, 180000);
				break;
			case 1:
				try {
					String me;
					if (isSend_OK) {
						me = context.getResources().getString(R.string.finish_send_message);
						message.getText().clear();
					} else {
						me = context.getResources().getString(R.string.fail_send_message);
					}
					Toast.makeText(context, me, Toast.LENGTH_SHORT).show();
				} catch (InflateException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// A message is appended on a new line only when it differs from the last one
				// shown: shown "A", new "B" gives "A\nB", and "B" again leaves the text unchanged.
				if (broadcast != null) {
					String b = broadcast.getText().toString();
					if (b.length() != 0)
						b = b + "\n";
					if (realTimeMessage != null && !realTimeMessage.equals("")) {
						String nMessage = realTimeMessage;
						if (!currentMessage.equals(nMessage)) {
							currentMessage = nMessage;
							broadcast.setText(b + currentMessage);
						}
					}
				}
				// 90000 ms, so the broadcast is polled every ninety seconds after each finished
				// poll.
				messageHandler.postDelayed(update_message, 90000);
				break;
			case 3:
				String updateSuccess;
				if (isCheckInSuccess) {
					updateSuccess = context.getResources().getString(R.string.update_attendees_success);
				} else {
					updateSuccess = context.getResources().getString(R.string.update_attendees_fail);
				}
				Toast.makeText(context, updateSuccess, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * Posts the activity id and the message box text through dataTransfer.postJSON; the result is
	 * true only when the reply's status code is 0, and any exception yields false.
	 */
	private boolean SendMessage(String txt) {
		dataTransfer.postJSON post;
		boolean isSent = false;
		try {
			String[] params = { "id", "message" };
			String[] values = new String[] { data.getString("id"), message.getText().toString() };
			Log.i("RollCall", "activityId=" + data.getString("id"));
			Log.i("RollCall", "userIds=" + tabSpot.userId);
			Log.i("RollCall", "message=" + message.getText().toString());
			Log.i("RollCall", http_rollcallUpdate + "");
			post = new dataTransfer.postJSON(http_rollcallUpdate, 2, params, values);

			JSONObject m = post.call();
			Log.d("rollcall", m.toString());

			if (m.getJSONObject("status").getInt("code") == 0) {
				isSent = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSent;
	}

	/**
	 * Posts the activity id as a UTF-8 form field, parses the reply and keeps only invitations
	 * whose reply is "true". A checkIn of "null" or "false" counts as absent, anything else as
	 * present. On an exception the names added so far are returned.
	 */
	private ArrayList<String> getcheckInList() {
		ArrayList<String> list = null;
		try {
			list = new ArrayList<String>();
			String id = data.getString("id");
			post = new HttpPost(http_invitationRead);
			client = new DefaultHttpClient();

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("activityId", id));
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			response = client.execute(post);
			response.getStatusLine().getStatusCode();

			StringBuilder sb = calTodayDetail.getContent(response.getEntity().getContent());

			JSONObject jo = new JSONObject(sb.toString());
			Log.d("##################", jo.toString());
			JSONObject jData = jo.getJSONObject("data");
			JSONArray jInvitations = jData.getJSONArray("invitations");
			// The previous maps are kept so that toggles not yet uploaded survive the reload.
			Map<String, Boolean> sent = sentCheckIns, toggled = checkIns;
			sentCheckIns = new HashMap<String, Boolean>();
			userIds = new HashMap<String, String>();
			for (int i = 0; i < jInvitations.length(); i++) {
				JSONObject j = jInvitations.getJSONObject(i);
				String s = j.getString("reply");

				if (s.equals("true")) {
					String user = j.getString("userName");
					String ck = j.getString("checkIn");
					if (ck.equals("null") || ck.equals("false")) {
						sentCheckIns.put(user, false);
					} else {
						sentCheckIns.put(user, true);
					}
					userIds.put(user, j.getString("userId"));
					list.add(user);
				}
			}

			checkIns = new LinkedHashMap<String, Boolean>();
			// A toggle not yet uploaded (local state differing from the last server state) stays.
			for (Entry<String, Boolean> s : sentCheckIns.entrySet()) {
				// Example: the server said Ann was absent, the founder ticked her and has not
				// uploaded; toggled true differs from sent false, so true is kept even though the
				// new server state says false. On the first load toggled is null, so the server
				// value is used.
				boolean unsaved = toggled != null && toggled.containsKey(s.getKey()) && !toggled.get(s.getKey()).equals(sent.get(s.getKey()));
				checkIns.put(s.getKey(), unsaved ? toggled.get(s.getKey()) : s.getValue());
			}

			return list;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Reads the activity by id and returns the "message" of the first activity in the reply; any
	 * failure returns the empty string, which the poll result ignores.
	 */
	private String getRealTimeMessage() {

		String msg = "";
		try {

			String id = data.getString("id");
			post = new HttpPost(http_activityRead);
			client = new DefaultHttpClient();

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("id", id));
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			response = client.execute(post);
			response.getStatusLine().getStatusCode();
			InputStream is = response.getEntity().getContent();

			StringBuilder sb = calTodayDetail.getContent(is);

			JSONObject jo = new JSONObject(sb.toString());
			Log.d("@@@@@@@@@@@", jo.toString());
			JSONObject jData = jo.getJSONObject("data");
			JSONArray activities = jData.getJSONArray("activities");
			JSONObject activity = activities.getJSONObject(0);
			msg = activity.getString("message");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Builds parallel parameter and value arrays: slot 0 is the activity id, then one "checkIn" or
	 * "checkOut" entry per changed attendee carrying that attendee's userId. Example: three
	 * attendees, Ann newly present and Bo newly absent gives count 3 and parameters id, checkIn,
	 * checkOut.
	 */
	private boolean updateCheckIn() {

		boolean isUpdated = false;

		try {

			int count = 1;
			// Sized for the worst case where every attendee changed, plus the id slot.
			int all = checkIns.size() + 1;
			String[] parameter = new String[all];
			String[] values = new String[all];

			parameter[0] = "id";
			values[0] = data.getString("id");
			Log.i("id", values[0]);
			// Only send the attendees whose state changed since the last sync
			for (Entry<String, Boolean> b : checkIns.entrySet()) {
				if (sentCheckIns.get(b.getKey()) != b.getValue()) {
					Log.i(b.getKey(), userIds.get(b.getKey()) + "," + b.getValue());
					if (b.getValue()) {
						parameter[count] = "checkIn";
						values[count] = userIds.get(b.getKey());
					} else {
						parameter[count] = "checkOut";
						values[count] = userIds.get(b.getKey());
					}
					count++;
				}
			}

			// With no changes no request is sent and false is returned, so the caller shows the
			// failure toast.
			if (count <= 1)
				return false;

			// Trims the arrays to the filled slots so no null entries are posted.
			String[] parameter_next = new String[count];
			String[] values_next = new String[count];

			for (int i = 0; i < count; i++) {
				parameter_next[i] = parameter[i];
				values_next[i] = values[i];
			}

			dataTransfer.postJSON post = new dataTransfer.postJSON(http_rollcallUpdate_attendance, 2, parameter_next, values_next);
			// Success means status code 0 in the reply.
			JSONObject m = new JSONObject(post.call().toString()).getJSONObject("status");

			Log.i("updateRollCall_message", m.toString());

			if (m.getInt("code") == 0) {
				isUpdated = true;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only an accepted upload makes the local state the server's
		if (isUpdated) {
			// A fresh copy, so later taps on checkIns do not alter the synced baseline.
			sentCheckIns = new LinkedHashMap<String, Boolean>();
			for (Entry<String, Boolean> s : checkIns.entrySet()) {
				sentCheckIns.put(s.getKey(), s.getValue());
			}
		}

		return isUpdated;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			// Non-founders cannot change attendance: the tap already flipped the checkbox, so
			// setting the opposite value restores it.
			if (!data.getBoolean("founder")) {
				// Only the founder may change attendance, so undo the toggle
				boolean b = list.isItemChecked(arg2);

				list.setItemChecked(arg2, !b);
			} else {
				boolean c = list.isItemChecked(arg2);
				// Tracks the position so map mirrors the checked rows.
				if (c)
					map.put(arg2, arg2 + "");
				else if (!c)
					map.remove(arg2);

				// The row's text1 view holds the attendee name, which is the key into checkIns.
				String name = ((TextView) arg1.findViewById(android.R.id.text1)).getText().toString();
				checkIns.put(name, c);
				// The present count is the number of true values in checkIns, including toggles
				// not yet uploaded.
				info.setText(context.getResources().getString(R.string.shouldbe) + ":" + items.size() + "  " + context.getResources().getString(R.string.present) + ":" + Collections.frequency(checkIns.values(), true));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
