/*
 * Sizes image buttons for the calendar screens: each method sets the width to buttonMaxWidth with
 * 5-pixel side margins in LinearLayout parameters, sets a background drawable and returns the
 * button it was given.
 */
package com.ralvivo.android.urlife.calendar;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.urLifeTabHost;

public class calAssignImageButton {
	
	public static ImageButton assignAddAttendes(Context context, ImageButton ib, int buttonMaxWidth){
		ib.setAdjustViewBounds(true);
		ib.setMaxWidth(buttonMaxWidth);
		LinearLayout.LayoutParams lllib = new LinearLayout.LayoutParams(buttonMaxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		lllib.setMargins(5, 0, 5, 0);
		ib.setLayoutParams(lllib);
		ib.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Switches the shared tab host to its second tab, index 1.
				urLifeTabHost.tabHost.setCurrentTab(1);
			}
		});
		ib.setBackgroundResource(R.drawable.btn_invited);
		
		return ib;
	}
	
	/**
	 * Same sizing as assignAddAttendes with a different background; no click listener is set here.
	 */
	public static ImageButton assignShowAttendeesList(Context context, ImageButton ib, int buttonMaxWidth, calCalendars.CalendarEvent calEvent){
		ib.setAdjustViewBounds(true);
		ib.setMaxWidth(buttonMaxWidth);
		LinearLayout.LayoutParams lllib = new LinearLayout.LayoutParams(buttonMaxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		lllib.setMargins(5, 0, 5, 0);
		ib.setLayoutParams(lllib);
		ib.setBackgroundResource(R.drawable.btn_invited_list);
		
		return ib;
	}
	
}
