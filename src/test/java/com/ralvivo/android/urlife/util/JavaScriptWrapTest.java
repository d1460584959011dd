/*
 * Exercises JavaScriptWrap and CustomBitmap under Robolectric. The balloons made for spots, bus
 * stops and the user's own place are checked against the JavaScript call the wrap loads into the
 * WebView. The tests also check the dial intents from callOut and the sizes and files of the other
 * icons. Static data in tabSpot and tabTrans feeds the wrap and is cleared after each test. The
 * wrap gets a main-looper Handler, so the checks idle that looper before reading its results.
 */
package com.ralvivo.android.urlife.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.ralvivo.android.urlife.Trans.BSInfo;
import com.ralvivo.android.urlife.Trans.Routes;
import com.ralvivo.android.urlife.Trans.tabTrans;
import com.ralvivo.android.urlife.spot.SpotAsyncTask;
import com.ralvivo.android.urlife.spot.tabSpot;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptWrapTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder named by CustomBitmap.tempFile under the app's files directory holds the
	 * temporary balloons; the last test expects it to be empty after a new wrap is built.
	 */
	private final File temp = new File(app.getFilesDir(), CustomBitmap.tempFile);
	/**
	 * The shadow of this WebView records the last URL loaded into it, which is how balloon() reads
	 * the JavaScript call.
	 */
	private final WebView map = new WebView(app);
	private final JavaScriptWrap wrap = new JavaScriptWrap(new Handler(Looper.getMainLooper()), app, map);

	/**
	 * These static fields are shared by every test, so leaving them set would carry one test's
	 * spot or stop into the next.
	 */
	@After
	public void reset() {
		tabSpot.sat = null;
		tabTrans.busStops = null;
	}

	/** Checks the JavaScript call names text's two balloon PNGs and their size; returns the height. */
	private int balloon(String call, String text) {
		// Runs the queued main-looper work so the wrap's loadUrl has happened before the URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		String released = new File(temp, text + "_released.png").getPath();
		String pressed = new File(temp, text + "_pressed.png").getPath();
		// The URL must be the call prefix, then the two quoted PNG paths, then width,height; store
		// calls end with ",0);" and the others with ")". For example, "...,'x_pressed.png',60,41)"
		// gives group 1 = 60 and group 2 = 41.
		Matcher m = Pattern.compile(Pattern.quote("javascript:" + call + "'" + released + "','" + pressed + "',")
				+ "(\\d+),(\\d+)" + Pattern.quote(call.startsWith("showStore") ? ",0);" : ")"))
				.matcher(shadowOf(map).getLastLoadedUrl());
		assertTrue(shadowOf(map).getLastLoadedUrl(), m.matches());
		for (String png : new String[] { released, pressed }) {
			Bitmap b = BitmapFactory.decodeFile(png);
			// Each PNG must decode to exactly the width and height passed to JavaScript.
			assertEquals(m.group(1) + "x" + m.group(2), b.getWidth() + "x" + b.getHeight());
		}
		return Integer.parseInt(m.group(2));
	}

	@Test
	public void spotAndStopBalloonsLoadTheirDialogsAndCallOutDials() {
		HashMap<String, String> spot = new HashMap<String, String>();
		spot.put("ItemTitle", "忠孝牛肉麵");
		spot.put("ItemTextAddress", "臺北市大安區忠孝東路四段50號");
		spot.put("ItemDistance", "145km");
		spot.put("ItemTelephone", "02-2711-0001");
		tabSpot.sat = new SpotAsyncTask(app, (android.view.Window) null);
		tabSpot.sat.grandsonData.add(spot);
		BSInfo stop = new BSInfo();
		stop.setName("忠孝復興");
		// Two routes give the stop balloon a name line plus one line per route.
		for (String na : new String[] { "232", "262" }) {
			Routes r = new Routes();
			r.setNa(na);
			stop.getRoutes().add(r);
		}
		tabTrans.busStops = new ArrayList<BSInfo>();
		tabTrans.busStops.add(stop);

		// Index 0 selects the first grandsonData row, whose four fields are joined with ';' into
		// four lines: 16 * 4 + 25 = 89 pixels high.
		wrap.makeStoreMessageIcon(0, "25.0415", "121.5452");
		// lines of 16 px, 5 px padding above and below, a 15 px tail
		assertEquals(16 * 4 + 25, balloon("showStoreDialog(25.0415,121.5452,",
				"忠孝牛肉麵;臺北市大安區忠孝東路四段50號;145km;02-2711-0001"));
		// Stop 0 gives its name line and one line per route, three lines in all: 16 * 3 + 25 = 73.
		wrap.makeMessageIcon(0, "25.0416", "121.543");
		assertEquals(16 * 3 + 25, balloon("showHereDialog(25.0416,121.543,", "忠孝復興站 ;232公車;262公車"));

		// callOut(0) dials the telephone field of spot row 0, as an ACTION_DIAL intent with a tel:
		// URI.
		wrap.callOut(0);
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02-2711-0001", dial.getDataString());
	}

	/** The line widest in pixels sets the width, though another has more characters. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aMultiLineBalloonIsAsWideAsItsWidestLine() {
		// Native graphics mode is used so that text widths are actually measured; width is at
		// index 2 of each result array and height at index 3.
		String[] lines = new String[4], wide = new String[4];
		// The eight narrow 'i' glyphs outnumber the four Hangul characters, yet the balloon must
		// match the width of the one-line Hangul balloon.
		CustomBitmap.makeMultiLineBalloon(app, "iiiiiiii;가나다라", "lines", lines);
		CustomBitmap.makeBalloon(app, "가나다라", "wide", wide);
		assertEquals(wide[2], lines[2]);
	}

	@Test
	public void hereBalloonOtherIconsAndClearingTheTemporaryOnes() {
		// index below 0: the user's own place, one line; callOut does nothing
		wrap.makeMessageIcon(-1, "25.0418", "121.5438");
		// A single line gives 16 + 25 = 41 pixels.
		assertEquals(16 + 25, balloon("showHereDialog(25.0418,121.5438,", "您所在的位置"));
		wrap.callOut(-1);
		shadowOf(Looper.getMainLooper()).idle();
		// A null result means no activity was started.
		assertNull(shadowOf(app).getNextStartedActivity());

		// a leading ';' does not split the text, yet every piece adds a line
		String[] lead = new String[4], hint = new String[4], dialog = new String[4];
		// ";a;b" gives three pieces, the first empty, so the height is 16 * 3 + 25 = 73.
		CustomBitmap.makeMultiLineBalloon(app, ";a;b", "lead", lead);
		assertEquals(16 * 3 + 25 + "", lead[3]);
		CustomBitmap.makeHint(app, "提示", "hint", hint);
		CustomBitmap.makeBalloon(app, "對話", "dialog", dialog);
		// A one-line hint and a one-line balloon are both 41 pixels high, like the other one-line
		// balloons.
		assertEquals("41", hint[3]);
		assertEquals("41", dialog[3]);
		// Each icon array receives the path, width and height.
		String[][] icons = { new String[3], new String[3], new String[3] };
		CustomBitmap.makeIntersectionIcon(app, icons[0]);
		CustomBitmap.makeStartIcon(app, icons[1]);
		CustomBitmap.makeEndIcon(app, icons[2]);
		// The icons are written directly under the files directory, not in the temporary folder,
		// which is why they survive the clearing below.
		String[] names = { "navi_intersection.png", "navi_start.png", "navi_end.png" }, sizes = { "16x16", "24x48", "24x48" };
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(new String[] { new File(app.getFilesDir(), names[i]).getPath(), sizes[i] },
					new String[] { icons[i][0], icons[i][1] + "x" + icons[i][2] });
			Bitmap b = BitmapFactory.decodeFile(icons[i][0]);
			assertEquals(sizes[i], b.getWidth() + "x" + b.getHeight());
		}

		// each new JavaScriptWrap clears the temporary balloons only
		new JavaScriptWrap(new Handler(Looper.getMainLooper()), app, map);
		assertEquals(0, temp.listFiles().length);
		assertFalse(new File(dialog[0]).exists());
		for (String kept : new String[] { hint[0], hint[1], icons[0][0], icons[1][0], icons[2][0] }) {
			assertTrue(kept, new File(kept).exists());
		}
	}
}
