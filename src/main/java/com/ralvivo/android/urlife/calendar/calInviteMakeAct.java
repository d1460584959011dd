/*
 * Shows one spot's details taken from the launching Intent's extras: title, address, phone,
 * distance, counts and coordinates. The spot is also packed into a single "@@@"-joined record that
 * the AR menu item passes to spotAR with the phone's position. Touch handlers act on finger
 * release, dialing the spot's number or opening the Login screen. A nested AsyncTask posts a login
 * request through dataTransfer.postJSON and sets loggedFlag when the reply's errorCode is "0".
 */
package com.ralvivo.android.urlife.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onTouch method serves both buttons, told apart by view id.
 */
public class calInviteMakeAct extends Activity implements View.OnTouchListener {

	private Bundle bSpotList, bSpotDetail;
	private String bTitle, bAddress, bTelephone, bDistance;
	private int bView, bCollected, bRecommended, bComment;
	private double bLatitude, bLongitude;
	private TextView tvTitle, tvDistance, tvAddress, tvTelephone,
			tvRecommended, tvCollected, tvComment, tvView;
	private Button ibCheckIn, ibPhone;
	private MapView mapView;
	protected static final int menuAR = Menu.FIRST;
	protected static final int menuMap = Menu.FIRST + 1;
	/**
	 * Static, so it is shared by all instances and overwritten by each onCreate with the phone's
	 * position.
	 */
	private static double latitude, longitude;

	private JSONArray JsonArray;

	public int gpsEnable;

	public CharSequence[] selectTagsName;
	public CharSequence[] selectMarkerTel;
	public CharSequence[] selectMarkerLat;
	public CharSequence[] selectMarkerLng;
	public int selectNearbyInfoCheck = 0;
	public int selectCatagoriesCheck = 0;
	public int selectCatagoriesIndex = 0;
	public int selectTagsNameCheck = 0;
	public int selectTagsNameIndex = 0;
	public int markerDistance = 2000; // 附近landMark 距離範圍
	public int markerSize = 20; // 附近lankdMark 個數上限

	final CharSequence[] selectMarkerAction = { "帶我去那裡", "撥打電話" };

	private ArrayList<String> spotData = new ArrayList<String>();

	private EditText etLoginAccount;
	private EditText etLoginPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Date-Keeper > 揪人去> 地標清單 > 詳細資訊");

		// The launching Intent must carry these extras; a missing int or double key reads as 0.
		bSpotList = getIntent().getExtras();
		bTitle = bSpotList.getString("title");
		bAddress = bSpotList.getString("address");
		bTelephone = bSpotList.getString("telephone");
		bDistance = bSpotList.getString("distance");
		bCollected = bSpotList.getInt("collected");
		bRecommended = bSpotList.getInt("recommended");
		bComment = bSpotList.getInt("comment");
		bView = bSpotList.getInt("view");
		bLatitude = bSpotList.getDouble("latitude");
		bLongitude = bSpotList.getDouble("longitude");

		// The phone's own position is kept apart from the spot's and read only by the AR menu
		// item.
		latitude = bSpotList.getDouble("latitudePHONE");
		longitude = bSpotList.getDouble("longitudePHONE");

		String ARFlag = "single";
		// Example: title "Cafe", address "A St", distance "120", latitude 25.0 and longitude 121.5
		// give "Cafe@@@A St@@@120@@@25.0@@@121.5@@@single".
		String spotDataToken = bTitle + "@@@" + bAddress + "@@@" + bDistance
				+ "@@@" + bLatitude + "@@@" + bLongitude + "@@@" + ARFlag;
		spotData.add(spotDataToken);

		setContentView(R.layout.spot_detail);
		tvTitle = (TextView) findViewById(R.id.DetailTitle);
		tvAddress = (TextView) findViewById(R.id.DetailAddress);
		tvTelephone = (TextView) findViewById(R.id.DetailTelephone);
		tvDistance = (TextView) findViewById(R.id.DetailDistance);
		tvRecommended = (TextView) findViewById(R.id.DetailRecommended);
		tvCollected = (TextView) findViewById(R.id.DetailCollected);
		tvComment = (TextView) findViewById(R.id.DetailComment);
		mapView = (MapView) findViewById(R.id.gMapViewForSpotDetail);
		ibCheckIn = (Button) findViewById(R.id.DetailCheckIn);
		ibPhone = (Button) findViewById(R.id.DetailPhone);

