/*
 * Sets up a no-title screen for one invitation: three sections framed with the platform's light
 * alert frame, three text fields and an attendee list that is filled with ten identical "1" rows.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;

import java.util.ArrayList;
import java.util.List;

public class calInvited extends Activity {
	
	/**
	 * 查看被邀請人的狀態
	 */
	
	
	List<String> items;
	LinearLayout title_layout,location_layout,time_layout;
	TextView title,location,time;
	Drawable background;
	ListView attendeesList;
	String _id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_invited);
	
		// Each layout gets its own Drawable of the same public frame.
		background=Resources.getSystem().getDrawable(android.R.drawable.alert_light_frame);
		title_layout=(LinearLayout)findViewById(R.id.invited_title_layout);
		location_layout=(LinearLayout)findViewById(R.id.invited_location_layout);
		time_layout=(LinearLayout)findViewById(R.id.invited_time_layout);
		
		title_layout.setBackgroundDrawable(background);
		// A single Drawable keeps bounds and a callback for one view, so the other two layouts get
		// copies built from its shared constant state.
		location_layout.setBackgroundDrawable(background.getConstantState().newDrawable());
		time_layout.setBackgroundDrawable(background.getConstantState().newDrawable());
		
		
		title=(TextView)findViewById(R.id.invited_title);
		location=(TextView)findViewById(R.id.invited_location);
		time=(TextView)findViewById(R.id.invited_time);
		attendeesList=(ListView)findViewById(R.id.invited_attendees);
		
		items=new ArrayList<String>();
		for(int i=0;i<10;i++){
			items.add("1");
		}
		// simple_list_item_1 shows each string in a single TextView.
		attendeesList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
			       

			
		}
	
}
