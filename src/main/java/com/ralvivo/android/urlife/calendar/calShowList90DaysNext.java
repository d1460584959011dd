/*
 * Turns a day-keyed map of event JSON objects into an expandable list view. The constructor makes
 * one group per map entry, labelled with the date part of that day's first event, and one child
 * per event. It then installs a custom SimpleExpandableListAdapter that inflates its own row
 * layouts and fills them from the JSON. The adapter and the child lists live in static fields, so
 * onChildClick and getAdapter work through the most recently built list. Tapping a child either
 * shows a toast for a cancelled event or replaces the window content with a detail view and
 * updates the screen flags kept in calCalendars.
 */
package com.ralvivo.android.urlife.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class calShowList90DaysNext implements ExpandableListView.OnChildClickListener {

	Context context;
	Map<Integer, ArrayList<JSONObject>> data;
	Bundle bundle;
	Window window;
	DisplayMetrics dm;
	TextView title;
	ExpandableListView elv;
	List<Map<String, String>> groupData;
	/**
	 * Static, so each new instance replaces the lists of the previous one; index i holds group i's
	 * events, each wrapped in a one-entry map keyed by its position as a string.
	 */
	public static List<List<Map<String, JSONObject>>> childData;
	LayoutInflater inflater;
	/**
	 * Shared by all instances and assigned only when a non-empty list is built; onChildClick and
	 * getAdapter read this field rather than a per-instance one.
	 */
	static SimpleExpandableListAdapter adapter;
	View layout;

	public calShowList90DaysNext(Context cxt, Window w, DisplayMetrics d,
			Map<Integer, ArrayList<JSONObject>> da, Bundle b) {
		this.context = cxt;
		this.data = da;
		this.bundle = b;
		this.window = w;
		this.dm = d;

		inflater = LayoutInflater.from(context);
		// Inflated without a parent; the caller takes it from getLayout and hands it to the
		// window.
		layout = inflater.inflate(R.layout.show_cal_list_next, null);
		title = (TextView) layout.findViewById(R.id.show_cal_list_next_title);
		// The caller's bundle must carry the header text under "title".
		title.setText(bundle.getString("title"));
		elv = (ExpandableListView) layout.findViewById(R.id.show_cal_list_next_elv);
		// Hides the default expand arrow, since the group layout supplies its own look.
		elv.setGroupIndicator(null);
		groupData = new ArrayList<Map<String, String>>();
		childData = new ArrayList<List<Map<String, JSONObject>>>();

		try {

			int count = 0;
			// Group order follows the iteration order of the map passed in; the TreeMaps built by
			// calShowListBy90Days give ascending day keys.
			for (Map.Entry<Integer, ArrayList<JSONObject>> s : data.entrySet()) {
				Map<String, String> m = new HashMap<String, String>();
				// Each entry needs at least one event, because the label comes from element 0; the
				// label is the text before the first space, so "D T" gives "D".
				String time = s.getValue().get(0).getString("datetime");
				time = time.substring(0, time.indexOf(" "));
				// The key is the group's index as text; getGroupView looks the label up with that
				// same index, so count must advance in step with groupData.
				m.put(count + "", time);
				Log.i("TimeFormat", time);
				groupData.add(m);
				List<Map<String, JSONObject>> ll = new ArrayList<Map<String, JSONObject>>();
				int c = 0;
				for (JSONObject a : s.getValue()) {
					Map<String, JSONObject> o = new LinkedHashMap<String, JSONObject>();
					// Keyed by the child's index within its group, which is how onChildClick and
					// getChildView find it again using childPosition.
					o.put(c + "", a);
					Log.i("json", a.toString());
					c++;
					ll.add(o);
				}
				childData.add(ll);
				count++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With no groups, no adapter or click listener is set and only a toast is shown.
		if (groupData.size() > 0) {
			elv.setAdapter(getExpandableListAdapter());
			elv.setOnChildClickListener(this);
		} else {
			Toast.makeText(
					context,
					context.getResources().getString(R.string.no_date_record),
					Toast.LENGTH_SHORT).show();
		}

	}

	public View getLayout() {
		return layout;
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		try {
			Map<String, JSONObject> d = (Map<String, JSONObject>) adapter
					.getChild(groupPosition, childPosition);
			JSONObject j = d.get(childPosition + "");
			// optBoolean gives false when "deleted" is absent, so only events flagged as cancelled
			// stop here; the founder flag then picks which of the two messages is shown.
			if (j.optBoolean("deleted")) {
				if (j.getBoolean("founder")) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.cancel_by_myself),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.cancel_by_founder),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Bundle b = new Bundle();
				// A copy of the event goes to the detail screen as text under "object", along with
				// its group and child position so that screen can refer back to this row.
				JSONObject event = new JSONObject(j.toString());
				String time = event.getString("datetime");
				Log.i("90DayTime", time);
				// The detail screen gets the text before the last space with hyphens turned into
				// spaces: a value "Y-M-D T" gives "Y M D".
				b.putString("today",
						time.substring(0, time.lastIndexOf(" ")).replaceAll(
								"-", " "));
				b.putString("object", event.toString());
				b.putBoolean("isCalShowList90DaysNextView", true);
				b.putInt("parent", groupPosition);
				b.putInt("child", childPosition);
				// The detail view replaces the window content, and the flags tell calCalendars
				// that the detail screen, not this list, is now showing.
				calCalendars.calTodayDetailView = new calTodayDetail(context, b, window, dm).getLayout();
				window.setContentView(calCalendars.calTodayDetailView);
				calCalendars.isCalTodayDetail = true;
				calCalendars.isCalShowListNextView = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returning false reports the click as not consumed by this listener.
		return false;
	}

	private SimpleExpandableListAdapter getExpandableListAdapter() {
		// Layout ids of 0 and empty from/to arrays mean the base class binds nothing; newGroupView
		// and newChildView supply the layouts, and getGroupView and getChildView fill them.
		adapter = new SimpleExpandableListAdapter(context, groupData, 0, 0,
				new String[] {}, new int[] {}, childData, 0, new String[] {},
				new int[] {}) {

			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				View v = super.getChildView(groupPosition, childPosition,
						isLastChild, convertView, parent);
				try {
					@SuppressWarnings("unchecked")
					Map<String, JSONObject> data = (Map<String, JSONObject>) getChild(
							groupPosition, childPosition);

					// Reads from a copy of the stored event made by round-tripping it through its
					// string form.
					JSONObject j = new JSONObject(data.get(childPosition + "").toString());
					TextView showlist_time = (TextView) v
							.findViewById(R.id.showlist_time);
					TextView showlist_description = (TextView) v
							.findViewById(R.id.showlist_description);
					TextView showlist_reply = (TextView) v
							.findViewById(R.id.showlist_reply);
					TextView showlist_founder = (TextView) v
							.findViewById(R.id.showlist_founder);
					TextView showlist_location = (TextView) v
							.findViewById(R.id.showlist_location);
					TextView showlist_address = (TextView) v
							.findViewById(R.id.showlist_address);
					TextView founder_ex = (TextView)v.findViewById(R.id.founder_ex);

					ImageView icon = (ImageView) v
							.findViewById(R.id.showlist_icon);
					LinearLayout founder_block = (LinearLayout) v
							.findViewById(R.id.showlist_founder_block);
					RelativeLayout bg = (RelativeLayout) v
							.findViewById(R.id.show_cal_list_next_child_bg);

					String time = j.getString("datetime");
					// Keeps the part after the first space, the time of day, since the group
					// header already shows the date.
					time = time.substring(time.indexOf(" ") + 1, time.length());

					showlist_time.setText(time);
					showlist_description.setText(j.getString("title"));
					showlist_location.setText(j.getString("label"));
					showlist_address.setText(j.getString("address"));

					boolean isReplyNull;
					// isReplyNull is true when reply is absent or JSON null.
					isReplyNull = j.isNull("reply");

					boolean isFounder = j.getBoolean("founder");
					boolean isDeleted = j.optBoolean("deleted");
					String rep;
					// A non-null reply, or being the founder, counts as replied. Otherwise
					// optString returns "null" or "", which map to "false". parseBoolean treats
					// anything other than "true" as false.
					if (!isReplyNull || isFounder) {
						rep = "true";
					} else {
						rep = j.optString("reply");
						if (rep.equals("false") || rep.equals("null")) {
							rep = "false";
						}
					}
					boolean check = Boolean.parseBoolean(rep);

					// Cancelled events get a dark frame with white text and live ones a light
					// frame with black text; both branches set every colour because rows can be
					// reused through convertView.
					if (isDeleted) {
						bg.setBackgroundResource(android.R.drawable.alert_dark_frame);
						showlist_time.setTextColor(Color.WHITE);
						showlist_description.setTextColor(Color.WHITE);
						showlist_time.setTextColor(Color.WHITE);
						showlist_location.setTextColor(Color.WHITE);
						showlist_address.setTextColor(Color.WHITE);
						showlist_founder.setTextColor(Color.WHITE);
						founder_ex.setTextColor(Color.WHITE);
					} else {
						bg.setBackgroundResource(android.R.drawable.alert_light_frame);
						showlist_time.setTextColor(Color.BLACK);
						showlist_description.setTextColor(Color.BLACK);
						showlist_time.setTextColor(Color.BLACK);
						showlist_location.setTextColor(Color.BLACK);
						showlist_address.setTextColor(Color.BLACK);
						showlist_founder.setTextColor(Color.BLACK);
						founder_ex.setTextColor(Color.BLACK);
					}

					// Events the user created get their own icon and hide both the reply status
					// and the creator block; other events show the creator's userName and the
					// reply state.
					if (isFounder) {
						icon.setImageResource(android.R.drawable.ic_menu_myplaces);
						showlist_reply.setVisibility(View.GONE);
						founder_block.setVisibility(View.GONE);

					} else {
						icon.setImageResource(android.R.drawable.ic_menu_send);

						showlist_founder.setText(j.getString("userName"));
						founder_block.setVisibility(View.VISIBLE);
						showlist_reply.setVisibility(View.VISIBLE);
						if (Boolean.parseBoolean(rep)) {
							showlist_reply.setText(context.getResources()
									.getString(R.string.ready_to_reply));
						} else {
							showlist_reply.setText(context.getResources()
									.getString(R.string.not_ready_to_reply));
						}
					}

					// Reply text colour follows check: yellow or white on a cancelled row, blue or
					// black on a live one.
					if (isDeleted) {
						if (check) {
							showlist_reply.setTextColor(Color.YELLOW);
						} else {
							showlist_reply.setTextColor(Color.WHITE);
						}
					} else {
						if (check) {
							showlist_reply.setTextColor(Color.BLUE);
						} else {
							showlist_reply.setTextColor(Color.BLACK);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				return v;
			};

			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				View v = super.getGroupView(groupPosition, isExpanded,
						convertView, parent);

				TextView datetime = (TextView) v
						.findViewById(R.id.showlist_parent_time);

				// Reads the label under the key equal to the group index, matching how the
				// constructor stored it.
				String time = groupData.get(groupPosition).get(
						groupPosition + "");
				datetime.setText(time);
				return v;
			};

			@Override
			public View newChildView(boolean isLastChild, ViewGroup parent) {
				// Inflated without attaching to the parent; the list view adds the row itself.
				return inflater.inflate(R.layout.show_cal_list_next_child,
						null, false);
			}

			@Override
			public View newGroupView(boolean isExpanded, ViewGroup parent) {
				return inflater.inflate(R.layout.show_cal_list_next_parent,
						null, false);
			}

		};
		return adapter;
	}

	/**
	 * Returns the shared static adapter, which belongs to the last instance that had events, or
	 * null if none has.
	 */
	public SimpleExpandableListAdapter getAdapter() {
		return adapter;
	}

}
