/*
 * Builds the favourites page: inflates its layout, routes the next and previous page buttons to
 * the hosting context, and lists each entry's "ItemTitle". groupData and the title list are
 * static, so each new instance replaces them for every user, and the adapter is also published
 * through tabSpot.exAdapter.
 */
package com.ralvivo.android.urlife.spot;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ralvivo.android.urlife.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class calMyFavorite {

	Context context;
	LayoutInflater inflater;
	View layout;
	Bundle bundle;
	Window window;
	ListView listView;
	Button next, previous;
	public static List<HashMap<String, String>> groupData;
	public static List<String> data;
	public ArrayAdapter<String> adapter;
	int page=0,count=15;

	public calMyFavorite(Context c, Window w, Bundle b,
			List<HashMap<String, String>> groupData) {
		context = c;
		bundle = b;
		window = w;
		calMyFavorite.groupData = groupData;
		inflater = LayoutInflater.from(c);
		layout = inflater.inflate(R.layout.cal_my_favorite, null);
		listView = (ListView) layout.findViewById(R.id.cal_my_favorite_main_list);
		next = (Button) layout.findViewById(R.id.next_page);
		previous = (Button) layout.findViewById(R.id.forward_page);
		// The context must implement View.OnClickListener, or this cast throws ClassCastException.
		next.setOnClickListener((View.OnClickListener) c);
		previous.setOnClickListener((View.OnClickListener) c);
		data = new ArrayList<String>();
		for (int i = 0; i < calMyFavorite.groupData.size(); i++) {
			// The "" + concatenation turns a missing title into the text "null" instead of
			// failing.
			data.add("" + calMyFavorite.groupData.get(i).get("ItemTitle"));
		}
		tabSpot.exAdapter = getAdapter();
		listView.setAdapter(tabSpot.exAdapter);
	}

	public View getLayout() {
		return layout;
	}

	/**
	 * Each call builds a new adapter over the same static list and replaces the field.
	 */
	public ArrayAdapter<String> getAdapter() {
		adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, data);
		return adapter;
	}
}
