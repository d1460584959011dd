/*
 * Loads the current user's events from the server on a background thread, fetches the invited
 * friends for each event, then replaces the window content with a list of the events.
 * doInBackground fills grandsonData with one map per event, and onPostExecute binds those maps to
 * join_list_lv rows on the UI thread. The progress dialog shown in onPreExecute is dismissed in
 * onPostExecute. The list view sits in a static field, so every instance shares it.
 */
package com.ralvivo.android.urlife.join;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinAsyncTask extends AsyncTask<String, Integer, Void> {
	
	/**
	 * Reassigned by each finished task, so it holds the list from the latest onPostExecute.
	 */
	public static ListView lvEventList;
	private ProgressDialog pd;
	private JSONArray JsonArrayEvents;	
	private JSONArray JsonArrayFriends;
	private int type;
	Context context;
	Window window;
		

	private Bundle bPOI;

	private String key;
	private String areaKey;

	public JSONObject JsonObjectPOI;
	/**
	 * One map per event, keyed EventID, EventPoiID, EventTitle, EventDescription, EventMessage,
	 * EventDate and EventFriends. The adapter shows four of these keys.
	 */
	public List<HashMap<String, String>> grandsonData = new ArrayList<HashMap<String, String>>();

	ArrayList<String> eventList = new ArrayList<String>();
	
	public JoinAsyncTask(Context cxt, Window w){
		this.context = cxt;
		this.window = w;
	}

	protected Void doInBackground(String... params) {
		String serverURL="";

		try{
			// Uses tabSpot.userName as it stands when the task runs. Any exception is printed and
			// leaves JsonArrayEvents null.
			serverURL = "http://www.lifeapp.example/join/activity/read?userId="+tabSpot.userName;	
			dataTransfer.getJSONArray getJSON = new dataTransfer.getJSONArray(serverURL , 1);
			this.JsonArrayEvents = getJSON.call();//----------Return get JSONArray.----------	
			
		}catch(Exception e){
			e.printStackTrace();
		}
		// A failed request or a bad answer leaves no events, and the list shows empty.
		if(JsonArrayEvents == null)
			return null;
		
		// Newest events first, at most 15
		for(int eventIndex=JsonArrayEvents.length()-1;eventIndex > JsonArrayEvents.length()-16; eventIndex--){
			// The loop walks down from the last index over at most 15 indices; with 20 events it
			// visits 19 through 5. With 3 events it continues down to -12, and each negative index
			// throws inside this try and is skipped.
			try{
				if(JsonArrayEvents.getJSONObject(eventIndex)!=null){
					JSONObject event = JsonArrayEvents.getJSONObject(eventIndex);
					HashMap<String, String> grandson = new HashMap<String, String>();

					// getString throws when a key is missing, and the outer catch then skips the
					// whole event.
					grandson.put("EventID",event.getString("id"));
					grandson.put("EventPoiID",event.getString("pmsPoiId"));
					grandson.put("EventTitle",event.getString("title"));
					grandson.put("EventDescription",event.getString("description"));
					grandson.put("EventMessage",event.getString("message"));
					// Keeps the first ten characters of datetime. A shorter value throws, and the
					// event is skipped.
					grandson.put("EventDate", event.getString("datetime").substring(0, 10) );

					//取得活動邀請的朋友列表
					//Input: DatatransferType={2}, activityId
					try{
						String serverURLFriend="http://www.lifeapp.example/join/invitation/read?activityId="+event.getString("id");	
						dataTransfer.getJSONArray getJSONFriend = new dataTransfer.getJSONArray(serverURLFriend , 2);
						// The friends array field is shared across events and is overwritten only
						// when this call returns.
						this.JsonArrayFriends = getJSONFriend.call();//----------Return get JSONArray.----------	
					}catch(Exception e){
						e.printStackTrace();
					}
					
					String FriendList = "";
					// If the field is still null here, length() throws and the outer catch drops
					// the event.
					for(int friendIndex=0; friendIndex<(this.JsonArrayFriends).length(); friendIndex++){
						try{
							if(this.JsonArrayFriends.getJSONObject(friendIndex)!=null){
								JSONObject friendNode = JsonArrayFriends.getJSONObject(friendIndex);
								// Ids are joined with a trailing space, e.g. "id1 id2 " for two
								// friends. An event with no friends gets an empty string.
								FriendList += friendNode.getString("userId")+" ";
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					grandson.put("EventFriends", FriendList);
					
					grandsonData.add(grandson);
					
					
				}

			}catch(Exception e){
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
		
		// The final true makes the dialog cancelable by the user.
		this.pd = ProgressDialog.show(context, null, context.getResources().getString(R.string.process), true, true);
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(pd != null){
			pd.dismiss();
		}
		// Replaces the whole window content with the list layout, whatever the window showed
		// before.
		this.window.setContentView(R.layout.join_list);
		lvEventList = (ListView)window.findViewById(R.id.lv_eventList);

		/**Add AdaptView in ListView**/
		SimpleAdapter sa = new SimpleAdapter(context,
				this.grandsonData,R.layout.join_list_lv, 
				new String[] {
						"EventDescription","EventDate","EventTitle","EventFriends"
				},
				new int[] {
						R.id.EventDescription,R.id.EventDate,R.id.EventTitle,R.id.EventFriends
				});
		
		// This cast requires the context to implement AdapterView.OnItemClickListener, as tabJoin
		// does, or it throws ClassCastException.
		lvEventList.setOnItemClickListener((AdapterView.OnItemClickListener) context);
		lvEventList.setAdapter(sa);		
	}



}
