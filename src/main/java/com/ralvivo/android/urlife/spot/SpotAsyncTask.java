package com.ralvivo.android.urlife.spot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.Trans.ItemOverlay;
import com.ralvivo.android.urlife.util.Contact;
import com.ralvivo.android.urlife.util.LatLng;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is able to get url data process
 * */

public class SpotAsyncTask extends AsyncTask<Integer, Integer, Integer>{
	//Early Declared variable
	private int addFavoriteErrorCode;
	/**
	 * Spot id posted by code 8; set together with favoriteTag through setFavorite, which has to be
	 * called before execute(8).
	 */
	private String favoriteId;
	private String favoriteTag;
	/**
	 * Marker or friend array from codes 1, 3 and 5; if the request throws, it keeps its earlier
	 * value, and selectCategoriesList tests it for null.
	 */
	private JSONArray jArray;
	/**
	 * Decoded in the background by code 7 and put into the banner by onPostExecute on the UI
	 * thread.
	 */
	public Bitmap ad_bitmap;
	/**
	 * Created in onPreExecute only while isDataBottom is false, so onPostExecute has to test it
	 * for null before dismissing it.
	 */
	ProgressDialog pd;
    
	private TextView tvAddress;
    private TextView tvCollected;
    private TextView tvComment;
    private TextView tvDistance;
    private TextView tvRecommended;
    private TextView tvTelephone;
    private TextView tvTitle;
    public Button ibCheckIn;
    public Button ibPhone;
    public Button ibFavorite;
    public Button ibNavi;
    public MapView mapView;
	public SimpleAdapter listStore;
    /**
     * Group labels, matched by index with selectCatagoriesIndexArray (category ids for the tag
     * request) and selectCatagoriesImage (group icons).
     */
    final String[] selectCatagories = { "餐飲美食", "旅遊休閒", "娛樂消費", "藝文中心", "交通轉運" };
    
    /**
     * Filled by code 0 with one array per tag request that succeeds, in category order;
     * selectCategoriesMain reads it with the same index as the labels.
     */
    private ArrayList<JSONArray> categoryTagArrays = new ArrayList<JSONArray>();
    /**
     * Parallel lists for the expandable list: entry i of childData holds the children of group i,
     * and deploy only attaches the adapter when both sizes match.
     */
    private List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
    /**
     * Public so the copying constructor can share it.
     */
    public List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>(); 
    /**
     * important declared data
     * */
    public String categoriesJsonUrl = "http://www.spotguide.example/android/";
    /**
     * Category ids sent as catId; for example, index 0 produces catId=32 for the first label.
     */
    final int[] selectCatagoriesIndexArray = { 32, 33, 34, 35, 36 };

    /**
     * Spot rows keyed ItemID, ItemTitle, ItemTextAddress and so on (favorites add "id"). The list
     * adapter holds this same list, so rows appended by code 2 appear after notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> grandsonData = new ArrayList<HashMap<String, String>>();   
    /**
     * One entry per kept marker: label, address, distance, lat and lng joined with "@@@".
     */
    private ArrayList<String> spotData = new ArrayList<String>();
    /**
     * markerSize is the page size for each request; page starts at 1 and is advanced before every
     * next-page request; markerDistance is the radius in meters, set to 2000 or 10000 by codes 1
     * and 3.
     */
    public int markerSize = 20,page = 1,markerDistance;
	public String areaKey;
	/**
	 * Step by which pageOfFavorite is moved back when a favorites page comes back empty.
	 */
	public final int PAGE_RANAGE = 15;
    /**
     * Becomes true when a next-page request returns no markers; after that, code 2 neither fetches
     * nor shows a progress dialog and only shows the no-more-data toast.
     */
    public boolean isDataBottom = false;
    /**
     * Result flags that code 6 sets in the background and reads in onPostExecute; each is reset
     * only on its success path.
     */
    private boolean isInviteSuccess = false;
    private boolean isStatusEvent = false;
    private boolean isEmailInvited = false;
    private boolean isRemoveFavoriteSuccess = false;
    String content="content://calendar/events";
    
	/**
	 * Request parameters: "key" (tag id or search word), optional "areaKey", and
	 * "latitude"/"longitude" used for marker queries, the ad box and favorite distances.
	 */
	public Bundle properties;
	public String message;
	public Window window;
	public LayoutInflater inflater;
	Context context;
	
	/**
	 * Row of grandsonData chosen by showSpotDetail; event creation and favorite deletion read the
	 * spot at this index.
	 */
	private int currentGrandsonDataIndex;
	
	public EditText etEventMake1,etEventMake2,etEventMake3;
	public Button bEventMake,bEventMakeFriends,bEventMakeContacts,bEventMakeMsn;

    public String user_current_date_input;
    public String user_current_title_input;
    
    /**
     * friendList and friendListID are parallel name and id lists filled from the code 5 response;
     * friend_selected holds one checked flag per friend at the same index.
     */
    public ArrayList<String> friendList;
    public ArrayList<String> friendListID;
    public boolean[] friend_selected;
    
    /**
     * Set through setContactsListData: recordContactsBox flags which entries of contactsBox are
     * chosen, and the msnBox values are extra addresses.
     */
    List<Contact> contactsBox;
    boolean[] recordContactsBox;
    Map<Integer, String>msnBox;
    
    public EditText etEventMakeConfirm1,etEventMakeConfirm2,etEventMakeConfirm3;
    public Button bEventMakeConfirmBack,bEventMakeConfirm;
    public ListView listView_eventMakeConfirm;
    
    /**
     * Selected friend names and ids, rebuilt by showJoinEventMakeConfirm and read by
     * doJoinEventMakeConfirm when it sends invitations.
     */
    private ArrayList<HashMap<String, String>> showFriendList;
    private ArrayList<HashMap<String, String>> showFriendIDList;
    
    /**
     * Activity id kept when the create response has status code 0.
     */
    public int event_id;
    public ImageView ad_banner;
    /**
     * Task this one was copied from; after a delete succeeds, it seeds the new favorites-loading
     * task.
     */
    public SpotAsyncTask spot;

    /**
     * Sent as the "start" value of the favorites request; page 0 disables the forward button.
     */
    public int pageOfFavorite;
    public final int pageOfEveryFavorite = 15;
    public LinearLayout invite_email;
    public EditText showInvitedList;
    public ImageButton bEventAddFriendsList;
	
