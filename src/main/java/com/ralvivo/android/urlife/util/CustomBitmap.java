/*
 * Draws small marker images with Android Canvas and saves each one as a PNG under the app's
 * private files directory. The saved path and pixel size go back to the caller through a String
 * array that the caller supplies. Three methods draw a text speech balloon twice on one bitmap:
 * first white as the released image, then tinted yellow as the pressed image, each written to its
 * own file. The other three draw fixed-size route icons, write them under fixed names and also
 * return the bitmap. Balloons go to the tempFile directory, which clearBitmapTmpDirectory empties,
 * or to fixFile for hints, which it leaves alone.
 */
package com.ralvivo.android.urlife.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomBitmap {

	/**
	 * Log tag for the multi-line text dump and for clearBitmapTmpDirectory's delete messages.
	 */
	public static final String TAG = "CustomBitmap_delete";
	/**
	 * Name of a subdirectory of getFilesDir(), not of a single file; it holds the balloon PNGs
	 * that clearBitmapTmpDirectory deletes.
	 */
	public static final String tempFile = "tempBitmap";
	/**
	 * Subdirectory of getFilesDir() that only makeHint writes into.
	 */
	public static final String fixFile = "fixBitmap";
	/**
	 * Suffixes appended to the caller's FileName to tell the two balloon states apart, e.g.
	 * FileName "a" gives a_pressed.png and a_released.png.
	 */
	public static final String _pressed = "_pressed";
	public static final String _released = "_released";
	
	/**
	 * Renders strText as a one-line balloon and writes two PNGs. ImageData needs at least four
	 * slots: [0] released path, [1] pressed path, [2] bitmap width, [3] bitmap height. Slots 0 and
	 * 1 are filled before any drawing, so they hold paths even if writing fails. Slots 2 and 3 are
	 * filled only after the released image is compressed. An IOException is printed and not
	 * rethrown.
	 */
	public static void makeBalloon(Context context, String strText, String FileName, String[] ImageData) {
		int textSize, padding;

		textSize = 16;
		padding = 5;

		Paint paintText;
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextSize(textSize);

		// Width is the measured text plus padding on both sides; height is one text line plus
		// padding, 16 + 2*5 = 26.
		float rect_width = padding * 2 + paintText.measureText(strText);
		int rect_height = padding * 2 + textSize;

		//텍스트를 의미하는 rect
		Path rect = new Path();
		// The path starts at the origin and runs round the box. At the bottom edge it dips into a
		// tail 10 px wide and 15 px deep, centred horizontally, before closing up the left side.
		rect.lineTo(rect_width, 0);
		rect.lineTo(rect_width, rect_height);
		rect.lineTo( (rect_width / 2) + 5, rect_height);
		rect.lineTo(rect_width / 2, rect_height + 15);
		rect.lineTo( (rect_width / 2) - 5, rect_height);
		rect.lineTo(0, rect_height);
		rect.close();

		String tempPath = context.getFilesDir().getPath()
				+ File.separator + tempFile;
		File tempfilePath = new File(tempPath);
		// mkdir creates only the last level; getFilesDir() already exists, so one level is enough.
		if (tempfilePath.exists() == false) {
			tempfilePath.mkdir();
		}
		// FileOutputStream truncates an existing file, so a second call with the same FileName
		// replaces the earlier images.
		File fileCacheItem = new File(tempPath + File.separator + FileName + _released + ".png");
		File fileCacheItemPressed = new File(tempPath + File.separator + FileName + _pressed + ".png");

		//해당 말풍선이 만들어진 위치 및 파일 이름
		ImageData[0] = fileCacheItem.getPath();
		ImageData[1] = fileCacheItemPressed.getPath();
		
		// The extra 15 rows hold the tail below the box. The float width is truncated to whole
		// pixels, e.g. 50.6 becomes 50. ARGB_4444 keeps an alpha channel, so the corners around
		// the tail stay transparent.
		Bitmap b = Bitmap.createBitmap((int) rect_width,
				rect_height + 15, Bitmap.Config.ARGB_4444);
		Canvas mCanvas = new Canvas(b);

		//투명하게 한다.
		mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

		//Path rect를 그린다.
		try {
			// Fill first, then stroke, so the 2 px black outline sits on top of the white body.
			paintText.setStyle(Style.FILL);
			paintText.setColor(Color.WHITE);
			mCanvas.drawPath(rect, paintText);

			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			paintText.setColor(Color.BLACK);
			mCanvas.drawPath(rect, paintText);

			//Rect 텍스트를 그린다.
			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.FILL);
			paintText.setStrokeWidth(padding);
			// The baseline y is padding / 2 + textSize = 2 + 16 = 18 with integer division, which
			// leaves room above the text for ascenders.
			mCanvas.drawText(strText, padding,
					padding / 2 + textSize, paintText);

			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// PNG is lossless, so the quality value 85 has no effect here.
			b.compress(CompressFormat.PNG, 85, bos);
			ImageData[2] = b.getWidth() + "";
			ImageData[3] = b.getHeight() + "";
			bos.flush();
			bos.close();
			
			int alpha = 255 / 5; // 20 % 알파
			int RG = 255; // 배경 색상 - 노란색
			// This gives 0x33FFFF00: alpha 51 (about 20%), red and green at full, blue zero, i.e.
			// translucent yellow.
			int color = ( alpha << 24 | RG << 16 | RG << 8);

			paintText.setStyle(Style.FILL);
			paintText.setColor(color); // 문자열 백그라운드 색상을 노란색으로
			// The bitmap is not cleared, so this translucent fill lands over the white body
			// already drawn and gives a pale yellow pressed image. The outline and text are
			// redrawn because the fill partly covers them.
			mCanvas.drawPath(rect, paintText);


			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			paintText.setColor(Color.BLACK);
			mCanvas.drawPath(rect, paintText);

			//Rect 텍스트를 그린다.
			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.FILL);
			paintText.setStrokeWidth(padding);
			mCanvas.drawText(strText, padding,
					padding / 2 + textSize, paintText);


			FileOutputStream fos2 = new FileOutputStream(fileCacheItemPressed);
			BufferedOutputStream bos2 = new BufferedOutputStream(fos2);
			// Compresses the same bitmap again, which now holds the pressed look.
			b.compress(CompressFormat.PNG, 85, bos2);
			bos2.flush();
			bos2.close();
			// Frees the bitmap's pixels here, because this method returns nothing; the icon
			// methods instead return their bitmaps.
			b.recycle();

		} catch (IOException e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Works like makeBalloon, but strText may hold lines separated by ';', each drawn on its own
	 * row. The box is as wide as the widest line and one text height tall per piece. ImageData
	 * uses the same four slots as makeBalloon.
	 */
	public static void makeMultiLineBalloon(Context context, String strText, String FileName, String[] ImageData){
		int textSize, padding;

		textSize = 16;
		padding = 5;

		Paint paintText;
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG); //Path를 그리기 위해 만든다.

		// String.split drops trailing empty pieces, so "a;b;" yields two lines; text with no ';'
		// yields one piece.
		String[] str = strText.split(";");
		Log.i("CustomBitmap.length",""+str.length);
		boolean multiPlus = false;
		// Only a ';' found after the first character switches on the per-line drawing below.
		if(strText.indexOf(";")>0){
			multiPlus = true;
		}
		
		String multiText = "";
		if(multiPlus){
			for(int i = 0 ; i<str.length ; i++){
				// The widest line is picked by measured pixel width; on a tie the first piece wins.
				if(paintText.measureText(str[i])> paintText.measureText(multiText)){
					multiText = str[i];
				}
			}
		}
		
		
		paintText.setTextSize(textSize);
		
		int Height;
		

		String tempPath = context.getFilesDir().getPath()
				+ File.separator + tempFile;
		File tempfilePath = new File(tempPath);
		if (tempfilePath.exists() == false) {
			tempfilePath.mkdir();
		}
		File fileCacheItem = new File(tempPath + File.separator + FileName + _released + ".png");
		File fileCacheItemPressed = new File(tempPath + File.separator + FileName + _pressed + ".png");
	
		
		ImageData[0] = fileCacheItem.getPath();
		ImageData[1] = fileCacheItemPressed.getPath();
		
		// Single-line text is measured whole; multi-line text uses the widest piece chosen above.
		float rect_width = padding * 2 + paintText.measureText((multiPlus)?multiText:strText);
		
		// For example, three pieces give 16 * 3 = 48, so rect_height is 58 and the bitmap is 73 px
		// tall.
		Height = textSize * str.length;
		
		
		int rect_height = padding * 2 + Height;

		Path rect = new Path();
		rect.lineTo(rect_width, 0);
		rect.lineTo(rect_width, rect_height);
		rect.lineTo( (rect_width / 2) + 5, rect_height);
		rect.lineTo(rect_width / 2, rect_height + 15);
		rect.lineTo( (rect_width / 2) - 5, rect_height);
		rect.lineTo(0, rect_height);
		rect.close();
		
		Bitmap b = Bitmap.createBitmap((int) rect_width,
				rect_height + 15, Bitmap.Config.ARGB_4444);
		Canvas mCanvas = new Canvas(b);
		
		
		mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		
		try {
			paintText.setStyle(Style.FILL);
			paintText.setColor(Color.WHITE);
			mCanvas.drawPath(rect, paintText);
			
			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			paintText.setColor(Color.BLACK);
			mCanvas.drawPath(rect, paintText);
			//Rect 텍스트를 그린다.
			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.FILL);
			paintText.setStrokeWidth(padding);
			if(multiPlus){
				for(int i = 0 ; i<str.length ; i++){
					// Row i gets baseline (i + 1) * textSize + 2, e.g. 18, 34 and 50 for three
					// lines.
					mCanvas.drawText(str[i], padding,
							(i+1)*textSize + padding / 2, paintText);
				}
			}else{
				mCanvas.drawText(strText, padding,
						padding / 2 + textSize, paintText);
			}
			
			
			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			b.compress(CompressFormat.PNG, 85, bos);
			ImageData[2] = b.getWidth() + "";
			ImageData[3] = b.getHeight() + "";
			bos.flush();
			bos.close();
			
			int alpha = 255 / 5; // 20 % 알파
			int RG = 255; // 배경 색상 - 노란색
			int color = ( alpha << 24 | RG << 16 | RG << 8);
			
			//점거 이미지의 배경을 만든다.
			paintText.setStyle(Style.FILL);
			paintText.setColor(color); // 문자열 백그라운드 색상을 노란색으로
			// As in makeBalloon, the translucent yellow goes over the white body still on the
			// bitmap.
			mCanvas.drawPath(rect, paintText);
			
			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			paintText.setColor(Color.BLACK);
			mCanvas.drawPath(rect, paintText);
			//Rect 텍스트를 그린다.
			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.FILL);
			paintText.setStrokeWidth(padding);
			if(multiPlus){
				for(int i = 0 ; i<str.length ; i++){
					mCanvas.drawText(str[i], padding,
							(i+1)*textSize + padding / 2, paintText);
					// Each line is logged under TAG as it is drawn on the pressed image.
					Log.i(TAG,str[i]);
				}
			}else{
				mCanvas.drawText(strText, padding,
						padding / 2 + textSize, paintText);
			}
			
			
			FileOutputStream fos2 = new FileOutputStream(fileCacheItemPressed);
			BufferedOutputStream bos2 = new BufferedOutputStream(fos2);
			b.compress(CompressFormat.PNG, 85, bos2);
			bos2.flush();
			bos2.close();
			b.recycle();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Same balloon as makeBalloon, but saved under fixFile. clearBitmapTmpDirectory never empties that
	 * directory, so these files survive a clear.
	 */
	public static void makeHint(Context context, String strText, String FileName, String[] ImageData) {
		int textSize, padding;

		textSize = 16;
		padding = 5;

		Paint paintText;
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setTextSize(textSize);

		float rect_width = padding * 2 + paintText.measureText(strText);
		int rect_height = padding * 2 + textSize;

		//텍스트를 의미하는 rect
		Path rect = new Path();
		rect.lineTo(rect_width, 0);
		rect.lineTo(rect_width, rect_height);
		rect.lineTo( (rect_width / 2) + 5, rect_height);
		rect.lineTo(rect_width / 2, rect_height + 15);
		rect.lineTo( (rect_width / 2) - 5, rect_height);
		rect.lineTo(0, rect_height);
		rect.close();


		String tempPath = context.getFilesDir().getPath()
				+ File.separator + fixFile;
		File tempfilePath = new File(tempPath);
		if (tempfilePath.exists() == false) {
			tempfilePath.mkdir();
		}
		// The same FileName passed to makeBalloon and to makeHint lands in different directories,
		// so the two do not overwrite each other.
		File fileCacheItem = new File(tempPath + File.separator + FileName + _released + ".png");
		File fileCacheItemPressed = new File(tempPath + File.separator + FileName + _pressed + ".png");

		//해당 말풍선이 만들어진 위치 및 파일 이름
		ImageData[0] = fileCacheItem.getPath();
		ImageData[1] = fileCacheItemPressed.getPath();
		
		Bitmap b = Bitmap.createBitmap((int) rect_width,
				rect_height + 15, Bitmap.Config.ARGB_4444);
		Canvas mCanvas = new Canvas(b);

		//투명하게 한다.
		mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

		//Path rect를 그린다.
		try {
			paintText.setStyle(Style.FILL);
			paintText.setColor(Color.WHITE);
			mCanvas.drawPath(rect, paintText);

			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			paintText.setColor(Color.BLACK);
			mCanvas.drawPath(rect, paintText);

			//Rect 텍스트를 그린다.
			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.FILL);
			paintText.setStrokeWidth(padding);
			mCanvas.drawText(strText, padding,
					padding / 2 + textSize, paintText);

			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			b.compress(CompressFormat.PNG, 85, bos);
			ImageData[2] = b.getWidth() + "";
			ImageData[3] = b.getHeight() + "";
			bos.flush();
			bos.close();
			
			int alpha = 255 / 5; // 20 % 알파
			int RG = 255; // 배경 색상 - 노란색
			int color = ( alpha << 24 | RG << 16 | RG << 8);

			paintText.setStyle(Style.FILL);
			paintText.setColor(color); // 문자열 백그라운드 색상을 노란색으로
			mCanvas.drawPath(rect, paintText);


			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			paintText.setColor(Color.BLACK);
			mCanvas.drawPath(rect, paintText);

			//Rect 텍스트를 그린다.
			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.FILL);
			paintText.setStrokeWidth(padding);
			mCanvas.drawText(strText, padding,
					padding / 2 + textSize, paintText);


			FileOutputStream fos2 = new FileOutputStream(fileCacheItemPressed);
			BufferedOutputStream bos2 = new BufferedOutputStream(fos2);
			b.compress(CompressFormat.PNG, 85, bos2);
			bos2.flush();
			bos2.close();
			b.recycle();

		} catch (IOException e) {
			e.printStackTrace();
		}


	}
	/**
	 * Draws a 16x16 round marker with a yellow diamond and a white crosshair, writes it to
	 * navi_intersection.png and returns the bitmap without recycling it. imageData needs three
	 * slots: [0] path, [1] width, [2] height. All three are set only if the write succeeds, and
	 * each call overwrites the same file.
	 */
	public static Bitmap makeIntersectionIcon(Context context, String[] imageData) {

		int width, height;
		int circleStrokeSize = 2;
		int diamondInset = 1;
		width = 16;
		height = 16;

		Bitmap b = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Paint paintText;
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

		Path diamond;
		diamond = new Path();
		// The diamond's points sit 1 px inside each edge: (8,1), (1,8), (8,15) and (15,8).
		diamond.moveTo(width / 2, diamondInset);
		diamond.lineTo(diamondInset, height / 2);
		diamond.lineTo(width / 2, height - diamondInset);
		diamond.lineTo(width - diamondInset, height / 2);
		diamond.close();

		// The circle bounds are inset by the stroke width, to 2..14 on both axes, so the 2 px
		// outline stays inside the bitmap.
		Rect rect = new Rect(circleStrokeSize, circleStrokeSize,
				width - circleStrokeSize, height - circleStrokeSize);
		RectF oval = new RectF(rect);

		Canvas mCanvas = new Canvas(b);
		mCanvas.drawColor(Color.TRANSPARENT);

		paintText.setStyle(Style.FILL);
		paintText.setColor(Color.WHITE);
		mCanvas.drawOval(oval, paintText);

		paintText.setStyle(Style.STROKE);
		paintText.setColor(Color.BLACK);
		paintText.setStrokeWidth(circleStrokeSize);
		mCanvas.drawOval(oval, paintText);

		paintText.setStyle(Style.FILL);
		paintText.setColor(Color.YELLOW);
		mCanvas.drawPath(diamond, paintText);

		paintText.setStyle(Style.STROKE);
		paintText.setColor(Color.WHITE);
		// Drawn last, these lines cross the whole bitmap through the centre (8,8), over both the
		// diamond and the circle.
		mCanvas.drawLine(0, height/2, width, height/2, paintText);
		mCanvas.drawLine(width/2, 0, width/2, height, paintText);

		try {
			File fileCacheItem = new File(context.getFilesDir().getPath() + File.separator + "navi_intersection.png");
			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			b.compress(CompressFormat.PNG, 85, bos);
			bos.flush();
			bos.close();
			imageData[0] = fileCacheItem.getPath();
			imageData[1] = b.getWidth() + "";
			imageData[2] = b.getHeight() + "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Draws a 24x48 pin with a small circle at the top, a downward triangle and a ringed ellipse
	 * at the base. It writes navi_start.png and returns the bitmap. The imageData slots are the
	 * same as in makeIntersectionIcon.
	 */
	public static Bitmap makeStartIcon(Context context, String[] imageData) {

		int width, height, balloonStrokeSize;
		width = 24;
		height = 48;
		balloonStrokeSize = 4;
		int circleStrokeSize = 2;

		Bitmap b = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);

		Paint paintText;
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

		Canvas mCanvas = new Canvas(b);

		mCanvas.drawColor(Color.TRANSPARENT);

		// The top circle spans x 6..18 and y 2..14.
		RectF oval = new RectF(width / 2 - 6, 2, width / 2 + 6, 14);


		paintText.setColor(Color.WHITE);
		paintText.setStyle(Style.FILL);
		mCanvas.drawOval(oval, paintText);

		paintText.setColor(Color.BLACK);
		paintText.setStyle(Style.STROKE);
		mCanvas.drawOval(oval, paintText);

		//아래쪽 원의 흰 바탕
		RectF base = new RectF(circleStrokeSize, (height - 16) + circleStrokeSize,
				width - circleStrokeSize, height - circleStrokeSize);
		// The base ellipse fills the bottom 16 rows, inset 2 px: x 2..22, y 34..46.
		paintText.setStrokeWidth(circleStrokeSize);
		paintText.setColor(Color.WHITE);
		paintText.setStyle(Style.FILL);
		mCanvas.drawOval(base, paintText);

		for (int i = 0; i < 2; i++) {
			// Two concentric outlines that shrink by 4 px per step: i=0 gives (2,34,22,46), i=1
			// gives (6,38,18,42).
			RectF rect = new RectF(balloonStrokeSize * i + circleStrokeSize,
					(height - 16) + circleStrokeSize + balloonStrokeSize * i,
					(width - circleStrokeSize) - balloonStrokeSize * i,
					(height - circleStrokeSize) - balloonStrokeSize * i);

			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			mCanvas.drawOval(rect, paintText);
		}

		//아래를 가리키는 삼각형을 그린다.
		Path triangle;
		triangle = new Path();
		// White outline triangle with its tip at (12,44) and its top edge at y 16 from x 6 to 18.
		// The black triangle below is narrower, so a white rim shows around it.
		triangle.moveTo(12, height - 4);
		triangle.lineTo(6, height - 32);
		triangle.lineTo(18, height - 32);
		triangle.close();

		paintText.setColor(Color.WHITE);
		paintText.setStyle(Style.STROKE);
		mCanvas.drawPath(triangle, paintText);

		triangle = new Path();
		// Inner triangle: tip at (12,42), top from x 8 to 16, filled black.
		triangle.moveTo(12, height - 6);
		triangle.lineTo(8, height - 32);
		triangle.lineTo(16, height - 32);
		triangle.close();

		paintText.setColor(Color.BLACK);
		paintText.setStyle(Style.FILL);
		mCanvas.drawPath(triangle, paintText);


		try {
			File fileCacheItem = new File(context.getFilesDir().getPath() + File.separator + "navi_start.png");
			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			b.compress(CompressFormat.PNG, 85, bos);
			bos.flush();
			bos.close();
			imageData[0] = fileCacheItem.getPath();
			imageData[1] = b.getWidth() + "";
			imageData[2] = b.getHeight() + "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Draws a 24x48 downward arrow over two base rings, writes navi_end.png and returns the
	 * bitmap. The imageData slots are the same as in makeIntersectionIcon.
	 */
	public static Bitmap makeEndIcon(Context context, String[] imageData) {
		int width, height, balloonStrokeSize;
		width = 24;
		height = 48;
		balloonStrokeSize = 4;
		int circleStrokeSize = 2;
		Bitmap b = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_4444);
		Paint paintText;
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		Canvas mCanvas = new Canvas(b);
		mCanvas.drawColor(Color.TRANSPARENT);

		// These are the same rings as in makeStartIcon, but here there is no white fill behind
		// them.
		for (int i = 0; i < 2; i++) {
			RectF rect = new RectF(balloonStrokeSize * i + circleStrokeSize,
					(height - 16) + circleStrokeSize + balloonStrokeSize * i,
					(width - circleStrokeSize) - balloonStrokeSize * i,
					(height - circleStrokeSize) - balloonStrokeSize * i);

			paintText.setColor(Color.BLACK);
			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth(2);
			mCanvas.drawOval(rect, paintText);
		}

		//아래를 가리키는 화살표를 그린다.
		Path triangle;
		triangle = new Path();
		// Arrow outline: tip at (12,40), the head spans x 0..24 at y 28, and the shaft runs x
		// 5..19 up to y 4.
		triangle.moveTo(12, height - 8);
		triangle.lineTo(0, height - 20);
		triangle.lineTo(5, height - 20);
		triangle.lineTo(5, height - 44);
		triangle.lineTo(19, height - 44);
		triangle.lineTo(19, height - 20);
		triangle.lineTo(24, height - 20);
		triangle.close();

		paintText.setColor(Color.WHITE);
		paintText.setStyle(Style.STROKE);
		mCanvas.drawPath(triangle, paintText);

		triangle = new Path();
		// The inner arrow is 2 px narrower on each side (head x 2..22, shaft x 7..17) and is
		// filled black inside the white outline.
		triangle.moveTo(12, height - 8);
		triangle.lineTo(2, height - 20);
		triangle.lineTo(7, height - 20);
		triangle.lineTo(7, height - 44);
		triangle.lineTo(17, height - 44);
		triangle.lineTo(17, height - 20);
		triangle.lineTo(22, height - 20);
		triangle.close();

		paintText.setColor(Color.BLACK);
		paintText.setStyle(Style.FILL);
		mCanvas.drawPath(triangle, paintText);

		try {
			File fileCacheItem = new File(context.getFilesDir().getPath() + File.separator + "navi_end.png");
			FileOutputStream fos = new FileOutputStream(fileCacheItem);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			b.compress(CompressFormat.PNG, 85, bos);
			bos.flush();
			bos.close();
			imageData[0] = fileCacheItem.getPath();
			imageData[1] = b.getWidth() + "";
			imageData[2] = b.getHeight() + "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * Deletes only the files inside the tempFile directory, that is, those written by makeBalloon and
	 * makeMultiLineBalloon. The directory itself, fixFile images and route icons stay. A failed
	 * delete is only logged.
	 */
	public static void clearBitmapTmpDirectory(Context context){
		// This path must match the one built in makeBalloon and makeMultiLineBalloon for their
		// files to be removed.
		String tempPath = context.getFilesDir().getPath()
				+ File.separator + tempFile;
		File BitmapDir = new File(tempPath);
		if(BitmapDir.exists() == true){
			File[] childFileList = BitmapDir.listFiles();
			for( File childFile : childFileList){
				// Each entry is deleted on its own; the result only chooses which debug message is
				// logged.
				boolean deleteCheck = childFile.delete();
				if(deleteCheck == true){
					Log.d(TAG,childFile.getPath()+" is deleted.");
				}else{
					Log.d(TAG,childFile.getPath()+" is not deleted.");
				}
			}
		}
	}
}
