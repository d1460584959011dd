/*
 * Background service that checks the device's distance from a set of invitation locations and
 * reports arrivals and departures to the attendance endpoint. onStart reads a distance in metres,
 * a time interval in milliseconds and a list of JSON strings from the intent. It keeps only
 * entries the user founded or replied to that are not deleted. It then runs task immediately and
 * every interval afterwards. Each run compares the last known location with every kept entry:
 * inside the distance it posts "checkIn", up to 20 times per entry, and outside it posts
 * "checkOut". onStart must run before task, because it fills json, count and target.
 */
package com.bramerio.ShowLocation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityAlert extends Service implements LocationListener
{
	LocationManager lm;
	String provider;
	Location target,lastLocation;
	Handler handle;
	long interval_distance;
	long interval_time;
	ArrayList<String> data;
	ArrayList<JSONObject> json;
	int[] count;
	String[] activityId;
	double target_x,target_y;

	String update_url = "http://api.example/datekeeperAPI/invitation/update";

	/**
	 * Endpoint that sendLocationInfo posts every check-in and check-out to.
	 */
	String rollcallUpdate_url = "http://api.example/datekeeperAPI/activity/attendance";
	String read_url = "http://api.example/datekeeperAPI/invitation/read";
	public void onCreate() 
	{
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// getProvider returns null when no enabled provider meets the criteria, which is why
		// onStart and task test provider before using it.
		provider = getProvider(lm);

		handle = new Handler();

	}
	public void onStart(Intent intent,int startId)
	{
		// Expected extras are "distance" (compared with Location.distanceTo, so metres), "time"
		// (milliseconds between polls) and "arrays_data" (one JSON object per string).
		Bundle b = intent.getExtras();
		interval_distance = b.getLong("distance");
		interval_time = b.getLong("time");
		data = b.getStringArrayList("arrays_data");
		activityId = new String[data.size()];

		json = new ArrayList<JSONObject>();

		for(int i=0;i<data.size();i++)
		{	
			try {
				JSONObject j;
				j = new JSONObject(data.get(i));
				// getBoolean throws JSONException when a key is missing, so such an entry lands in
				// the catch and is left out of json.
				if((j.getBoolean("founder") || j.getBoolean("reply"))&&!j.getBoolean("deleted"))
				{
					json.add(j);
					if(json.size()>0)
						Log.i("Proximity_Data",j.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		}

		// The listener callbacks below are empty; task reads getLastKnownLocation instead of using
		// the delivered fixes.
		if(provider != null)
			lm.requestLocationUpdates(provider,interval_time-60000,150f, this);	



		// One Location is reused for every entry; each pass overwrites only its latitude and
		// longitude.
		target = new Location("target");

		// count[i] holds the number of check-ins sent for json.get(i), so both lists share
		// indexes.
		count = new int[json.size()];

		handle.postDelayed(task, 0);
	}



	/**
	 * Reposts itself after every run, so polling continues until onDestroy removes it.
	 */
	Runnable task = new Runnable()
	{
		public void run()
		{
			// With no provider enabled there is no fix, and the toast below repeats.
			lastLocation = provider != null ? lm.getLastKnownLocation(provider) : null;
			if(lastLocation != null) 
			{
				try 
				{
					for(int i=0;i<json.size();i++)
					{
						target.setLatitude(json.get(i).getDouble("lat"));
						target.setLongitude(json.get(i).getDouble("lng"));
						// For example, with interval_distance 200 and a distance of 150.0 the
						// entry counts as in range and a check-in is sent.
						float distance = lastLocation.distanceTo(target);
						if(distance<interval_distance)
						{
							// Once an entry has 20 check-ins, the next in-range poll for it stops
							// location updates and the service.
							if(count[i]<20)
							{
								int id_num =json.get(i).getInt("id");
								Log.i("distance"+id_num+","+i,""+distance);
								sendLocationInfo(id_num , "checkIn",tabSpot.userId);
								count[i]++;
								
								Log.i("showCount",count[i]+","+ lastLocation.getLatitude()+","+lastLocation.getLongitude());
								
							}
							else
							{
								if(lm!=null)
									lm.removeUpdates(ProximityAlert.this);
								stopSelf();
							}
						}
						else
						{
							// Sent on every poll while the device is out of range, whether or not
							// a check-in happened before.
							sendLocationInfo(json.get(i).getInt("id"),"checkOut",tabSpot.userId);
						}
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
			else
			{
				Toast.makeText(ProximityAlert.this, getResources().getString(R.string.GPS_has_no_response), Toast.LENGTH_SHORT).show();
			}
			handle.postDelayed(task, interval_time);

		}
	};


	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	public void onDestroy() {
		handle.removeCallbacks(task);
		lm.removeUpdates(this);
	}
	public void onLocationChanged(Location location) {

	}
	public void onProviderDisabled(String provider) 
	{


	}
	public void onProviderEnabled(String provider) 
	{

	}
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{

	}
	/**
	 * Posts "id" with the entry id as text and a field named after OffOrOn ("checkIn" or
	 * "checkOut") holding userId. Returns true only when the reply's status.code is 0; any
	 * exception leaves the result false.
	 */
	public boolean sendLocationInfo(int id,String OffOrOn ,String userId)
	{
		boolean isSuccess = false;
		try 
		{
			String[] parameter = new String[]
				{ "id",OffOrOn};

			String[] values = new String[]
				{ "" + id, userId};

			dataTransfer.postJSON post = new dataTransfer.postJSON(rollcallUpdate_url, 2, parameter, values);

			JSONObject j = new JSONObject(post.call().toString());
			
			JSONObject m = j.getJSONObject("status");
			Log.i("updateRollCall_message", m.toString());

			if(m.getInt("code")==0)
				isSuccess = true;
			
			
		} catch (JSONException e) {
			 e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}



	/**
	 * Joins all lines with no separators between them; an IOException returns whatever was read so
	 * far.
	 */
	public StringBuilder parseResponse(InputStream is) {
		StringBuilder sb = new StringBuilder();
		String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			is.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return sb;
	}
	/**
	 * Asks for a fine-accuracy, low-power, no-cost provider; with enabledOnly set to true, only
	 * enabled providers qualify, and null comes back when none does.
	 */
	public String getProvider(LocationManager lm)
	{
		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_FINE);
		cri.setAltitudeRequired(false);
		cri.setBearingRequired(false);
		cri.setCostAllowed(false);
		cri.setPowerRequirement(Criteria.POWER_LOW);
		cri.setSpeedRequired(false);
		return lm.getBestProvider(cri, true);
	}
}