	/**
	 * Built only by the four-argument constructor, so code 0 needs a task made with that
	 * constructor.
	 */
	private Drawable[] selectCatagoriesImage;
	/**
	 * Runs synchronously on the background thread and stores each result in a field for
	 * onPostExecute; every case catches its exceptions and logs them, so on failure the fields
	 * keep their previous values.
	 */
	private void getJSON(int indexOfJSON) {
		switch (indexOfJSON) {
		case 0:
			// One request per category; a request that throws adds no entry for that category.
			for (int t = 0; t < selectCatagories.length; t++) {
				try {
					String userTagJSON = categoriesJsonUrl + "tag.orz?catId="
							+ selectCatagoriesIndexArray[t] + "&output=json";
					// The second argument is passed through to dataTransfer.getJSON, whose meaning
					// is not shown here.
					dataTransfer.getJSON initTagJSON = new dataTransfer.getJSON(userTagJSON, 0);
					categoryTagArrays.add(initTagJSON.call());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 1:

			// Without an area the radius is 2000 m and area is sent empty; with an area it is
			// 10000 m. Both values stay in the fields so next-page requests reuse them.
			areaKey = properties.getString("areaKey");
			if (areaKey == null) {
				areaKey = "";
				markerDistance = 2000;
			} else {
				markerDistance = 10000;
			}
			String key = properties.getString("key");
			double latitude = properties.getDouble("latitude");
			double longitude = properties.getDouble("longitude");
			try {
				// For example, key "5" at 25.0, 121.5 with no area gives
				// marker.orz?tagId=5&lat=25.0&lng=121.5&size=20&meter=2000&area=&output=json after
				// the prefix.
				String userMarkerJSON = categoriesJsonUrl + "marker.orz?tagId="
						+ key + "&lat=" + latitude + "&lng=" + longitude
						+ "&size=" + markerSize + "&meter=" + markerDistance
						+ "&area=" + areaKey + "&output=json";
				dataTransfer.getJSON initialMarkerJSON = new dataTransfer.getJSON(userMarkerJSON, 1);
				jArray = initialMarkerJSON.call();

			} catch (Exception ex) {
				
				ex.printStackTrace();
			}
			break;
		case 2:
			/**
			 * Get Next Marker JSONData
			 * */
			try {
				// The pre-increment makes the first call request page 2, because page 1 came from
				// code 1; since page is a field, later calls move on to 3, 4 and so on.
				String userMarkerJSON = categoriesJsonUrl
						+ "marker.orz?tagId="
						+ properties.getString("key")
						+ "&lat="
						+ properties.getDouble("latitude")
						+ "&lng="
						+ properties.getDouble("longitude")
						+ "&page="
						+ ++page
						+ "&size="
						+ markerSize
						+ "&meter="
						+ markerDistance
						+ "&area=" 
						+ areaKey
						+ "&output=json";
				
				dataTransfer.getJSON nextMarkerJSON = new dataTransfer.getJSON(userMarkerJSON, 1);
				JSONArray JsonArrayNext = nextMarkerJSON.call();
				// Rows are appended to the shared grandsonData before the emptiness check; an
				// empty page adds nothing and sets isDataBottom.
				selectCategoriesListProcess(JsonArrayNext, 0);
				if (JsonArrayNext.length() == 0) {
					this.isDataBottom = true;
				}
				Log.i("JsonArrayNext_Size", JsonArrayNext.length() + "");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 3:
			areaKey = properties.getString("areaKey");
			if (areaKey == null) {
				areaKey = "";
				markerDistance = 2000;
			} else {
				markerDistance = 10000;
			}
			try {
				// Search doubles the radius, so it covers 4000 m without an area and 20000 m with
				// one; the keyword is URL-encoded as UTF-8 so spaces and non-ASCII text keep their
				// meaning in the query.
				String userSearchJSON = categoriesJsonUrl + "search.orz?"
						+ "keyWord="
						+ URLEncoder.encode(properties.getString("key"), "UTF-8" )
						+ "&lat="
						+ properties.getDouble("latitude")
						+ "&lng="
						+ properties.getDouble("longitude") + "&size="
						+ markerSize + "&meter="
						+ 2 * markerDistance + "&area=" + areaKey + "&output=json";
				
				dataTransfer.getJSON getSearchJSONViaKeyword = new dataTransfer.getJSON(userSearchJSON, 1);
				Log.i("JSON", categoriesJsonUrl + "search.orz?"
						+ "keyWord="
						+ URLEncoder.encode(properties.getString("key"), "UTF-8" )
						+ "&lat="
						+ properties.getDouble("latitude")
						+ "&lng="
						+ properties.getDouble("longitude") + "&size="
						+ markerSize + "&meter="
						+ 2 * markerDistance + "&area=" + areaKey + "&output=json");
				
				jArray = getSearchJSONViaKeyword.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case 5:
			// Fresh lists each run; onPostExecute fills them from jArray.
			friendList = new ArrayList<String>();
			friendListID = new ArrayList<String>();
			String url_friendList;
			try{
				/**
				 * For Account Login
				 * */
				url_friendList="https://www.spotguide.example/datekeeperAPI/user/friend/member?id="+tabSpot.account+"&pw="+tabSpot.password;
				
				dataTransfer.BusStopsInfo friendListJSON = new dataTransfer.BusStopsInfo(url_friendList);
				
				String responseText = dataTransfer.convertStreamToString(friendListJSON.call());
				JSONObject data = new JSONObject(responseText);
				// The response nests the friend array under data.friends; each element supplies
				// the "name" and "id" that onPostExecute reads.
				jArray = data.getJSONObject("data").getJSONArray("friends");

				Log.d("friend list",jArray.toString());
				
          	}catch(Exception ex){
          		ex.printStackTrace();
          	}
			break;
		case 7:
			/**
			 * Get ad information
			 * 
			 * */
			try {
				// The ad area is a box between -100 and +100 meter offsets from the current point,
				// computed by LatLng.getLatLngFromMeter, and at most one 300x45 ad is requested.
				Location l =new Location("ad");
				l.setLatitude(properties.getDouble("latitude"));
				l.setLongitude(properties.getDouble("longitude"));
				LatLng LL_MIN = new LatLng(l.getLatitude(),l.getLongitude()).getLatLngFromMeter(-100, -100);
				
				LatLng LL_MAX = new LatLng(l.getLatitude(),l.getLongitude()).getLatLngFromMeter(100, 100);		
				
				String url = "http://ad.spotguide.example/area/get?size=300x45&minlat="+LL_MIN.getLat()+"&minlng="+LL_MIN.getLng()+"&maxlat="+LL_MAX.getLat()+"&maxlng="+LL_MAX.getLng()+"&number=1&source=android";
				Log.d("CURL",url);
				dataTransfer.getJSONData adjson = new dataTransfer.getJSONData(url);
				Log.d("廣告json",adjson.call().toString());
				
				String dataString = adjson.call().toString();
				
				// Only the first element is used; its "content" holds markup whose image address
				// sits between the first and last single quote. For example, src='X' yields X.
				JSONObject m = new JSONArray(dataString).getJSONObject(0);
				
				String  picture = m.getString("content");
				picture=picture.substring(picture.indexOf("'")+1,picture.lastIndexOf("'"));   //抓出src=' '內的網址
				
				Log.i("Picture",picture);

				URL img_url = new URL(picture);
				HttpURLConnection conn = (HttpURLConnection)img_url.openConnection();
	            conn.connect();
				InputStream is = conn.getInputStream();
				// If any step throws, ad_bitmap keeps its earlier value, which is null for a new
				// task.
				ad_bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			break;
		case 8:
			/**
			 * Post Marker Data to my favorite
			 * */
			try {
				// Field names and values are paired by index in the post.
				String[] postItemToMyFaviriteFieldName = {
						"userId",
						"asppoiId",
						"poiTags"
				};
				
				String[] postItemToMyFaviriteFieldValue = {
						tabSpot.userId,
						favoriteId,
						favoriteTag
				};
				
				dataTransfer.postJSON postToFavorite = new dataTransfer.postJSON("http://www.spotguide.example/android/collectPmsPoi.orz", 2,postItemToMyFaviriteFieldName,postItemToMyFaviriteFieldValue);
				
				JSONObject j = postToFavorite.call();
				

				Log.i("Favorite.returnInfo",tabSpot.userId+"");
				Log.i("Favorite.returnInfo",favoriteTag+"");
				Log.i("Favorite.returnInfo",favoriteId+"");
				
				Log.i("Favorite.returnInfo",j.toString());
				
				// onPostExecute turns codes 0, 1 and 2 into three different toasts; any other code
				// gives an empty toast text.
				addFavoriteErrorCode = j.getJSONObject("status").getInt("errorCode");
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case 9:
			/**
			 * Get Data of My Favorite
			 * */
			
			try {
				
				String url_byId = "http://www.spotguide.example/pmsAPI/findUserPOIByUId.htm";
				
				// Paging parameters: start is pageOfFavorite and pageCount is 15, the same as
				// pageOfEveryFavorite and PAGE_RANAGE.
				String[] params = {
						"user_id",
						"start",
						"pageCount"
				};	
				String[] values = { 
						"" + tabSpot.userId,
						
						"" +  this.pageOfFavorite,
						"15"
				};
				
				dataTransfer.postJSON post = new dataTransfer.postJSON(url_byId, 2, params, values);
				
				Log.i("user_id",tabSpot.userId+"");
				Log.i("start",this.pageOfFavorite+"");
				Log.i("pageCount","15");

				// Replaces the contents of grandsonData with the favorites page.
				convertJSONToData(post.call().toString());
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		case 10:
			/**
			 * Delete Item from my favorite
			 * */
			try {
				String d_url = "http://www.spotguide.example/pmsAPI/shoucang_dibiao_d.htm";
				
				
				String[] d_parameters = {"user_id", "poi_id"};
				
				// The "id" key is set only by convertJSONToData, so deletion works on rows that
				// came from the favorites list.
				String[] d_values = {tabSpot.userId, "" + grandsonData.get(currentGrandsonDataIndex).get("id")};
				
				Log.i("userId", tabSpot.userId);
				Log.i("grandsonData.id", "" + grandsonData.get(currentGrandsonDataIndex).get("id"));
				dataTransfer.postJSON post_delItem = new dataTransfer.postJSON(d_url, 2 ,d_parameters,d_values);
				
				String responseText = post_delItem.call().toString();

				JSONObject j = new JSONObject(responseText);
				
				Log.i("MyFavaorite_delete",j.toString());
				
				// Success is recorded only when status.errorCode is 0; a failed request or parse
				// leaves the flag false.
				if(j.getJSONObject("status").getInt("errorCode")==0){
					isRemoveFavoriteSuccess = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			break;
		}
	}
	/**
	 * Sets only context and window; properties, message, inflater and the category icons stay
	 * null, so this form suits steps that do not read them.
	 */
	public SpotAsyncTask(Context cxt, Window w) {
		context = cxt;
		window = w;
	}
	/**
	 * Shares references to the lists, bundle and views of the given task, while primitive fields
	 * such as page, isDataBottom and pageOfFavorite are copied once; later changes to them do not
	 * flow back to the source task.
	 */
	public SpotAsyncTask(Context cxt,SpotAsyncTask spot) {
		this.spot = spot;
		this.grandsonData = spot.grandsonData;
		
		/*For spotDetail*/
		this.ibCheckIn = spot.ibCheckIn;
		this.ibPhone = spot.ibPhone;
		this.ibFavorite = spot.ibFavorite;
		this.mapView = spot.mapView;
		
		this.page = spot.page;
		this.childData = spot.childData;

		this.listStore = spot.listStore;
		this.markerDistance = spot.markerDistance;
		this.areaKey = spot.areaKey;
		this.properties = spot.properties;
		this.message = spot.message;
		this.window = spot.window;
		this.inflater = spot.inflater;
		context = cxt;
		this.isDataBottom = spot.isDataBottom;
		
		this.currentGrandsonDataIndex = spot.currentGrandsonDataIndex;
		
		this.etEventMake1 = spot.etEventMake1;
		this.etEventMake2 = spot.etEventMake2;
		this.etEventMake3 = spot.etEventMake3;
		this.bEventMake = spot.bEventMake;
		this.bEventMakeFriends = spot.bEventMakeFriends;
		this.bEventMakeContacts = spot.bEventMakeContacts;
		this.bEventMakeMsn = spot.bEventMakeMsn;
		
	    this.user_current_date_input = spot.user_current_date_input;
	    this.user_current_title_input = spot.user_current_title_input;
	                 
	    this.friendList = spot.friendList;
	    this.friendListID = spot.friendListID;
	    this.friend_selected = spot.friend_selected;
	    
	    this.contactsBox = spot.contactsBox;
	    this.recordContactsBox = spot.recordContactsBox;
	    this.msnBox = spot.msnBox;
	    
	    this.etEventMakeConfirm1 = spot.etEventMakeConfirm1;
	    this.etEventMakeConfirm2 = spot.etEventMakeConfirm2;
	    this.etEventMakeConfirm3 = spot.etEventMakeConfirm3;
	    this.bEventMakeConfirmBack = spot.bEventMakeConfirmBack;
	    this.bEventMakeConfirm = spot.bEventMakeConfirm;
	    this.listView_eventMakeConfirm = spot.listView_eventMakeConfirm;
	    
	    this.showFriendList = spot.showFriendList;
	    this.showFriendIDList = spot.showFriendIDList;
	    
		this.event_id = spot.event_id;
		this.ad_banner = spot.ad_banner;
		
		this.pageOfFavorite = spot.pageOfFavorite;
		
		this.invite_email = spot.invite_email;
		this.showInvitedList = spot.showInvitedList;
		this.bEventAddFriendsList = spot.bEventAddFriendsList;

	}
	
    /**
     * Loads the five group icons in the same order as selectCatagories and keeps an inflater for
     * the event forms and list rows.
     */
    public SpotAsyncTask(Context cxt,String m ,Window w , Bundle b) {
    	context = cxt;

		message = m;
		window = w;
		properties = b;
		
		selectCatagoriesImage = new Drawable[] {
				context.getResources().getDrawable(R.drawable.ui_device3_icon_01),
				context.getResources().getDrawable(R.drawable.ui_device3_icon_02),
				context.getResources().getDrawable(R.drawable.ui_device3_icon_03),
				context.getResources().getDrawable(R.drawable.ui_device3_icon_04),
				context.getResources().getDrawable(R.drawable.ui_device3_icon_05), };
		inflater = LayoutInflater.from(context);		
	}
    
    @Override
	protected Integer doInBackground(Integer...params) {
    	
        // Codes 4 and any unlisted value do no background work; code 2 is skipped once the end of
        // the data is reached. The code is returned so onPostExecute can branch on it.
        switch(params[0])
        {
        	case 0:
        		getJSON(params[0]);
        		break;
        	case 1:
        		getJSON(params[0]);
        		break;
        	case 2:
        		if(!isDataBottom){
        			getJSON(params[0]);
        		}
        		break;
        	case 3:
        		getJSON(params[0]);
        		break;
        	case 5:
        		getJSON(params[0]);
        		break;
        	case 6:
        		doJoinEventMakeConfirm();
	        	break;
        	case 7:
        		getJSON(params[0]);
        		break;
        	case 8:
        		getJSON(params[0]);
        		break;
        	case 9:
        		getJSON(params[0]);
        		break;
        	case 10:
        		getJSON(params[0]);
        		break;
        }
		return params[0];
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Integer result) {
		// pd is null when onPreExecute skipped the dialog.
		if(pd!=null)
			pd.dismiss();

		switch(result)
		{
        	case 0:
        		selectCategoriesMain(0);
        		deploy(result);
        		break;
        	case 1:
        		// Turns jArray into rows first, then attaches a new adapter over grandsonData.
        		selectCategoriesList(result,properties.getString("key"));
        		deploy(result);
        		break;
        	case 2:
        		if(!isDataBottom){
        			listStore.notifyDataSetChanged();
        		}else{
        			Toast.makeText(context, context.getResources().getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
        		}
        		break;
        	case 3:
        		selectCategoriesList(result,properties.getString("key"));
        		deploy(result);
        		break;
        	// Builds the city and area groups from Catagory data without a request.
        	case 4:
        		selectCategoriesMain(1);
        		deploy(result);
        		break;
        	case 5:
        		/**
        		 * JsonArray to ArrayList comverter
        		 * 
        		 * */
        		if((friendList.size() == 0) && (jArray != null) && (jArray.length() != 0)){
        				
					try {
						for (int i = 0; i < jArray.length(); i++) {
						
							if (jArray.getJSONObject(i) != null) {
								JSONObject j = jArray.getJSONObject(i);
								
								friendList.add(j.getString("name"));
								friendListID.add(j.getString("id"));
								Log.i("Marker", j.toString());
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		
        		// The dialog takes friend_selected as its checked state; when that array is null,
        		// a new all-false array sized to friendList is made, and it keeps later choices
        		// until a successful event sets it back to null.
        		getAlertDialog("").show();
        		
        		if(friend_selected==null){
            		friend_selected = new boolean[friendList.size()];			

            		for(int b=0;b<friend_selected.length;b++){
            			friend_selected[b]=false;
            		}
        		}
        		
        		break;
        	
        	case 6:
        		// On success, the view returns to tabSpot.flipper and the event and favorite flow
        		// flags in tabSpot are cleared.
        		if(isStatusEvent)
        		{
        			Toast.makeText(context, "已成功建立邀約", Toast.LENGTH_SHORT).show();
        			isStatusEvent = false;
	        		window.setContentView(tabSpot.flipper);
	        		tabSpot.isJoinEventMake = false;
	        		tabSpot.isJoinEventMakeConfirm = false;
	        		friend_selected = null;
	        		
	        		tabSpot.isFromFavorite = false;
	        		tabSpot.isJoinMakeFromFavorite = false;
	        		tabSpot.isJoinEventConfirmFromFavorite = false;
        		}
        		else
        		{
        			Toast.makeText(context, "建立邀約失敗", Toast.LENGTH_SHORT).show();
        		}
        		
        		if(isInviteSuccess)
        		{
        			Toast.makeText(context, "已成功邀約朋友", Toast.LENGTH_SHORT).show();
        			isInviteSuccess = false;
        		}
        		else
        		{
        			Toast.makeText(context, "邀約朋友失敗", Toast.LENGTH_SHORT).show();
        		}
        		
        		// The mail result is reported only when the invited-address box was shown, because
        		// only then did doJoinEventMakeConfirm send mail.
        		if(showInvitedList.getVisibility()==View.VISIBLE)
        		{
        			if(isEmailInvited)
	        			Toast.makeText(context, "邀約郵件發送成功", Toast.LENGTH_SHORT).show();
	        		else
	        			Toast.makeText(context, "邀約郵件發送失敗", Toast.LENGTH_SHORT).show();
        		}
        		
        		break;
        	case 7:
        		// The banner is looked up in the current layout; when it is missing, the bitmap is
        		// not applied.
        		ad_banner = (ImageView)(window.findViewById(R.id.ad_banner));
        		if(ad_banner!=null)
        			ad_banner.setImageBitmap(ad_bitmap);
        		
        		break;
        	case 8:

        		String readyToAdd = "";
        		
				// The three known codes pick a success, failure or already-added message.
				switch (addFavoriteErrorCode) {
				case 0:

					readyToAdd = context.getResources().getString(R.string.add_to_my_favorite_true);
					break;
				case 1:

					readyToAdd = context.getResources().getString(R.string.add_to_my_favorite_false);
					break;
				case 2:

					readyToAdd = context.getResources().getString(R.string.add_to_my_favorite_in_the_pass);
					break;
				}

				Toast.makeText(context, readyToAdd, Toast.LENGTH_SHORT).show();
        		break;
        	case 9:

        		// Shows the favorites layout built from grandsonData; the cast requires the
        		// context to implement AdapterView.OnItemClickListener.
        		calMyFavorite myFavorite = new calMyFavorite(context,window,null,grandsonData);
        		tabSpot.MyFavorite = myFavorite.getLayout();
				tabSpot.exView = tabSpot.flipper;
				window.setContentView(tabSpot.MyFavorite);
				
				ListView mfl = (ListView)window.findViewById(R.id.cal_my_favorite_main_list);
				mfl.setOnItemClickListener((AdapterView.OnItemClickListener) context);
				
				if(pageOfFavorite==0)
					window.findViewById(R.id.forward_page).setEnabled(false);
				
				tabSpot.isMyFavoriteView = true;
				
				// An empty page moves back one step only when the start is above 15; for example,
				// 30 becomes 15, but 15 stays 15.
				if(grandsonData.size()==0)
				{
					if (pageOfFavorite > PAGE_RANAGE) {
						pageOfFavorite -= PAGE_RANAGE;
					}

					String str = context.getResources().getString(R.string.no_more_data);
					Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
				}
        		
				break;
        	case 10:

        		String str ; 
        		
        		// After a successful delete, the row is removed from both calMyFavorite lists at
        		// the same index, the flipper steps back twice to the list, and a new task reloads
        		// the favorites from the shared state, because a finished AsyncTask cannot run
        		// again.
        		if(this.isRemoveFavoriteSuccess == true){
        			str = context.getResources().getString(R.string.remove_it_from_my_favorite_true);
        			calMyFavorite.groupData.remove(currentGrandsonDataIndex);
        			calMyFavorite.data.remove(currentGrandsonDataIndex);
        			
        			tabSpot.exAdapter.notifyDataSetChanged();
                     
                    tabSpot.flipper.showPrevious();
                    tabSpot.flipper.showPrevious();
                    window.setContentView(tabSpot.MyFavorite);
                     
                    tabSpot.isMyFavoriteDetailView = false;
                    tabSpot.isMyFavoriteView = true;
        			new SpotAsyncTask(context,spot).execute(9);
            		
        		}else{
        			str = context.getResources().getString(R.string.remove_it_from_my_favorite_false);
        		}

        		Toast.makeText(context,str , Toast.LENGTH_SHORT).show();
        		break;
        
		}
	}

	@Override
	protected void onPreExecute() {
		// Once isDataBottom is set, no dialog is shown, so a request that will not run does not
		// flash a spinner.
		if(!isDataBottom){
			pd = ProgressDialog.show(context, null,message, true, true);
		}
	}

	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	/**
	 * Mode 0 adds one group per category with one child per tag; an empty tag array gives a single
	 * placeholder child with ID "NO-EXIST". If a category has no tag array, the exception leaves
	 * that group without a child list, and deploy then sees different sizes and shows the network
	 * error toast.
	 */
	private void selectCategoriesMain(int mode) {
		switch (mode) {
		case 0:
			/*For Main Categories*/
			for (int i = 0; i < selectCatagories.length; ++i) {
				Map<String, Object> father = new HashMap<String, Object>();
				father.put("CatagoryGroup", selectCatagories[i]);
				father.put("CatagoryGroupImage", selectCatagoriesImage[i]);
				groupData.add(father);

				List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();

				try {

					if (categoryTagArrays.get(i).length() > 0) {
						for (int j = 0; j < categoryTagArrays.get(i).length(); j++) {

							try {
								JSONObject tag = categoryTagArrays.get(i).getJSONObject(
										j);
								Map<String, Object> curChildMap = new HashMap<String, Object>();
								curChildMap.put("CatagorySubGroupID",
										tag.getString("id"));
								curChildMap.put("CatagorySubGroup",
										tag.getString("name"));
								curChildMap
										.put("CatagorySubGroupImage",
												context.getResources()
														.getDrawable(
																R.drawable.expand_small));
								children.add(curChildMap);
							} catch (Exception e) {
							}
						}
					} else {

						Map<String, Object> curChildMap = new HashMap<String, Object>();
						curChildMap.put("CatagorySubGroupID", "NO-EXIST");
						curChildMap.put("CatagorySubGroup", "未讀取資料");
						curChildMap.put("CatagorySubGroupImage", context
								.getResources().getDrawable(
										R.drawable.expand_small));
						children.add(curChildMap);
					}
					childData.add(children);
				} catch (Exception e) {
				}
			}
			break;
		// Mode 1 uses Catagory arrays matched by index: city i gets icon cityImageIds[i] and one
		// child per entry of selectCatagoryArea[i].
		case 1:
			String[] selectCatagoryCity = Catagory.getSelectCatagoryCity();
			int[] cityImageIds = Catagory.getSelectCatagoriesImage();
			String[][] selectCatagoryArea = Catagory.getSelectCatagoryArea();
			for (int i = 0; i < selectCatagoryCity.length; ++i) {

				Map<String, Object> father = new HashMap<String, Object>();
				father.put("CatagoryGroup", selectCatagoryCity[i]);
				father.put("CatagoryGroupImage", context.getResources()
						.getDrawable(cityImageIds[i]));
				groupData.add(father);

				List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();

				try {

					if (selectCatagoryCity.length > 0) {
						for (int j = 0; j < selectCatagoryArea[i].length; j++) {

							try {
								Map<String, Object> curChildMap = new HashMap<String, Object>();
								curChildMap
										.put("CatagorySubGroup", selectCatagoryArea[i][j]);

								curChildMap
										.put("CatagorySubGroupImage",
												context.getResources()
														.getDrawable(
																R.drawable.expand_small));
								children.add(curChildMap);
							} catch (Exception e) {
							}
						}
						childData.add(children);
					} 
				} catch (Exception e) {
				}
			}
			break;
		}
	}
	 
	/**
	 * With results, the rows are appended and the AR button shown; with no array, code 1 hides the
	 * button and shows a no-results toast, while code 3 leaves that to deploy, which reports an
	 * empty list.
	 */
	private void selectCategoriesList(int task,String k) {
		Button showWorldByAR = (Button) window.findViewById(R.id.showWorldByAR);
		if (jArray != null) {
			selectCategoriesListProcess(jArray, 1);

			showWorldByAR.setVisibility(View.VISIBLE);
			
		} else {
			switch (task) {
			case 1:
				showWorldByAR.setVisibility(View.GONE);
				Toast.makeText(context, "未有關於 " + k + " 之搜尋結果", Toast.LENGTH_SHORT).show();

				break;
			case 3:
				break;
			}
		}
	}
	
	/**
	 * update data into array list
	 * 
	 * */
	public void selectCategoriesListProcess(JSONArray ja, int mode) {
		// Tracks the distance string of the previous marker for the duplicate check below.
		String tmpDistance = "";

		for (int i = 0; i < ja.length(); i++) {
			try {

				if (ja.getJSONObject(i) != null) {
					JSONObject marker = ja.getJSONObject(i);
					Log.i("markerJSON", marker.toString());

					HashMap<String, String> grandson = new HashMap<String, String>();
					
					// JSONObject.getString throws when a key is missing; the catch at the end then
					// skips only that marker.
					if (marker.getString("label")!=null)
					if (marker.getString("distance")!=null) {
						double distance = Double.parseDouble(marker
								.getString("distance"));
						String distanceUnitText = "";
						/**
						 * Distance processing: above 1000 shown in k with one decimal
						 * */
						if (distance > 1000) {
							distance = Math.round((distance / 1000) * 10) / 10.0;

							distanceUnitText = "k";
						}

						grandson.put("ItemID", marker.getString("id"));
						grandson.put("ItemTitle", marker.getString("label"));
						grandson.put("ItemTextAddress", marker.getString("address"));
						grandson.put("ItemTelephone", marker.getString("tel"));
						grandson.put("ItemTextDistance", distance	+ distanceUnitText);
						// ItemDistance keeps the raw server value in meters for the detail view,
						// whereas ItemTextDistance is the rounded list text.
						grandson.put("ItemDistance", marker.getString("distance") + "m");
						grandson.put("ItemLatitude", marker.getString("lat"));
						grandson.put("ItemLongitude", marker.getString("lng"));
						// These counters are always "0", because Math.random() * 0 is 0.
						grandson.put("ItemTextCollected", (int) (Math.random() * 0) + "");
						grandson.put("ItemTextRecommended", (int) (Math.random() * 0) + "");
						grandson.put("ItemComment", (int) (Math.random() * 0) + "");
						grandson.put("ItemView", (int) (Math.random() * 0) + "");
						
						// skip a marker whose distance equals the previous one
						if ((i > 0)&&(!tmpDistance.equals(marker.getString("distance")))) {
							grandsonData.add(grandson);
							String spotDataToken = marker.getString("label") + "@@@" 
												+ marker.getString("address") + "@@@" 
												+ marker.getString("distance") + "@@@"
												+ marker.getString("lat") + "@@@" 
												+ marker.getString("lng");
							spotData.add(spotDataToken);
						}else if(i==0){
							grandsonData.add(grandson);
							String spotDataToken = marker.getString("label") + "@@@" 
												+ marker.getString("address") + "@@@" 
												+ marker.getString("distance") + "@@@"
												+ marker.getString("lat") + "@@@" 
												+ marker.getString("lng");
							spotData.add(spotDataToken);
						}

						marker.getString("lat");
						marker.getString("lng");
						marker.getString("label");
						// Updated for every parsed marker, including skipped ones.
						tmpDistance = marker.getString("distance");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Finds the detail views in the current window, so the detail layout must already be set. It
	 * records the chosen row for later event and delete steps and starts a separate task for the
	 * ad banner.
	 */
	public Map<String, String> showSpotDetail(int grandsonDataPosition) {

		this.currentGrandsonDataIndex = grandsonDataPosition;
		Log.i("currentChildDataIndex",""+currentGrandsonDataIndex);
		final Map<String, String> m = grandsonData.get(currentGrandsonDataIndex);
		Log.i("Map is",""+m==null?"null":"not null");
		
		for (Map.Entry<String,String> entry : m.entrySet())
		{
			Log.i(entry.getKey(), entry.getValue());
		}		
		
		this.mapView = (MapView) window.findViewById(R.id.gMapViewForSpotDetail);

		this.tvTitle = (TextView) window.findViewById(R.id.DetailTitle);
		this.tvAddress = (TextView) window.findViewById(R.id.DetailAddress);
		this.tvTelephone = (TextView) window.findViewById(R.id.DetailTelephone);
		this.tvDistance = (TextView) window.findViewById(R.id.DetailDistance);
		this.tvRecommended = (TextView) window.findViewById(R.id.DetailRecommended);
		this.tvCollected = (TextView) window.findViewById(R.id.DetailCollected);
		this.tvComment = (TextView) window.findViewById(R.id.DetailComment);

		this.ibCheckIn = (Button) window.findViewById(R.id.DetailCheckIn);
		this.ibPhone = (Button) window.findViewById(R.id.DetailPhone);
		this.ibFavorite = (Button) window.findViewById(R.id.DetailFavorite);
		
		// A new task is needed because this instance is running or has already run; the
		// four-argument constructor gives it the properties that code 7 needs.
		new SpotAsyncTask(context,message,window, properties).execute(7);
		
		tvTitle.setText(m.get("ItemTitle"));
		tvAddress.setText(m.get("ItemTextAddress"));
		tvTelephone.setText(m.get("ItemTelephone"));
		tvDistance.setText(m.get("ItemDistance"));
		tvRecommended.setText(m.get("ItemTextRecommended"));
		tvCollected.setText(m.get("ItemTextCollected"));
		tvComment.setText(m.get("ItemComment"));
		// The stored strings are parsed back into doubles; a row without coordinates would throw
		// NumberFormatException here.
		initMapView(Double.parseDouble(m.get("ItemLatitude")),Double.parseDouble(m.get("ItemLongitude")),tabSpot.currentIconResId,mapView) ;
		
		return m;
	}

	/**
	 * Inflates the event form, pre-fills the spot title and the last date and title inputs, and
	 * stores the field and button references that showJoinEventMakeConfirm and code 6 read later.
	 */
	public View showJoinEventMake() {
        Map<String, String> m = grandsonData.get(currentGrandsonDataIndex);
		
        View joinEventMake = inflater.inflate(R.layout.join_event_make, null) ;

        
    	this.etEventMake1 = (EditText)joinEventMake.findViewById(R.id.et_eventMake1);
    	this.etEventMake2 = (EditText)joinEventMake.findViewById(R.id.et_eventMake2);
    	this.etEventMake3 = (EditText)joinEventMake.findViewById(R.id.et_eventMake3);

    	
    	this.bEventMakeFriends = (Button)joinEventMake.findViewById(R.id.b_event_make_friends);
    	this.bEventMake = (Button) joinEventMake.findViewById(R.id.b_event_make);
    	this.bEventMakeContacts = (Button)joinEventMake.findViewById(R.id.b_event_make_contacts);
    	this.bEventMakeMsn = (Button)joinEventMake.findViewById(R.id.b_event_make_msn);
    	
    	this.bEventAddFriendsList=(ImageButton)joinEventMake.findViewById(R.id.b_event_make_add_friends);
    	this.invite_email = (LinearLayout)joinEventMake.findViewById(R.id.add_friend_list_block);
    	
    	etEventMake1.setText(m.get("ItemTitle"));
        etEventMake2.setText(user_current_date_input);
        etEventMake3.setText(user_current_title_input);
        etEventMake2.setHint(R.string.etEventMake2);
        etEventMake3.setHint(R.string.etEventMake3);
        
		return joinEventMake;
	}

	/**
	 * Builds the confirmation screen from the event form, the selected friends and the collected
	 * mail addresses; it reads etEventMake fields and invite_email, so showJoinEventMake must run
	 * first.
	 */
	public View showJoinEventMakeConfirm() {
		View joinEventMakeConfirm = inflater.inflate(R.layout.join_event_make_confirm, null);
        
        
        this.etEventMakeConfirm1 = (EditText)joinEventMakeConfirm.findViewById(R.id.et_eventMakeConfirm1);
        this.etEventMakeConfirm2 = (EditText)joinEventMakeConfirm.findViewById(R.id.et_eventMakeConfirm2);
        this.etEventMakeConfirm3 = (EditText)joinEventMakeConfirm.findViewById(R.id.et_eventMakeConfirm3);
        
        this.bEventMakeConfirmBack = (Button)joinEventMakeConfirm.findViewById(R.id.b_event_make_back); 
        this.bEventMakeConfirm = (Button)joinEventMakeConfirm.findViewById(R.id.b_event_make_confirm);
        
        this.listView_eventMakeConfirm = (ListView)joinEventMakeConfirm.findViewById(R.id.lv_eventMakeConfirm);
        
        this.showInvitedList = (EditText)joinEventMakeConfirm.findViewById(R.id.et_eventMakeConfirm_invited_account_list);
        
        showFriendList = new ArrayList<HashMap<String,String>>();
        showFriendIDList = new ArrayList<HashMap<String,String>>();
        
        
    	if((friendList!=null)&&(friend_selected!=null))
    	{
			int count = 0;
            // count walks friendList and friendListID in step with friend_selected, which code 5
            // sized to the friend list.
            for(boolean b : friend_selected)
            {

            	if(b)
            	{
	          		HashMap<String,String> map = new HashMap<String,String>();
	          		map.put("NickName", friendList.get(count));
	          		showFriendList.add(map);
	          		Log.i("friendList",friendList.get(count));
	          		
	          		HashMap<String,String> map2 = new HashMap<String,String>();
	          		map2.put("id", friendListID.get(count));
	          		showFriendIDList.add(map2);
	          		Log.i("friendListID",friendListID.get(count));
            	}
          		count++;
            }

    	}
        
        SimpleAdapter sa = new SimpleAdapter(context,showFriendList, R.layout.join_event_make_confirm_lv, new String[]{"NickName"}, new int[]{R.id.tv_eventMakeConfirmL});
        
        listView_eventMakeConfirm.setAdapter(sa);
        
        // Reads each typed address row in invite_email; an address counts as valid when '@' is
        // found after the first character.
        int emailCount,emailTypeError;
        emailCount = invite_email.getChildCount();
        emailTypeError=0;
        
        LinearLayout invitedAccounts = (LinearLayout)(joinEventMakeConfirm.findViewById(R.id.showInvitedAccounts));
        
        String emailBox = "";
        if (emailCount>0)
        {
        	 for (int i = 0; i < emailCount; i++)
        	 { 
        	  RelativeLayout r= (RelativeLayout)invite_email.getChildAt(i);
        	  String email = ((EditText)r.findViewById(R.id.invite_account)).getText().toString();
        	  
        	  // For example, "a@b" is added, "@b" is counted as an error, and an empty row is
        	  // ignored.
        	  if(email.indexOf('@')>0)
        	  {
        		  emailBox+=email+";";
        	  }
        	  else
        	  {
        		  if(!email.equals(""))
        			  emailTypeError++;
        	  }
        	 }
        }
        
        
        if((contactsBox!=null)&&(recordContactsBox!=null))
        {
        	int i = 0;
        	 // i keeps recordContactsBox and contactsBox in step; only checked contacts with a
        	 // valid address are added.
        	 for(boolean b: recordContactsBox)
        	 {
        		 if(b)
        		 {
        			 String email = contactsBox.get(i).getEmail();
              	  	if(email.indexOf('@')>0)
              	  	{
              	  		emailBox+= email +";";
        	  		  	Log.i("emailBox", emailBox);
                	}
        		 }
        		 i++;
        	 }
        }
        
        if( (msnBox!=null) && (msnBox.size()>0) )
        {
	       	 for (Map.Entry<Integer, String> entry : msnBox.entrySet())
	       	 {
	       	    String email = entry.getValue();
	       	    
	       	    if(email.indexOf('@')>0)
          	  	{
          	  		 emailBox+= email+";";
    	  		  	Log.i("emailBox", emailBox);
            	}
	       	 }
        }
        if(emailBox.length()>0)
        {
        	// Drops the trailing separator; for example, "a@b;c@d;" becomes "a@b;c@d".
        	emailBox = emailBox.substring(0, emailBox.length()-1);
        	if(!showInvitedList.getText().toString().equals(""))
        	{
        		showInvitedList.getText().clear();
        	}
        	else
        	{
                showInvitedList.setText(emailBox);
        	}
            
            // The visibility of showInvitedList later decides whether doJoinEventMakeConfirm sends
            // mail.
            invitedAccounts.setVisibility(View.VISIBLE);
            showInvitedList.setVisibility(View.VISIBLE);
        }
        else
        {
        	invitedAccounts.setVisibility(View.GONE);
        	showInvitedList.setVisibility(View.GONE);
        }

        // The confirmation fields take the form's title, spot name and date, in that order.
        etEventMakeConfirm1.setText(etEventMake3.getText().toString());
        etEventMakeConfirm2.setText(etEventMake1.getText().toString());
        etEventMakeConfirm3.setText(etEventMake2.getText().toString());
		
        
        if(emailTypeError>0)
        {
        	// The number of rejected typed addresses is appended to the message.
        	Toast.makeText(context,context.getResources().getString(R.string.email_type_error) + emailTypeError, Toast.LENGTH_LONG).show();
        }
        
        
		return joinEventMakeConfirm;
	}
	
	
	/**
	 * Lists friend names with friend_selected as their checked state; the casts require the
	 * context to implement both DialogInterface listener types, which receive the clicks.
	 */
	private AlertDialog.Builder getAlertDialog(String title){
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getResources().getString(R.string.selectFriends));
		

		String[] friend_name=new String[friendList.size()];
		int count=0;
		for(String name :friendList)
		{
			friend_name[count]=name;
			count++;
		}
		
		alert.setMultiChoiceItems(friend_name, friend_selected, (DialogInterface.OnMultiChoiceClickListener) context );
		alert.setPositiveButton(context.getResources().getString(R.string.OK), (DialogInterface.OnClickListener) context );
		alert.setNegativeButton(context.getResources().getString(R.string.goBack), (DialogInterface.OnClickListener) context);
		
		return alert;
	}
	
	/**
	 * Creates the activity, then invites the selected friends, then mails the collected addresses,
	 * and sets the flags that onPostExecute reports. The spot comes from currentGrandsonDataIndex
	 * and the title and date from etEventMake3 and etEventMake2.
	 */
	public void doJoinEventMakeConfirm() {
		JSONObject resultEvent = null;
      	int eventID = 0;
      	
      	Map<String, String> m = grandsonData.get(currentGrandsonDataIndex);
        
        for (Map.Entry<String,String> entry : m.entrySet())
		{
			Log.d(entry.getKey(), entry.getValue());
		}
		
      	try
      	{
      		String urlDestinaiton = "http://www.spotguide.example/datekeeperAPI/activity/create";
	
    		String[] urlParameter = {
    				"user.id",
    				"asppoiId",
    				"label",
    				"title",
    				"dateTime",
    				"lat",
    				"lng",
    				"address",
    		};
    		

	    	// Values are paired by index with urlParameter.
	    	String[] urlValue = {
	    			tabSpot.userId , 
	    			m.get("ItemID"),  
	    			m.get("ItemTitle"),  
	    			etEventMake3.getText().toString(),
	    			etEventMake2.getText().toString(),
	    			m.get("ItemLatitude"),
	    			m.get("ItemLongitude"),
	    			m.get("ItemTextAddress")
	    	};
	    	
            dataTransfer.postJSON createActivityPost = new dataTransfer.postJSON(urlDestinaiton,2,urlParameter,urlValue);
            resultEvent = createActivityPost.call();
            
            if(resultEvent != null)Log.i("ActivityId",resultEvent.toString());
      	}catch(Exception ex)
      	{
      		ex.printStackTrace();
      	}
        
        if(resultEvent != null)
        {
	        try {
				JSONObject statusEvent = resultEvent.getJSONObject("status");
				// The activity id is read before the status check; if data.activity.id is missing,
				// the exception skips the invitation step.
				eventID = resultEvent.getJSONObject("data").getJSONObject("activity").getInt("id");
				
				if(statusEvent.getInt("code")==0)
				{
					isStatusEvent = true;
					event_id = eventID;
				}
				
	        	try
	        	{
	        		String id = "";
	        		if(showFriendList.size()!=0)
	        		{
	        			// Builds a comma list without a trailing comma; for example, ids 7 and 9
	        			// give "7,9".
	        			int count = 1;
			          	for(Map<String, String> j : showFriendIDList)
			          	{
			          		if(count==showFriendIDList.size())
			          			id += j.get("id") ;
			          		else
			          			id += j.get("id") + "," ;
			          		count++;
			          	}
	        			
	        			
			        	Log.i("id", id);
	        			String urlDestinaiton = "http://www.spotguide.example/datekeeperAPI/invitation/create";
						
			    		String[] urlParameter = {
			    				"activityId",
			    				"userIds"
			    		};
			    		

				    	String[] urlValue = {
				    			eventID + "",
				    			id, 
				    	};
				    	
			            dataTransfer.postJSON createInvitationPost = new dataTransfer.postJSON(urlDestinaiton,2,urlParameter,urlValue);
			    		Log.i("EventID",eventID+"");
			    		
			            JSONObject resultInvite = createInvitationPost.call();
			            Log.i("resultInvite", resultInvite.toString());
			            if(resultInvite.getJSONObject("status").getInt("code")==0)
			            {
			            	isInviteSuccess = true;
			            }
	        		}
	        		
	        	}catch(Exception ex){
		      		ex.printStackTrace();
		      	}
	        	
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        
        
        
        // Mail goes out only when the confirm screen showed addresses; eventID stays 0 if activity
        // creation failed.
        if(showInvitedList.getVisibility()==View.VISIBLE)
        {
			try {
	        	String urlMakeDateByEmail = "http://www.spotguide.example/datekeeperAPI/user/mail";

	    		String[] makeDateByEmail_params = {
	    				"activityId" ,
	    				"to" ,
	    		};
	    		

		    	// Semicolons become commas; for example, "a@b;c@d" is sent as "a@b,c@d".
		    	String[] makeDateByEmail_values = {
		    			Integer.toString(eventID) ,
		    			showInvitedList.getText().toString().replace(";", ",")
		    	};
		    	
		    	Log.d("params",showInvitedList.getText().toString());
		    	Log.d("url",urlMakeDateByEmail);
		    	
		    	dataTransfer.postJSONByCLIENT postEmail = new dataTransfer.postJSONByCLIENT(new DefaultHttpClient(),urlMakeDateByEmail , makeDateByEmail_params , makeDateByEmail_values);
				Log.d("Email&&&&&&&&&&&&&&",postEmail.call().toString());
				
				int result =new JSONObject(postEmail.call()).getJSONObject("status").getInt("code");
				
				Log.i("JSoN",postEmail.toString());
				// A mail success also sets the create and invite flags, so onPostExecute reports
				// all three as successful.
				if(result == 0)
				{
	        		isEmailInvited =true;
	        		isInviteSuccess = true;
					isStatusEvent = true;
				}
				else
					isEmailInvited =false;
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

	}

	private void reply(int eventID){
		try{
		String urlDestinaiton = "http://www.spotguide.example/join/invitation/update";
		
		String[] urlParameter = {
				"activityId",
				"userIds",
				"reply"
		};

    	String[] urlValue = {
    			eventID + "",
    			tabSpot.userId, 
    			"true"
    	};
    	
        dataTransfer.postJSON updateInvitationPost = new dataTransfer.postJSON(urlDestinaiton,2,urlParameter,urlValue);

    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		
	}	
	
	/**
	 * Must be called before execute(8), which posts these two values.
	 */
	protected void setFavorite(String fTag, String fId)
	{
		favoriteTag = fTag;
		favoriteId = fId;
	}
	
	/**
	 * Clears grandsonData in place rather than replacing it, so adapters and copied tasks that
	 * share the list see the new rows. Each row's distance is measured from the properties
	 * location with Location.distanceTo.
	 */
	private void convertJSONToData(String json)
	{
		if(grandsonData!=null){
			grandsonData.clear();
		}else{
			grandsonData = new ArrayList<HashMap<String,String>>();
		}
		
		
		try {
			JSONObject response = new JSONObject(json);
			JSONArray arrays = response.getJSONArray("data");
			DecimalFormat df = new DecimalFormat("0.00");
			for (int i = 0; i < arrays.length(); ++i) {

				JSONObject j = arrays.getJSONObject(i);
				
				Log.i("MyFavirite",""+j.toString());
				
				Location l = new Location("here");
				l.setLatitude(properties.getDouble("latitude"));
				l.setLongitude(properties.getDouble("longitude"));
				
				Location target = new Location("target");
				target.setLatitude(Double.parseDouble(j.getString("poiLatitude")));
				target.setLongitude(Double.parseDouble(j.getString("poiLongitude")));				
				
				HashMap<String, String> grandson = new HashMap<String, String>();
				
				grandson.put("id", j.getString("id"));
				grandson.put("ItemID", j.getString("aspPoiId"));
				grandson.put("ItemTitle", j.getString("poiName"));
				grandson.put("ItemTextAddress", j.getString("poiAddress"));
				grandson.put("ItemTelephone", j.getString("poiPhone"));
				// Meters are divided by 1000 and formatted to two decimals; for example, 1534.2 m
				// becomes "1.53km".
				grandson.put("ItemDistance", df.format(l.distanceTo(target)/1000)+"km");
				Log.i("disances",""+l.distanceTo(target));
				grandson.put("ItemLatitude", j.getString("poiLatitude"));
				grandson.put("ItemLongitude", j.getString("poiLongitude"));
				grandson.put("ItemTextCollected", (int) (Math.random() * 0) + "");
				grandson.put("ItemTextRecommended", (int) (Math.random() * 0) + "");
				grandson.put("ItemComment", (int) (Math.random() * 0) + "");
				grandson.put("ItemView", (int) (Math.random() * 0) + "");
				
				grandsonData.add(grandson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Binds seven keys of each grandsonData row to the matching views of spot_list; because the
	 * adapter holds the list itself, rows appended later show up after notifyDataSetChanged.
	 */
	public SimpleAdapter getListViewAdapter() {
		
        return new SimpleAdapter(
        		context,
				grandsonData,
                R.layout.spot_list,
                new String[] {  "ItemTitle", 
		        				"ItemTextAddress", 
		        				"ItemTextDistance",
		        				"ItemTextCollected",
		        				"ItemTextRecommended",
		        				"ItemComment",
		        				"ItemView"
                },
                new int[] { R.id.ItemTitle, 
		        			R.id.ItemTextAddress, 
		        			R.id.ItemTextDistance,
		        			R.id.ItemTextCollected,
		        			R.id.ItemTextRecommended,
		        			R.id.ItemComment,
		        			R.id.ItemView
                }
         );

         
	}
	
	/**
	 * Attaches the adapter built by a finished step: codes 0 and 4 get the expandable category
	 * lists, and codes 1 and 3 get the spot list, kept in listStore so code 2 can refresh it.
	 */
	public void deploy(int task)
	{
		switch(task)
		{
        	case 0:
        		// Different sizes mean a category lost its child list while loading, so a network
        		// error toast is shown instead.
        		if ((groupData.size() == childData.size())
    					&& (groupData != null) && (childData != null)) {
    				try {
    					/*deploy save from nullpoint exception*/
    					ExpandableListView elv = (ExpandableListView) window.findViewById(R.id.spot_expendablelist);
    					elv.setAdapter(expendableContent(0));
    					elv.setGroupIndicator(null);
    				} catch (NullPointerException ex) {
    					ex.printStackTrace();
    				}
    			} else {
    				Toast.makeText(context,
    						context.getResources().getString(R.string.network_exception), Toast.LENGTH_LONG)
    						.show();

    			}
        		break;
        	case 1:
        		/*For LIST*/
        		ListView lv = (ListView) window.findViewById(R.id.spot_lookfor_list_lv);
    			listStore = getListViewAdapter();
    			lv.setAdapter(listStore);
        		break;
        	case 3:
        		/*For LIST*/
        		ListView lw = (ListView) window.findViewById(R.id.spot_lookfor_list_lv);
    			listStore = getListViewAdapter();
    			lw.setAdapter(listStore);
    			
    			// An empty search leaves the adapter with no rows, which is reported here.
    			if (listStore.getCount() == 0) {

    				Toast.makeText(context, context.getResources().getString(R.string.search_with_no_any_relation), Toast.LENGTH_LONG).show();
    			}
        		break;
        	case 4:
        		
        		if ((groupData.size() == childData.size())) {
    				ExpandableListView elv = (ExpandableListView) window.findViewById(R.id.spot_expendablelist_all);
    				elv.setAdapter(expendableContent(0));
    				elv.setGroupIndicator(null);
    			} else {
    				Toast.makeText(context,
    						context.getResources().getString(R.string.network_exception), Toast.LENGTH_LONG)
    						.show();

    			}

        		break;

		}
	}
	
	/**
	 * The base adapter gets layout 0 and no key or view-id mappings, so it binds nothing itself;
	 * the overrides inflate spot_catagories and spot_subcatagories and copy the label and drawable
	 * from each map by hand.
	 */
	private SimpleExpandableListAdapter expendableContent(int mode) {
		SimpleExpandableListAdapter mainCatagoriesExAdapter = null ;
		switch(mode)
		{
		case 0:
			mainCatagoriesExAdapter  = new SimpleExpandableListAdapter(
			context,
			groupData, 
			0, 
			null, 
			new int[] {},
			childData, 
			0, null, 
			new int[] 
			{ }) 
			{
				@Override
				public View getGroupView(int groupPosition
						, boolean isExpanded
						, View convertView, ViewGroup parent) 
				{
					View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
	
					((TextView) v.findViewById(R.id.CatagoryGroup)).setText((String) ((Map)this.getGroup(groupPosition)).get("CatagoryGroup"));
					((ImageView) v.findViewById(R.id.CatagoryGroupImage)).setImageDrawable((Drawable) ((Map) this.getGroup(groupPosition)).get("CatagoryGroupImage"));
					return v;
				}
				
				@Override
				public View newGroupView(boolean isExpanded, ViewGroup parent) {
					return 	inflater.inflate(R.layout.spot_catagories, null, false);
				}
	
				@Override
				public View getChildView(int groupPosition, int childPosition
						, boolean isLastChild, View convertView
						, ViewGroup parent) {
					View v = super.getChildView(groupPosition, childPosition
							, isLastChild, convertView, parent);
					((TextView) v.findViewById(R.id.CatagorySubGroup)).setText((String) ((Map) getChild(groupPosition, childPosition))
							.get("CatagorySubGroup"));
					((ImageView) v.findViewById(R.id.CatagorySubGroupImage))
					.setImageDrawable((Drawable) ((Map) getChild(
							groupPosition, childPosition)).get("CatagorySubGroupImage"));
					return v;
				}
	
				@Override
				public View newChildView(boolean isLastChild, ViewGroup parent) {
					return inflater.inflate(R.layout.spot_subcatagories, null, false);
				}
				
			};
			break;
		}
		return mainCatagoriesExAdapter ;
	}
	
	/**
	 * Centers the map at zoom 16, removes every overlay and adds one marker overlay with the given
	 * icon. Coordinates are converted to microdegrees, so 25.033 becomes 25033000.
	 */
	private void initMapView(double lat , double lng , int iconIdx , MapView mapView){
				MapController mapController = mapView.getController();
	        	mapController.setZoom(16);
	        	GeoPoint here = new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
	        	mapView.setSatellite(false);
	        	mapController.setCenter(here);
	        	
	        	List<Overlay> overLays = mapView.getOverlays();
	        	if(overLays.size()>0)
	        	{
	        		// Removing from the last index down avoids shifting the elements that still
	        		// have to be removed.
	        		for(int i = overLays.size() - 1;i>=0;i--)
	        		{
	        			overLays.remove(i);
	        		}
	        	}
				Drawable icon = context.getResources().getDrawable(iconIdx);
				
				// Bounds are set to the intrinsic size so the marker draws at its natural
				// dimensions.
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				ItemOverlay itemOverlay = new ItemOverlay(icon, context, mapView);
	         	OverlayItem overlayItem = new OverlayItem(here, "Here", "hERE");
	         	overlayItem.setMarker(icon);
	         	itemOverlay.addOverlay(overlayItem);
	         	overLays.add(itemOverlay);
	         	mapView.postInvalidate();
	}
	
	/**
	 * Must run before showJoinEventMakeConfirm for the chosen contacts and extra addresses to be
	 * collected; b flags entries of cons by index.
	 */
	public void setContactsListData(List<Contact> cons, boolean[] b, Map<Integer, String> msnBox)
	{
		contactsBox = cons;
		recordContactsBox = b;
		this.msnBox = msnBox;
	}
}
