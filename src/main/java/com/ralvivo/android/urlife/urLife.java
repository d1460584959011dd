/*
 * Full-screen main menu whose seven image buttons share one click handler. onClick first checks
 * the connection and shows a toast when offline. Otherwise it turns the pressed button into a tab
 * index, plus calendar flags where needed, and starts urLifeTabHost with them as extras. onDestroy
 * clears tabSpot's login flag, so leaving the menu marks the user as logged out for that class.
 */
package com.ralvivo.android.urlife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.util.ContactsList;
import com.ralvivo.android.urlife.util.checkNetwork;

import org.apache.http.impl.client.DefaultHttpClient;

public class urLife extends Activity implements OnClickListener
{

	private ImageButton ibSpot;
	private ImageButton ibJoin;
	private ImageButton ibCal;
	private ImageButton ibTrans;

	private ImageButton ibCheckIn;
	private ImageButton ibInviteList;
	private ImageButton ibInviteNew;

	/**
	 * Static, so it is shared across the process; nothing in this class assigns it.
	 */
	public static DefaultHttpClient loginClient;

	private int tabID;

	/**
	 * Rebuilt on every click, so no flags carry over from an earlier button.
	 */
	private Bundle bMain;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);
		// The result of getEmail is not kept here.
		ContactsList l = new ContactsList(this);
		l.getEmail();
		ibSpot = (ImageButton) findViewById(R.id.ib_mainSpot);
		ibJoin = (ImageButton) findViewById(R.id.ib_mainJoin);
		ibCal = (ImageButton) findViewById(R.id.ib_mainCal);
		ibTrans = (ImageButton) findViewById(R.id.ib_mainTrans);
		ibCheckIn = (ImageButton) findViewById(R.id.ib_mainCheckIn);
		ibInviteNew = (ImageButton) findViewById(R.id.ib_mainBottomInivte);
		ibInviteList = (ImageButton) findViewById(R.id.ib_mainBottomInivteList);

		ibSpot.setOnClickListener(this);
		ibJoin.setOnClickListener(this);
		ibCal.setOnClickListener(this);
		ibTrans.setOnClickListener(this);
		ibInviteNew.setOnClickListener(this);
		ibInviteList.setOnClickListener(this);
		ibCheckIn.setOnClickListener(this);

	}

	@Override
	protected void onDestroy()
	{
		tabSpot.isLogin = false;
		super.onDestroy();
	}

	public void onClick(View v)
	{
		// When offline, no intent is built and the tab host is not opened.
		checkNetwork conn = new checkNetwork();

		if (!conn.connStatus(this))
		{
			Toast.makeText(urLife.this, getResources().getString(R.string.no_connect), Toast.LENGTH_SHORT).show();
		}
		else
		{

			bMain = new Bundle();
			// Indexes follow the tab order in urLifeTabHost: 0 spot, 1 join, 2 calendar, 3 trans.
			// Check-in and the invite list both open the calendar and differ only in which flag
			// they set.
			switch (v.getId())
			{
			case R.id.ib_mainSpot:
				tabID = 0;
				bMain.putInt("tabID", tabID);
				break;
			case R.id.ib_mainJoin:
				tabID = 1;
				bMain.putInt("tabID", tabID);
				break;
			case R.id.ib_mainCal:
				tabID = 2;
				bMain.putInt("tabID", tabID);

				// Buttons that set no flags leave both keys absent, and urLifeTabHost's getBoolean
				// then reads false.
				bMain.putBoolean("checkInButton", false);
				bMain.putBoolean("showlist", false);
				break;
			case R.id.ib_mainTrans:
				tabID = 3;
				bMain.putInt("tabID", tabID);
				break;
			case R.id.ib_mainCheckIn:
				tabID = 2;
				bMain.putInt("tabID", tabID);

				bMain.putBoolean("checkInButton", true);
				bMain.putBoolean("showlist", false);
				break;
			case R.id.ib_mainBottomInivteList:
				tabID = 2;
				bMain.putInt("tabID", tabID);
				bMain.putBoolean("showlist", true);
				bMain.putBoolean("checkInButton", false);
				break;
			case R.id.ib_mainBottomInivte:
				tabID = 1;
				bMain.putInt("tabID", tabID);
				break;
			}

			Intent intent = new Intent(urLife.this, urLifeTabHost.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.putExtras(bMain);

			startActivity(intent);
		}

	}
}
