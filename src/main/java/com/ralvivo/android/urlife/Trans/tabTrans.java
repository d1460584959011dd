/*
 * Map screen that centers on coordinates from the launching intent and marks nearby bus stops.
 * onCreate reads the extras and builds the stop query URL. When a connection is reported, it shows
 * the map with a marker for the user and starts AsyncNearByInfo with this activity as
 * ResponseParser; otherwise it shows a failure message. parseInputStream turns the XML reply into
 * the static busStops list and adds one marker per stop to the same ItemOverlay, whose taps call
 * customIconInfo for the pop-up. The static isTabTrans and isTransBus flags record whether the map
 * or the bus view is showing, and the Back key and menu switch between them.
 */
package com.ralvivo.android.urlife.Trans;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.spotAR;
import com.ralvivo.android.urlife.util.RequestHttp;
import com.ralvivo.android.urlife.util.checkNetwork;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class tabTrans extends MapActivity implements View.OnClickListener,RequestHttp.ResponseParser,ItemOverlay.ItemOverlayCustomIcon {
	protected static final int menuSearch = 1;
	protected static final int menuRouting = 2;
	protected static final int menuMyLocation = 3;
	protected static final int menuMapTypes = 5;
	protected static final int menuOption = 6;
	protected static final int menuNearbyInfo = 4;
	protected static final int menuOptionAR = 100;
	public static final int ZOOM_LEVEL = 18;
	/**
	 * Query parameters appended to the stop URL: stop type, result cap and search range in that
	 * order.
	 */
	private static final char TRANSPORT_TYPE = 'B';
	private static final int BUS_SEARCH_RANGE = 200;
	private static final int BUS_UNIT_MAX = 50;
	private String BUS_STOP_URL;
	private boolean isConnected;
	private Bundle extras;
	private Bundle bTransMother;
	/**
	 * Static, so all instances share the coordinates last read in onCreate; initMapView takes its
	 * own parameters of the same names.
	 */
	private static double latitude, longitude;
	public int selectRoutingTypesCheck = 0;
	/**
	 * Index into selectMapTypesDEFAULT, 0 for the map and 1 for satellite, kept between dialogs.
	 */
	public int selectMapTypesCheck = 0;
	final CharSequence[] selectMapTypesDEFAULT = { "電子地圖", "衛星圖" };
	final CharSequence[] turnOnOrOff = { "Turn On,Turn Off," };
	MapController mapController;
	private LayoutInflater inflater;
	public static View tabTransView;
	public static View transBusView;
	private EditText searchText;
	MapView mapView;
	/**
	 * True while the bus view is showing; Back and any menu choice clear it and put tabTransView
	 * back.
	 */
	public static boolean isTransBus = false;
	public static boolean isTabTrans = false;
	GeoPoint here;
	List<Overlay> overLays;
	ItemOverlay itemOverlay;
	private ImageButton busButton, arButton;
	/**
	 * Null until a reply has been parsed; the AR button checks it before opening spotAR.
	 */
	public static ArrayList<BSInfo> busStops;

	public int gpsEnable;

	private checkNetwork cn = new checkNetwork();
	public static Window window;

	/**
	 * The intent must carry extras, since getExtras is used without a check; missing keys read as
	 * 0. Double.toString always writes a point, e.g.
	 * "&lat=25.5&lng=121.5&type=B&max=50&range=200".
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window = getWindow();
		extras = this.getIntent().getExtras();
		latitude = extras.getDouble("latitude");
		longitude = extras.getDouble("longitude");
		gpsEnable = extras.getInt("gpsEnable");
		BUS_STOP_URL = getResources().getString(R.string.bus_stops_info)
				+ "&lat=" + latitude + "&lng=" + longitude + "&type="
				+ TRANSPORT_TYPE + "&max=" + BUS_UNIT_MAX + "&range="
				+ BUS_SEARCH_RANGE;
		Log.i("Bus_Stop_url", BUS_STOP_URL);
		isConnected = cn.connStatus(this);
		inflater = this.getLayoutInflater();
		// Both branches set tabTransView for later restoring, but only the map layout holds
		// gMapView and the two buttons that showLocationMap looks up.
		if (isConnected) {
			tabTransView = inflater.inflate(R.layout.map, null);
		} else {
			tabTransView = inflater.inflate(R.layout.util_networkfailure, null);
			TextView tvNotConnected = (TextView) tabTransView
					.findViewById(R.id.networkfailureTV);
			tvNotConnected.setText("請檢查您的網路連線狀況");
			tvNotConnected.setGravity(Gravity.CENTER);
		}
		isTabTrans = true;
		this.setContentView(tabTransView);
		// Without a connection mapView, mapController, here and overLays stay null, and the My
		// Location item checks isConnected before using them.
		if (isConnected) {
			showLocationMap(latitude, longitude);
			AsyncNearByInfo async = new AsyncNearByInfo(BUS_STOP_URL, null,
					null, false, this);
			async.execute(0);
		}
	}

	/**
	 * Each result element becomes a BSInfo: lat and lng are parsed as doubles, and sid, type and
	 * name are kept as text. Each routes child becomes one Routes from its id and na children,
	 * with a later id or na overwriting an earlier one. Returns null if parsing fails before the
	 * list exists. If a later step throws, such as parseDouble on an empty lat, the stops gathered
	 * so far are returned.
	 */
	private ArrayList<BSInfo> initBusStops(InputStream data) {
		ArrayList<BSInfo> list = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations and entity expansion in the downloaded XML
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			// Applied even when the feature above is refused, so entity references stay unexpanded
			// either way.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(data);
			document.getDocumentElement().normalize();
			NodeList nodeList = document.getElementsByTagName("result");
			list = new ArrayList<BSInfo>();
			if (nodeList.getLength() > 0) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					NodeList nl = node.getChildNodes();
					// Results with no child nodes are skipped; any element name not matched below
					// is only logged.
					if (nl.getLength() > 0) {
						BSInfo info = new BSInfo();
						for (int j = 0; j < nl.getLength(); j++) {
							Node n = nl.item(j);
							// Each field is read as its text, "" when empty; white space
							// between elements comes as text nodes, which match no field.
							String value = n.getTextContent();
							String nodeName = n.getNodeName();
							if (nodeName.equals("lat")) {
								info.setLat(Double.parseDouble(value));
							} else if (nodeName.equals("sid")) {
								info.setSid(value);
							} else if (nodeName.equals("type")) {
								info.setType(value);
							} else if (nodeName.equals("routes")) {
								int nll = n.getChildNodes().getLength();
								if (nll > 0) {
									Routes r = new Routes();
									for (int k = 0; k < nll; k++) {
										Node n1 = n.getChildNodes().item(k);
										String v = n1.getTextContent();
										if (n1.getNodeName().equals("id"))
											r.setId(v);
										else if (n1.getNodeName().equals("na"))
											r.setNa(v);
										Log.i("BusStopInfo.result.routes", n1
												.getNodeName()
												+ ":" + v);
									}
									info.routes.add(r);
								}
								Log.i("BusStopInfo.result.routes.length", info.routes.size()+"");
							} else if (nodeName.equals("lng")) {
								info.setLng(Double.parseDouble(value));
							} else if (nodeName.equals("name")) {
								info.setName(value);
							}
							Log.i("BusStopInfo.result", n.getNodeName() + ":"
									+ value);
						}
						list.add(info);
						Log.i("busStops.length", list.size()+"");
					}

				}
			}
			data.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	private void showLocationMap(Double lat, Double lng) {
		mapView = initMapView(lat, lng);
		busButton = (ImageButton) tabTransView.findViewById(R.id.ib_bus);
		arButton = (ImageButton) tabTransView.findViewById(R.id.ib_ar);
		busButton.setOnClickListener(this);
		arButton.setOnClickListener(this);
	}

	/**
	 * selectMapTypesCheck changes as soon as an item is picked, even if the dialog is then
	 * cancelled, so the next dialog opens on that choice. Only OK applies it, and only when
	 * connected, since mapView exists only then.
	 */
	private void selectMapTypesDialog() {
		CharSequence[] selectMapTypes = selectMapTypesDEFAULT;
		DialogInterface.OnClickListener selectClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectMapTypesCheck = which;
			}
		};
		DialogInterface.OnClickListener btOkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!isConnected) {
					return;
				}
				switch (selectMapTypesCheck) {
				case 0:
					mapView.setSatellite(false);
					break;
				case 1:
					mapView.setSatellite(true);
					break;
				}
			}
		};
		DialogInterface.OnClickListener btCancelClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		new AlertDialog.Builder(this).setTitle("請選擇地圖模式")
				.setSingleChoiceItems(selectMapTypes,
						selectMapTypesCheck, selectClick)
				.setPositiveButton("確定", btOkClick).setNegativeButton("返回",
						btCancelClick).show();
	}

	/**
	 * OK sends the trimmed text, wrapped in single quotes, as the q parameter and opens the URL
	 * straight in the Google Maps app's MapsActivity.
	 */
	private void searchMapDialog() {
		searchText = new EditText(this);
		DialogInterface.OnClickListener btOkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String searchInput = searchText.getText().toString();
				searchInput = searchInput.trim();
				Intent routing = new Intent(Intent.ACTION_VIEW,
						Uri
								.parse("http://maps.google.com/maps/geo?q='"
										+ searchInput + "'&h1=tw"));
				routing.setClassName("com.google.android.apps.maps",
						"com.google.android.maps.MapsActivity");
				startActivity(routing);
			}
		};
		DialogInterface.OnClickListener btCancelClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		new AlertDialog.Builder(this).setTitle("請輸入地址").setView(searchText)
				.setMessage("您可以輸入地名(如:板橋),進行查詢").setPositiveButton("查詢",
						btOkClick).setNegativeButton("返回", btCancelClick).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, menuSearch, Menu.NONE, "搜尋").setIcon(R.drawable.magnifier);
		menu.add(Menu.NONE, menuRouting, Menu.NONE, "路徑規劃").setIcon(R.drawable.routing);
		menu.add(Menu.NONE, menuMyLocation, Menu.NONE, "我的位置").setIcon(R.drawable.user);
		menu.add(Menu.NONE, menuMapTypes, Menu.NONE, "地圖模式").setIcon(R.drawable.world);

		return true;
	}

	/**
	 * Every choice first restores tabTransView through the static window and resets both flags, so
	 * a choice made over the bus view returns to the map. Routing asks for directions starting at
	 * the stored coordinates.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		window.setContentView(tabTransView);
		isTabTrans = true;
		isTransBus = false;
		switch (item.getItemId()) {
		case menuSearch:
			searchMapDialog();
			break;
		case menuRouting:
			Intent routing = new Intent(Intent.ACTION_VIEW,
					Uri
							.parse("http://maps.google.com/maps?f=d&saddr="
									+ latitude + "," + longitude + "&h1=tw"));
			routing.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(routing);
			break;
		case menuMyLocation:
			if (isConnected) {
				mapController.animateTo(here);
			}
			break;
		case menuMapTypes:
			selectMapTypesDialog();
			break;
		default:
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (isTransBus) {
				isTransBus = false;
				isTabTrans = true;
				this.setContentView(tabTransView);
			} else {
				isDown = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			isDown = super.onKeyDown(keyCode, event);
			break;
		}
		return isDown;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ib_bus:
			bTransMother = new Bundle();
			bTransMother.putDouble("latitude", latitude);
			bTransMother.putDouble("longitude", longitude);
			bTransMother.putInt("gpsEnable", gpsEnable);
			bTransMother.putString("type", "Coordinates.aspx");
			new transBus(tabTrans.this, getWindow(), bTransMother);
			isTransBus = true;
			isTabTrans = false;
			break;
		case R.id.ib_ar:
			if (busStops != null) {
				Intent next = new Intent(tabTrans.this, spotAR.class);
				Bundle b = new Bundle();
				b.putDouble("latitude", latitude);
				b.putDouble("longitude", longitude);
				b.putInt("fromWhere", 2);
				b.putString("myIcon", "bus");
				next.putExtras(b);
				startActivity(next);
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.network_exception),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Required by MapActivity; false reports that no route is shown on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * GeoPoint takes microdegrees, so 25.5 becomes 25500000, with the cast truncating any further
	 * digits. The self marker and all bus-stop markers share this ItemOverlay, the first overlay
	 * added, and parseInputStream reads it back as overlay 0.
	 */
	private MapView initMapView(double latitude, double longitude) {
		MapView mapView = (MapView) findViewById(R.id.gMapView);
		mapController = mapView.getController();
		mapController.setZoom(ZOOM_LEVEL);
		here = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		mapView.setSatellite(false);
		mapController.setCenter(here);
		overLays = mapView.getOverlays();
		Drawable icon = getResources().getDrawable(R.drawable.map_icon_self);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		itemOverlay = new ItemOverlay(icon, getApplicationContext(),mapView);
		itemOverlay.setCustomIconInfo(this);
		OverlayItem overlayItem = new OverlayItem(
					here, "我在這", "Here");
		overlayItem.setMarker(icon);
		itemOverlay.addOverlay(overlayItem);
		overLays.add(itemOverlay);
		return mapView;
	}

	@Override
	public void parseInputStream(InputStream inputStream) {
		busStops = initBusStops(inputStream);
		if (busStops == null) {
			return;
		}
		Drawable icon = getResources().getDrawable(R.drawable.map_icon_bus);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		ItemOverlay stopOverlay = (ItemOverlay)overLays.get(0);
		for(int i=0;i<busStops.size();i++){
			BSInfo info = busStops.get(i);
			GeoPoint gp = new GeoPoint((int) (info.getLat() * 1E6),
					(int) (info.getLng() * 1E6));
			List<Routes> routes = info.getRoutes();
			String title = "";
			for(Routes rs:routes){
				title+=rs.getNa()+"線"+",";
			}
			if (title.length() > 0) {
				title=title.substring(0,title.length()-1);
			}
			title=title.replace(",", "\n");
			String snippet = info.getName();
			OverlayItem overlayItem = new OverlayItem(
					gp, title, snippet);
			overlayItem.setMarker(icon);
			stopOverlay.addOverlay(overlayItem);
		}
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
		mapView.postInvalidate();
	}

	@Override
	public View customIconInfo(OverlayItem overlayItem) {
		View view = LayoutInflater.from(tabTrans.this).inflate(R.layout.icon_info,
				null);
		TextView title = (TextView) view.findViewById(R.id.icon_title);
		TextView snippet = (TextView) view.findViewById(R.id.icon_snippet);
		title.setText(overlayItem.getTitle());
		if("".equals(overlayItem.getSnippet())){
			snippet.setVisibility(View.GONE);
		}else{
			snippet.setVisibility(View.VISIBLE);
			snippet.setText(overlayItem.getSnippet());
		}
		return view;
	}

}
