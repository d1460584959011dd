/*
 * Builds the view for one day's events from a date and a list of JSON events supplied by the
 * caller, and handles taps on those events. The constructor inflates the layout, and in check-in
 * mode it first narrows the events to those near the current hour and starts the ProximityAlert
 * service with them. It then turns each event into a string map in the static eventRows, which a
 * custom adapter binds to list rows. The static data, eventRows and eventAdapter are replaced by
 * each new instance. A tap opens either a roll-call view or a detail view by updating shared
 * calCalendars state.
 */
package com.ralvivo.android.urlife.calendar;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bramerio.ShowLocation.ProximityAlert;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.urLifeTabHost;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class calToday implements AdapterView.OnItemClickListener {
	/**
	 * Reassigned by the constructor and, in check-in mode, replaced by the filtered list;
	 * onItemClick reads it by list position.
	 */
	public static ArrayList<JSONObject> data;
	public static List<Map<String, String>> eventRows;
	public static SimpleAdapter eventAdapter;
	Context context;
	LayoutInflater inflater;
	Cursor cursor;
	SimpleCursorAdapter sca;
	ListView lv;
	View layout;

	String content = "content://calendar/events";
	TextView title;
	Bundle bundle;
	DisplayMetrics display;
	Window window;
	Date parsedTime;
	DateFormat timeFormat;
	long startTime;
	long endTime;
	Calendar calendar;
	String today;
	boolean isCheckInButton;
	ImageButton attendeeList;
	ImageButton addAttendee;

	public calToday(Context ctx, Bundle b, Window win, DisplayMetrics metrics,
			ArrayList<JSONObject> items) {
		data = items;
		context = ctx;
		inflater = LayoutInflater.from(context);
		layout = inflater.inflate(R.layout.today, null);
		bundle = b;
		display = metrics;
		window = win;
		isCheckInButton = bundle.getBoolean("checkInButton");

		lv = (ListView) layout.findViewById(R.id.today_list);
		parsedTime = new Date();
		timeFormat = new SimpleDateFormat("HH:mm");
		calendar = Calendar.getInstance();
		String year = bundle.getString("year");
		String month = bundle.getString("month");
		String day = bundle.getString("day");
		title = (TextView) layout.findViewById(R.id.todayTitle);
		// Built as year/month/day with a trailing space, while the title uses spaces only.
		today = year + "/" + month + "/" + day + " ";
		title.setText(year + " " + month + " " + day);

		if (isCheckInButton) {
			if (data != null) {
				try {
					// keep only events within two hours of now that the user founded or accepted
					int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
					// The window is clamped to the same day, e.g. hour 1 gives 0 to 3, hour 14
					// gives 12 to 16, and hour 23 gives 21 to 23.
					int startHour = (((currentHour - 2) > 0) ? (currentHour - 2)
							: 0);
					int endHour = (((currentHour + 2) > 23) ? 23
							: (currentHour + 2));

					// Parsing only HH:mm puts every time on the same base day, so these values and
					// the event times compare as times of day.
					parsedTime = timeFormat.parse(startHour + ":" + "00");
					long startTime = parsedTime.getTime();

					parsedTime = timeFormat.parse(endHour + ":" + "00");
					long endTime = parsedTime.getTime();
					ArrayList<JSONObject> data2 = new ArrayList<JSONObject>();
					for (int i = 0; i < data.size(); i++) {
						JSONObject obj = data.get(i);
						String date = obj.getString("datetime");
						// Keeps the text between the first space and the last colon, so a value
						// ending in a time such as 14:30:00 becomes 14:30.
						date = date.substring(date.indexOf(" ") + 1,
								date.lastIndexOf(":"));
						parsedTime = timeFormat.parse(date);
						long currentTime = parsedTime.getTime();
						// Both bounds are strict, so with a 12:00 to 16:00 window an event at
						// exactly 12:00 or 16:00 is dropped.
						if ((currentTime < endTime)
								&& (currentTime > startTime)) {
							// An event without a boolean founder throws here, which ends the loop
							// before data is replaced and before the service starts; an absent
							// reply counts as false.
							if (obj.getBoolean("founder")
									|| obj.optBoolean("reply")) {
								Log.i("DateItem", obj.toString());
								data2.add(obj);
							}
						}
					}
					// From here on the list, the rows and the click positions all refer to the
					// filtered events.
					data = data2;
					ArrayList<String> arrays_data = new ArrayList<String>();
					for (int i = 0; i < data.size(); i++) {
						arrays_data.add(data.get(i).toString());
					}
					// The service receives each kept event as a JSON string, plus the time and
					// distance values set below.
					Intent intent = new Intent(context, ProximityAlert.class);
					// This local Bundle shadows the field, so the caller's bundle is not changed
					// here.
					Bundle bundle = new Bundle();
					bundle.putLong("time", 180 * 1000);
					bundle.putLong("distance", 200);
					bundle.putStringArrayList("arrays_data", arrays_data);
					intent.putExtras(bundle);
					context.startService(intent);

				} catch (ParseException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// onItemClick indexes data by list position, so eventRows must hold one entry per data item, in
		// the same order.
		if (data != null) {
			eventRows = new ArrayList<Map<String, String>>();
			for (JSONObject obj : data) {
				Log.i("DADADADA", obj.toString());
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("userId", obj.optString("userId"));
					map.put("userName", obj.optString("userName"));
					map.put("datetime", obj.getString("datetime"));
					map.put("label", obj.optString("label"));
					// Stored as text, which later code turns back into a boolean with
					// Boolean.parseBoolean.
					map.put("founder", obj.getString("founder"));
					map.put("title", obj.optString("title"));
					map.put("address", obj.optString("address"));
					map.put("id", obj.optString("id"));
					// Only non-founder rows get a reply entry, and getView reads reply only for
					// those rows.
					if (!obj.getBoolean("founder")) {
						map.put("reply", obj.optString("reply"));
					}
					// A missing or JSON-null deleted field is stored as the text false.
					String deleted = "false";
					if (!obj.isNull("deleted"))
						deleted = obj.getString("deleted");
					map.put("deleted", deleted);
					eventRows.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The overridden getView below does all the binding itself.
			eventAdapter = new SimpleAdapter(context, eventRows,
					R.layout.today_events_adapter, new String[] {
							"datetime", "label" }, new int[] {
							R.id.date_time, R.id.label }) {
				// The adapter reads the static eventRows, so a later calToday replaces the rows shown by
				// this one.
				public int getCount() {
					return eventRows.size();
				}

				public Object getItem(int position) {
					return eventRows.get(position);
				}

				public long getItemId(int position) {
					return position;
				}

				public View getView(int position, View convertView,
						ViewGroup parent) {
					Map<String, String> map = eventRows.get(position);
					ViewHolder holder;
					// A new row inflates its views once and stores them in a ViewHolder tag, and a
					// recycled row reuses that holder.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = inflater.inflate(
								R.layout.today_events_adapter, null);
						holder.image = (ImageView) convertView
								.findViewById(R.id.status);
						holder.time = (TextView) convertView
								.findViewById(R.id.date_time);
						holder.label = (TextView) convertView
								.findViewById(R.id.label);
						holder.title = (TextView) convertView
								.findViewById(R.id.today_title);
						holder.reply = (TextView) convertView
								.findViewById(R.id.reply_attendees);
						holder.address = (TextView) convertView
								.findViewById(R.id.today_address);
						holder.founder = (TextView) convertView
								.findViewById(R.id.founder);
						holder.layout = (LinearLayout) convertView
								.findViewById(R.id.founder_block);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					boolean founder = Boolean.parseBoolean(map.get("founder"));
					if (founder) {
						holder.image
								.setImageResource(android.R.drawable.ic_menu_myplaces);

					} else {
						holder.image
								.setImageResource(android.R.drawable.ic_menu_send);
					}
					String date_time = map.get("datetime");
					// Shows everything after the first space, so a value ending in 14:30:00 is
					// shown as 14:30:00.
					date_time = date_time.substring(date_time.indexOf(" ") + 1,
							date_time.length());
					holder.time.setText(date_time);
					holder.label.setText(map.get("label"));
					holder.title.setText(map.get("title"));
					// Founder rows hide the reply status and the founder block, while other rows
					// show whether they replied and who founded the event.
					if (Boolean.parseBoolean(map.get("founder"))) {
						holder.reply.setVisibility(View.GONE);
						holder.layout.setVisibility(View.GONE);
					} else {
						holder.reply.setVisibility(View.VISIBLE);
						holder.layout.setVisibility(View.VISIBLE);
						boolean isReply = Boolean.parseBoolean(map
								.get("reply"));
						String txt_reply = "";
						if (isReply) {
							txt_reply = context.getResources().getString(
									R.string.ready_to_reply);
							holder.reply.setTextColor(Color.GREEN);
						} else {
							txt_reply = context.getResources().getString(
									R.string.not_ready_to_reply);
							holder.reply.setTextColor(Color.BLACK);
						}
						holder.reply.setText(txt_reply);
						holder.founder.setText(map.get("userName"));
					}
					holder.address.setText(map.get("address"));
					// Deleted events get a dark frame with yellow founder text, and other events
					// get a light frame with black text.
					if (Boolean.parseBoolean(map.get("deleted"))) {
						convertView.setBackgroundResource(android.R.drawable.alert_dark_frame);
						holder.founder.setTextColor(Color.YELLOW);
					} else {
						convertView.setBackgroundResource(android.R.drawable.alert_light_frame);
						holder.founder.setTextColor(Color.BLACK);
					}
					return convertView;
				}

			};
			lv.setAdapter(eventAdapter);
			lv.setOnItemClickListener(this);
		}

		attendeeList = (ImageButton) layout
				.findViewById(R.id.today_showList);
		// The button is replaced by whatever calAssignImageButton returns, sized from half the
		// screen width.
		attendeeList = calAssignImageButton
				.assignShowAttendeesList(context, attendeeList,
						display.widthPixels / 2, calCalendars.cEvent);
		attendeeList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to tab 2 and sets the calCalendars flags for the list view before and
				// after starting cEvent.
				urLifeTabHost.tabHost.setCurrentTab(2);
				calCalendars.cEvent.isRequestBy90Days = true;
				calCalendars.isShowList = true;
				calCalendars.cEvent.execute(0);
				calCalendars.isCalToday = false;
				calCalendars.isCalShowListView = true;
			}

		});
		addAttendee = (ImageButton) layout.findViewById(R.id.today_addAttendees);
		addAttendee = calAssignImageButton.assignAddAttendes(context, addAttendee, display.widthPixels / 2);
		// Check-in mode hides both attendee buttons, leaving only the event list.
		if (isCheckInButton){
			addAttendee.setVisibility(View.GONE);
			attendeeList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// An absent "deleted" reads as false, as the rows show it.
			boolean deleted = data.get(position).optBoolean("deleted");
			Log.i("DATA_boolean" + position, deleted + "," + data.size());
			// A deleted event only shows a toast, worded by whether the current user founded it.
			if (deleted) {
				String notice = "";
				if (data.get(position).getBoolean("founder")) {
					notice = context.getResources().getString(
							R.string.cancel_by_myself);
				} else {
					notice = context.getResources().getString(
							R.string.cancel_by_founder);
				}
				Toast.makeText(context, notice, Toast.LENGTH_SHORT).show();
			} else {
				// These keys are written into the Bundle passed to the constructor, so the
				// caller's bundle carries them and the next view is built from it.
				bundle.putString("object", data.get(position).toString());
				bundle.putString("today", title.getText().toString());
				bundle.putInt("selectedIndex", position);
				// Check-in mode builds the roll-call view and records it in calCalendars without
				// setting it on the window, while the other branch builds the detail view and
				// shows it at once.
				if (isCheckInButton) {
					calCalendars.isCalRollCall = true;
					calCalendars.isCalTodayDetail = false;
					calCalendars.calRollCallView = new calRollCall(context,
							bundle, window, display).getLayout();
					calCalendars.exView = calCalendars.calRollCallView;
				} else {
					calTodayDetail next_layout = new calTodayDetail(context,
							bundle, window, display);
					calCalendars.calTodayDetailView = next_layout.getLayout();
					window.setContentView(calCalendars.calTodayDetailView);
					calCalendars.exView = calCalendars.calTodayDetailView;
					calCalendars.isCalTodayDetail = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the root inflated in the constructor, for the caller to attach.
	 */
	public View getLayout() {
		return layout;
	}

	/**
	 * Holds one row's child views so that recycled rows skip repeated findViewById calls.
	 */
	class ViewHolder {
		ImageView image;
		TextView time;
		TextView label;
		TextView title;
		TextView reply;
		TextView address;
		TextView founder;
		LinearLayout layout;
	}
}
