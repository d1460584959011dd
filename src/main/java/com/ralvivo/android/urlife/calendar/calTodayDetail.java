/*
 * Shows the detail screen for one calendar event, built from the event JSON passed in the bundle,
 * with its invitees in a check-box list whose checks mirror each invitee's reply. All network work
 * runs in the inner AsyncTask GetListOnline, chosen by its first integer: 0 loads invitations, 1
 * loads friends, 2 invites the chosen friends, 3 flips the user's own reply and 4 deletes the
 * event. Button handlers start these tasks, and results pass through shared fields (items,
 * isReply, friend_list, map, resultInvite) that onPostExecute reads on the UI thread. Step 1 must
 * finish before step 2, which reads friend_list and map. After a reply or a delete the change is
 * written into static data held by calCalendars, calToday or calShowList90DaysNext, and the window
 * may swap to another screen.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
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
 * Acts as the positive-button listener of the reply prompt and as the click listener of the
 * invitee list.
 */
public class calTodayDetail  implements DialogInterface.OnClickListener ,AdapterView.OnItemClickListener{
		Context context;
		LayoutInflater inflater;
		View layout;
		Window window;
		DisplayMetrics dm;
		TextView title, location, time;
		TextView address;
		Bundle bundle;
		JSONObject data;
		JSONObject resultInvite;
		ListView attendees;
		ImageButton addAttendee, cancelAttendee, rollcall, takepicture, reply;
		/**
		 * Invitee display names in list order; created only when the event JSON parses, filled by
		 * task 0, extended by task 2, and used to drop existing invitees from the friend picker.
		 */
		List<String> items;
		String url = "content://calendar/events";
		/**
		 * Keyed by friend name; each inner map holds "name", "id" and "email"; set by task 1, null
		 * when that request fails.
		 */
		Map<String, Map<String, String>> friend_list;
		/**
		 * Maps a friend-picker position to the checked friend's name; cleared each time the picker
		 * is built, read by task 2.
		 */
		Map<Integer, String> map;

		// HTTPPost Parameters
		ProgressDialog pd;
		HttpClient client;
		HttpPost post;
		HttpResponse response;
		List<NameValuePair> nvps;
		/**
		 * One reply flag per invitation, index-aligned with the names getAttendeesList appends to
		 * items.
		 */
		boolean isReply[];
		/**
		 * True when the current user has accepted; flipped only after a reply request returns
		 * status code 0.
		 */
		boolean isDoDate;
		String http_activity = "http://www.service.example/join/activity/read";
		String http_invitation = "http://www.service.example/datekeeperAPI/invitation/read";
		String http_addAttendee = "https://www.service.example/datekeeperAPI/user/friend/ralvivo";
		String _id;
		ArrayAdapter<String> adapter;
		int height;
		
