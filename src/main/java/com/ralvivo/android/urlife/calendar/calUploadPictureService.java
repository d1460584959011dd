/*
 * Runs as a started service that adds up the sizes of the picture files passed in the
 * "upload_picture" extra, then shows a progress notification that a Handler timer advances.
 * onStart either refuses the job (over 100 MB) or calls showNotification, which schedules the
 * first tick through upload. Each run of task raises the percentage and reschedules itself until
 * 100, then stops the service, and onDestroy sends the closing broadcast. The progress state lives
 * in count, notification and handle, and every tick shares it.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import com.ralvivo.android.urlife.R;

import java.io.File;
import java.util.ArrayList;

public class calUploadPictureService extends Service{
	
	int upload_icon = 17302170;
	ProgressBar bar;
	RemoteViews contentView;
	NotificationManager manager;
	Notification notification;
	Handler handle;
	int count  = 0;
	/**
	 * Milliseconds between progress ticks. With 100 ticks, a full run takes 100 × 3000 ms = 300
	 * seconds.
	 */
	int duration = 3000;
	
	String progress ;
	ArrayList<String> list;
	String url = "http://picasaweb.google.com/data/";
	/**
	 * Broadcast actions: OVER_AMOUNTS is sent when the size limit refuses the job, UPLOAD_UNFINISH
	 * after every tick, and UPLOAD_FINISH from onDestroy.
	 */
	public static final String UPLOAD_FINISH = "UPLOAD_FINISH";
	public static final String OVER_AMOUNTS = "OVER_AMOUNTS";
	public static final String UPLOAD_UNFINISH = "UPLOAD_UNFINISH";
	/**
	 * Set only on the size-limit path. onDestroy checks it before sending UPLOAD_FINISH.
	 */
	boolean overAmounts = false;
	/**
	 * Holds the summed size in bytes, then in megabytes after the division in onStart.
	 */
	double uploadFileBytes;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only, so clients cannot bind to it.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A missing extras bundle or list makes this throw. Each entry is a file path.
		list = intent.getExtras().getStringArrayList("upload_picture");
		
		for(int i = 0 ; i < list.size() ; i++){
			File f = new File(list.get(i));
			// File.length() gives 0 for a path that does not exist, so such entries add nothing to
			// the total.
			uploadFileBytes = uploadFileBytes + f.length();
		}
		
		// bytes -> MB
		uploadFileBytes = uploadFileBytes / (1024 * 1024);
		
		// Example: files totalling 157,286,400 bytes give 150 MB, which is over the limit. The
		// notification is cleared, OVER_AMOUNTS is sent and the service stops, while handle stays
		// null.
		if(uploadFileBytes > 100){
			overAmounts = true;
			manager.cancel(R.layout.upload_file);
			sendBroadcast(new Intent(OVER_AMOUNTS));
			stopSelf();
			return;
		}
		
		Log.i("Upload_picture_amounts",""+list.size());
		Log.i("Upload_picture_bytes",""+uploadFileBytes+"MB");
		
		showNotification();
	}
	
	private void showNotification(){
		
		progress = getResources().getString(R.string.upload_file_progress);
		notification = new Notification();
		
		Intent notificationIntent = new Intent(this, calDateGallery.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		contentView = new RemoteViews(getPackageName(), R.layout.upload_file);
		// Starts at count 0 in indeterminate mode. The first tick switches the bar to determinate.
		contentView.setProgressBar(R.id.upload_progressbar, 100, count, true);
		contentView.setTextViewText(R.id.upload_describe,progress+count+"%");

		notification.contentView = contentView;
		notification.icon = upload_icon;
		notification.tickerText = getResources().getString(R.string.start_upload_file);
		// Sound, vibration and light go off on this first notice only, because each tick sets
		// defaults to 0.
		notification.defaults = Notification.DEFAULT_ALL;
		// The layout id doubles as the notification id, so every later notify or cancel acts on
		// this same entry.
		manager.notify(R.layout.upload_file, notification);
		
		// Created on the thread running onStart, so the ticks run on that thread.
		handle = new Handler();
		
		// upload schedules the first tick after duration ms. From then on, task reschedules
		// itself.
		upload(new File(list.get(0)));
	}

	
	// Advances the progress notification by one percent and reschedules itself until 100%
	Runnable task = new Runnable(){

		public void run() {
			
			count++;
			notification.contentView.setProgressBar(R.id.upload_progressbar, 100, count, false);
			notification.contentView.setTextViewText(R.id.upload_describe,progress+count+"%");
			notification.tickerText = count+"%";
			notification.defaults = 0;
			manager.notify(R.layout.upload_file, notification);
			
			sendBroadcast(new Intent(UPLOAD_UNFINISH));
			
			// At 100 the entry is cancelled and posted again with the finished ticker and full
			// defaults, so it stays as the completion notice. stopSelf then leads to onDestroy,
			// which sends UPLOAD_FINISH.
			if(count == 100){
				manager.cancel(R.layout.upload_file);
				notification.tickerText = getResources().getString(R.string.finish_upload_file);
				notification.icon = upload_icon;
				notification.defaults = Notification.DEFAULT_ALL;
				manager.notify(R.layout.upload_file, notification);
				handle.removeCallbacks(task);
				stopSelf();
			}
			else{
				handle.postDelayed(task, duration);
			}
		}
		
	};

	private void upload(File f){
		handle.postDelayed(task, duration);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// handle is null when onStart returned on the size limit, so that path skips both the
		// notice and the broadcast.
		if(handle != null){
			// Drops any pending tick when the service is stopped from outside before reaching 100.
			handle.removeCallbacks(task);
			// After 100% the finished notice stays; only an unfinished upload shows as cancelled.
			if(count < 100){
				notification.tickerText = getResources().getString(R.string.ready_to_cancel_upload_file);
				notification.icon = upload_icon;
				notification.defaults = Notification.DEFAULT_ALL;
				manager.notify(R.layout.upload_file, notification);
			}
			
			if(!overAmounts){
				sendBroadcast(new Intent(UPLOAD_FINISH));
			}
		}
		
	}
	
	
}
