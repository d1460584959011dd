/*
 * Lists camera settings and lets the user choose one value for each. The incoming Bundle maps each
 * setting name to a comma-separated list of options. onCreate splits each list into options and
 * starts on the first option, then replaces the choices with values from the cached
 * camera_settings file. Tapping a row opens a single-choice dialog that updates the choice. Back
 * joins names and choices into "name,value;...", writes that line to the cache file and returns it
 * under "flatten" with RESULT_OK.
 */
package com.ralvivo.android.urlife.calendar;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvivo.android.urlife.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/*
 * 相機設定選單
 */
public class calTakePicturePreference extends ListActivity {
	/**
	 * The incoming extras. Back clears them and refills them with "flatten" alone.
	 */
	Bundle b;
	String flatten;
	Intent intent;
	File settingsFile;
	/**
	 * Index of the checked item in the open dialog. showDialog sets it, item clicks change it and
	 * OK reads it.
	 */
	int selected;

	/**
	 * Parallel arrays indexed by row, in the Bundle's key order: setting names, chosen values and
	 * option lists.
	 */
	String[] inputTitle, inputContent;
	String[][] Describe;
	List<String> name;
	ListView preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_picture_preference);

		// Fallback option list, used when the reported picture sizes contain "VGA".
		String[] camera_resolution = { "2592x1944", "2048x1536", "1920x1080",
				"1600x1200", "1280x960", "1280x720", "1024x768", "800x600",
				"800x480", "640x480", "352x288", "320x240", "176x144" };

		intent = getIntent();
		b = intent.getExtras();
		int size = b.keySet().size();
		inputTitle = new String[size];
		inputContent = new String[size];
		Describe = new String[size][];
		// picture-size中含有VGA字樣時，改用預設的解析度列表
		boolean isVGA = b.getString("picture-size").lastIndexOf("VGA") >= 0 ? true
				: false;
		// 將每個設定項目拆成可選擇的數值
		int count = 0;
		// The key iteration order fixes the row order, and that same order is used for the saved
		// file and the result string.
		for (String k : b.keySet()) {
			inputTitle[count] = k;
			if (k.equals("picture-size")) {
				if (isVGA) {
					Describe[count] = camera_resolution;
				} else {
					Describe[count] = b.getString(k).split(",");
				}
			} else {
				Describe[count] = b.getString(k).split(",");
			}
			Log.i("Count", "" + count);
			if (Describe[count] == null) {
				inputContent[count] = b.getString(k);
			} else {
				// The first option is the default choice.
				inputContent[count] = Describe[count][0];
			}
			count++;
		}
		// 當重新呼叫時，可以保留住使用者的設定值
		File settingsFile = new File(getCacheDir() + File.separator
				+ "camera_settings");
		try {
			// On a first run there is no file yet; the exception is caught and the defaults stay.
			BufferedReader br = new BufferedReader(new FileReader(settingsFile));
			if (settingsFile.exists()) {
				// Saved values are restored by position: the value of the i-th saved pair goes to
				// row i.
				String[] camera_settings = br.readLine().split(";");
				String[][] settingPairs = new String[camera_settings.length][];
				for (int i = 0; i < camera_settings.length; i++) {
					settingPairs[i] = camera_settings[i].split(",");
					inputContent[i] = settingPairs[i][1];
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		setListAdapter(new ViewAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		showDialog(this, position, inputTitle[position], Describe[position]);
		super.onListItemClick(l, v, position, id);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 將設定值寫成一個字串，再指派給上一個頁面
			flatten = packageSettings();
			// 有設定值發生後就將設定值儲存至檔案
			settingsFile = new File(getCacheDir().getPath() + File.separator
					+ "camera_settings");
			if (settingsFile.exists()) {
				settingsFile.delete();
			}
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(
						settingsFile));
				bw.write(flatten);
				bw.flush();
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing leaves only "flatten" in the result.
			b.clear();
			b.putString("flatten", flatten);
			// 將設定值寫成一個字串，再指派給上一個頁面
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 顯示功能選單，方便使用者選擇
	private void showDialog(Context cxt, final int index, String title,
			final String[] args) {
		int count = 0;
		// Finds the current value among the options so it is checked first; options "auto,night"
		// with "night" chosen give count 1. The current value must be one of the options.
		while (Describe[index][count].equals(inputContent[index]) == false) {
			count++;
			Log.i(Describe[index][count], inputContent[index] + ";" + count);
		}
		selected = count;
		AlertDialog.Builder alert = new AlertDialog.Builder(cxt);
		alert.setTitle(title);
		alert.setSingleChoiceItems(args, count,
				new DialogInterface.OnClickListener() {

					@Override
					// Item呼叫方式
					public void onClick(DialogInterface dialog, int which) {
						selected = which;
					}

				});
		alert.setPositiveButton(getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					// OKButton呼叫方式
					public void onClick(DialogInterface dialog, int which) {
						// Copies the checked option, then rebuilds the adapter so the row shows it
						// and scrolls back to that row.
						inputContent[index] = args[selected];
						getListView().invalidate();
						setListAdapter(new ViewAdapter(
								calTakePicturePreference.this));
						getListView().setSelection(index);
						Log.i(which + "", selected + "");
					}

				});
		alert.show();
	}

	// 將整體設定附存成String
	private String packageSettings() {
		String settings = "";
		for (int i = 0; i < inputTitle.length; i++) {
			// Names "scene-mode" and "picture-size" with values "auto" and "1280x960" give
			// "scene-mode,auto;picture-size,1280x960", with no trailing semicolon.
			settings += inputTitle[i] + "," + inputContent[i];
			if (i != inputTitle.length - 1) {
				settings += ";";
			}
		}
		Log.i("TakePicture_preference_Settings", settings);
		return settings;
	}

	/**
	 * One row per setting, read directly from inputTitle and inputContent.
	 */
	private class ViewAdapter extends BaseAdapter {

		LayoutInflater inflater;
		Context context;

		public ViewAdapter(Context cxt) {
			context = cxt;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return inputTitle.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its holder in the tag, so the views are looked up only once per
			// row view.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.preference_textview, null);
				holder.title = (TextView) view
						.findViewById(R.id.preference_main_title);
				holder.descirbe = (TextView) view
						.findViewById(R.id.preference_content);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.title.setText(inputTitle[position]);
			holder.descirbe.setText(inputContent[position]);

			return view;
		}

	}

	class ViewHolder {
		private TextView title, descirbe;
	}

}
