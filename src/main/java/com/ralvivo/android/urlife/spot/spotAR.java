/*
 * Shows nearby places as labels over a live camera preview when the device is tilted, and as
 * markers on a map otherwise, switching on each orientation reading. onCreate picks the place list
 * by the fromWhere extra, creates one hidden SpotARItem per entry in the same order as data, and
 * starts a CalculatePoint task that stores each entry's compass bearing under "rAngle". Once that
 * task reports ready, onSensorChanged shows the labels whose bearing lies near the device heading,
 * at most every DURATION ms, giving each one a free vertical slot. The same readings turn the
 * Compass view. onPause releases the camera and ends the activity.
 */
package com.ralvivo.android.urlife.spot;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.Trans.BSInfo;
import com.ralvivo.android.urlife.Trans.ItemOverlay;
import com.ralvivo.android.urlife.Trans.Routes;
import com.ralvivo.android.urlife.Trans.tabTrans;
import com.ralvivo.android.urlife.util.CustomBitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class spotAR extends MapActivity implements SurfaceHolder.Callback, View.OnTouchListener, SensorEventListener, LocationListener, View.OnClickListener, AdapterView.OnItemSelectedListener, ItemOverlay.ItemOverlayCustomIcon  {
	private ItemOverlay itemOverlay;
	AbsoluteLayout workspace, spot_ar_parent;
	RelativeLayout broadcast, mapView_workspace;
	Button sMap;
	Button eMap;
	Button esMap;
	Button zoomIn, zoomOut;
	SurfaceView sView;
	MapView mapView;
	LinearLayout mapView_progressBar;
	SpotARItem item;
	TabHost tabs;
	TabWidget tw;
	SurfaceHolder sholder;
	LocationManager locationManager;

	/**
	 * divide is both the number of vertical label slots and the divisor of screen height that
	 * gives textSize.
	 */
	int divide = 15, textSize;
	LayoutInflater inflater;
	ImageView image;
	long lastTime, currentTime;
	/**
	 * Minimum gap in milliseconds between two label refreshes in onSensorChanged.
	 */
	final long DURATION = 900;
	Paint paint;
	Camera.Parameters params;
	Camera camera;
	Canvas canvas;
	SensorManager sensorManager;
	MapController mapController;
	GeoPoint here;
	List<String> names;
	int iconResId;
	private float[] rotateAngles;
	int screenCenterX, screenCenterY;
	List<double[]> points;
	List<SpotARItem> list;
	DisplayMetrics dm;
	float[][] vertex;
	float[] frustum, self;
	float currentOrientation;
	boolean isClockwise, isARMode;
	Location currentLocation;
	/**
	 * Free slot indices into positionYBox. A label takes the first entry when shown and returns it
	 * when hidden, so the list always holds the slots not in use.
	 */
	ArrayList<Integer> positionY;
	float positionYBox[];
	Bitmap bitmap;
	/**
	 * Holds one SpotARItem per data entry at the same index; onSensorChanged pairs sandBox.get(i)
	 * with data.get(i).
	 */
	List<SpotARItem> sandBox;
	List<Overlay> overLays;
	int fromWhere;
	/**
	 * Read as a 1-based position into data, matching the "clickedItemIndex" value put into each
	 * entry in onCreate.
	 */
	static int clickedItemIndex;
	Animation currentAnimation1, currentAnimation2, toLeft, toRight,
			toLeftClockWise, toRightClockWise;
	CalculatePoint bearingTask;
	ArrayList<HashMap<String, String>> data;
	ArrayAdapter<String> adapter;
	Spinner goScale;
	int zoomLevel = 18, zoomMax = 11, zoomMin = 0;
	/**
	 * limit is the highest 1-based spinner position allowed while a satellite or hybrid map type
	 * is selected.
	 */
	int zoomIndex = 9, limit = 9;
	CharSequence mapSelectedIndex;
	final CharSequence[] mapTypes = { "U_MAP_TYPE", "U_SATELLITE_TYPE",
			"U_HYBRID_TYPE" };
	boolean isSpinner = false;

	List<String> layer_selected_group;
	TextView layer_text;
	double lat, lng;
	String SPOT_AR_MAP_VIEW;
	/**
	 * Half-width in degrees of the bearing window in which a label is shown.
	 */
	int visible = 20, version;
	public static String MOVE_LINE;
	String moveLine_params = "&id=";

	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spot_ar);

		// 清除暫存Bitmap
		CustomBitmap.clearBitmapTmpDirectory(this);

		version = Build.VERSION.SDK_INT;

		toLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left);
		toRight = AnimationUtils.loadAnimation(this, R.anim.slide_right);
		toLeftClockWise = AnimationUtils.loadAnimation(this,
				R.anim.clockwise_slide_left);
		toRightClockWise = AnimationUtils.loadAnimation(this,
				R.anim.clockwise_slide_right);
		toLeft.setRepeatCount(0);
		toRight.setRepeatCount(0);
		toLeftClockWise.setRepeatCount(0);
		toRightClockWise.setRepeatCount(0);

		Bundle b = this.getIntent().getExtras();
		lat = b.getDouble("latitude");
		lng = b.getDouble("longitude");
		iconResId = b.getInt("myIcon");
		SPOT_AR_MAP_VIEW = getResources().getString(R.string.SpotAR_MAP_VIEW);
		// Builds a query string from the resource prefix and the received position.
		SPOT_AR_MAP_VIEW += "latitude=" + lat + "&longitude=" + lng;

		// Initialize
		mapView_workspace = (RelativeLayout) findViewById(R.id.MapView_workspace);

		mapView_progressBar = (LinearLayout) findViewById(R.id.mapView_progressBar);
		spot_ar_parent = (AbsoluteLayout) findViewById(R.id.spot_ar_parent);
		initControlerButton();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		sandBox = new ArrayList<SpotARItem>();

		paint = new Paint();
		paint.setStrokeWidth(5);

		// Must run before the fromWhere block below, which reads data; for values other than 1 and
		// 2 data stays null.
		fromWhere = getIntent().getExtras().getInt("fromWhere");
		checkDataIsFromWhere(fromWhere);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// For a 480 by 800 display this gives screenCenterY 400, screenCenterX 240 and textSize
		// 480 / 15 = 32.
		screenCenterY = dm.heightPixels / 2;
		screenCenterX = dm.widthPixels / 2;
		textSize = dm.heightPixels / divide;

		positionY = new ArrayList<Integer>();
		positionYBox = new float[divide];
		// 計算Y軸的位置
		for (int i = 0; i < divide; i++) {
			// Slots alternate around the centre: i = 0, 1, 2, 3, 4 give value 0, -1, 1, -2, 2.
			// With textSize 32, slot 3 sits -2 * 48 = -96 px from centre. Lower slots lie nearer
			// the centre.
			int value = i % 2 == 0 ? i / 2 : (i + 1) / 2 * -1;
			positionY.add(i);
			positionYBox[i] = value * (1.5f * textSize);
		}

		inflater = LayoutInflater.from(this);
		workspace = (AbsoluteLayout) findViewById(R.id.spot_ar);

		sView = (SurfaceView) findViewById(R.id.spot_ar_camera_preview);
		sholder = sView.getHolder();
		sholder.addCallback(this);
		sholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sholder.setFormat(PixelFormat.JPEG);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// vertex is only tested for null in onSensorChanged, so AR labels run only when this block
		// has run.
		if (fromWhere >= 1) {

			Log.i("Data.length", "" + data.size());
			vertex = new float[data.size()][4];
			names = new ArrayList<String>();
			bearingTask = new CalculatePoint(this, data, lat, lng,
					spotAR.this.getWindow(),
					R.id.spotARItem_preparing);

			points = new ArrayList<double[]>();
			points.add(new double[] { lat, lng });

			int count = 0;
			// Each entry gets its 1-based position, and its SpotARItem starts hidden, so nothing
			// shows until a bearing is computed and matched.
			for (HashMap<String, String> m : data) {
				m.put("clickedItemIndex", (count + 1) + "");
				Log.i("clickedItemIndex", (count + 1) + "");
				Log.i("*************", "**********************************");
				for (Map.Entry<String, String> entry : m.entrySet()) {
					Log.i(entry.getKey(), entry.getValue());
				}
				SpotARItem item = new SpotARItem(spotAR.this, m, fromWhere,
						textSize);
				item.setVisibility(View.GONE);
				sandBox.add(item);
				workspace.addView(item);

				count++;
			}
			// Bearings are computed off the UI thread; onSensorChanged skips label updates until
			// the task sets isDistanceXYReady.
			bearingTask.execute(0);
		}
		// Must run before deployItemIcon, which reads the overLays list and the mapView field set
		// here.
		mapView = initMapView(lat, lng);
		Log.d("fromekasdjfkl;asjdfkla;jsdfkl;ajsdfl;))))))))))))))))",fromWhere+"");
		if (fromWhere >= 1)
			deployItemIcon(data, fromWhere, iconResId);
	}

	private void checkDataIsFromWhere(int fromWhere) {
		switch (fromWhere) {
		case 1:
			data = tabSpot.sat.grandsonData;
			break;
		case 2:
			// Setting tabSpot.currentIconResId makes deployItemIcon take the bus title and snippet
			// keys.
			iconResId = R.drawable.map_icon_bus;
			tabSpot.currentIconResId = iconResId;
			MOVE_LINE = getResources().getString(R.string.bus_move_line)	+ moveLine_params;
			data = new ArrayList<HashMap<String, String>>();
			Location self = new Location("self");
			self.setLatitude(lat);
			self.setLongitude(lng);
			// Builds one entry per route at each stop, so a stop with three routes gives three
			// entries at the same position. The distance is cast to whole metres, for example
			// 152.7 m becomes "152M".
			for (BSInfo b : tabTrans.busStops) {
				String name = b.getName();
				String lat = b.getLat() + "";
				String lng = b.getLng() + "";
				String sid = b.getSid();
				for (Routes r : b.getRoutes()) {
					HashMap<String, String> m = new HashMap<String, String>();
					m.put("ItemBusStopName", name);
					m.put("ItemLatitude", lat);
					m.put("ItemLongitude", lng);
					m.put("ItemId", r.getId());
					m.put("ItemTitle", r.getNa() + "線");
					m.put("ItemSid", sid);
					Location store = new Location("store");
					store.setLongitude(b.getLng());
					store.setLatitude(b.getLat());
					m.put("ItemDistance", (int) store.distanceTo(self) + "M");
					Log.i("Bus_ItemDistance",
							(int) store.distanceTo(self) + "M");
					data.add(m);
				}
			}
			break;
		}
	}

	/**
	 * 透過mPoint、ePoint取得相距距離
	 * 
	 * @param mPoint
	 *            自己的經緯度
	 * @param ePoint
	 *            熱點的經緯度
	 * @return 經度方向與緯度方向的距離
	 */
	public float[] convertCoordinateToDistance(Location mPoint, Location ePoint) {
		// Returns the east-west offset in distance[0] and the north-south offset in distance[1],
		// in metres. It measures each leg against a helper point that shares one coordinate with
		// each end. distance[1] is negative when the target lies north of mPoint, and distance[0]
		// is negative when the target lies west.
		float[] distance = new float[2];
		Location l = new Location("target");
		l.setLatitude(ePoint.getLatitude());
		l.setLongitude(mPoint.getLongitude());
		// Z
		distance[1] = mPoint.distanceTo(l);
		// fix difference axis
		if (mPoint.getLatitude() < ePoint.getLatitude())
			distance[1] = -distance[1];

		// Y
		l.setLatitude(mPoint.getLatitude());
		l.setLongitude(ePoint.getLongitude());
		distance[0] = mPoint.distanceTo(l);
		// fix difference axis
		if (mPoint.getLongitude() > ePoint.getLongitude())
			distance[0] = -distance[0];

		return distance;
	}

	private void initControlerButton() {
		// The compass is created here, before onResume registers the sensor listener whose
		// readings redraw it.
		compassView = new Compass(this);
		spot_ar_parent.addView(compassView);
	}

	protected void onPause() {
		super.onPause();
		// finish() at the end ends the activity on any pause, so camera and sensor are released
		// here and onResume does not reopen them.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (sensorManager != null)
			sensorManager.unregisterListener(this);

		// Resets the static dialog state in SpotARItem, which otherwise outlives this activity.
		SpotARItem.isShowOne = true;
		SpotARItem.dialog = null;
		finish();
	}

	protected void onResume() {
		super.onResume();
		// Orientation readings drive both the mode switch and the labels; SENSOR_DELAY_UI limits
		// their rate.
		sensorManager.registerListener(spotAR.this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// If a camera is already held it is released before being reopened, because Camera.open
		// fails while another client holds the camera. IOException from setPreviewDisplay is only
		// printed.
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
				camera = null;
				camera = Camera.open();
				camera.setPreviewDisplay(sholder);
				camera.startPreview();
			} else {
				camera = Camera.open();
				// The parameters are read and applied back unchanged.
				params = camera.getParameters();
				camera.setParameters(params);
				camera.setPreviewDisplay(sholder);
				camera.startPreview();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (v.getId()) {

		}

		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees and values[2] the roll, which
		// decides the mode.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float[] values = event.values;
			rotateAngles = values;
			if (compassView != null)
				compassView.invalidate();

			// A roll above 45 degrees selects camera mode. The view swap happens only on the
			// change of mode, and an open item dialog is shown again.
			if (values[2] > 45.0f) {
				// Change to Camera Mode
				if (mapView_workspace.getVisibility() == View.VISIBLE) {
					mapView_workspace.setVisibility(View.GONE);
					workspace.setVisibility(View.VISIBLE);
					if (SpotARItem.dialog != null && !SpotARItem.isShowOne) {
						SpotARItem.dialog.show();
					}
				}
				// get AR View
				if (vertex == null)
					return;

				// The heading is turned by 90 degrees before comparing it with bearings; for
				// example azimuth 300 gives range 30.
				float range = (values[0] + 90) % 360;

				currentTime = System.currentTimeMillis();

				// limiting refresh frequency
				if (currentTime - lastTime > DURATION
						&& bearingTask.isDistanceXYReady == true) {
					// Direction comes from the raw azimuth change since the last refresh. It only
					// picks which slide animations are used.
					isClockwise = (values[0] - currentOrientation) > 0;
					currentOrientation = values[0];
					if (isClockwise) {
						currentAnimation1 = toRightClockWise;
						currentAnimation2 = toLeftClockWise;
					} else {
						currentAnimation1 = toRight;
						currentAnimation2 = toLeft;
					}

					lastTime = currentTime;

					// positionH, positionV
					for (int i = 0; i < data.size(); i++) {
						// i indexes data and sandBox together, which relies on the two lists being
						// filled in the same order in onCreate.
						SpotARItem si = sandBox.get(i);
						int angle = (int) Double.parseDouble(data.get(i).get(
								"rAngle"));
						// rAngle is truncated to int, so items whose bearing truncates below 0
						// are neither shown nor hidden by this loop.
						if (angle >= 0) {
							// An item is in view when its bearing lies within visible (20) degrees
							// of range, counted across 360: with range 350 an item at bearing 5
							// lies 15 degrees to the right.
							float off = (angle - range + 540) % 360 - 180;
							if (off < visible && off > -visible) {
								Log.i("Values_A", angle + "");
								// n is the signed angular offset, positive to the right. For
								// example, w=200, n=10 and screenCenterX=240 give x = 240 -
								// (200+10)/2 = 135.
								int n = (int) off;
								// 右正左負
								int w = si.getWidth();
								int h = si.getHeight();
								// An item is shown only when a slot is free. Once all 15 slots are
								// taken, further items in view stay hidden until a slot is
								// returned.
								if (si.getVisibility() == View.GONE
										&& positionY.size() > 0) {
									si.setVisibility(View.VISIBLE);
									si.startAnimation(currentAnimation1);
									si.setLayoutParams(new AbsoluteLayout.LayoutParams(
											w,
											h,
											screenCenterX - (w + n) / 2,
											(int) (positionYBox[positionY
													.get(0)])
													+ (screenCenterY - h / 2)));
									// The item keeps its slot so the same slot can be returned
									// when it leaves the window.
									si.setPositionY(positionY.get(0));
									positionY.remove(0);
								}
							} else {
								if (si.getVisibility() == View.VISIBLE) {
									// Gives the slot back before hiding, so a later item can use
									// it.
									positionY.add(si.getPositionY());
									si.startAnimation(currentAnimation2);
									si.setVisibility(View.GONE);
								}
							}
						}
					}

					// Sorting keeps the freed slots nearest the centre at the front, so the next
					// label fills them first.
					Collections.sort(positionY);
				}// end of if

			} else {
				// Back to map mode
				if (mapView_workspace.getVisibility() == View.GONE) {
					// Map mode. If a dialog was open, the clicked entry is found with the 1-based
					// index and a CalculatePoint runs for it.
					mapView_workspace.setVisibility(View.VISIBLE);
					workspace.setVisibility(View.GONE);
					if (SpotARItem.dialog != null && !SpotARItem.isShowOne) {
						HashMap<String, String> m = data
								.get(clickedItemIndex - 1);
						SpotARItem.dialog.dismiss();
						CalculatePoint c;
						switch (fromWhere) {
						case 1:
							// This task shows a progress dialog in onPreExecute and dismisses it
							// in onPostExecute; doInBackground has no work for fromWhere 1 or 2.
							c = new CalculatePoint(this, true,
									spotAR.this.getWindow(), fromWhere, m);
							c.execute(1);
							break;
						case 2:
							c = new CalculatePoint(this, true,
									spotAR.this.getWindow(), fromWhere, m);
							c.execute(1);
							break;
						}
					}
				}
			}
		}

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position is 0-based, so with limit 9 the spinner positions 9 and above are refused for
		// satellite or hybrid maps, and the spinner is reset to zoomIndex. isSpinner is cleared in
		// both branches.
		if (((position + 1) > limit)
				&& (mapSelectedIndex.equals(mapTypes[1]) || mapSelectedIndex
						.equals(mapTypes[2]))) {
			Toast.makeText(
					spotAR.this,
					getResources().getString(R.string.s_map_not_support),
					Toast.LENGTH_SHORT).show();
			isSpinner = false;
			goScale.setSelection(zoomIndex);

		} else {
			if (isSpinner) {
				zoomIndex = position;
				isSpinner = false;
				Log.i("isSpinner.ZoomIndex", "" + zoomIndex);
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private MapView initMapView(double lat, double lng) {
		MapView mapView = (MapView) findViewById(R.id.gMapViewForSpotAR);

		mapController = mapView.getController();
		mapController.setZoom(zoomLevel);

		// GeoPoint takes microdegrees; for example latitude 25.0330 becomes 25033000. The cast
		// drops any smaller fraction.
		here = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));

		mapView.setSatellite(false);
		mapController.setCenter(here);
		overLays = mapView.getOverlays();

		Drawable icon = getResources().getDrawable(R.drawable.map_icon_self);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

		// The overlay holds the self marker first and receives the place markers in
		// deployItemIcon. This activity supplies the info view through customIconInfo.
		itemOverlay = new ItemOverlay(null, getApplicationContext(), mapView);
		itemOverlay.setCustomIconInfo(spotAR.this);
		OverlayItem overlayItem = new OverlayItem(here, "Here", "hERE");
		overlayItem.setMarker(icon);
		itemOverlay.addOverlay(overlayItem);
		overLays.add(itemOverlay);
		return mapView;
	}

	private void deployItemIcon(ArrayList<HashMap<String, String>> data,
			int fromWhere, int iconResId) {
		/**
		 * Add itemdataOverlay into MapView
		 */
		ItemOverlay itemOverlay = (ItemOverlay) overLays.get(0);
		// Reads overLays index 0 as the overlay added in initMapView. In case 2, iconResId is the
		// bus icon set in checkDataIsFromWhere.
		Drawable icon = getResources().getDrawable(iconResId);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

		for (HashMap<String, String> item : data) {
			// Coordinates are parsed from strings; a missing key or a non-numeric value throws
			// here.
			int lat = (int) (Double.parseDouble(item.get("ItemLatitude")) * 1e6);
			int lng = (int) (Double.parseDouble(item.get("ItemLongitude")) * 1e6);
			GeoPoint point = new GeoPoint(lat, lng);
			String title = "";
			String snippet = "";
			// Switches on tabSpot.currentIconResId rather than the iconResId argument. Any other
			// value leaves the title and snippet empty, and an empty snippet is hidden in
			// customIconInfo.
			switch (tabSpot.currentIconResId) {
			case R.drawable.map_icon_resturant:
			case R.drawable.map_icon_art:
			case R.drawable.map_icon_travel:
			case R.drawable.map_icon_enterainment:
			case R.drawable.map_icon_transport:
				title = item.get("ItemTitle").replace("\n", "");
				snippet = item.get("ItemTextAddress").replace("\n", "");
				break;
			case R.drawable.map_icon_bus:
				title = item.get("ItemTitle");
				snippet = item.get("ItemBusStopName");
				break;
			}

			OverlayItem i = new OverlayItem(point, title, snippet);
			i.setMarker(icon);
			itemOverlay.addOverlay(i);
		}

		/**
		 * Post Invalidate into MapView
		 */

		mapView.postInvalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Runs in one of two modes chosen by constructor. The bearing mode fills "rAngle" for every
	 * entry. The href mode only shows a progress dialog around an empty background step.
	 */
	public class CalculatePoint extends AsyncTask<Integer, Integer, Integer> {
		Location self;
		Context context;
		List<HashMap<String, String>> data;
		boolean isDistanceXYReady = false;
		int resId;
		HashMap<String, String> item;
		Window window;
		ProgressDialog pd;
		boolean isGetHrefInfo = false;
		int fromWhere;

		/**
		 * Bearing mode, run with 0: keeps the list and the user's position, plus the id of the
		 * preparing layout to hide when done.
		 */
		public CalculatePoint(Context cxt, List<HashMap<String, String>> box,
				double lat, double lng, Window w, int resourceId) {

			context = cxt;
			data = box;
			self = new Location("self");
			self.setLatitude(lat);
			self.setLongitude(lng);
			resId = resourceId;
			window = w;
		}

		/**
		 * Href mode, run with 1: self, data and resId stay unset, so it must not be run with 0.
		 */
		public CalculatePoint(Context cxt, boolean isHref, Window w,
				int fromWhere, HashMap<String, String> i) {
			context = cxt;
			isGetHrefInfo = isHref;
			window = w;
			item = i;
			this.fromWhere = fromWhere;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Returns the request code, so onPostExecute can tell which mode finished.
			switch (params[0]) {
			case 0:
				for (HashMap<String, String> d : data) {
					distanceXY(d);
				}
				break;
			case 1:
				if (isGetHrefInfo) {
					switch (fromWhere) {
					case 1:
					case 2:
					}
				}
				break;
			}
			return params[0];
		};

		@Override
		protected void onPostExecute(Integer result) {
			if (pd != null)
				pd.dismiss();
			Log.i("fromWhere", fromWhere + "");
			switch (result) {
			case 0:
				// This runs on the UI thread, so onSensorChanged sees the flag on a later reading.
				isDistanceXYReady = true;
				LinearLayout layout = (LinearLayout) window
						.findViewById(resId);
				layout.startAnimation(AnimationUtils.loadAnimation(context,
						android.R.anim.fade_out));
				layout.setVisibility(View.GONE);
				break;
			case 1:
				break;
			}
		};

		@Override
		protected void onPreExecute() {
			// A progress dialog is shown only in href mode; pd stays null otherwise, and
			// onPostExecute checks for that.
			if (isGetHrefInfo)
				pd = ProgressDialog.show(context, null, context.getResources()
						.getString(R.string.process));
		}

		/**
		 * Uses the activity's lat and lng as the user's position. rPoint sits at the place's
		 * latitude and the user's longitude, so A is the east-west leg and B the north-south leg.
		 */
		private void distanceXY(HashMap<String, String> m) {
			// for X axis
			Location rPoint = new Location("rPoint");
			double rPoint_lat = Double.parseDouble(m.get("ItemLatitude"));
			rPoint.setLatitude(rPoint_lat);
			rPoint.setLongitude(lng);
			Location store = new Location("store");
			double store_lat = Double.parseDouble(m.get("ItemLatitude"));
			double store_lng = Double.parseDouble(m.get("ItemLongitude"));
			store.setLatitude(store_lat);
			store.setLongitude(store_lng);
			// 兩點相距X軸的距離A
			double A = rPoint.distanceTo(store);

			Log.i("rPointTo", lng + "," + rPoint_lat);
			Log.i("store", store_lng + "," + store_lat);
			// 兩點相距Z軸的距離B
			double B = rPoint.distanceTo(self);
			Log.i("rPointTo", lng + "," + rPoint_lat);
			Log.i("self", lng + "," + lat);
			// fixing axis
			if (rPoint_lat < lat) {
				B = -B;
			}
			if (lng > store_lng) {
				A = -A;
			}
			// 其他兩點相距X軸的距離與Z軸的距離
			Log.i("distanceA", "" + A);
			Log.i("distanceB", "" + B);
			// getting angle
			double arc = Math.atan(A / B);
			Log.i("tan", (A / B) + "");
			Log.i("ARC", "" + arc);
			// atan(A / B) lies between -90 and 90 degrees. The branches below turn it into a
			// bearing measured clockwise from north.
			double angle = Math.toDegrees(arc);
			// 第一象限
			if (A > 0 && B > 0) {

			} // 第二象限
			else if (A < 0 && B > 0) {
				// West and north: A/B is negative, so adding 360 gives 270 to 360.
				angle += 360;
			} // 第三象限
			else if (A < 0 && B < 0) {
				// West and south: A/B is positive, so adding 180 gives 180 to 270.
				angle += 180;
			} // 第四象限
			else if (A > 0 && B < 0) {
				// East and south: for example A = 100, B = -100 gives atan(-1) = -45, plus 180 =
				// 135. When B is 0, atan gives 90 or -90 and no branch applies.
				if (angle < 0)
					angle += 180;
			}

			// Stored as a string; onSensorChanged parses it and truncates it to int.
			m.put("rAngle", Double.toString(angle));
			Log.i(m.get("ItemTitle"), angle + "");

		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View customIconInfo(OverlayItem item) {
		View view = LayoutInflater.from(this).inflate(R.layout.icon_info, null);
		TextView title = (TextView) view.findViewById(R.id.icon_title);
		TextView snippet = (TextView) view.findViewById(R.id.icon_snippet);
		title.setText(item.getTitle());
		if ("".equals(item.getSnippet())) {
			snippet.setVisibility(View.GONE);
		} else {
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(item.getSnippet());
		}

		return view;
	}

	// =========Compass Area=========
	private Compass compassView;

	/**
	 * Draws a needle that always points up, with N, S, E, W letters and ticks that turn with the
	 * heading, in a fixed 130 by 130 px box.
	 */
	public class Compass extends View {
		Paint paint = new Paint();
		Path path = new Path();
		Path path2 = new Path();
		int centerX = 60;
		int centerY = 65;
		int width = 100;
		int height = 100;
		int ratio;

		public Compass(Context context) {
			super(context);
			// The two triangles share the tip at (0, -50); the left half is filled black and the
			// right half red.
			path.moveTo(0, -50);
			path.lineTo(-10, 0);
			path.lineTo(0, 10);
			path.close();

			path2.moveTo(0, -50);
			path2.lineTo(10, 0);
			path2.lineTo(0, 10);
			path2.close();
			// Integer division; with width and height both 100, ratio is 1, so it scales nothing.
			ratio = width / height;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint p = paint;
			// Moves the origin to the dial centre, so the paths and letters are drawn around (60,
			// 65).
			canvas.translate(ratio * centerX, ratio * centerY);
			p.setAntiAlias(true);
			// Draw Corners
			p.setColor(Color.BLACK);
			p.setStyle(Style.FILL);
			canvas.drawPath(path, p);
			p.setColor(Color.RED);
			p.setStyle(Style.FILL);
			canvas.drawPath(path2, p);

			if (rotateAngles != null)
				canvas.rotate(-rotateAngles[0] - 90);

			// The needle is drawn before the rotation, so it stays fixed. The letters and ticks
			// drawn after it turn by -(azimuth) - 90 degrees.
			p.setColor(Color.RED);
			p.setTextSize(16);
			p.setStrokeWidth(2);
			p.setStyle(Style.FILL);
			canvas.drawText("N", ratio * 0, -ratio * 52, p);
			canvas.drawText("S", ratio * 0, ratio * 62, p);
			canvas.drawText("E", ratio * 57, ratio * 0, p);
			canvas.drawText("W", -ratio * 62, ratio * 0, p);

			for (int i = 0; i < 16; i++) {

				// Each step turns 22.5 degrees. Steps with i % 4 == 3 land on 90, 180, 270 and 360
				// degrees, where the letters sit, so 12 ticks are drawn between radius 54 and 57.
				canvas.rotate(22.5f);
				if (i % 4 != 3) {
					p.setColor(Color.BLUE);
					canvas.drawLine(0 + 54, 0, 0 + 57, 0, p);
				}
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's specs and always asks for width + 30 by height + 30 px.
			setMeasuredDimension(width + 30, height + 30);
		}
	}
}
