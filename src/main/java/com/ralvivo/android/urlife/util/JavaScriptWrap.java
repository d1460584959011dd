/*
 * Bridges the map WebView and the rest of the app: each public method posts its work to the
 * handler given at construction, builds a text for a store, a bus stop or the user's own spot,
 * turns it into a balloon image through CustomBitmap and calls a JavaScript function in the page.
 * Store entries come from tabSpot.sat.grandsonData and stops from tabTrans.busStops, both looked
 * up by the index passed in. The balloon data travels through the shared generalBitmapData field,
 * which a method allocates before posting and its Runnable reads when it runs.
 */
package com.ralvivo.android.urlife.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralvivo.android.urlife.Trans.BSInfo;
import com.ralvivo.android.urlife.Trans.Routes;
import com.ralvivo.android.urlife.Trans.tabTrans;
import com.ralvivo.android.urlife.spot.tabSpot;

import java.util.ArrayList;
import java.util.Map;

public class JavaScriptWrap {
	
	public static String NAME = "JavaScriptWrap";
	private Handler handler;
	private Context context;
	WebView map;
	public static ArrayList<?> data;
	private String[] generalBitmapData;
	
	public JavaScriptWrap(Handler han, Context cxt, WebView webView) {
		handler = han;
		context = cxt;
		map = webView;
		// Empties CustomBitmap's temporary directory once for each new wrapper.
		CustomBitmap.clearBitmapTmpDirectory(context);
	} 
	
	//防呆回傳String
	public void example(final String filed) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
			}
		});
	}
	
	//按下撥號的那個數字打出電話
	public void callOut(final int index) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// A negative index does nothing here.
				if(index >= 0) {
					Map<String, String> item = tabSpot.sat.grandsonData.get(index);
					String CellPhone = item.get("ItemTelephone");
					// An empty telephone string opens no dialer.
					if(CellPhone.length() > 0) {
						Log.i("CellPhone", CellPhone);

						// ACTION_DIAL only fills the dialer with the number; the user still places
						// the call.
						Intent to = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + CellPhone));
						// NEW_TASK lets startActivity work when the context is not an Activity.
						to.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(to);
					}
				}
			}
		});
	}
	
	//Make bitmap from Store icon
	public void makeStoreMessageIcon(final int index, final String lat, final String lng) {
		// The Runnable reads this field when it runs, not now, so a later call made before then
		// replaces the array that gets filled and read.
		generalBitmapData = new String[4];
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				String infomation = "";
				// A negative index stands for the user's own position, so a fixed label is used
				// instead of a store.
				if(index < 0) infomation = "您所在的位置";
				else {
					Map<String, String> item = tabSpot.sat.grandsonData.get(index);
					infomation = item.get("ItemTitle")+";"+item.get("ItemTextAddress")+";"+item.get("ItemDistance")+";"+item.get("ItemTelephone");
				}
				
				CustomBitmap.makeMultiLineBalloon(context, infomation, infomation, generalBitmapData);
				// Entries 0 and 1 go in quoted, entry 2 as a bare value and entry 3 parsed as an
				// int, so the balloon call must have filled all four.
				loadJavaScript("showStoreDialog("+lat+","+lng+",'"+generalBitmapData[0]+"','"+
						generalBitmapData[1]+"',"+generalBitmapData[2]+","+
						Integer.parseInt(generalBitmapData[3])+","+index+");");
			}
		});
	}
	
	public void makeMessageIcon(final int index, final String lat, final String lng) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Log.d("JavaScriptWrap.makeMessageIcon.index", index+"");
				Log.d("JavaScriptWrap.makeMessageIcon.latlng", lat+","+lng);
				String infomation = "";
				if(index >= 0) {
					BSInfo b = tabTrans.busStops.get(index);
					infomation += b.getName()+"站 ;";
					
					for (Routes r : b.getRoutes()) 
						infomation += r.getNa()+"公車;";
					
					// Drops the trailing ';', e.g. a stop with routes 1 and 2 gives name+"站
					// ;1公車;2公車". With no routes it cuts the ';' after the stop name instead.
					infomation = infomation.substring(0, infomation.length()-1);
				} else infomation = "您所在的位置";
				// makeGeneralBitmap posts a second Runnable, so the balloon is built on a later
				// pass of the handler.
				makeGeneralBitmap(infomation, lat, lng);
			}
		});
	}
	
	//防呆Toast From Javascript Message
	public void showJavascriptMessage(final String message) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void makeGeneralBitmap(final String message, final String lat, final String lng) {
		generalBitmapData = new String[4];
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				CustomBitmap.makeMultiLineBalloon(context, message, message, generalBitmapData);
				loadJavaScript("showHereDialog("+lat+","+lng+",'"+generalBitmapData[0]+"','"+
						generalBitmapData[1]+"',"+generalBitmapData[2]+","+
						Integer.parseInt(generalBitmapData[3])+")");
			}
		});
	}
	
	//防呆loadJavaScript
	public void loadJavaScript(final String js) {
		// Runs on the calling thread, not through the handler.
		map.loadUrl("javascript:" + js);
		Log.i("Javascript:",js);
	}
}