		public calTodayDetail(Context context, Bundle bundle, Window window ,DisplayMetrics dm){
			this.context = context;
			this.window = window;
			inflater = LayoutInflater.from(context);
			layout = inflater.inflate(R.layout.todaydetail, null);
			map = new HashMap<Integer , String>();
			this.dm = dm;
			title =   (TextView) layout.findViewById(R.id.todaydetail_title);
			location = (TextView)  layout.findViewById(R.id.todaydetail_location);
			time = (TextView)  layout.findViewById(R.id.todaydetail_time);
			address = (TextView)  layout.findViewById(R.id.todaydetail_address);
			this.bundle = bundle;	
			
			
			try {
				// The bundle's "object" string holds the event; a parse failure skips the rest of
				// this block, leaving data and items null.
				data = new JSONObject(this.bundle.getString("object"));
				title.setText(data.optString("title"));
				location.setText(data.optString("label"));
				address.setText(data.optString("address"));
				String clock = data.getString("datetime");
				// For "<day> 18:30:00" the cut runs from the space, which is kept, up to the last
				// colon, giving " 18:30" with its leading space.
				clock = clock.substring(clock.indexOf(" "), clock.lastIndexOf(":"));
				time.setText(this.bundle.getString("today") + " " +clock);
				
				// A missing or JSON-null reply leaves isDoDate false; the strings "null" and
				// "false" also mean not accepted, and any other value counts as accepted.
				if (data.isNull("reply") != true) {
					String rep = data.getString("reply");
					if (rep.equals("null") || rep.equals("false")) {
						isDoDate = false;
					}else {
						isDoDate = true;
					}
				}
				items = new ArrayList<String>();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	
			attendees = (ListView) layout.findViewById(R.id.attendees);
			attendees.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			attendees.setOnItemClickListener(this);

			// Starts loading invitees at once; only params[0] selects the operation, and the list
			// is filled later in onPostExecute.
			new GetListOnline().execute(0, 0, 0);

			addAttendee = (ImageButton) layout.findViewById(R.id.addAttendee);
			cancelAttendee = (ImageButton) layout
					.findViewById(R.id.cancelAttendee);

			rollcall = (ImageButton) layout.findViewById(R.id.rollcall);
			takepicture = (ImageButton) layout.findViewById(R.id.takepicture);
			reply = (ImageButton) layout.findViewById(R.id.today_reply);
			

			addAttendee.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Loads the friend list; its onPostExecute opens the picker, whose yes button
					// then starts task 2.
					new GetListOnline().execute(1, 1, 1);

				}
			});
			
			rollcall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					// The static flags in calCalendars record which screen is current; the
					// roll-call view is built with the same context, bundle, window and metrics
					// and stored there.
					calCalendars.isCalRollCall = true;
					calCalendars.isCalTodayDetail = false;
					calCalendars.rollCall = new calRollCall(calTodayDetail.this.context ,calTodayDetail.this.bundle,calTodayDetail.this.window,calTodayDetail.this.dm);
					calCalendars.calRollCallView = calCalendars.rollCall.getLayout();
				}	
			});
			
			cancelAttendee.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
				AlertDialog.Builder del = new AlertDialog.Builder(calTodayDetail.this.context);
				del.setMessage(calTodayDetail.this.context.getResources().getString(R.string.deltet_this_date));
				del.setPositiveButton(calTodayDetail.this.context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletion runs only after the user confirms with yes; no dismisses the
						// dialog.
						new GetListOnline().execute(4);
					}
				});
				del.setNegativeButton(calTodayDetail.this.context.getResources().getString(R.string.no), null);
				del.show();
				}	
			});
			
			takepicture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
				// Opens the camera in still-image mode by action string; no result is read back.
				Intent next = new Intent("android.media.action.STILL_IMAGE_CAMERA");
				next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				calTodayDetail.this.context.startActivity(next);
				}	
			});
			
			/**
			 * reply.setOnClickListener
			 * Handle if user click the Button named "reply"
			 */
			reply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {	
					try {					
						Resources res = calTodayDetail.this.context.getResources();
						String r;
						// The prompt asks to withdraw when already accepted and to accept
						// otherwise; its yes button lands in this class's onClick, which runs task
						// 3.
						if (isDoDate) {
							r = res.getString(R.string.do_not_date);
						}else{
							r = res.getString(R.string.do_date);
						}
						AlertDialog.Builder b = new AlertDialog.Builder(calTodayDetail.this.context);
						b.setTitle(res.getString(R.string.hint));
						b.setMessage(r);
						b.setPositiveButton(res.getString(R.string.yes), calTodayDetail.this);
						b.setNegativeButton(res.getString(R.string.no),null);
						b.show();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}	
			});
			
				try {
					// The founder gets the organizer tools and no reply button; anyone else gets
					// only reply. A missing "founder" key throws, leaving every button visible.
					if (data.getBoolean("founder") == true) {
						reply.setVisibility(View.GONE);
					}else {
						addAttendee.setVisibility(View.GONE);
						rollcall.setVisibility(View.GONE);
						takepicture.setVisibility(View.GONE);
						cancelAttendee.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				

		}
		public View getLayout() {
			return layout;
		}
		/**
		 * Sends the opposite of isDoDate as the user's new reply and keeps the response in
		 * resultInvite for task 3's onPostExecute; isDoDate itself is changed there, not here. A
		 * thrown exception leaves resultInvite as it was.
		 */
		private void reply(){
			try {
				String urlDestinaiton = "http://www.service.example/datekeeperAPI/invitation/update";
				String[] urlParameter = { "activityId", "userIds", "reply" };
				String[] urlValue = { data.getString("id") + "", tabSpot.userId,
						!isDoDate + "" };
				int urlGetType = 2;
				dataTransfer.postJSON getJSONInvite = new dataTransfer.postJSON(
						urlDestinaiton, urlGetType, urlParameter, urlValue);
				resultInvite = getJSONInvite.call();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns true only when the response's status code is 0; any other code, or any
		 * exception, including one from a null response, yields false.
		 */
		private boolean deleteDate() {
			boolean isDeleted = false;
			try {
				String url = "http://www.service.example/datekeeperAPI/activity/delete";
				String [] paramters = {"id"};
				String [] values = {data.getString("id")};
				dataTransfer.postJSON post = new dataTransfer.postJSON(url, 2, paramters, values);
				JSONObject m =  post.call();
				Log.i("delete.info", m.toString());
				if (m.getJSONObject("status").getInt("code") == 0) {
					isDeleted = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return isDeleted;
		}
		
		/**
		 * Joins the friend ids of every checked name with commas and no trailing comma, e.g. two
		 * picks with ids 7 and 9 give "7,9". With nothing checked no request is sent and
		 * resultInvite keeps its earlier value.
		 */
		private void uploadAttendeeList() {
			try {
				if (map.size() > 0) {
					String id = "";
					int count = 1;
					for (String s : map.values()) {
						// Names in map come from friend_list's own keys via the picker, so each
						// lookup finds an entry.
						String s1 = friend_list.get(s).get("id");

						if (count == map.size()) {
							id += s1;
						} else {
							id += s1 + ",";
						}

						count++;
					}

					String urlDestinaiton = "http://www.service.example/datekeeperAPI/invitation/create";
					String[] urlParameter = { "activityId", "userIds" };
					String[] urlValue = { data.getString("id") + "", id };
					int urlGetType = 2;
					dataTransfer.postJSON getJSONInvite = new dataTransfer.postJSON(
							urlDestinaiton, urlGetType, urlParameter, urlValue);
					resultInvite = getJSONInvite.call();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Posts the account id and password held in tabSpot and reads data.friends from the reply.
		 * It reuses the client created in getAttendeesList, so task 0 must have run first. Returns
		 * null when the request or parsing fails.
		 */
		private Map<String, Map<String, String>> getFrientList() {
			// Map content : name ,id ,email
			Map<String, Map<String, String>> friends = null;
			nvps = new ArrayList<NameValuePair>();
			post = new HttpPost(http_addAttendee);
			nvps.add(new BasicNameValuePair("id", tabSpot.account));
			nvps.add(new BasicNameValuePair("pw", tabSpot.password));
			Log.i("getFrientList", tabSpot.account);
			try {
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				response = client.execute(post);
				response.getStatusLine().getStatusCode();
				InputStream is = response.getEntity().getContent();
				StringBuilder sb = getContent(is);
				Log.d("GetFriends", sb.toString());
				JSONObject jo = new JSONObject(sb.toString());
				JSONArray jIds = jo.getJSONObject("data")
						.getJSONArray("friends");
				friends = new HashMap<String, Map<String, String>>();
				
				for (int i = 0; i < jIds.length(); i++) {
					JSONObject j = (JSONObject) jIds.get(i);
					Map<String, String> m = new HashMap<String, String>();
					m.put("name", j.getString("name"));
					m.put("id", j.getString("id"));
					m.put("email", j.getString("email"));
					// Keyed by name, so two friends with the same name collapse to the last one
					// read.
					friends.put(j.getString("name"), m);
				}

				// Drops anyone already listed, so the picker offers only people not yet shown.
				for (String x : items) {
					friends.remove(x);
				}

				Log.i("getFrientList", sb.toString());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return friends;
		}
		
		/**
		 * Posts the event id, then for each invitation appends a name to the given list and
		 * records its reply in isReply. It appends rather than replaces, so a second call on the
		 * same list would repeat names. Returns that same list.
		 */
		private List<String> getAttendeesList(List<String> items) {
			
			// Cleared first so a failed request leaves isReply null rather than holding flags from
			// an earlier load.
			if (isReply != null) {
				isReply = null;
			}
			client = new DefaultHttpClient();
			post = new HttpPost(http_invitation);
			try {
				nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("activityId", data.getString("id")));
				post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				response = client.execute(post);
				response.getStatusLine().getStatusCode();
				InputStream is = response.getEntity().getContent();
				StringBuilder sb = getContent(is);
				JSONObject jo = new JSONObject(sb.toString());
				Log.d("jo", sb.toString());
				JSONArray jInvitation = jo.getJSONObject("data").getJSONArray(
						"invitations");				
				isReply = new boolean[jInvitation.length()]; 
				Log.i("isReply", isReply.length + "");
				for (int i = 0; i < jInvitation.length(); i++) {
					String tmp = jInvitation.getJSONObject(i).getString("userName");
					String email = jInvitation.getJSONObject(i).getString("email");
					String b = jInvitation.getJSONObject(i).getString("reply");
					
					// Only a reply that parseBoolean reads as true, such as "true", checks the
					// row; "null", "false" and any other text leave it unchecked.
					if (b.equals("null") || b.equals("false")) {
						isReply[i] = false;
					}else{
						isReply[i] = Boolean.parseBoolean(jInvitation.getJSONObject(i).getString("reply"));
					}
					
					Log.i("JSON", tmp);
					// getString turns a JSON-null userName into the text "null", so such invitees
					// are listed by email instead.
					if (tmp.equals("null")) {
						items.add(email);
					} else {
						items.add(tmp);
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return items;
		}

		/**
		 * Builds a multi-choice dialog of friend names in HashMap order with nothing pre-checked;
		 * each toggle adds or removes its position in map. The caller adds the positive button,
		 * and title is a string resource id.
		 */
		private AlertDialog.Builder showMutliDialog(
				Map<String, Map<String, String>> friendList, int title) {
			if (map.size() > 0) {
				map.clear();
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(context.getResources().getString(title));
			int count = 0;
			String[] cs = new String[friendList.size()];
			for (Map.Entry<String, Map<String, String>> s : friendList.entrySet()) {
				cs[count++] = s.getKey();
			}

			alert.setMultiChoiceItems(cs, null, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which, boolean isChecked) {
							if (isChecked) {
								map.put(which, cs[which]);
							} else {
								map.remove(which);
							}
						}
					});
			alert.setNegativeButton(context.getResources().getString(R.string.no), null);

			return alert;
		}
		

		/**
		 * Reads the whole stream line by line and joins the lines with no separators, using the
		 * platform's default charset. On IOException it returns whatever was read so far.
		 */
		public static StringBuilder getContent(InputStream is) {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = "";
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
		 * doInBackground runs the selected request off the UI thread and returns the operation
		 * code, which onPostExecute uses to pick the matching UI update. An AsyncTask runs once,
		 * so each action creates a new instance.
		 */
		private class GetListOnline extends AsyncTask<Integer, Integer, Integer> {
			/**
			 * Carries deleteDate's result from the background step to onPostExecute of the same
			 * instance.
			 */
			boolean isDateDelete = false;
			@Override
			protected Integer doInBackground(Integer... params) {

				switch (params[0]) {
				case 0:
					items = getAttendeesList(items);
					break;
				case 1:
					friend_list = getFrientList();
					break;
				case 2:
					uploadAttendeeList();
					break;
				case 3:
					reply();
					break;
				case 4:
					isDateDelete = deleteDate();
					break;
				default:
					break;
				}
				// Returning the code lets onPostExecute dispatch on it; unknown codes do nothing
				// in either step.
				return params[0];
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Closes the progress dialog that onPreExecute stored in pd.
				pd.dismiss();
				switch (result) {
				case 0:
					if (attendees != null) {
						if (items != null) {
							 // The multiple-choice row layout draws a check box, and each row is
							 // checked from isReply at the same position.
							 adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice ,items);
							attendees.setAdapter(adapter);
							for (int i = 0; i < items.size(); i++) {
								attendees.setItemChecked(i, isReply[i]);
							}
						}
					}
					break;
				case 1:

					if (friend_list == null || friend_list.size() == 0) {
						Toast.makeText(context, context.getResources().getString(R.string.no_more_friend_list), Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder alert = showMutliDialog(friend_list, R.string.add_attendee);
						alert.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new GetListOnline().execute(2, 2, 2);
							}
						});
						alert.show();
					}

					break;
				case 2:
					try {
						
						if (resultInvite != null) {

							Log.d("resultInvite", resultInvite.toString());
							if (resultInvite.getJSONObject("status").getInt(
									"code") == 0) {
								// On status code 0 the picked names are appended locally, so the
								// list shows them without another fetch.
								for (String s : map.values()) {
									
									items.add(s);
								}
								Toast.makeText(
										context,
										context.getResources().getString( R.string.add_attendee_success), 
										Toast.LENGTH_SHORT).show();
							}
						
							
						
						}

						// Refreshes the list whether or not the invitation request succeeded.
						adapter.notifyDataSetChanged();

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 3:
					try {
						boolean reply_info = false;
						// A reply counts as done only when a response exists and its status code
						// is 0.
						boolean isReplyDone = resultInvite != null && resultInvite.getJSONObject("status").getInt("code") == 0;
						// Withdrawal: unchecks the row whose text equals the current user name.
						// Acceptance, in the else branch, checks it. reply_info ends as the new
						// state; if no row matches, it stays false and isDoDate is unchanged.
						if (isReplyDone && isDoDate) {
							for (int i = 0 ; i <  items.size() ; i++) {
								if ( items.get(i).equals(tabSpot.userName)) {
										attendees.setItemChecked(i, false);
										reply_info = false;
										isDoDate = false;
								}
							}
						} else {
							if (isReplyDone && items != null) {
								for (int i = 0 ; i <  items.size() ; i++) {
									if ( items.get(i).equals(tabSpot.userName)) {
											attendees.setItemChecked(i, true);
											reply_info = true;
											isDoDate = true;
									}
								}
								
							}
						}
						
						//show list shall update or not 
						if (isReplyDone && bundle.getBoolean("isCalShowList90DaysNextView") == true) {
							// Opened from the 90-day list, the event lives at childData parent,
							// then child, keyed by the child index as text, e.g. parent 1, child 3
							// gives childData.get(1).get(3).get("3").
							int parent = bundle.getInt("parent");
							int child = bundle.getInt("child");
							Log.i("child", child + "");
							Log.i("parent", parent + "");
							Map<String, JSONObject> m = calShowList90DaysNext.childData.get(parent).get(child);
							JSONObject j = m.get(child + "");
							// parseBoolean flips "true" to false and any other text to true; the
							// result is stored as a boolean.
							j.put("reply", !Boolean.parseBoolean(j.getString("reply")));
							calShowList90DaysNext.adapter.notifyDataSetChanged();
						}else{
							
							if (resultInvite != null) {
								if (resultInvite.getJSONObject("status").getInt("code") == 0) {
									// Opened from the today view, selectedIndex picks the same
									// event in calToday.eventRows and calToday.data, and both get
									// reply_info as text so the row and its data agree.
									int index = bundle.getInt("selectedIndex");
									Log.i("Index", index + "");
									Map<String, String> m = calToday.eventRows.get(index);
									
									m.put("reply", reply_info + "" );
									calToday.eventAdapter.notifyDataSetChanged();
									JSONObject jd = calToday.data.get(index);
									jd.put("reply", reply_info + "");
								} 
								adapter.notifyDataSetChanged();
							}else{
								Toast.makeText(context, context.getResources().getString(R.string.network_exception_try_again), Toast.LENGTH_SHORT).show();
							}			
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}				
					break;
				case 4:

					// From the 90-day list a failed delete only shows a toast and stays on this
					// screen. Success marks the child "deleted", refreshes the adapter and returns
					// to that list, updating the screen flags.
					if (bundle.getBoolean("isCalShowList90DaysNextView") == true) {	
						if (!isDateDelete) {
							Toast.makeText(context, context.getResources().getString(R.string.del_fail), Toast.LENGTH_SHORT).show();
							break;
						}
						try {
							Map<String ,JSONObject> m = (Map<String ,JSONObject>) calCalendars.exSimpleExpandableListAdapter.getChild(bundle.getInt("parent"), bundle.getInt("child"));
							JSONObject jd =	m.get(bundle.getInt("child") + "");
							jd.put("deleted", true);
							calCalendars.exSimpleExpandableListAdapter.notifyDataSetChanged();
							window.setContentView(calCalendars.calShowListNextView);
							calCalendars.isCalTodayDetail = false;
							calCalendars.isCalShowListNextView = true;
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}else{
						// From the today view the result is shown as a toast, and the today screen
						// is rebuilt for calCalendars.dataDay even when deletion failed; the event
						// is marked "deleted" first only on success.
						String readyToTransport; 
						if(isDateDelete){
							readyToTransport = context.getResources().getString(R.string.del_ok);	
						}else{
							readyToTransport = context.getResources().getString(R.string.del_fail);	
						}
						Toast.makeText(context, readyToTransport, Toast.LENGTH_SHORT).show();
						try {
							if (isDateDelete)
								calCalendars.dateEventData.get(calCalendars.dataDay).get(bundle.getInt("selectedIndex")).put("deleted", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						calToday today = new calToday(context , bundle , window , dm , calCalendars.dateEventData.get(calCalendars.dataDay));
						calCalendars.calTodayView = today.getLayout();
						window.setContentView(calCalendars.calTodayView);
						calCalendars.isCalToday = true;
						calCalendars.isCalTodayDetail = false;
					}	
					break;
				default:
					break;
				}
			}

			@Override
			protected void onPreExecute() {
				// Shows an indeterminate progress dialog that the user can cancel, kept in pd for
				// onPostExecute.
				pd = ProgressDialog.show(context ,"",context.getResources().getString(R.string.process), true,true);
			}
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes on the reply prompt starts task 3.
			new GetListOnline().execute(3, 3, 3);
		}
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			boolean b = attendees.isItemChecked(arg2); 
			attendees.setItemChecked(arg2, !b);
			
		}
	

}
