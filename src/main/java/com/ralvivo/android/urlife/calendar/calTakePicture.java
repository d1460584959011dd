/*
 * Shows a live camera preview on a SurfaceView, zooms it through a 0–4 SeekBar that two buttons
 * also drive, and takes a JPEG when the camera or center key is pressed. The JPEG callback writes
 * the shot into a folder on external storage, hides the preview and shows the image with an
 * editable name; save renames the file, give-up deletes it, and both return to the preview. Camera
 * settings live in the shared params object. The settings button sends their option lists to
 * calTakePicturePreference, and the name,value pairs that come back, or that are read from the
 * cached camera_settings file, are set into params. The camera is opened in surfaceCreated and
 * released by stopCamera on pause, surface destruction or back.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class calTakePicture extends Activity implements SurfaceHolder.Callback,
		AutoFocusCallback, PreviewCallback {

	SurfaceView sfv;
	SurfaceHolder sfh;
	DisplayMetrics dm;
	SeekBar adjust;
	Camera camera;
	ImageButton gallery, controller, zoomIn, zoomOut, save, give_up;
	RelativeLayout showCameraToolbar, showImage;
	ImageView photo_preview;
	EditText save_as;
	/**
	 * Current zoom level, from 0 to BAR_MAX_VALUE. onProgressChanged copies it from the SeekBar;
	 * the zoom buttons change it and push it back with setProgress.
	 */
	int scale = 0;
	/**
	 * zoom multiplies the level by 10, so the camera receives zoom values from 0 to 40.
	 */
	private static final int BAR_MAX_VALUE = 4;
	File picture, settingsFile;
	String[][] settings;
	Date date;
	DateFormat df;
	/**
	 * Sequence number added to each file name and raised after every shot, so shots taken within
	 * the same minute get different names.
	 */
	int count =1;
	Bitmap bm;
	/**
	 * Shared camera parameters. surfaceCreated fetches them only while this is null, so zoom
	 * changes and chosen settings survive when the camera is released and opened again.
	 */
	Parameters params;
	ProgressDialog pd;
	/**
	 * SDK level; zoom uses it to decide whether the preview must be stopped around setParameters.
	 */
	int version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takepicture);
		version = Build.VERSION.SDK_INT;
		Log.i("MANUFACTURER", Build.MANUFACTURER);
		// 初始化時間物件
		date = new Date();
		df = new SimpleDateFormat("MM_dd_yy_HH_mm");
		// 建立相機主頁面按鈕與連結
		showCameraToolbar = (RelativeLayout) findViewById(R.id.showCameraToolbar);
		gallery = (ImageButton) findViewById(R.id.takepicture_gallery);
		controller = (ImageButton) findViewById(R.id.takepicture_controller);
		zoomIn = (ImageButton) findViewById(R.id.takepicture_zoomIn);
		zoomOut = (ImageButton) findViewById(R.id.takepicture_zoomOut);
		// 當縮放按鈕被觸發時，調整縮放列的scale
		zoomIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setProgress fires the SeekBar listener, which calls zoom and updates which
				// buttons are enabled. zoomIn is disabled at the top level and zoomOut at 0, so
				// scale stays in range.
				adjust.setProgress(++scale);
			}
		});
		zoomOut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				adjust.setProgress(--scale);
			}
		});
		// The screen starts at level 0, so zooming out has nothing to do yet.
		zoomOut.setEnabled(false);
		// 取得目前裝置的螢幕尺寸
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sfv = (SurfaceView) findViewById(R.id.showCamera);
		sfh = sfv.getHolder();

		sfh.addCallback(this);
		// Older platforms need a push-buffer surface for the camera preview.
		sfh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 縮放視窗
		adjust = (SeekBar) findViewById(R.id.adjust_focus);
		adjust.setMax(BAR_MAX_VALUE);
		adjust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// camera and params are both set in surfaceCreated, so when camera is non-null the
				// params.flatten call below has an object to work on.
				if (camera != null) {
					scale = progress;
					zoom(scale);
					// At 0 only zoom in is possible; at 4 only zoom out.
					if (scale == 0) {
						zoomIn.setEnabled(true);
						zoomOut.setEnabled(false);
					} else if (scale == BAR_MAX_VALUE) {
						zoomOut.setEnabled(true);
						zoomIn.setEnabled(false);
					} else {
						zoomOut.setEnabled(true);
						zoomIn.setEnabled(true);
					}
					Log.i("scale", "" + scale);
					
					// 將相機參數逐項輸出到log
					String[] flatParams = params.flatten().split(";");
					for(int i=0; i<flatParams.length; i++){
						Log.i("Camera_params", i + ":" + flatParams[i]);
					}
				}
			}
		});
		// 預覽新拍攝的照片並存檔後繼續拍攝
		showImage = (RelativeLayout) findViewById(R.id.showImage);
		photo_preview = (ImageView) findViewById(R.id.photo_preview);
		save = (ImageButton) findViewById(R.id.takepicture_save);
		give_up = (ImageButton) findViewById(R.id.take_picture_give_up);
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// refreshCamera shows the preview again. Spaces in the typed name become
				// underscores, so "my trip" becomes my_trip.jpg in the same picture folder.
				refreshCamera();
				Toast.makeText(
						calTakePicture.this,
						getResources().getString(R.string.save_photo_success),
						Toast.LENGTH_SHORT).show();
				// 進行照片檔名的更改
				picture.renameTo(new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ getResources().getString(R.string.make_date_picture)
						+ File.separator
						+ save_as.getText().toString().replace(" ", "_")
						+ ".jpg"));
				// 記得將bitmap解放
				if (bm != null) {
					// The preview image is already hidden, so the bitmap's memory can be freed.
					bm.recycle();
				}
			}

		});
		give_up.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// picture is null before the first shot.
				if (picture != null && picture.exists()) {
					picture.delete();
				}
				Toast.makeText(
						calTakePicture.this,
						getResources().getString(R.string.give_up_photo),
						Toast.LENGTH_SHORT).show();
				refreshCamera();
				// 記得將bitmap解放
				if (bm != null) {
					bm.recycle();
				}
			}

		});
		// 開啟相簿
		gallery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == false) {
					Toast.makeText(calTakePicture.this,
							getResources().getString(R.string.no_sdcard),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(calTakePicture.this,
							calDateGallery.class);
					// Starts the gallery screen as a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}

		});
		// 功能設定選單，例如相片解析度、場景調整...等
		controller.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps each setting name to its comma-separated list of allowed values.
				Bundle b = new Bundle();
				// 參數以;分隔各項，以=分隔名稱與數值
				String[] flatten = params.flatten().split(";");
				Log.i("Flatten_length", flatten.length + "");
				for (int i = 0; i < flatten.length; i++) {
					// For example, "scene-mode-values=auto,night" gives title "scene-mode" and
					// properties "auto,night". A "-values" suffix at index 0 is not matched.
					if (flatten[i].lastIndexOf("-values") > 0) {
						String title = flatten[i].substring(0,
								flatten[i].lastIndexOf("-values"));
						String properties = flatten[i].substring(
								flatten[i].lastIndexOf("=") + 1,
								flatten[i].length());
						// 不提供picture-format的設定
						if (!title.equals("picture-format")) {
							// On Acer devices the full size list is kept.
							if(title.equals("picture-size") && !Build.MANUFACTURER.equals("Acer")){
								// 只保留像素數不超過上限的解析度
								String[] size = properties.split(",");
								String nProperties = "";
								// The limit is 3,145,728 pixels: "2592x1944" (5,038,848) is
								// dropped and "2048x1536" is kept.
								int limit = 2048*1536;
								for(int j=0; j<size.length; j++){
									String[] temp = size[j].split("x");
									int pixel = Integer.parseInt(temp[0]) * Integer.parseInt(temp[1]);
									if(limit >= pixel){
										nProperties += size[j] + ",";
									}
								}
								// Removes the trailing comma. At least one size must pass the
								// limit; otherwise substring gets a length of -1 and throws.
								nProperties = nProperties.substring(0,nProperties.length()-1);
								properties = nProperties;
							}
							b.putString(title, properties);
						}
						Log.i("Properties"+i, title + ":" + properties);					
					}
				}
				Intent intent = new Intent(calTakePicture.this,
						calTakePicturePreference.class);
				intent.putExtras(b);
				// onActivityResult handles the result by resultCode only; request code 0 is not
				// checked.
				startActivityForResult(intent, 0);
			}

		});
		// 設定要存檔的照片檔名
		save_as = (EditText) findViewById(R.id.picture_save_as);
	}

	// 設定選單內容的接收
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen returns RESULT_OK with "flatten" when back is pressed. Any other
		// result leaves params unchanged.
		switch (resultCode) {
		case RESULT_OK:
			Bundle b = data.getExtras();
			String flatten = b.getString("flatten");
			// 將回傳的設定值套用到camera的參數
			String[] set = flatten.split(";");
			settings = new String[set.length][];
			for (int i = 0; i < settings.length; i++) {
				settings[i] = set[i].split(",");
				params.set(settings[i][0], settings[i][1]);
				Log.i("flatten", settings[i][0] + ";" + settings[i][1]);
			}
			Log.i("ParamsFlatten", params.flatten());
			break;
		default:
			break;
		}
	}

	/*
	 * 按鍵控制 鏡頭對焦： 對焦鍵 拍照： 確認鍵或相機鍵
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Releases the camera and the bitmap before the activity closes.
			stopCamera();
			
			if (bm != null) {
				// Save or give-up may already have recycled it.
				if(!bm.isRecycled()){
					bm.recycle();
				}
			}
			this.finish();
			break;
		case KeyEvent.KEYCODE_CAMERA:
			Log.i("CameraButton", "camera");
			// 相機鍵與確認鍵同樣進行拍照
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// A repeat count of 0 means holding the key does not fire more shots. While the last
			// shot is shown the preview is stopped, so no shot is taken.
			if (event.getRepeatCount() == 0 && showImage.getVisibility() != View.VISIBLE) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == false) {
					Toast.makeText(this,
							getResources().getString(R.string.no_sdcard),
							Toast.LENGTH_SHORT).show();
				} else {
					// The shutter and raw callbacks are empty; jpegCallBack stores the image and
					// closes the progress dialog opened here.
					camera.takePicture(shutterCallBack, rawCallBack,
							jpegCallBack);
					pd = ProgressDialog.show(this, null,
							getResources().getString(R.string.process), false,
							true);
					Log.i("CameraButton", "DPAD_Center");
				}
			}
			// Returning true consumes the key even when no shot is taken.
			return true;
		case KeyEvent.KEYCODE_FOCUS:
			if (event.getRepeatCount() == 0 && showImage.getVisibility() != View.VISIBLE) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) == false) {
					Toast.makeText(this,
							getResources().getString(R.string.no_sdcard),
							Toast.LENGTH_SHORT).show();
				} else {
					// onAutoFocus is empty, so this only moves the lens; the shot is a separate
					// key press.
					camera.autoFocus(this);
					Log.i("CameraButton", "focus");
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);// 會呼叫onkeyDown
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Frees the camera so other apps can use it while this screen is in the background.
		stopCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The camera is null after onPause, so the SeekBar listener skips zoom here; zoom is
		// applied again on the next progress change.
		scale = 0;
		zoomIn.setEnabled(true);
		zoomOut.setEnabled(false);
		adjust.setProgress(scale);
		// onPause released the camera. A preview surface that outlived the pause gets it back here;
		// a new one gets it in surfaceCreated.
		if (camera == null && sfh.getSurface() != null && sfh.getSurface().isValid()) {
			surfaceCreated(sfh);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i("surfaceChanged", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Both branches end with a freshly opened camera. An old instance is released first
			// because the device camera can only be held once.
			if (camera == null) {
				camera = Camera.open();
			} else {
				// 相機已存在時先釋放再重新開啟
				camera.release();
				camera = null;
				camera = Camera.open();
			}
			// Only the first opening reads the defaults and the saved file; later openings reuse
			// params with their changes.
			if (params == null) {
				params = camera.getParameters();
				// 從cache目錄中找到camera的設定檔
				settingsFile = new File(getCacheDir() + File.separator
						+ "camera_settings");
				// 判斷相機設定檔是否存在
				// 如果存在就將之前儲存的參數套用到camera
				if (settingsFile.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(
							settingsFile));
					// The file holds one line in the "name,value;..." format that
					// calTakePicturePreference writes.
					String[] camera_settings = br.readLine().split(";");
					String[][] settingPairs = new String[camera_settings.length][];
					for (int i = 0; i < camera_settings.length; i++) {
						settingPairs[i] = camera_settings[i].split(",");
						params.set(settingPairs[i][0], settingPairs[i][1]);
						Log.i("Camera_Settings",
								settingPairs[i][0] + "," + settingPairs[i][1]);
					}
				}
			}
			// 設定縮放相關參數
			params.set("max-zoom-value", 40);
			params.set("taking-picture-zoom", 20);
			params.set("zoom", 3);
			params.set("taking-picture-zoom", 0);
			// 設定預覽格式
			params.setPreviewFormat(ImageFormat.NV21);
			// 設定預覽區尺寸
			params.setPreviewSize(320, 240);
			// Parameters are applied before the display is attached and the preview started.
			camera.setParameters(params);
			camera.setPreviewDisplay(sfh);
			// onPreviewFrame is empty, so frames are received but not used.
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			// On an IOException from the settings file or setPreviewDisplay, the preview is not
			// started.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCamera();
	}

	/**
	 * 拍攝完成的CallBack，將照片存檔並顯示預覽
	 */
	private PictureCallback jpegCallBack = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Freezes the live picture while the shot is reviewed.
			camera.stopPreview();
			date.setTime(System.currentTimeMillis());
			String path = Environment.getExternalStorageDirectory()
					+ File.separator
					+ getResources().getString(R.string.make_date_picture);
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
			// Name is the minute-resolution date plus "_" + count + ".jpg", count going up with each
			// shot. mkdir creates only the last folder level.
			path += File.separator + df.format(date) +"_"+ count++ + ".jpg";
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Kept so that save, give-up and back can recycle it.
			bm = bitmap;
			picture = new File(path);
			FileOutputStream out;
			try {
				out = new FileOutputStream(picture);
				BufferedOutputStream buf = new BufferedOutputStream(out);
				boolean next = false;				
				// Compresses once at quality 100; on success closes the progress dialog opened in
				// onKeyDown.
				if (!bitmap.isMutable()) {
					// decodeByteArray returns an immutable bitmap, so a decoded shot takes this
					// branch.
					next = bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							buf);
				}
				if (next) {
					pd.dismiss();
				}
				buf.flush();
				// Hiding the SurfaceView destroys its surface, and surfaceDestroyed releases the
				// camera.
				showCameraToolbar.setVisibility(View.GONE);
				sfv.setVisibility(View.GONE);
				showImage.setVisibility(View.VISIBLE);
				photo_preview.setImageBitmap(bitmap);
				// Fills the name field with the file name minus ".jpg", so saving without editing
				// keeps the same name.
				save_as.setText(picture.getName().substring(0,
						picture.getName().lastIndexOf(".")));
				out.close();
				buf.close();
				Log.i("Save Path:", picture.getPath() + "");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	};

	private PictureCallback rawCallBack = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}

	};

	private ShutterCallback shutterCallBack = new ShutterCallback() {

		@Override
		public void onShutter() {
		}

	};

	@Override
	public void onAutoFocus(boolean success, Camera camera) {

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

	}

	/**
	 * 提供從0~BAR_MAX_VALUE的縮放功能
	 * 
	 * @param scale 縮放等級
	 */
	private void zoom(int scale) {
		// On DONUT and older, the preview is stopped while parameters change.
		if (version <= Build.VERSION_CODES.DONUT) {
			camera.stopPreview();
		}
		// The level times 10 goes to both zoom keys; level 2 gives 20.
		params.set("taking-picture-zoom", scale * 10);
		params.set("zoom", scale * 10);
		camera.setParameters(params);

		if (version <= Build.VERSION_CODES.DONUT) {
			camera.startPreview();
		}
	}

	/**
	 * 將拍完的畫面，還原成預覽相框時
	 */
	private void refreshCamera() {

		// Showing the SurfaceView recreates its surface, which calls surfaceCreated.
		showCameraToolbar.setVisibility(View.VISIBLE);
		sfv.setVisibility(View.VISIBLE);
		showImage.setVisibility(View.GONE);
		photo_preview.invalidate();
		// The camera went with the hidden surface; surfaceCreated opens it again.
		if (camera != null) {
			zoom(scale);
		}
	}

	// 實作相機釋放與停止預覽的動作
	private void stopCamera() {
		// The null check makes repeated calls harmless, as when onPause is followed by
		// surfaceDestroyed.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

}