		ibCheckIn.setOnTouchListener(this);
		ibPhone.setOnTouchListener(this);

		tvTitle.setText(bTitle);
		tvAddress.setText(bAddress);
		tvTelephone.setText(bTelephone);
		tvDistance.setText(bDistance + "");
		// Appending "" turns the int into text; setText with a bare int would treat it as a
		// resource id.
		tvRecommended.setText(bRecommended + "");
		tvCollected.setText(bCollected + "");
		tvComment.setText(bComment + "");

	}

	/*
	 * 放開按鈕時撥打電話或開啟登入畫面
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.DetailPhone:
			// Nothing happens on press; the action runs on release, and returning false still lets
			// the Button do its own touch handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				Uri number = Uri.parse("tel:" + bTelephone);
				Intent phoneIntent = new Intent(Intent.ACTION_DIAL, number);
				startActivity(phoneIntent);
			}
			break;
		case R.id.DetailCheckIn:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				Intent intent = new Intent(this, com.ralvivo.android.urlife.util.Login.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivity(intent);

			}
			break;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, menuAR, Menu.NONE, "AR");
		menu.add(Menu.NONE, menuMap, Menu.NONE, "Map");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the AR id is handled; the Map item returns true and does nothing.
		super.onOptionsItemSelected(item);
		Intent intent = null;
		switch (item.getItemId()) {
		case menuAR:
			// The field is replaced by a new Bundle holding the phone position and the one-record
			// spot list.
			bSpotList = new Bundle();
			bSpotList.putDouble("latitude", latitude);
			bSpotList.putDouble("longitude", longitude);
			bSpotList.putStringArrayList("spotData", spotData);
			intent = new Intent(this, com.ralvivo.android.urlife.spot.spotAR.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtras(bSpotList);
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * Asynchronous login.
	 */
	private class loginTask extends AsyncTask<String, Integer, Void> {

		private ProgressDialog pd = new ProgressDialog(calInviteMakeAct.this);
		private String statusErrorCode = null;
		private String statusMessage = null;

		@Override
		protected Void doInBackground(String... params) {

			String userName = etLoginAccount.getText().toString();
			String userPass = etLoginPassword.getText().toString();
			JSONObject response = null;
			String urlDestinaiton = "https://www.service.example/pmsAPI/login.htm";
			String[] urlParameter = { "loginName", "password" };
			String[] urlValue = { "tester@mail.example", "PASSWORD_PLACEHOLDER" };
			int urlGetType = 0;

			// The Callable runs synchronously through call() on this background thread.
			Callable<JSONObject> loginRequest = new dataTransfer.postJSON(
					urlDestinaiton, urlGetType, urlParameter, urlValue);

			// Any failure leaves response null, so both status fields stay null and onPostExecute
			// takes the not-logged-in branch.
			try {
				// 取得JSONObject
				response = loginRequest.call();

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (response != null) {
				JSONObject status = response;
				try {
					// A missing key throws here and leaves the fields after it unset.
					statusErrorCode = status.getString("errorCode");
					statusMessage = status.getString("message_F");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		public void onCancelled() {

		}

		@Override
		protected void onPreExecute() {
			pd.setMessage("登入系統...");
			pd.setCancelable(true);
			pd.setIndeterminate(true);
			pd.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();

			// Comparing from the literal side makes a null errorCode count as a failure, not an
			// exception.
			if ("0".equals(statusErrorCode)) {
				loggedFlag = true;

			} else {

				Toast.makeText(calInviteMakeAct.this, statusMessage,
						Toast.LENGTH_SHORT).show();

			}
		}

	}

	/**
	 * Set to true only by a loginTask reply whose errorCode is "0".
	 */
	public boolean loggedFlag = false;
	private long lastTouchTime = -1;
	private loginTask lt;
	private List<HashMap<String, String>> grandsonData = new ArrayList<HashMap<String, String>>();
}
