/*
 * Starts a JoinAsyncTask that replaces the given window's content with the event list, and
 * prepares the item labels for a "more" dialog. The constructor stores its arguments and inflates
 * its own copy of join_list before init runs. The task fills the window, not this inflated layout.
 */
package com.ralvivo.android.urlife.join;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;

/**
 * 顯示活動列表
 */

public class JoinList {

	/**
	 * Holds the task started by the latest instance and is shared across instances.
	 */
	public static JoinAsyncTask dtList;

	Context context;
	LayoutInflater inflater;
	Bundle bundle;
	View layout;
	private CharSequence[] dateItemChoices;
	public ListView lv;
	DisplayMetrics dm;
	/**
	 * Static, so each constructor call replaces the window for every instance.
	 */
	public static Window window;
	
	public JoinList(Context context, Window w, Bundle bundle,DisplayMetrics dm){
		this.context = context;
		this.window = w;
		this.bundle = bundle;
		this.dm = dm;
		this.inflater = LayoutInflater.from(this.context);
		this.layout = inflater.inflate(R.layout.join_list,null);
		boolean isLogin = tabSpot.isLogin;
		init();

	}

	private void init() {

		dtList = new JoinAsyncTask(this.context,this.window);
		dtList.execute();
		
		// Taken from the privately inflated layout, not from the window the task fills.
		this.lv = (ListView)layout.findViewById(R.id.lv_eventList);
		
		Resources res = this.context.getResources();
		this.dateItemChoices = new CharSequence[] {
				 res.getString(R.string.store_info),
				 res.getString(R.string.map_info),
				 res.getString(R.string.bus_info),
				 res.getString(R.string.AR_info)
				};
		
	}
	
	private AlertDialog.Builder getAlertDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(R.string.more);
		// The context must implement DialogInterface.OnClickListener, or this cast throws.
		alert.setItems(dateItemChoices, (DialogInterface.OnClickListener) context);
		alert.setNegativeButton(context.getResources().getString(R.string.goBack), null);
		return alert;
	}


}
