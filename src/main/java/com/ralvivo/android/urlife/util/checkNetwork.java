/*
 * Reports whether the mobile or Wi-Fi network is connected, checking mobile first. When neither is
 * connected nor disconnected, for instance both connecting or absent, it returns the answer from
 * the previous call on this instance, which starts as false.
 */
package com.ralvivo.android.urlife.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class checkNetwork{

	private boolean connFlag;

	/**
	 * @param context context
	 * @return 有網路: true 無網路: false
	 */
	public boolean connStatus(Context context) {
		ConnectivityManager cm;
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if( mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED){
			// The assignment stores the answer for the fall-through case below.
			return connFlag = true;
		}else if( wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED){
			return connFlag = true;
		}else if( (mobile != null && mobile.getState() == NetworkInfo.State.DISCONNECTED) ||
				(wifi != null && wifi.getState() == NetworkInfo.State.DISCONNECTED) ){
			return connFlag = false;
		}

		return connFlag;
	}
}
