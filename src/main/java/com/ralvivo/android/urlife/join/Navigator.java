/*
 * Activity with no content of its own, whose touch listener declines every event.
 */
package com.ralvivo.android.urlife.join;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class Navigator extends Activity implements View.OnTouchListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the view's normal handling runs.
		return false;
	}
}
