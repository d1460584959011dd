/*
 * Lists every file in a folder on external storage, named by a string resource, and shows a small
 * downsampled copy of each in a Gallery, with a full-size decode of the tapped item below it. A
 * background task fills three parallel structures, list, items and map, so that the same position
 * refers to one file in each. A long press toggles a position's selection in map and keeps
 * uploadSelected as the running count, which enables or disables the upload button. Upload
 * collects the selected paths and hands them to another app through a send Intent. The screen
 * finishes itself on back or whenever it is paused.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state below is set up in onCreate and the LoadBitmap task, and later read by the listeners
 * and the adapter.
 */
public class calDateGallery extends Activity {

	/**
	 * 顯示SD卡中約會照片的集合 含分享
	 */
	
	File[] list;
	ImageButton dateList,makeDate,upload,cancel;
	Gallery gallery;
	ImageView image;
	List<Bitmap> items;
	BitmapFactory.Options options;
	LoadBitmap lb;
	/**
	 * isUpload starts false, so the upload button is disabled until a long press selects
	 * something.
	 */
	boolean load = false,put=true,isUpload=false;
	/**
	 * Position to selected flag; doInBackground fills it with false for each file it decodes.
	 */
	Map<Integer, Boolean> map;
	/**
	 * uploadSelected counts the true entries in map. itemBackground is the theme's item
	 * background, restored when a selection is cleared.
	 */
	int itemBackground,uploadSelected;
	ProgressDialog pd;
	/**
	 * The single full-resolution bitmap now shown in image; it is recycled before being replaced.
	 */
	Bitmap fullBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The no-title feature has to be requested before setContentView adds any content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		// Without mounted storage the activity finishes before the task starts, so lb and items
		// stay null and onDestroy skips both cleanup blocks.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this,getResources().getString(R.string.no_sdcard),Toast.LENGTH_SHORT).show();
			this.finish();
		} else {

			// execute() runs onPreExecute at once on this thread, so the progress dialog is up
			// before the views below are found.
			lb = new LoadBitmap();
			// The task's onPostExecute runs on the UI thread after onCreate returns, so gallery has been
			// assigned by the time the adapter is set.
			lb.execute();

			gallery = (Gallery) findViewById(R.id.Gallery01);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					if (fullBitmap != null) {
						// clean the consume memory
						image.invalidate();
						fullBitmap.recycle();
					}

					// Decoding without options loads the file at full size; position indexes list
					// directly because items and list were filled with the same index.
					fullBitmap = BitmapFactory.decodeFile(list[position].getPath());
					image.setImageBitmap(fullBitmap);
				}

			});

			
			gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {

					
					// Trace: with uploadSelected 0, a long press on position 2 (false) paints it
					// red, makes the count 1, stores true and enables upload; a second long press
					// restores the background, drops the count to 0 and disables upload.
					boolean temp=map.get(position);
					
					if (temp) {
						// itemBackground is the themed default background that the adapter reads from
						// R.styleable.gallery.
						view.setBackgroundResource(itemBackground);
						uploadSelected-=1;
					} else {
						view.setBackgroundColor(Color.RED);
						uploadSelected+=1;
					}
					map.put(position, !temp);
					
					
					if (uploadSelected > 0) {
						upload.setEnabled(true);
					} else {
						upload.setEnabled(false);
						if (cancel != null) {
							cancel.setEnabled(false);//設定未使用
						}
					}



					// Returning false reports the long press as not consumed.
					return false;
				}
			});
			
			
			image = (ImageView) findViewById(R.id.dateGallery_image);

			upload = (ImageButton) findViewById(R.id.dategallery_upload);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			upload.setImageDrawable(Resources.getSystem().getDrawable(
					android.R.drawable.ic_menu_upload));
			// The listener below sends only what map marks true, so its result depends on the long
			// presses made so far.
			upload.setEnabled(isUpload);
			upload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ArrayList<String> fileArray = new ArrayList<String>();

					// Assumes map's keys run 0 to size-1, as doInBackground puts them. Example:
					// with positions 0 and 2 selected out of three, fileArray gets two paths and
					// the multiple-send branch is taken.
					for (int i = 0; i < map.size(); i++) {

						if (map.get(i)) {
							fileArray.add(list[i].getPath());
							Log.i("fileName" + i, map.get(i) + "");
						}
					}

					// Two or more files go through a chooser with ACTION_SEND_MULTIPLE; exactly
					// one is sent with ACTION_SEND started directly, without a chooser.
					if (fileArray.size() > 1) {
						ArrayList<Uri> au = new ArrayList<Uri>();
						for (String s : fileArray) {
							au.add(Uri.fromFile(new File(s)));
						}
						Intent temp = new Intent(Intent.ACTION_SEND_MULTIPLE);
						temp.setType("image/*");
						// Lets the receiving app read the file URIs it is given.
						temp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						temp.putParcelableArrayListExtra(Intent.EXTRA_STREAM, au);
						startActivity(Intent.createChooser(temp, getResources().getString(R.string.select_upload_app)));

					} else if (fileArray.size() == 1) {
						Intent temp = new Intent(Intent.ACTION_SEND);
						temp.setType("image/*");
						temp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						temp.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(fileArray.get(0))));

						startActivity(temp);

					} else if (fileArray.size() == 0) {

						// An empty selection only shows a toast and returns before the button is
						// disabled below.
						Toast.makeText(calDateGallery.this,getResources().getString(R.string.select_upload_file),Toast.LENGTH_SHORT).show();
						return;

					}
					// 若上傳 下載不使用 退出的按鈕消除 直到下一次重新進入此Activity
					upload.setEnabled(false);
					isUpload=true;

				}
			});
		}
	}
	
	/**
	 * 返回鍵清除圖片資料
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		if(keyCode==KeyEvent.KEYCODE_BACK)
			finish();
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * 當回到主頁面時,離開此頁面
	 */
	@Override
	protected void onPause() {
		// Finishing here also ends the activity when the share chooser or target app comes to the
		// front, so selections are not kept.
		this.finish();
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Cancelling stops onPostExecute from running against a destroyed activity, so the
		// progress dialog is dismissed here.
		if (lb != null) {
			lb.cancel(true);
			pd.dismiss();
		}
		
		// items is null when the picture folder did not exist and was just created.
		if (items != null) {
			int length = items.size();

			if (length > 0) {
				for (int i = 0; i < length; i++) {
					// fullBitmap is only recycled here when at least one thumbnail existed. A file that
					// does not decode leaves a null entry.
					if (items.get(i) != null) {
						items.get(i).recycle();
					}
				}
				if (fullBitmap != null && !fullBitmap.isRecycled()) {
					fullBitmap.recycle();
				}
			}
			map.clear();
			uploadSelected=0;
		}
		
		
		super.onDestroy();
	}

	private class LoadBitmap extends AsyncTask<Void, Void, Void> {

		/**
		 * The path is built when the task object is created in onCreate, on the UI thread.
		 */
		String path = Environment.getExternalStorageDirectory()
				+ File.separator
				+ getResources().getString(R.string.make_date_picture);
		File f = new File(path);

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();

			// An empty folder gives an empty list, and a new folder leaves items null; both show
			// the no-pictures toast.
			if (items != null && items.size() > 0) {

				gallery.setAdapter(new ImageViewAdapter(calDateGallery.this, items));
			} else {
				Toast.makeText(calDateGallery.this,getResources().getString(R.string.no_more_picture),Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(calDateGallery.this, null, getResources().getString(R.string.process), true,true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			
			map = new HashMap<Integer, Boolean>(); 

			options = new BitmapFactory.Options();
			// Each thumbnail is about one twenty-fifth of the source width and height, so a
			// 2500-pixel-wide photo comes out near 100 pixels wide.
			options.inSampleSize = 25;//縮小取樣以節省記憶體
			options.inDither=true;//處理色彩問題
			options.inPurgeable=false;
			
			// A missing folder is created and nothing is decoded, so items and list stay null.
			if (!f.exists()) {
				f.mkdir();
			} else {
				items = new ArrayList<Bitmap>();

				// Every entry is decoded whatever its type; one that decodeFile cannot read adds a
				// null bitmap.
				list = f.listFiles();

				Log.i("Photo_length",list.length+"");

				// On cancel the loop stops early, leaving items and map shorter than list.
				for (int i = 0; i < list.length && !isCancelled(); i++) {							

					String path=list[i].getPath();
					items.add(BitmapFactory.decodeFile(path,options));
					map.put(i, false);//寄存點選狀態
				}

			}
			return null;
		}
	}

	private class ImageViewAdapter extends BaseAdapter {

		List<Bitmap> items;
		Context context;

		public ImageViewAdapter(Context cxt, List<Bitmap> its) {
			items = its;
			context = cxt;
						
			// Reads the theme's gallery item background into the activity field that the
			// long-press handler uses to clear a selection.
			TypedArray ta=obtainStyledAttributes(R.styleable.gallery);
			itemBackground=ta.getResourceId(R.styleable.gallery_android_galleryItemBackground, 0);
			ta.recycle();
	

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new ImageView is made on each call, so state comes only from items and map.
			ImageView im = new ImageView(context);
			im.setImageBitmap(items.get(position));
			im.setScaleType(ImageView.ScaleType.FIT_CENTER);
			im.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,	Gallery.LayoutParams.WRAP_CONTENT));
			im.setBackgroundResource(itemBackground);
			
			// Reapplies red to selected positions, so a selection still shows when its view is
			// rebuilt on scrolling.
			if (map.get(position)) {
				im.setBackgroundColor(Color.RED);
			}
			return im;
		}
	}

}
