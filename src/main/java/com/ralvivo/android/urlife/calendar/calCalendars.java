/*
 * Shows a month calendar of activities fetched from a web service, and swaps the activity's
 * content among the month grid, a day view with its detail and roll-call views, and a 90-day list.
 * onCreate, a login result, a gallery month click or the list button each start a CalendarEvent
 * task. The task posts two requests, parses both into the shared static dateEventData map, then
 * builds on the UI thread the view chosen by its result code and flags. Static view references and
 * is* flags record which screen is showing, and onKeyDown walks them back one level per Back
 * press. The map is keyed by day of month for month loads and by a day-of-year index for 90-day
 * loads.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.urLifeTabHost;
import com.ralvivo.android.urlife.util.Login;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for both selection and clicks on the month gallery; the day grid has its own anonymous
 * click listener.
 */
public class calCalendars extends Activity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	
	LayoutInflater inflater;
	GridView daysGrid;
	Gallery monthGallery;
	
	
	List<Integer> itemsMonth;
	List<String> itemsDay;
	TextView _year;
	String day;
	
	// showlist&addAttendee
	public static View calCalendarsView ;
	static View exView;
	/**
	 * Comes from the "showlist" extra and is set by the list button; doInBackground reads it at
	 * run time to choose the 90-day parser over the month parser.
	 */
	static boolean isShowList;
	public static boolean isCalCalendarsView = false;
	public static boolean isCalShowListView = false;
	static CalendarEvent cEvent;
	static CalendarEvent calEventByAdd;

	/**
	 * Screen flags that onKeyDown reads to decide which view Back returns to; they are set next to
	 * the matching setContentView calls.
	 */
	public static boolean isCalToday = false;
	public static boolean isCalTodayDetail = false;
	public static boolean isCalRollCall = false;
	public static boolean isCalShowListNextView = false;
	
	public static View calTodayView;
	public static View calTodayDetailView;
	public static View calRollCallView;
	public static View calShowListNextView;
	public static View calShowListView;
	
	public static calCalendarDaysAdapter daysAdapter;
	static SimpleAdapter exSimpleAdapter;
	static SimpleExpandableListAdapter exSimpleExpandableListAdapter;
	
	boolean isCheckInButton;
	/**
	 * True while the first response of a load is parsed, so activities are tagged founder true and
	 * not filtered; each parse clears it.
	 */
	boolean isDateEventDataInit;
	
	ImageButton addAttendee;
	ImageButton attendeeList;
	
	Date date;
	Calendar calendar;
	
	/**
	 * dataYear and dataMonth hold the year and 0-based month whose events the map holds; the day
	 * grid compares them with year and month before passing a day's list.
	 */
	static int dataDay,dataYear,dataMonth;
	/**
	 * index is a gallery position after init and the 0-based month after onItemSelected; month and
	 * year follow the gallery's selection.
	 */
	int index,month,year;
	
	DisplayMetrics dm;
	calCalendarMonthAdapter monthAdapter;
	
	/**
	 * Activity JSON objects grouped by day key, each tagged with a founder flag; CalendarEvent
	 * sets it to null at the start of a run and its parsers rebuild it.
	 */
	public static Map<Integer, ArrayList<JSONObject>> dateEventData;
	static calRollCall rollCall;
	static Window window;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before any content is set; content is only set later by the task or by Back
		// handling.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		window = getWindow();
		calendar = Calendar.getInstance();
		date = new Date();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		calendar.clear();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Bundle exBundle = getIntent().getExtras();
		// The launching intent must carry extras: checkInButton leads to today's day view and
		// showlist to the 90-day list once events load.
		isCheckInButton = exBundle.getBoolean("checkInButton");
		isShowList = exBundle.getBoolean("showlist");
		Log.i("IsShowList",isShowList+"");
		// Without a login the Login activity runs first, and onActivityResult starts the load on
		// RESULT_OK.
		if(tabSpot.isLogin){
			new CalendarEvent().execute(0);
		}
		else{
			Intent intent = new Intent(this,Login.class);
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each branch steps back one screen: list detail to list, roll call to today or detail,
		// detail to list detail or today, today to the month grid; the 90-day list and month grid
		// fall out of this handler.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isCalShowListView){
				isShowList = false;
				dateEventData = null;
				// Returns false without calling super, so Back from the 90-day list is not
				// consumed here; it only resets list mode and drops the events.
				return false;
			}
			else if(isCalShowListNextView){
				setContentView(calShowListView);
				isCalShowListNextView = false;
				return true;
			}
			else if(isCalRollCall){
				if(isCheckInButton){
					setContentView(calTodayView);
					isCalRollCall = false;
					isCalToday = true;
					return true;
				}
				else{
					setContentView(calTodayDetailView);
					isCalTodayDetail = true;
					isCalRollCall = false;
					rollCall.stopAutoRollCallTask(2);
					rollCall.stopAutoRollCallTask(0);
					return true;
				}
			}
			else if(isCalTodayDetail){
				if(isShowList) {
					setContentView(calShowListNextView);
					isCalTodayDetail = false;
					isCalShowListNextView = true;
					return true;
				}
				else{
					setContentView(calTodayView);
					isCalTodayDetail = false;
					return true;
				}
			}
			else if(isCalToday){
				if(isCheckInButton){
					// A check-in load shows today's view instead of calling init, so the month
					// grid is built here from the events already loaded.
					init();
					isCheckInButton = false;
					isCalToday = false;
					return true;
				}
				else{
					setContentView(calCalendarsView);
					isCalToday = false;
					isCalCalendarsView = true;
					return true;
				}
			}
			else if(isCalCalendarsView){ 
				// The month grid is the bottom screen, so Back falls through to default handling
				// after the events are dropped.
				dateEventData = null;
			}
				
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK from Login starts the event load.
		switch (resultCode) {
		case RESULT_OK:
			new CalendarEvent().execute(0);
			break;
		default:
			break;
		}
	}
	
	private void init(){
		inflater=LayoutInflater.from(this);
		calCalendarsView = inflater.inflate(R.layout.calmain, null);
		monthGallery=(Gallery)calCalendarsView.findViewById(R.id.Gallery01);
		daysGrid=(GridView)calCalendarsView.findViewById(R.id.month);
		_year = (TextView)calCalendarsView.findViewById(R.id._year);
		_year.setText(year+"");
		dataYear = year;
		itemsMonth = new ArrayList<Integer>();
		
		// months shown: Oct-Dec of the previous year, Jan-Dec, Jan-Mar of the next year
		for (int i = 0; i < 18; i++) {
			// Position p maps to p+10 for 0..2, p-2 for 3..14 and p-14 for 15..17, giving
			// 10,11,12,1..12,1,2,3.
			if (i < 3)
				itemsMonth.add(i+10);
			else if (i >= 3 && i < 15)
				itemsMonth.add(i -2);
			else
				itemsMonth.add(i-14);
		}
		
		/*Gallery click*/
		monthAdapter=new calCalendarMonthAdapter(this, itemsMonth);
		monthGallery.setAdapter(monthAdapter);
		// The current year's months start at position 3, so 0-based month m sits at m+3; for May,
		// month 4 gives position 7, whose entry is 5.
		index = month+3;
		Log.i("Select_Month",index+"");
		monthGallery.setSelection(index);
		monthGallery.setOnItemSelectedListener(this);
		monthGallery.setOnItemClickListener(this);
		
		daysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions 0 to 6 are not treated as days, and blank cells carry no day number.
				if(arg2 > 6){
					TextView t = (TextView)arg1.findViewById(R.id.calendar_days_text);
					if(!t.getText().toString().equals("")){
						dataDay = Integer.parseInt(t.getText().toString());;
						Bundle bundle = new Bundle();
						bundle.putBoolean("checkInButton", false);
						bundle.putString("year", Integer.toString(year));
						// Once onItemSelected has run, index is the 0-based month, so index+1
						// gives 1 to 12.
						bundle.putString("month", Integer.toString(index+1));
						bundle.putString("day", t.getText().toString());
						calToday calToday;
						// Events were loaded for dataYear and dataMonth only; when the gallery shows
						// another month no list is passed. A day without events gives a null list.
						if(dataYear == year && dataMonth == month)
							calToday = new calToday(calCalendars.this,bundle,getWindow(),dm,dateEventData.get(dataDay));
						else
							calToday = new calToday(calCalendars.this,bundle,getWindow(),dm,null);
						calTodayView = calToday.getLayout();
						setContentView(calTodayView);
						isCalToday = true;
					}
				}
			}
		});
		
		daysAdapter = new calCalendarDaysAdapter(this,year,index,dateEventData);
		daysGrid.setAdapter(daysAdapter);
			
		/*	ShowList Button	*/ 
		attendeeList = (ImageButton) calCalendarsView.findViewById(R.id.showList);
		cEvent = new CalendarEvent();
		// The button is set up with half the screen width and the current CalendarEvent.
		attendeeList = calAssignImageButton.assignShowAttendeesList(this, attendeeList, dm.widthPixels/2,cEvent);
		attendeeList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves the tab host to tab 2 and loads 90-day events; isShowList is set before
				// execute so the background parse uses the 90-day parser.
				urLifeTabHost.tabHost.setCurrentTab(2);
				cEvent.isRequestBy90Days = true;
				isShowList = true;
				cEvent.execute(0);
				isCalCalendarsView = false;
				isCalRollCall = false;
				isCalShowListView = true;
				// An AsyncTask instance can execute only once, so a fresh task is prepared for the
				// next press.
				cEvent = new CalendarEvent();
			}
		});
		/* add_Attendees*/
		exView = calCalendarsView;
		addAttendee = (ImageButton) calCalendarsView.findViewById(R.id.addAttendees);
		addAttendee = calAssignImageButton.assignAddAttendes(this, addAttendee, dm.widthPixels/2);
		setContentView(calCalendarsView);
		isCalCalendarsView = true;
		
	}
	
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Positions 0-2 belong to the previous year and 15-17 to the next, so selection wraps: 0-2
		// jump to December at 14 with year minus one, and 15-17 jump to January at 3 with year
		// plus one. Only positions 3 to 14 rebuild the grid.
		if(arg2 <= 2){
			monthGallery.setSelection(14);
			year -= 1;
		}
		else if(arg2>=15){
			monthGallery.setSelection(3);
			year+=1;
		}
		else{
			// Position 14 gives index 11, December.
			index = arg2 - 3;
			month = index;
			Log.i("month",index+"");
			_year.setText(year+"");
			
			daysAdapter = new calCalendarDaysAdapter(this,year,index,dateEventData);
			daysGrid.setAdapter(daysAdapter);
		}
		return;
	}

	public void onNothingSelected(AdapterView<?> arg0) {}

	/**
	 * A tap on the gallery reloads events for the shown month: it empties the old map, takes
	 * dataYear from the year label, and runs the task with code 1, which only rebuilds the day
	 * grid.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if(dateEventData != null){
			dateEventData.clear();
			isDateEventDataInit = true;
		}
		dataYear = Integer.parseInt(_year.getText().toString());
		new CalendarEvent().execute(1);
		return;
	}
	
	private void checkIn(){
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		Bundle bundle = new Bundle();
		bundle.putBoolean("checkInButton", true);
		bundle.putString("year", c.get(Calendar.YEAR)+"");
		// Uses the device's current date rather than the gallery; the month is stored 1-based.
		bundle.putString("month", (c.get(Calendar.MONTH)+1)+"");
		bundle.putString("day", day+"");
		// dateEventData.get(day) is null when today has no events; doInBackground makes sure the
		// map itself is not null.
		calToday calToday = new calToday(calCalendars.this, bundle, getWindow(), dm, dateEventData.get(day));
		calTodayView = calToday.getLayout();
		setContentView(calTodayView);
		isCalToday = true;
		return ;
	}
	
	private void showBy90Days(){
		// Receives the map keyed by day-of-year index from pickDateTimeby90days.
		calShowListBy90Days showList = new calShowListBy90Days(calCalendars.this, dateEventData, getWindow(), dm);
		calShowListView = showList.getLayout();
		setContentView(calShowListView);
		isCalCalendarsView = false;
		isCalShowListView = true;
		return ;
	}
	
	/**
	 * Loads activities on a background thread, then on the UI thread shows the screen chosen by
	 * its parameter: 0 builds the start screen and 1 refreshes the day grid.
	 */
	public class CalendarEvent extends AsyncTask<Integer,Integer,Integer>{
		ProgressDialog pd;
		/**
		 * Both flags copy the outer fields when the task is created, not when it runs, which is
		 * why the list button sets isRequestBy90Days directly.
		 */
		boolean isOnlyRequest = isCheckInButton;
		boolean isRequestBy90Days = isShowList;
		@Override
		protected Integer doInBackground(Integer... params) {
			// Each run starts from a null map, so the first parse creates it and tags its
			// activities as founder.
			if(dateEventData != null){
				dateEventData = null;
			}
			String itemNameUserId = "userId";
			String itemNameMemberId = "memberId";
			try {
				String url = "https://www.calendar-service.example/datekeeperAPI/activity/read";
				HttpPost httpPost = new HttpPost(url);
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				// Page 1 with size 10000 requests all activities in one page.
				List<NameValuePair> postContent = new ArrayList<NameValuePair>();
				postContent.add(new BasicNameValuePair(itemNameUserId,tabSpot.userId));
				postContent.add(new BasicNameValuePair("page","1"));
				postContent.add(new BasicNameValuePair("size","10000"));
				httpPost.setEntity(new UrlEncodedFormEntity(postContent,"UTF-8"));
				response = client.execute(httpPost);
				// A non-200 status only shows a toast; the body is still read and parsed.
				if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(calCalendars.this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
						}
					});
				}
				InputStream in =response.getEntity().getContent();

				StringBuilder content = calTodayDetail.getContent(in);
				if(isShowList){
					Log.i("method","pickDateTimeby90days");
					pickDateTimeby90days(content.toString());
				}
				else{
					Log.i("method","pickDateTime");
					pickDateTime(content.toString());
				}
				// The same id is sent again as memberId. This parse runs with isDateEventDataInit
				// cleared, so it drops activities whose userId is the user's own and tags the rest
				// founder false. The requests must keep this order.
				postContent.clear();
				postContent.add(new BasicNameValuePair(itemNameMemberId,tabSpot.userId));
				postContent.add(new BasicNameValuePair("page","1"));
				postContent.add(new BasicNameValuePair("size","10000"));
				httpPost.setEntity(new UrlEncodedFormEntity(postContent,"UTF-8"));
				response = client.execute(httpPost);
				if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK){
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(calCalendars.this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
						}
					});
				}
				in =response.getEntity().getContent();
				content = calTodayDetail.getContent(in);
				if(isShowList){	
					pickDateTimeby90days(content.toString());
					Log.i("method","pickDateTimeby90days");
				}
				else{
					Log.i("method_member","pickDateTime");
					pickDateTime(content.toString());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(calCalendars.this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
					}
				});
			}
			// A failed load leaves no events rather than no map.
			if(dateEventData == null){
				dateEventData = new HashMap<Integer, ArrayList<JSONObject>>();
			}
			// The parameter passes through unchanged to onPostExecute as the mode.
			return params[0];
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) { 
			if(pd != null) {
				pd.dismiss();
			}
			switch (result) {
			case 0:
				// Code 0 chooses the 90-day list, today's check-in view or the month grid from the
				// flags captured at creation.
				if(isRequestBy90Days){
					showBy90Days();
				}
				else{
					if(isOnlyRequest){
						checkIn();
					}
					else
						init();
				}
				break;
			case 1:
				// Code 1 follows a gallery click and rebuilds only the day grid for the shown year
				// and month.
				daysAdapter = new calCalendarDaysAdapter(calCalendars.this,year,index,dateEventData);
				daysGrid.setAdapter(daysAdapter);
				break;
			default:	
				break;
			}
		}
		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog covers the load until onPostExecute dismisses it.
			pd = ProgressDialog.show(calCalendars.this, null, getResources().getString(R.string.process), false, false, null);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		private void pickDateTime(String content){
			// Builds a window from the first day at 00:00 to the last day at 23:59 of the
			// gallery's year and month; for a 30-day month the end is day 30 at 23:59.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR,year);
			calendar.set(Calendar.MONTH, month);
			// Records which month the map now holds, for the day grid's check.
			dataMonth = month;
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			long startTime = calendar.getTimeInMillis();
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			long endTime = calendar.getTimeInMillis();
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				JSONObject jObject = new JSONObject(content);
				JSONObject jData = jObject.getJSONObject("data");
				JSONArray jArray = jData.getJSONArray("activities");
				if(dateEventData == null){
					dateEventData = new HashMap<Integer, ArrayList<JSONObject>>();
					isDateEventDataInit = true;
				}
				if(!isDateEventDataInit){
					JSONArray ja = new JSONArray();
					// keep only activities founded by other users
					for(int i=0;i<jArray.length();i++){
						JSONObject j = jArray.getJSONObject(i);
						if(j.get("userId").equals(tabSpot.userId))
						{
						}
						else
							ja.put(j);
							
					}
					jArray = ja;
				}
				for(int i=0;i<jArray.length();i++){
					JSONObject j = jArray.getJSONObject(i);
					Date d = df.parse(j.getString("datetime"));
					// Activities from the first response are tagged founder true and those from
					// the second false.
					if(isDateEventDataInit){
						j.put("founder", true);
					}
					else
						j.put("founder", false);
					// Both bounds are exclusive; keys are days of month, and each day's list keeps
					// response order, the first response before the second.
					if(d.getTime()<endTime && d.getTime()>startTime){
						int dayOfMonth = d.getDate();
						if(dateEventData.get(dayOfMonth) != null){
							dateEventData.get(dayOfMonth).add(j);	
						}
						else{
							ArrayList<JSONObject> js = new ArrayList<JSONObject>();
							js.add(j);
							dateEventData.put(dayOfMonth, js);
						}
					}
				}
				// Clearing the flag sends the next response of this run down the filtering path.
				isDateEventDataInit = false;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		private void pickDateTimeby90days(String content){
			
			Calendar calendar = Calendar.getInstance();
			int today = calendar.get(Calendar.DAY_OF_YEAR);
			Log.i("today",today+"");
			// Only these numbers bound the window; the calendar is overwritten for each activity
			// in the loop.
			int forward90Days = calendar.get(Calendar.DAY_OF_YEAR)+90;
			int ex90Days = calendar.get(Calendar.DAY_OF_YEAR)-90;
			calendar.set(Calendar.DAY_OF_YEAR, forward90Days);
			Log.i("forward90days",forward90Days+"");
			calendar.set(Calendar.DAY_OF_YEAR, ex90Days);
			Log.i("ex90Days",ex90Days+"");
			try {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				JSONObject jObject = new JSONObject(content);
				JSONObject jData = jObject.getJSONObject("data");
				JSONArray jArray = jData.getJSONArray("activities");
				Log.i("Jarray.length_origin",jArray.length()+"");
				if(dateEventData == null){
					dateEventData = new HashMap<Integer, ArrayList<JSONObject>>();
					isDateEventDataInit = true;
					Log.i("dateEventData",dateEventData.isEmpty()+"");
				}
				Log.i("isDateEventDataInit",isDateEventDataInit+"");
				if(!isDateEventDataInit){
					JSONArray ja = new JSONArray();
					Log.i("ja",ja.toString());
					for(int i=0;i<jArray.length();i++){
						JSONObject j = jArray.getJSONObject(i);

						if(j.get("userId").equals(tabSpot.userId))
						{
							
						}
						else{
							ja.put(j);
						}
							
					}
					Log.i("ja.length",ja.length()+"");
					jArray = ja;
					
					
				}
				Log.i("Jarray.length",jArray.length()+"");
				for(int i=0;i<jArray.length();i++){
					JSONObject j = jArray.getJSONObject(i);
					Date d = df.parse(j.getString("datetime"));
					calendar.setTimeInMillis(d.getTime());
					// forward90Days - 90 is today's day of year, to which this adds the whole-day
					// distance in local time between the activity and now; with today at day 100,
					// an activity 5 days ahead gets 105 and one 3 days back gets 97.
					today = forward90Days - 90 + (int) (localDay(d.getTime()) - localDay(System.currentTimeMillis()));
					if(isDateEventDataInit){
						j.put("founder", true);
					}
					else
						j.put("founder", false);
					Log.i("ex90Days_today_forward_90Days",ex90Days+","+today+","+forward90Days+"");
					// Day numbers count from this year's start and run on across its ends (the
					// next 1 January follows 31 December). With today at day 100 the window is
					// 10..190 exclusive, so days 11..189 are kept.
					if(today<forward90Days && today>ex90Days){
						calendar.set(Calendar.YEAR,d.getYear() );
						calendar.set(Calendar.MONTH, d.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH, d.getDate());
						int index = today;
						Log.i("Day of year",index+"");
						Log.i("TimeIndex",index+"");
						Log.i("dateTimeIndex",d.getDate()+"");
						String temp = j.getString("datetime");
						temp = temp.substring(0, temp.lastIndexOf(":"));
						// Keys here are day indices, not days of month, so this map suits only the
						// 90-day list.
						if(dateEventData.get(index) != null){
							dateEventData.get(index).add(j);	
						}
						else{
							ArrayList<JSONObject> js = new ArrayList<JSONObject>();
							js.add(j);
							dateEventData.put(index, js);
						}
					}
				}
				Log.i("dateEventData.length",dateEventData.size()+"");
				isDateEventDataInit = false;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		/** Days since 1970-01-01 in the phone's time zone. */
		private long localDay(long millis){
			// Adding the zone offset before dividing makes local midnight the day boundary; with
			// an offset of +8 hours, 20:00 UTC counts as the next local day.
			return (millis + TimeZone.getDefault().getOffset(millis)) / DateUtils.DAY_IN_MILLIS;
		}
	}
}
