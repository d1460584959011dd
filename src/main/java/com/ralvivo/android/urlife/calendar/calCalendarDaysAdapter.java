/*
 * Supplies the cells of a month grid: seven weekday titles, then one blank per weekday before the
 * 1st, then the day numbers. The constructor builds that list once and getView styles each cell by
 * position. Day d sits at position BackgroundStart + d - 1, which is how both today and the event
 * map are located. Event highlighting applies only when the month matches calCalendars.dataMonth
 * and the year matches dataYear.
 */
package com.ralvivo.android.urlife.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class calCalendarDaysAdapter extends BaseAdapter {

	List<String> items;
	LayoutInflater inflater;
	Calendar calendar;
	int start;
	int days;
	Map<Integer, ArrayList<JSONObject>> data;
	String[] week;
	int calendar_month;
	int year;
	int todayYear;
	int todayNumber;
	int todayMonth;
	boolean isCurrentMonth;
	int BackgroundDrawable_Id=android.R.drawable.picture_frame;
	int BackgroundStart;
	boolean isTheSameMonth;
	boolean isTheSameYear=false;
	Context context;

	public calCalendarDaysAdapter(Context mContext, int year, int month, Map<Integer, ArrayList<JSONObject>> data) {
		this.data = data;
		inflater = LayoutInflater.from(mContext);
		context = mContext;
		
		calendar = Calendar.getInstance();

		calendar_month = month;
		this.year = year;
		
		// Get current day number
		todayYear = calendar.get(Calendar.YEAR);
		todayNumber = calendar.get(Calendar.DATE);
		todayMonth = calendar.get(Calendar.MONTH);
		// month is zero-based, like Calendar.MONTH, and today is marked only when both month and
		// year match the current date.
		isCurrentMonth = (todayMonth==month)&&(todayYear==year) ? true : false;
		
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		
		// DAY_OF_WEEK counts Sunday as 1, so start is the number of blanks, 0 to 6; a month
		// beginning on Wednesday gives start 3.
		start = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		days = calendar.getActualMaximum(Calendar.DATE);
		// Day number part.
		items = new ArrayList<String>();
		// The days number begin at 1.
		for (int i = 0; i < days; i++) {
			items.add(Integer.toString(i + 1));
		}
		
		// The weekday title
		week = new String[] { 
				mContext.getResources().getString(R.string.sat ), // 星期六
				mContext.getResources().getString(R.string.fri ),
				mContext.getResources().getString(R.string.thu ),
				mContext.getResources().getString(R.string.wed ),
				mContext.getResources().getString(R.string.tue ),
				mContext.getResources().getString(R.string.mon ),
				mContext.getResources().getString(R.string.sun ),
		};
		
		// Add leading blank days, then the weekday title
		for (int i = 0; i < start; i++) {
			items.add(0, "");
		}
		
		// Each title is inserted at index 0, so the Saturday-to-Sunday array ends up Sunday first,
		// ahead of the blanks inserted before it.
		for(String day : week){
			items.add(0, day);
		}
		
		// Turns today's date into its grid position: with start 3, the 15th becomes 15 + 2 + 7 =
		// 24, and the 1st lands on 10, which equals BackgroundStart.
		todayNumber = todayNumber+(start-1) + week.length;
		BackgroundStart = start+week.length;
		isTheSameMonth = (calCalendars.dataMonth == month) ? true : false;
		
		
		calendar.clear();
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
		ViewHolder holder;

		// Cells are inflated once and reused through the tag's holder, so each style below must be
		// set again on every call.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.calendar_days_adapter,
					null);
			holder.txt = (TextView) convertView
					.findViewById(R.id.calendar_days_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Change background of days, weekday, blank at title part.
		if(position<BackgroundStart){
			// Clearing the background matters because a recycled view may still hold a frame or
			// colour from a day cell.
			holder.txt.setBackgroundResource(0);
			holder.txt.setTextColor(Color.WHITE);
		}else{
			holder.txt.setBackgroundResource(BackgroundDrawable_Id);
			holder.txt.setTextColor(Color.BLACK);
		}

		// Attach text to the hold variable
		holder.txt.setText(""+items.get(position));

		if( isCurrentMonth && position==todayNumber){
			holder.txt.setTextColor(Color.WHITE);
			holder.txt.setBackgroundColor(context.getResources().getColor(R.color.black));
		}
		
		// Set Sunday column text color to red
		if(position % 7 ==0){
			// With seven cells per row, positions 0, 7, 14 and so on fall under the Sunday title;
			// this overrides the white set for today.
			holder.txt.setTextColor(Color.RED);
		}
		
		// check month and if event in the day, then highlight the day.
		if( (isTheSameMonth) && (data.get(position-BackgroundStart+1) != null) && (calCalendars.dataYear == year) ){			
			// The day number is position - BackgroundStart + 1, so position 24 with start 3 looks
			// up key 15; this runs last, so an event day shows blue over the today and Sunday
			// styling.
			holder.txt.setBackgroundResource(BackgroundDrawable_Id);
			holder.txt.setTextColor(Color.BLUE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView txt;
	}
}
