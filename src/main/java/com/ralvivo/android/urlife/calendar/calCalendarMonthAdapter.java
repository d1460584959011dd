/*
 * Adapts a list of month numbers for a gallery-style widget: each position inflates a cell layout,
 * or reuses one the widget passes back, and sets its text to the number followed by 月, so item 3
 * shows "3月". The list is stored by reference, not copied, and both getItem and getView index into
 * it directly.
 */
package com.ralvivo.android.urlife.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;

import java.util.List;

/**
 * Months gallery: one cell per month number of items, shown as "N月".
 */
public class calCalendarMonthAdapter extends BaseAdapter {

	List<Integer> items;
	LayoutInflater inflater;

	public calCalendarMonthAdapter(Context mContext, List<Integer> items) {
		this.items = items;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null convertView needs inflating; a reused cell still holds its old month, which
		// the setText below always overwrites.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_month_adapter, null);
		}
		((TextView) convertView.findViewById(R.id.calendar_month_text))
				.setText(items.get(position) + "月");
		return convertView;
	}
}
