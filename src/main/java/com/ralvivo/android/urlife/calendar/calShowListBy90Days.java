/*
 * Shows a screen of buttons that each open the event list for one time window. The constructor
 * splits the incoming day-keyed events once, against today's day of the year, into three sorted
 * maps: the next seven days, the next ninety days, and all other days. A button click passes the
 * matching map and the button's label to calShowList90DaysNext and puts the resulting view in the
 * window. It also records that view, its adapter and the screen flags in calCalendars.
 */
package com.ralvivo.android.urlife.calendar;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.ralvivo.android.urlife.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class calShowListBy90Days implements View.OnClickListener {

	Context context;
	Map<Integer, ArrayList<JSONObject>> data;
	Window window;
	DisplayMetrics dm;
	Bundle bundle;
	LayoutInflater inflater;
	/**
	 * Keyed by day of the year; TreeMap keeps the keys ascending, so the list shows days in order.
	 */
	Map<Integer, ArrayList<JSONObject>> f_90days;
	Map<Integer, ArrayList<JSONObject>> ex_90days;
	Map<Integer, ArrayList<JSONObject>> f_7days;
	Button f90, ex90, f7, myFavorite;
	View layout;

	public calShowListBy90Days(Context cxt,
			Map<Integer, ArrayList<JSONObject>> da, Window w, DisplayMetrics d) {
		this.context = cxt;
		this.data = da;
		this.window = w;
		this.dm = d;
		inflater = LayoutInflater.from(context);
		layout = inflater.inflate(R.layout.show_cal_list, null);

		Calendar cal = Calendar.getInstance();
		// Example: on day 100, forward_90Days is 190 and forward_7Days is 107.
		int forward_90Days = cal.get(Calendar.DAY_OF_YEAR) + 90;
		int forward_7Days = cal.get(Calendar.DAY_OF_YEAR) + 7;
		int today = cal.get(Calendar.DAY_OF_YEAR);
		f_90days = new TreeMap<Integer, ArrayList<JSONObject>>();
		f_7days = new TreeMap<Integer, ArrayList<JSONObject>>();
		ex_90days = new TreeMap<Integer, ArrayList<JSONObject>>();
		for (Map.Entry<Integer, ArrayList<JSONObject>> m : data.entrySet()) {
			int index = m.getKey();
			// On day 100, keys 100 to 189 land here and 100 to 106 also go to f_7days, while 99 or
			// 190 go to ex_90days; so ex_90days holds both earlier days and those past the window,
			// and f_7days is a subset of f_90days.
			if (index >= today && index < forward_90Days) {
				Log.i("compare", today + "," + index + "," + forward_90Days);
				if (index >= today && index < forward_7Days) {
					f_7days.put(index, m.getValue());
				}
				f_90days.put(index, m.getValue());
			} else {
				Log.i("compare", today + "," + index + "," + forward_90Days);
				ex_90days.put(index, m.getValue());
			}
		}

		Log.i("new Array.length", f_7days.size() + "");
		Log.i("new Array.length", f_90days.size() + "");
		Log.i("new Array.length", ex_90days.size() + "");
		f90 = (Button) layout.findViewById(R.id.f_90days);
		ex90 = (Button) layout.findViewById(R.id.ex_90days);
		f7 = (Button) layout.findViewById(R.id.f_7days);
		f90.setOnClickListener(this);
		ex90.setOnClickListener(this);
		f7.setOnClickListener(this);

	}

	public View getLayout() {
		return layout;
	}

	public void onClick(View v) {
		Map<Integer, ArrayList<JSONObject>> d = null;
		String title = "";
		// Each of the three buttons picks its map and uses its own label as the list title.
		switch (v.getId()) {
		case R.id.f_7days:
			d = f_7days;
			title = f7.getText().toString();
			break;
		case R.id.f_90days:
			d = f_90days;
			title = f90.getText().toString();
			break;
		case R.id.ex_90days:
			d = ex_90days;
			title = ex90.getText().toString();
			break;
		}

		Bundle b = new Bundle();
		b.putString("title", title);
		calShowList90DaysNext nextView = new calShowList90DaysNext(context,
				window, dm, d, b);
		// calCalendars keeps the new view and adapter and flips its flags so it knows the next
		// list, not this button screen, is showing.
		calCalendars.exSimpleExpandableListAdapter = nextView.getAdapter();
		calCalendars.calShowListNextView = nextView.getLayout();
		window.setContentView(calCalendars.calShowListNextView);
		calCalendars.isCalShowListNextView = true;
		calCalendars.isCalShowListView = false;
	}

}
