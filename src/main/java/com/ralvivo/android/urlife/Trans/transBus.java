/*
 * Fetches nearby bus-stop arrival data for one location and shows it as a list that replaces the
 * window's content. The constructor reads the request type and coordinates from the Bundle and
 * starts a background task. The task downloads rows into BusFormatArray on a worker thread, then
 * onPostExecute hands the same type to selectCategoriesList on the UI thread. That method reads
 * the shared array, so it must run only after the download ends; an absent or empty result shows a
 * toast instead of a list.
 */
package com.ralvivo.android.urlife.Trans;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class transBus {

	protected static final int menuAR = Menu.FIRST;
	protected static final int menuMap = Menu.FIRST + 1;
	private static final String LOG_TAG = "Transport Log";
	Window window;
	LayoutInflater inflater;
	Context context;
	private Location myLoc;
	private Location targetLoc;
	private double longitude;
	private double latitude;
	private ListView lv;
	private LinearLayout llList;
	private LinearLayout.LayoutParams lllpList;
	private dataTransferTask dtList;
	private SimpleAdapter sa;
	public int gpsEnable;

	/**
	 * Rows from the download; the list code reads column 0 as bus name, 1 as stop, 3 as direction
	 * code, 4 as estimated time, 6 as longitude and 7 as latitude.
	 */
	private ArrayList<String[]> BusFormatArray;
	private String BusFormatUrl = "http://www.routes.example/quickLink?item=coordinates";
	public int markerDistance = 300;
	public int markerSize = 20;

	final CharSequence[] selectMarkerAction = { "公車擴增實境" };
	/**
	 * Both lists are appended together, so item n of grandsonData and token n of transData come
	 * from the same row; nothing in this class clears them.
	 */
	private ArrayList<String> transData = new ArrayList<String>();
	private String bType = "";
	private List<HashMap<String, Object>> grandsonData = new ArrayList<HashMap<String, Object>>();
	private Bundle bundle;
	/**
	 * Only the first entry leads to a download; the other two match but fetch nothing.
	 */
	private String[] requestTypes = { "Coordinates.aspx", "CoordinatesToPath.aspx",
			"TPBus_Travel_XML2.aspx" };

	/**
	 * Coordinates come from the Bundle's latitude and longitude doubles, and the download starts
	 * at once.
	 */
	public transBus(Context mContext, Window mWindow, Bundle bundle){

		// get bundle set
		this.bundle = bundle;
		context = mContext;
		window = mWindow;
		inflater = LayoutInflater.from(context);
		bType = bundle.getString("type");
		latitude = bundle.getDouble("latitude");
		longitude = bundle.getDouble("longitude");
		myLoc = new Location("my");

		myLoc.setLatitude(latitude);
		myLoc.setLongitude(longitude);

		dtList = new dataTransferTask();
		dtList.execute(new String[] { bType });
	}

	private class dataTransferTask extends AsyncTask<String, Integer, Void> {
		private String type;
		ProgressDialog pd;

		@Override
		protected Void doInBackground(String... params) {
			type = params[0];
			if ( type.equals(requestTypes[0]) ) {
				try {
					// Longitude goes in Gx, latitude in Gy and markerDistance in Gm; a failure is
					// only printed, leaving BusFormatArray null so the list step shows the no-data
					// toast.
					dataTransfer.getBUSFormat task = new dataTransfer.getBUSFormat(
							BusFormatUrl + "&Gx=" + longitude + "&Gy=" + latitude + "&Gm=" + markerDistance + "&Lang=cht",
							0);
					Log.e(LOG_TAG, BusFormatUrl + "&Gx=" + longitude + "&Gy=" + latitude + "&Gm=" + markerDistance + "&Lang=cht" );
					
					BusFormatArray = task.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ( type.equals(requestTypes[1]) ) {
				// do nothing
			} else if (type.equals(requestTypes[2])) {
				// do nothing
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// Show loading dialog
			pd = ProgressDialog.show(context, null, context.getResources()
					.getString(R.string.process), true, true);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Hide loading dialog
			if (pd != null) {
				pd.dismiss();
			}

			// Runs for every request type; for the two non-fetching types the array is still null,
			// so the toast appears.
			selectCategoriesList(type);
		}

		public void onCancelled() {

		}
	}

	private void selectCategoriesList(String t) {
		lv = new ListView(context);
		llList = new LinearLayout(context);
		lllpList = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llList.addView(lv, lllpList);

		// ImageResource List
		int[] directionImage = {R.drawable.ui_device8_icon_01_go, R.drawable.ui_device8_icon_02_back};

		if (BusFormatArray != null && BusFormatArray.size() > 0) {
			for (int i = 0; i < BusFormatArray.size(); i++) {
				try{
					if(BusFormatArray.get(i)!=null){
						HashMap<String, Object> grandson = new HashMap<String, Object>();

						// A row is listed only when name and stop are present and the time parses
						// to a positive integer; a non-numeric time or short array throws, and the
						// catch below skips that row.
						if(BusFormatArray.get(i)[0]!=null&&BusFormatArray.get(i)[1]!=null&&Integer.parseInt(BusFormatArray.get(i)[4])>0){
							targetLoc = new Location("target");
							targetLoc.setLatitude(Double.parseDouble(BusFormatArray.get(i)[7]));
							targetLoc.setLongitude(Double.parseDouble(BusFormatArray.get(i)[6]));
							// Metres to kilometres at one decimal: 1234 m gives 12.34, rounded to
							// 12, divided by 10f is 1.2.
							float distanceKm = ( Math.round(myLoc.distanceTo(targetLoc)/1000*10 )) /10f;
							
							// Code "2" picks the back icon; "1" or any other value keeps the go
							// icon at index 0.
							int direction = 0;
							if ( BusFormatArray.get(i)[3].equals("1") ) {
								direction = 0;
							} else if ( BusFormatArray.get(i)[3].equals("2") ) {
								direction = 1;
							}
							grandson.put("ItembBusName", BusFormatArray.get(i)[0]);
							grandson.put("ItemBusStopName", BusFormatArray.get(i)[1]);
							grandson.put("ItembBusDirectionImage", directionImage[direction]);
							grandson.put("ItemeBusEstTime", BusFormatArray.get(i)[4]);
							Log.i("EST_Time\t",BusFormatArray.get(i)[4]);
							grandson.put("ItemeBusDistance", distanceKm+"");
							grandsonData.add(grandson);
														//公車名字+站名+方向+預計到站+經度+緯度
							String transDataToken = BusFormatArray.get(i)[0]+"@@@"+BusFormatArray.get(i)[1]+"@@@"+BusFormatArray.get(i)[3]+"@@@"+BusFormatArray.get(i)[4]+"@@@"+BusFormatArray.get(i)[6]+"@@@"+BusFormatArray.get(i)[7];
							transData.add(transDataToken); 
	
						}
					}
				
				
				// The adapter and content view are rebuilt after each accepted row, so the window
				// shows every row kept so far; a row that throws skips this refresh.
				sa = new SimpleAdapter(context, grandsonData,
						R.layout.trans_list_nearby_busstop, new String[] {
								"ItembBusName", "ItemBusStopName",
								"ItembBusDirectionImage", "ItemeBusEstTime",
								"ItemeBusDistance" }, new int[] {
								R.id.ItembBusName, R.id.ItemBusStopName,
								R.id.ItembBusDirectionImage,
								R.id.ItemeBusEstTime, R.id.ItemeBusDistance });
	
				lv.setAdapter(sa);
				tabTrans.transBusView = llList;
				window.setContentView(tabTrans.transBusView);
				
				
				}catch(Exception e){
					Log.e(LOG_TAG, "", e);				
				}
			}
		} else {
			Toast.makeText(context, context.getResources().getString(R.string.no_bus_data),Toast.LENGTH_LONG).show();
			Log.i("No bus data","no bus data");
		}

	}



}
