/*
 * A custom View that draws one spot's title and distance as a single line of coloured, shadowed
 * text and opens a detail dialog when touched. fromWhere picks the dialog: 1 fills a spot detail
 * layout and shows it at once, with dial and finish actions; 2 runs BusMoveLineInfo, which fetches
 * a bus route and shows the stops before, at and after the current stop, scrolled toward it. The
 * static isShowOne flag and static dialog are shared by all items, so a touch builds a dialog only
 * while the flag is true, and each close path sets it back.
 */
package com.ralvivo.android.urlife.spot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotARItem extends View implements View.OnTouchListener, View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Static and shared by every item, so only one dialog opens at a time; the finish button,
	 * the bus dialog's OK button or cancelling the dialog (back key, touch outside) sets it back
	 * to true.
	 */
	static boolean isShowOne = true;
	int fromWhere;
	/**
	 * width and height are filled in by the constructor and reported by onMeasure;
	 * dialog_content_text_size sets the bus dialog's line size and the per-stop scroll step.
	 */
	int width = 0, height = 0, dialog_content_text_size = 18;
	/**
	 * Holds five colours; the constructor's (int) (Math.random() * 5) always yields 0 to 4,
	 * because Math.random() is below 1.
	 */
	static int[] colorBox = { Color.RED, Color.rgb(255, 140, 0), Color.MAGENTA, Color.YELLOW, Color.GREEN };

	private String cellphoneNumber;
	private View content;
	private ScrollView scrollView;
	public int positionY;

	String txt_title;
	String txt_distance;
	int txt_length;
	Paint paint;
	Context context;

	HashMap<String, String> data;
	public int getPositionY() {
		return positionY;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

    /**
     * Shared by all items; it holds the dialog last shown from init case 1 or from onPostExecute,
     * and that dialog is what the finish button dismisses.
     */
    static AlertDialog dialog;
    int text_size;

	public SpotARItem(Context context) {
		super(context);
	}

	public SpotARItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The map must hold non-null "ItemTitle" and "ItemDistance", or length() throws. Width is
	 * estimated as characters times text size: a 4-character title and "120m" at size 20 give 8 *
	 * 20 = 160 px wide and 20 px high.
	 */
	public SpotARItem(Context context, HashMap<String, String> map, int fromWhere,
			int size) {
		super(context);
		this.fromWhere = fromWhere;
		data = map;
		text_size = size;
		txt_title = map.get("ItemTitle");
		txt_distance = map.get("ItemDistance");
		txt_length = txt_title.length() + txt_distance.length();
		width += txt_length * text_size;
		height += text_size;
		this.context = context;
		paint = new Paint();
		paint.setStrokeWidth(10);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		int index = (int) (Math.random() * 5);
		Log.i("Color.index", ""+index);
		paint.setColor(colorBox[index]);
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The baseline at height - 1 keeps the text inside the measured box.
		canvas.drawText(txt_title + " " + txt_distance, 1, height - 1, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isShowOne) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface d) { isShowOne = true; } });
			LayoutInflater inflater = LayoutInflater.from(context);
			switch (fromWhere){
			case 1:
				content = inflater.inflate(R.layout.spot_ar_item_dialog, null);
				break;
			case 2:
				content = inflater.inflate(R.layout.spot_ar_item_dialog2, null);
				alert.setPositiveButton(context.getResources().getString(R.string.OK), this);
				alert.setTitle(data.get("ItemBusStopName")+"("+data.get("ItemTitle")+")");
				break;
			}
			init(alert, content, fromWhere);
			// Integer.parseInt throws NumberFormatException if "clickedItemIndex" is missing or
			// not a number, before the flag below is cleared.
			spotAR.clickedItemIndex = Integer.parseInt(data.get("clickedItemIndex"));
			Log.i("clickItemIndex", ""+spotAR.clickedItemIndex);
			isShowOne = false;
		}
		return false;
	}

	/**
	 * Case 1 shows the dialog immediately; case 2 only starts the task, and the dialog appears
	 * later in onPostExecute.
	 */
	private void init(AlertDialog.Builder b, View view, int fromWhere) {
		switch (fromWhere){
		case 1:
			Button finish = (Button) view.findViewById(R.id.spot_ar_finish);
			TextView title = (TextView) view.findViewById(R.id.spot_ar_item_title);
			TextView address = (TextView) view.findViewById(R.id.spot_ar_item_address);
			TextView distance = (TextView) view.findViewById(R.id.spot_ar_item_distance);
			TextView phoneNumber = (TextView) view.findViewById(R.id.spot_ar_item_phone_number);
			TextView recommended = (TextView) view.findViewById(R.id.spot_ar_item_recommended);
			TextView comment = (TextView) view.findViewById(R.id.spot_ar_item_comment);
			ImageView callNow = (ImageView) view.findViewById(R.id.spot_ar_item_phoneIcon);
			title.setText(txt_title);
			address.setText(data.get("ItemTextAddress"));
			distance.setText(txt_distance);
			cellphoneNumber = data.get("ItemTelephone");
			phoneNumber.setText(cellphoneNumber);
			recommended.setText(data.get("ItemTextRecommended"));
			comment.setText(data.get("ItemComment"));
			callNow.setOnClickListener(this);
			finish.setOnClickListener(this);
			b.setView(content);
			dialog = b.show();
			break;
		case 2:
			Button button = (Button) view.findViewById(R.id.spot_ar_finish);
			button.setOnClickListener(this);
			TextView t1 = (TextView) view.findViewById(R.id.spot_ar_bus_move_line1);
			t1.setTextColor(Color.WHITE);
			t1.setTextSize(dialog_content_text_size);
			TextView t2 = (TextView) view.findViewById(R.id.spot_ar_bus_move_line2);
			t2.setTextColor(Color.YELLOW);
			t2.setTextSize(dialog_content_text_size);
			TextView t3 = (TextView) view.findViewById(R.id.spot_ar_bus_move_line3);
			t3.setTextColor(Color.WHITE);
			t3.setTextSize(dialog_content_text_size);
			// The request URL is spotAR.MOVE_LINE with the item's "ItemId" appended.
			BusMoveLineInfo info = new BusMoveLineInfo(view,b,spotAR.MOVE_LINE+data.get("ItemId"),t1,t2,t3);
			info.execute(0);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.spot_ar_item_phoneIcon:
			Intent call = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+cellphoneNumber));
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
			call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(call);
			break;
		case R.id.spot_ar_finish:
			isShowOne = true;
			dialog.dismiss();
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and adds 3 px below the text height.
		setMeasuredDimension(width, height + 3);
	}

	/**
	 * Shows a progress dialog in onPreExecute, fetches and splits the route in doInBackground,
	 * then dismisses it and shows the bus dialog in onPostExecute.
	 */
	class BusMoveLineInfo extends AsyncTask<Integer,Integer,Integer>{
		ProgressDialog pd;
		TextView text1,text2,text3;
		String url;
		AlertDialog.Builder alert;
		View view;
		public BusMoveLineInfo(View v, AlertDialog.Builder b, String url, TextView t1, TextView t2, TextView t3){
			this.url=url;
			text1=t1;
			text2=t2;
			text3=t3;
			alert=b;
			view=v;
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			// Only request code 0 does work; any other code is returned unchanged and
			// onPostExecute shows nothing.
			switch(params[0]){
			case 0:
				 try {
					dataTransfer.BusStopsInfo info = new dataTransfer.BusStopsInfo(url);
					InputStream is = info.call();
					String jsonData=dataTransfer.convertStreamToString(is);
					// Expects a top-level object whose "ss" array holds stops, each with "SId" and
					// "SNa".
					JSONArray jArray = (new JSONObject(jsonData)).getJSONArray("ss"); 
					String busMoveLine="";
					for(int i=0;i<jArray.length();i++){
						JSONObject j=jArray.getJSONObject(i);
						String sid = j.getString("SId");
						if (sid.equals(data.get("ItemSid"))){
							// stops before the current one go to text1, the current one to text2
							text1.setText(busMoveLine);
							busMoveLine="往\n";
							text2.setText("Here is "+j.getString("SNa")+" is here.\n");
							// The current stop adds 35 px, and clearing recordScrollIndex stops
							// later stops from adding to the offset.
							scrollIndex += 35;
							recordScrollIndex=false;
						}else{
							busMoveLine+=j.getString("SNa")+"\n往\n";
							if (recordScrollIndex){
								// Each stop before the current one adds two lines of (18 + 2) px,
								// so two earlier stops give 80 + 35 = 115 px.
								scrollIndex += ((dialog_content_text_size+2) * 2);
								Log.i("recordScrollIndex", ""+recordScrollIndex);
							}
							Log.i("recordScrollIndex.length", ""+scrollIndex);
						}
					}
					// If the current stop is last or the array is empty, no separator remains,
					// lastIndexOf returns -1 and subSequence throws; the catch below then leaves
					// text3 unset.
					busMoveLine=(String) busMoveLine.subSequence(0, busMoveLine.lastIndexOf("\n往\n"));
					text3.setText(busMoveLine);
					Log.i("BusMoveLine",busMoveLine);
					Log.i("Bus.jArray.length", ""+jArray.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return params[0];
		}
		
        /**
         * Accumulated in doInBackground and read in onPostExecute as the scroll target.
         */
        private int scrollIndex;
        private boolean recordScrollIndex = true;
		@Override
		protected void onPostExecute(Integer result) {
			if (pd != null) {
				pd.dismiss();
			}
			switch(result){
			case 0:
		         alert.setView(view);
		 		dialog = alert.show();
				scrollView = (ScrollView) view.findViewById(R.id.spot_ar_scrollview);
				scrollView.setSmoothScrollingEnabled(true);
	            // Scrolls down by the offset counted in doInBackground, towards the current stop, after layout.
	            scrollView.post(new Runnable() { public void run() { scrollView.smoothScrollTo(0, scrollIndex); } });
				break;
			}
		}

		@Override
		protected void onPreExecute() {
            // Neither indeterminate nor cancelable, so it stays up until onPostExecute dismisses
            // it.
            pd = ProgressDialog.show(context, null, context.getResources().getString(R.string.process),
                    false, false);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		isShowOne=true;
		dialog.dismiss();
	}
}
