/*
 * Checks PolylineCryptograph's encoder and decoders against fixed strings. Points are given as {x,
 * y} pairs, longitude first, while decode's text lists latitude first. The round trip is also
 * decoded again under a default locale that writes decimals with a comma. The second test covers
 * out-of-range points that add nothing to the encoding, the doubled backslash of the JS-escaped
 * form, and empty input.
 */
package com.ralvivo.android.urlife.Coordinatehandler;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolylineCryptographTest {

	/**
	 * Pairs consecutive values into points; an odd count fails when it reads v[i + 1] on the last
	 * pass.
	 */
	private static List<double[]> xy(double... v) {
		List<double[]> l = new ArrayList<double[]>();
		for (int i = 0; i < v.length; i += 2) {
			l.add(new double[] { v[i], v[i + 1] });
		}
		return l;
	}

	/**
	 * Arrays.toString prints each double exactly, so comparing these strings checks decoded values
	 * for equality, with no tolerance.
	 */
	private static String text(List<double[]> l) {
		StringBuilder b = new StringBuilder();
		for (double[] p : l) {
			b.append(Arrays.toString(p));
		}
		return b.toString();
	}

	@Test
	public void encodeDecodeRoundTrip() {
		PolylineCryptograph pc = new PolylineCryptograph();
		// {x, y}: the polyline format's well-known sample, then a last point 0.0001 degree on
		List<double[]> path = xy(-120.2, 38.5, -120.95, 40.7, -126.453, 43.252, -126.4529, 43.2521);
		String line = pc.encode(path);
		assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@SS", line);
		assertEquals("38.5,-120.2,40.7,-120.95,43.252,-126.453,43.2521,-126.4529", pc.decode(line));
		assertEquals(text(path), text(pc.decodeReturnList(line)));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a comma is its decimal separator
		try {
			assertEquals(text(path), text(new PolylineCryptograph().decodeReturnList(line)));
		} finally {
			// Restored in finally so that a failing assertion does not leave later tests running
			// in the German locale.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void pointsOutOfRangeAreSkippedAndBackslashesDoubled() {
		PolylineCryptograph pc = new PolylineCryptograph();
		// The extra points (180, 25), (121, 90) and (-180.5, 0) must leave the encoding unchanged,
		// so the last point is still encoded as a delta from the first.
		assertEquals(pc.encode(xy(121.5438, 25.0418, 121.5, 25.1)),
				pc.encode(xy(121.5438, 25.0418, 180, 25, 121, 90, -180.5, 0, 121.5, 25.1)));
		// y -0.000145 floors to -15 (1e-5 degrees), which encodes as '\'
		List<double[]> p = xy(0, -0.000145);
		assertEquals("\\?", pc.encode(p));
		assertEquals("\\\\?", pc.encodeResultWithJSObject(p));
		assertEquals("-0.00015,0", pc.decode("\\?"));
		assertEquals(0, pc.decodeReturnList("").size());
	}
}
