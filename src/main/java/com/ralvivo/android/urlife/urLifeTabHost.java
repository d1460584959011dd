/*
 * Tab container that finds a coarse current position and opens the tab chosen in urLife. In
 * onCreate it reads tabID and takes the last known location from the network provider when a
 * connection exists. Failing that, it uses GPS. It flags the position as usable only inside a
 * fixed longitude and latitude box. It then puts latitude, longitude and gpsEnable into one bundle
 * for all four tab intents, adds the calendar flags for the calendar tab, and builds the tabs. The
 * tab host and intents are static fields, so they hold the instances from the most recent
 * onCreate.
 */
package com.ralvivo.android.urlife;

import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.ralvivo.android.urlife.Trans.tabTrans;
import com.ralvivo.android.urlife.calendar.calCalendars;
import com.ralvivo.android.urlife.join.tabJoin;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.util.checkNetwork;

public class urLifeTabHost extends TabActivity implements LocationListener
{
	static final private String LOG_TAG = "Main Log";
	private Bundle bMain, bMother;
	private double latitude, longitude;

	private int tabID;
	/**
	 * 1 only when a location was found inside the accepted box, otherwise 0.
	 */
	public int gpsEnable = 0;

	public static TabHost tabHost;

	private LocationManager locationManager;
	private Location location;

	public static Intent iJoin, iSpot, iCal, iTrans;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// urLife always supplies tabID and, for the calendar, the checkInButton and showlist
		// flags.
		bMain = getIntent().getExtras();
		tabID = bMain.getInt("tabID");


		locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		checkNetwork check = new checkNetwork();

		// The network provider is preferred only when a connection exists; otherwise GPS is tried
		// if enabled, and location stays null if neither applies.
		if (check.connStatus(this) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Log.i("GET_GPS", "isNetwork");
		}
		else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Log.i("GET_GPS", "isGPS");
		}

		// Both fields are still 0 at this point, so the else branch runs.
		if (longitude > 0 && latitude > 0)
		{
		}
		else
		{
			// With no location the tabs are still built, carrying latitude 0, longitude 0 and
			// gpsEnable 0.
			if (location == null)
			{
				Toast.makeText(urLifeTabHost.this, getResources().getString(R.string.GPS_has_no_response),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				latitude = location.getLatitude();
				longitude = location.getLongitude();

				try
				{
					Toast.makeText(urLifeTabHost.this, "\u5617\u8a66GPS\u5b9a\u4f4d\u4e2d...",
							Toast.LENGTH_SHORT).show();
					// Accept only coordinates roughly inside Taiwan
					if ((longitude >= 119 && longitude <= 123) && (latitude >= 21 && latitude <= 26))
					{
						gpsEnable = 1;
					}
					else
					{
						Toast.makeText(urLifeTabHost.this,
								"GPS\u7bc4\u570d\u932f\u8aa4\uff0c\u672c\u8edf\u9ad4\u53ea\u9069\u5408\u53f0\u7063\u5883\u5167\u4f7f\u7528",
								Toast.LENGTH_SHORT).show();

						gpsEnable = 0;
					}
				}
				catch (Exception e)
				{
					// Any exception while showing the toasts above also resets gpsEnable to 0.
					Toast.makeText(urLifeTabHost.this,
							"GPS\u7121\u6cd5\u5b9a\u4f4d\uff0c\u8acb\u6aa2\u67e5\u60a8\u7684GPS\u529f\u80fd",
							Toast.LENGTH_SHORT).show();
					Log.d(LOG_TAG, "GPS Failed.");
					gpsEnable = 0;
				}
			}
			bMother = new Bundle();
			bMother.putDouble("latitude", latitude);
			bMother.putDouble("longitude", longitude);
			bMother.putInt("gpsEnable", gpsEnable);
			iJoin = new Intent();
			iJoin.setClass(this, tabJoin.class);
			iJoin.putExtras(bMother);

			iSpot = new Intent();
			iSpot.setClass(this, tabSpot.class);
			iSpot.putExtras(bMother);

			iCal = new Intent();
			iCal.setClass(this, calCalendars.class);
			// The calendar flags are put into the bundle just before iCal takes its extras.
			bMother.putBoolean("checkInButton", bMain.getBoolean("checkInButton"));
			bMother.putBoolean("showlist", bMain.getBoolean("showlist"));
			Log.i("showList", bMain.getBoolean("showlist") + "");
			iCal.putExtras(bMother);
			// NO_HISTORY and CLEAR_TOP apply only to the calendar tab's intent.
			iCal.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			iCal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			iTrans = new Intent();
			iTrans.setClass(this, tabTrans.class);
			iTrans.putExtras(bMother);

			tabHost = getTabHost();
			// The calendar spec is created first but added third, so tab indexes become spot 0,
			// join 1, calendar 2, trans 3, matching urLife's tabID values.
			TabHost.TabSpec calendar = tabHost.newTabSpec("tab3");

			calendar.setIndicator("", getResources().getDrawable(R.drawable.ui_icon_03_110x110)).setContent(iCal);
			tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("", getResources().getDrawable(R.drawable.ui_icon_01_110x110))
					.setContent(iSpot));
			tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("", getResources().getDrawable(R.drawable.ui_icon_02_110x110))
					.setContent(iJoin));
			tabHost.addTab(calendar);
			tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("", getResources().getDrawable(R.drawable.ui_icon_04_110x110))
					.setContent(iTrans));

			tabHost.setCurrentTab(tabID);
		}

	}

	/**
	 * This activity never requests location updates, so these callbacks are not registered to
	 * receive anything.
	 */
	@Override
	public void onLocationChanged(Location location)
	{

	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

}
