/*
 * A Robolectric test of calUploadPictureService's size limit and its progress notification.
 * start() writes sparse files of chosen sizes into the cache directory, adds a path that does not
 * exist, and hands the list to the service in the upload_picture extra. The test then moves the
 * main looper's clock forward with step() and reads the text of the notification's custom layout
 * and the app's broadcasts. The cases run in order on shared state: the notification manager and
 * the broadcast list carry over between starts, so lastBroadcast reads the newest intent, and
 * cancelAll clears the finished notice before the over-limit case.
 */
package com.ralvivo.android.urlife.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class calUploadPictureServiceTest {

	/**
	 * One mebibyte, 1,048,576 bytes. 50 * MB + 50 * MB is 104,857,600 bytes, which is not over the
	 * limit; adding 1 byte is.
	 */
	private static final long MB = 1024 * 1024;

	/** Starts the service with sparse files of the given sizes, plus a path that does not exist. */
	private static ServiceController<calUploadPictureService> start(long... sizes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < sizes.length; i++) {
			File f = new File(app.getCacheDir(), "picture" + i + ".jpg");
			try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
				// setLength gives the file that length without writing its bytes, so a 50 MB file
				// costs almost no disk space.
				r.setLength(sizes[i]);
			}
			list.add(f.getPath());
		}
		// The missing file always comes last in the list, and the cases show that it adds nothing
		// to the total.
		list.add(new File(app.getCacheDir(), "gone.jpg").getPath());
		Intent i = new Intent(app, calUploadPictureService.class).putStringArrayListExtra("upload_picture", list);
		// startCommand(0, 1) passes no flags and start id 1, so the service gets the list in the
		// same call.
		return Robolectric.buildService(calUploadPictureService.class, i).create().startCommand(0, 1);
	}

	private static void step(long millis) {
		// Runs every main-looper task due within millis of virtual time, so the service's timed
		// updates fire without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String describe(Application app, NotificationManager nm) {
		// The notification's RemoteViews are inflated against the app, so the test reads the text
		// the user would see.
		View v = shadowOf(nm).getNotification(R.layout.upload_file).contentView.apply(app, null);
		return ((TextView) v.findViewById(R.id.upload_describe)).getText().toString();
	}

	private static String lastBroadcast(Application app) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Reads only the newest broadcast. It throws on an empty list, so callers make the service
		// send one first.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void overHundredMegabytesBroadcastsAndStopsElseNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// 50 + 50 MB (and a missing file, which counts 0) is not over the limit: the notification shows
		ServiceController<calUploadPictureService> c = start(50 * MB, 50 * MB);
		Notification n = shadowOf(nm).getNotification(R.layout.upload_file);
		assertEquals(app.getString(R.string.start_upload_file), n.tickerText);
		assertEquals(17302170, n.icon);
		assertEquals(app.getString(R.string.upload_file_progress) + "0%", describe(app, nm));
		assertTrue(n.contentView.apply(app, null).findViewById(R.id.upload_progressbar) != null);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		// each duration (3000 ms) advances it one percent and sends UPLOAD_UNFINISH
		step(3000);
		assertEquals(app.getString(R.string.upload_file_progress) + "1%", describe(app, nm));
		assertEquals(calUploadPictureService.UPLOAD_UNFINISH, lastBroadcast(app));
		assertFalse(shadowOf(c.get()).isStoppedBySelf());

		// destroyed before 100% it shows the cancelled notice and sends UPLOAD_FINISH
		c.destroy();
		assertEquals(app.getString(R.string.ready_to_cancel_upload_file), shadowOf(nm).getNotification(R.layout.upload_file).tickerText);
		assertEquals(calUploadPictureService.UPLOAD_FINISH, lastBroadcast(app));

		// at 100% it shows the finished notice and stops itself; destroying it keeps that notice
		c = start(50 * MB);
		// 100 steps of 3000 ms each take the progress from 0% to 100%.
		step(100 * 3000);
		assertEquals(app.getString(R.string.upload_file_progress) + "100%", describe(app, nm));
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		c.destroy();
		assertEquals(app.getString(R.string.finish_upload_file), shadowOf(nm).getNotification(R.layout.upload_file).tickerText);
		assertEquals(calUploadPictureService.UPLOAD_FINISH, lastBroadcast(app));
		// Clears the finished notice, so the null check at the end shows that the over-limit start
		// posted nothing.
		nm.cancelAll();

		// one byte more is over: OVER_AMOUNTS goes out, the service stops and shows nothing
		calUploadPictureService s = start(50 * MB, 50 * MB + 1).get();
		assertEquals(calUploadPictureService.OVER_AMOUNTS, lastBroadcast(app));
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertNull(shadowOf(nm).getNotification(R.layout.upload_file));
	}
}
