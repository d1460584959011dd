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
import android.view.View;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class calUploadPictureServiceTest {

	private static final long MB = 1024 * 1024;

	/** Starts the service with sparse files of the given sizes, plus a path that does not exist. */
	private static ServiceController<calUploadPictureService> start(long... sizes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < sizes.length; i++) {
			File f = new File(app.getCacheDir(), "picture" + i + ".jpg");
			try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
				r.setLength(sizes[i]);
			}
			list.add(f.getPath());
		}
		list.add(new File(app.getCacheDir(), "gone.jpg").getPath());
		Intent i = new Intent(app, calUploadPictureService.class).putStringArrayListExtra("upload_picture", list);
		return Robolectric.buildService(calUploadPictureService.class, i).create().startCommand(0, 1);
	}

	@Test
	public void overHundredMegabytesBroadcastsAndStopsElseNotifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// 50 + 50 MB (and a missing file, which counts 0) is not over the limit: the notification shows
		calUploadPictureService s = start(50 * MB, 50 * MB).get();
		Notification n = shadowOf(nm).getNotification(R.layout.upload_file);
		assertEquals(app.getString(R.string.start_upload_file), n.tickerText);
		assertEquals(17302170, n.icon);
		View v = n.contentView.apply(app, null);
		assertEquals(app.getString(R.string.upload_file_progress) + "0%",
				((TextView) v.findViewById(R.id.upload_describe)).getText().toString());
		assertTrue(v.findViewById(R.id.upload_progressbar) != null);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertFalse(shadowOf(s).isStoppedBySelf());
		nm.cancelAll();

		// one byte more is over: OVER_AMOUNTS goes out, the service stops and shows nothing
		s = start(50 * MB, 50 * MB + 1).get();
		assertEquals(calUploadPictureService.OVER_AMOUNTS, shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertNull(shadowOf(nm).getNotification(R.layout.upload_file));
	}
}
