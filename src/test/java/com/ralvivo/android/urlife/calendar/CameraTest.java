package com.ralvivo.android.urlife.calendar;

import static com.ralvivo.android.urlife.calendar.Cal.find;
import static com.ralvivo.android.urlife.calendar.Cal.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 21 and 22: the camera screen, its settings screen and the event's photo gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {

	/** The phone's camera part: Robolectric's camera, whose shot gives JPEG bytes a moment later. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Camera camera = ReflectionHelpers.getField(this, "realCamera");
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(), camera));
		}
	}

	static byte[] jpeg() {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "urLifeDatePicture");
	}

	/** The camera as the detail's take-picture button starts it, with its preview surface made. */
	static calTakePicture camera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		calTakePicture cam = Robolectric.buildActivity(calTakePicture.class,
				new Intent("android.media.action.STILL_IMAGE_CAMERA")).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) cam.findViewById(R.id.showCamera))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
		}
		return cam;
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Phone.waitFor(() -> false, 0);
	}

	/** Job 21: preview, zoom, shooting into the folder, save under a name or give up, gallery and settings. */
	@Test
	public void takePicture() {
		calTakePicture cam = camera();
		assertTrue(shadowOf(cam.camera).isPreviewing());
		SeekBar bar = (SeekBar) cam.findViewById(R.id.adjust_focus);
		cam.findViewById(R.id.takepicture_zoomIn).performClick();
		assertEquals(1, bar.getProgress());
		assertEquals("10", cam.camera.getParameters().get("zoom"));
		bar.setProgress(4);
		assertEquals("40", cam.camera.getParameters().get("zoom"));
		assertFalse(cam.findViewById(R.id.takepicture_zoomIn).isEnabled());

		key(cam, KeyEvent.KEYCODE_CAMERA);
		EditText name = (EditText) cam.findViewById(R.id.picture_save_as);
		assertTrue(cam.findViewById(R.id.showImage).isShown());
		File shot = new File(folder(), name.getText() + ".jpg");
		assertTrue(shot.length() > 0);
		name.setText("party night");
		cam.findViewById(R.id.takepicture_save).performClick();
		assertEquals("照片已儲存", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(folder(), "party_night.jpg").exists());
		assertFalse(shot.exists());
		assertTrue(cam.findViewById(R.id.showCameraToolbar).isShown());

		key(cam, KeyEvent.KEYCODE_DPAD_CENTER);
		File second = new File(folder(), name.getText() + ".jpg");
		assertTrue(second.exists());
		cam.findViewById(R.id.take_picture_give_up).performClick();
		assertEquals("已放棄這張照片", ShadowToast.getTextOfLatestToast());
		assertFalse(second.exists());

		cam.findViewById(R.id.takepicture_gallery).performClick();
		assertEquals(calDateGallery.class.getName(), shadowOf(cam).getNextStartedActivity().getComponent().getClassName());
		cam.findViewById(R.id.takepicture_controller).performClick();
		Intent settings = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals("320x240,640x480,800x600", settings.getStringExtra("picture-size"));
		assertFalse(settings.hasExtra("picture-format"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		key(cam, KeyEvent.KEYCODE_CAMERA);
		assertEquals("找不到SD卡", ShadowToast.getTextOfLatestToast());
	}

	/** The settings screen lists the camera's options, keeps the choice in its file and hands it back. */
	@Test
	public void settingsRoundTrip() {
		calTakePicture cam = camera();
		cam.findViewById(R.id.takepicture_controller).performClick();
		Intent toSettings = shadowOf(cam).getNextStartedActivityForResult().intent;
		calTakePicturePreference settings = Robolectric.buildActivity(calTakePicturePreference.class, toSettings).setup().get();
		ListView rows = settings.getListView();
		assertTrue(Phone.screenText(rows.getAdapter().getView(find(rows, "flash-mode"), null, rows)).contains("auto"));
		tap(rows, find(rows, "flash-mode"));
		Cal.pick("off");
		Cal.yes();
		key(settings, KeyEvent.KEYCODE_BACK);
		assertTrue(settings.isFinishing());
		Intent back = shadowOf(settings).getResultIntent();
		assertTrue(back.getStringExtra("flatten").contains("flash-mode,off"));
		shadowOf(cam).receiveResult(toSettings, Activity.RESULT_OK, back);
		assertEquals("off", cam.params.get("flash-mode"));

		settings = Robolectric.buildActivity(calTakePicturePreference.class, toSettings).setup().get();
		rows = settings.getListView();
		assertTrue(Phone.screenText(rows.getAdapter().getView(find(rows, "flash-mode"), null, rows)).contains("off"));
		assertEquals("off", camera().camera.getParameters().get("flash-mode"));
	}

	/** Job 22: thumbnails of the folder, tap to view, long press to mark, share one or several; no card. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // native decodeFile needs java.io opened to Robolectric on JDK 17
	public void dateGallery() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder().mkdirs();
		for (String n : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
			try (FileOutputStream out = new FileOutputStream(new File(folder(), n))) {
				out.write(jpeg());
			}
		}
		calDateGallery gallery = Robolectric.buildActivity(calDateGallery.class).setup().get();
		Gallery thumbs = (Gallery) gallery.findViewById(R.id.Gallery01);
		assertTrue(Phone.waitFor(() -> thumbs.getAdapter() != null, 15000));
		assertEquals(3, thumbs.getCount());
		tap(thumbs, 0);
		assertNotNull(((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.dateGallery_image)).getDrawable()).getBitmap());
		View upload = gallery.findViewById(R.id.dategallery_upload);
		assertFalse(upload.isEnabled());
		longPress(thumbs, 0);
		assertTrue(upload.isEnabled());
		upload.performClick();
		Intent one = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals(Uri.fromFile(gallery.list[0]), one.getParcelableExtra(Intent.EXTRA_STREAM));

		gallery = Robolectric.buildActivity(calDateGallery.class).setup().get();
		Gallery more = (Gallery) gallery.findViewById(R.id.Gallery01);
		assertTrue(Phone.waitFor(() -> more.getAdapter() != null, 15000));
		longPress(more, 0);
		longPress(more, 1);
		gallery.findViewById(R.id.dategallery_upload).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent several = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		ArrayList<Uri> files = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		gallery = Robolectric.buildActivity(calDateGallery.class).setup().get();
		assertEquals("找不到SD卡", ShadowToast.getTextOfLatestToast());
		assertTrue(gallery.isFinishing());
	}

	/** A finger held on the thumbnail at pos past the long-press time. */
	static void longPress(Gallery g, int pos) {
		Cal.idle(100);
		View child = g.getChildAt(pos - g.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		Cal.idle(ViewConfiguration.getLongPressTimeout() + 100);
		g.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Cal.idle(100);
	}
}
