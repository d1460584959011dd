/*
 * Converts lists of coordinate pairs to and from polyline text. Each value is scaled by 1e5 to an
 * integer, stored as its difference from the previous point, and written as 5-bit chunks shifted
 * into printable characters. encode and decodeReturnList use pairs in {longitude, latitude} order.
 * The encoded text and decode's comma string put latitude first. Both directions keep a running
 * total, so a string decodes correctly only from its first character.
 */
package com.ralvivo.android.urlife.Coordinatehandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class PolylineCryptograph {
	/**
	 * At most five decimals, matching the 1e5 scaling; trailing zeros are dropped. A point is the
	 * decimal separator whatever the device's locale, as decodeReturnList parses it.
	 */
	DecimalFormat df = new DecimalFormat("####.#####", DecimalFormatSymbols.getInstance(Locale.US));
	/**
	 * Points outside the open ranges tested by check are dropped without moving the running
	 * previous point, so the next kept point is a difference from the last kept one. floor rounds
	 * toward minus infinity: 121.5654321 gives 12156543, and -0.000001 gives -1.
	 */
	public String encode(List<double[]> xyArray) {
		StringBuilder encode = new StringBuilder();
		int plat = 0;
		int plng = 0;

		for (int i = 0; i < xyArray.size(); i++) {
			double[] xy = xyArray.get(i);
			if (check(xy)) {
				int[] xy5 = { (int) Math.floor((xy[0]) * 1e5),
						(int) Math.floor((xy[1]) * 1e5) };
				int dlat = xy5[1] - plat;
				int dlng = xy5[0] - plng;
				plat = xy5[1];
				plng = xy5[0];
				encode.append(new StringBuilder()
						.append(encodeSignedNumber(dlat))
						.append(encodeSignedNumber(dlng)).toString());
			}
		}
		return encode.toString();
	}
	
	/**
	 * The encoding can itself contain '\' (92 is 29 + 63), and every backslash is doubled so the
	 * text survives one pass of backslash unescaping.
	 */
	public String encodeResultWithJSObject(List<double[]> xyArray){
		String orgin = encode(xyArray);
		return StringUtils.replace(orgin, "\\", "\\\\");
	}

	boolean check(double[] xy){
		return xy[0]>-180.0&&xy[0]<180.0&&xy[1]>-90&&xy[1]<90;
	}
	String substringNum(double num){
		return df.format(num);
	}
	// Shift left one bit and invert negatives so the sign ends up in the lowest bit
	private String encodeSignedNumber(int num) {
		int sgn_num = num << 1;
		if (num < 0) {
			// For -1, the shift gives -2 and ~(-2) is 1, which encodes as '@'; +1 becomes 2, which
			// encodes as 'A'.
			sgn_num = ~(sgn_num);
		}
		return encodeNumber(sgn_num);
	}

	/**
	 * Writes the low 5 bits first. Every chunk but the last has 0x20 set to show that more follow,
	 * and 63 is added to reach printable ASCII. For 40, the first chunk is (0x20 | 8) + 63 = 103
	 * 'g', then 1 + 63 = 64 '@', giving "g@".
	 */
	String encodeNumber(int num) {
		StringBuilder encodeString = new StringBuilder();
		while (num >= 0x20) {
			int nextValue = (0x20 | (num & 0x1f)) + 63;
			encodeString.append((char) (nextValue));
			num >>= 5;
		}
		num += 63;
		encodeString.append((char) (num));
		return encodeString.toString();
	}

	/**
	 * Any exception in decode, including running out of characters mid-number or empty input,
	 * leaves ss empty and yields an empty list. Values arrive as lat,lng and are swapped back to
	 * {lng, lat}.
	 */
	public List<double[]> decodeReturnList(String encodeLine) {
		String ss = "";
		try {
			ss = decode(encodeLine);
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<double[]> re = new ArrayList<double[]>();
		if (ss != null && ss.length() != 0) {
			String[] res = ss.split(",");
			for (int i = 0; i < res.length; i++) {
				double[] aRow = { Double.parseDouble(res[i + 1]),
						Double.parseDouble(res[i]) };
				re.add(aRow);
				i++;
			}
		}
		return re;
	}
	/**
	 * Mirrors encode. Each number reads chunks until one is below 0x20, and an odd result is
	 * negative, undone by ~(result >> 1). The final substring drops the trailing comma; on empty
	 * input it throws.
	 */
	public String decode(String encodedLine) {
		int index = 0;
		int len = encodedLine.length();
		double lat = 0;
		double lng = 0;
		StringBuilder decodeStringDouble = new StringBuilder();
		while (index < len) {
			int shift = 0;
			int result = 0;

			int b;

			while (true) {
				b = encodedLine.charAt(index++) - 63;
				result = result | ((b & 0x1f) << shift);
				shift += 5;
				if (b < 0x20)
					break;
			}
			double dlat;
			if ((result & 1) != 0) {
				dlat = ~(result >> 1);
			} else {
				dlat = (result >> 1);
			}
			lat = lat + dlat;

			shift = 0;
			result = 0;

			while (true) {
				b = encodedLine.charAt(index++) - 63;
				result = result | ((b & 0x1f) << shift);
				shift += 5;
				if (b < 0x20)
					break;
			}
			double dlng;
			if ((result & 1) != 0) {
				dlng = ~(result >> 1);
			} else {
				dlng = (result >> 1);
			}

			lng = lng + dlng;

			double elat = lat * 1e-5;
			double elng = lng * 1e-5;
			String slat = df.format(elat);
			String slng = df.format(elng);
			decodeStringDouble.append(slat).append(",").append(slng).append(",");
		}
		return decodeStringDouble.substring(0, decodeStringDouble.length() - 1)
				.toString();
	}
}
