/*
 * Activity for the events tab. It shows a description screen whose step button moves the tab host
 * to the first tab, or opens Login for a result when the user is not logged in. A successful login
 * rebinds the button so it always goes to the first tab. As a dialog listener it sends map and bus
 * choices to tab 3 and restores the saved transport view when one exists. init and getAlertDialog
 * build the event list task and the choice dialog.
 */
package com.ralvivo.android.urlife.join;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.Trans.tabTrans;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.urLifeTabHost;
import com.ralvivo.android.urlife.util.Login;

/**
 * 活動頁面
 */

public class tabJoin extends Activity implements DialogInterface.OnClickListener,AdapterView.OnItemClickListener  {
	
	public static JoinAsyncTask dtList;
	public ListView lv;
	private CharSequence[] dateItemChoices;
	public static Window window;

	/*活動首頁*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.description);
		ImageButton im = (ImageButton)findViewById(R.id.step_btn);
		im.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
			
				/*若已登入則切換到第一個分頁*/
				if(tabSpot.isLogin){
					urLifeTabHost.tabHost.setCurrentTab(0);
				}
				/*未登入則到登入頁*/
				else{
					Intent next = new Intent(tabJoin.this, Login.class);
		            // Request code 0. onActivityResult acts on the result code only.
		            startActivityForResult(next, 0);
				}
			}

		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Any result other than RESULT_OK, such as a cancelled login, leaves the screen and its
		// login-checking button as they were.
		switch(resultCode)
		{
			case RESULT_OK:
				
				// The layout is set again and the listener rebuilt, so the button no longer checks
				// login.
				setContentView(R.layout.description);
				ImageButton im = (ImageButton)findViewById(R.id.step_btn);
				im.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
					
						urLifeTabHost.tabHost.setCurrentTab(0);
					}

				});
				
				break;
		}
		
		super.onActivityResult(requestCode,resultCode,data);
		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The indexes follow dateItemChoices: 1 is map and 2 is bus. Indexes 0 and 3 take no
		// action.
		switch(which){
		case 1:
			/** 前往地圖頁面 **/
			if(tabTrans.tabTransView==null){
				// With no saved map view, only the tab switches, and the tab's own state decides
				// what shows.
				urLifeTabHost.tabHost.setCurrentTab(3);
			}
			else{
				tabTrans.window.setContentView(tabTrans.tabTransView);	
				tabTrans.isTabTrans = true;
				tabTrans.isTransBus = false;
				urLifeTabHost.tabHost.setCurrentTab(3);
			}
			break;
		case 2:
			/** 前往公車頁面 **/
			if(tabTrans.transBusView==null){
				urLifeTabHost.tabHost.setCurrentTab(3);

			}
			else{
				// Shows the saved bus view in the transport tab and sets the flags so that only
				// isTransBus is true.
				urLifeTabHost.tabHost.setCurrentTab(3);
				tabTrans.window.setContentView(tabTrans.transBusView);	
				tabTrans.isTabTrans = false;
				tabTrans.isTransBus = true;

			}
			
			break;

		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}

	private void init() {
		// Stored statically, so other code can reach it through tabJoin.window.
		window = this.getWindow();
		dtList = new JoinAsyncTask(this,window);
		dtList.execute();
		
		this.lv = (ListView)findViewById(R.id.lv_eventList);
		
		Resources res = this.getResources();
		this.dateItemChoices = new CharSequence[] {
				 res.getString(R.string.store_info),
				 res.getString(R.string.map_info),
				 res.getString(R.string.bus_info),
				 res.getString(R.string.AR_info)
				};
		
	}
	
	private AlertDialog.Builder getAlertDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.more);
		alert.setItems(dateItemChoices, this);
		alert.setNegativeButton(this.getResources().getString(R.string.goBack), null);
		return alert;
	}
}
