/*
 * A Robolectric test of the bus AR path from tabTrans to spotAR. It first holds back the AsyncTask
 * that loads the bus stops and checks that, while tabTrans.busStops is unset, the AR button only
 * shows a network toast. It then releases the task, opens spotAR with the button's intent and a
 * fake orientation sensor, and checks the map markers, the labels for one facing direction, and
 * one route's stop dialog. Much of the state involved is static (tabSpot.currentIconResId,
 * SpotARItem.isShowOne and dialog, the task executor, TransTest's setup), so the finally block
 * puts it back for other tests.
 */
package com.ralvivo.android.urlife.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.ralvivo.android.urlife.Phone;
import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.Trans.ItemOverlay;
import com.ralvivo.android.urlife.Trans.TransTest;
import com.ralvivo.android.urlife.Trans.tabTrans;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BusARTest {

	/** The AR button, the routes as labels and markers, a label's dialog of the route's stops. */
	@Test
	public void busAR() {
		// Saved so that the finally block can restore this static whatever the screens do to it.
		int iconResId = tabSpot.currentIconResId;
		RuntimeEnvironment.setQualifiers("+land"); // held up for AR: the dialog's list outgrows its room
		List<Runnable> held = new ArrayList<Runnable>();
		// Every AsyncTask submitted now goes into held instead of running, so busStops stays null
		// until the held tasks are released.
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the stops' request has not come back yet
		try {
			tabTrans t = TransTest.open(Phone.LAT, Phone.LNG);
			t.findViewById(R.id.ib_ar).performClick();
			// With busStops unset, the button shows the network toast and starts nothing.
			assertEquals(t.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(t).getNextStartedActivity());
			// Restores the default executor before the held tasks run, so tasks they start are not
			// held as well.
			ShadowPausedAsyncTask.reset();
			// Each held task runs on its own thread, and the wait polls until busStops is set.
			held.forEach(r -> new Thread(r).start());
			assertTrue(Phone.waitFor(() -> tabTrans.busStops != null, 20000));
			t.findViewById(R.id.ib_ar).performClick();
			Intent next = shadowOf(t).getNextStartedActivity();
			assertEquals(2, next.getIntExtra("fromWhere", 0));

			ActivityController<spotAR> c = Robolectric.buildActivity(spotAR.class, next).create();
			spotAR ar = c.get();
			// Robolectric offers no orientation sensor unless one is added. It is added after
			// create and before start and resume, so it exists once the activity is running.
			Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
			shadowOf((SensorManager) ar.getSystemService(Context.SENSOR_SERVICE)).addSensor(orientation);
			c.start().resume().visible();
			// The first overlay holds the markers. The loop starts at index 1, so the item at
			// index 0 is left out of the set.
			ItemOverlay markers = (ItemOverlay) ((MapView) ar.findViewById(R.id.gMapViewForSpotAR)).getOverlays().get(0);
			TreeSet<String> marked = new TreeSet<String>();
			for (int i = 1; i < markers.size(); i++) {
				marked.add(markers.getItem(i).getTitle() + "@" + markers.getItem(i).getSnippet());
			}
			// The TreeSet sorts the route@stop pairs, so the expected string does not depend on
			// marker order.
			assertEquals("[232線@大安路口, 232線@忠孝復興, 262線@忠孝復興, 262線@忠孝復興(復興), 280線@忠孝復興(復興), "
					+ "忠孝新幹線線@忠孝復興]", marked.toString());
			// The sensor event is only sent once the preparing view is gone.
			assertTrue(Phone.waitFor(() -> ar.findViewById(R.id.spotARItem_preparing).getVisibility() == View.GONE, 10000));

			// Tilted up and facing west-south-west, towards 忠孝復興 (bearing about 254 degrees).
			shadowOf((SensorManager) ar.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 164, 0, 60 })
							.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
			// Only SpotARItem children that are VISIBLE count as shown; other children and hidden
			// labels are skipped.
			ViewGroup labels = (ViewGroup) ar.findViewById(R.id.spot_ar);
			assertEquals(View.VISIBLE, labels.getVisibility());
			TreeSet<String> shown = new TreeSet<String>();
			SpotARItem route262 = null;
			for (int i = 0; i < labels.getChildCount(); i++) {
				View v = labels.getChildAt(i);
				if (v instanceof SpotARItem && v.getVisibility() == View.VISIBLE) {
					SpotARItem item = (SpotARItem) v;
					shown.add(item.txt_title + " " + item.txt_distance);
					// Keeps the 262線 label for the tap below; the ternary leaves an earlier match
					// in place.
					route262 = item.txt_title.equals("262線") ? item : route262;
				}
			}
			// Three routes show at 83M each, while 280線, which is marked on the map, has no
			// visible label in this direction.
			assertEquals("[232線 83M, 262線 83M, 忠孝新幹線線 83M]", shown.toString());

			long now = SystemClock.uptimeMillis();
			// A single down event at (5, 5) is what opens the route's dialog; no up event is sent.
			route262.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			// Waits up to 20 seconds for a dialog whose title is the stop followed by the route in
			// brackets.
			assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "忠孝復興(262線)".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ""), 20000));
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			String before = ((TextView) d.findViewById(R.id.spot_ar_bus_move_line1)).getText().toString();
			TextView at = (TextView) d.findViewById(R.id.spot_ar_bus_move_line2);
			String after = ((TextView) d.findViewById(R.id.spot_ar_bus_move_line3)).getText().toString();
			// The stops before this one end in "往" and the stops after it begin with it, so the
			// three texts read as one column with this stop on the middle line.
			assertEquals("市民大道口\n往\n忠孝復興(復興)\n往\n", before);
			assertTrue(at.getText().toString(), at.getText().toString().contains("忠孝復興"));
			assertEquals("往\n忠孝敦化\n往\n國父紀念館", after);
			// The phone draws the dialog's frames; its list is then scrolled so this stop shows.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			View frame = d.getWindow().getDecorView();
			// Drawing into a bitmap the size of the frame makes the dialog go through a draw pass
			// inside the test.
			frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888)));
			ScrollView sv = (ScrollView) d.findViewById(R.id.spot_ar_scrollview);
			// scrollY must be positive, meaning the list moved, and the stop's line must overlap
			// the visible band from scrollY to scrollY + height. The message prints these numbers
			// on failure.
			assertTrue(sv.getScrollY() + "+" + sv.getHeight() + " " + at.getTop() + "-" + at.getBottom(), sv.getScrollY() > 0
					&& at.getBottom() > sv.getScrollY() && at.getTop() < sv.getScrollY() + sv.getHeight());
			assertEquals(Color.BLACK, ((ColorDrawable) sv.getBackground()).getColor()); // the white and yellow lists read
			d.findViewById(R.id.spot_ar_finish).performClick(); // the leave button
			Phone.waitFor(() -> true, 0);
			// Leaving closes the dialog and leaves isShowOne true.
			assertTrue(!d.isShowing() && SpotARItem.isShowOne);
		} finally {
			// Runs even when an assertion fails, because the executor override and these statics
			// outlive the test.
			ShadowPausedAsyncTask.reset();
			tabSpot.currentIconResId = iconResId;
			SpotARItem.isShowOne = true;
			SpotARItem.dialog = null;
			TransTest.reset();
		}
	}
}
