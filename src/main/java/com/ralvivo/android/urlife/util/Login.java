/*
 * Login screen backed by the local USER table: saved accounts feed an autocomplete field and,
 * where the save flag is "yes", prefill the password. On the login button the form is checked, the
 * account row is inserted or updated, and if a network is connected a LoginTask posts the
 * credentials as JSON and writes the result into static fields of tabSpot. Success stores account
 * and password in tabSpot, returns RESULT_OK and finishes. Once the task starts, the database and
 * cursors are closed and udb set to null, so later code reopens it on demand; statusMessage is
 * written by the task's background work and read in onPostExecute.
 */
package com.ralvivo.android.urlife.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.spot.tabSpot;
import com.ralvivo.android.urlife.urLife;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class Login extends Activity{
	
	/*登入元件*/
	Button login,register,forgetPassword;
	EditText pwd;
	CheckBox save;
	ProgressDialog pd;
	AutoCompleteTextView userName;
	UserDataBase udb;
	/*伺服器回傳的狀態訊息*/
	private String statusMessage;
	/*註冊URL*/
	String register_url = "http://www.lifeguide.example/mobile/register";
	String login_url = "https://www.lifeguide.example/datekeeperAPI/user/login";
	ConnectivityManager manager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		/*偵測設備網路的頻道*/
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		/*註冊元件*/
		save = (CheckBox)findViewById(R.id.save_password);
		userName = (AutoCompleteTextView)findViewById(R.id.account);
		pwd = (EditText)findViewById(R.id.password);
		pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		pwd.setTransformationMethod(new PasswordTransformationMethod());
		save = (CheckBox)findViewById(R.id.save_password);
		/*註冊元件結束*/
		udb = new UserDataBase(this);
		// Only the first row is used to prefill the form.
		Cursor cursor = udb.select("USER");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			userName.setText(cursor
					.getString(cursor
							.getColumnIndexOrThrow(UserDataBase.FIELD_ACCOUNT)));
			if (cursor
					.getString(
							cursor.getColumnIndexOrThrow(UserDataBase.FIELD_SAVE_PASSWORD))
					.equals("yes")) {
				pwd.setText(cursor
						.getString(
								cursor.getColumnIndexOrThrow(UserDataBase.FIELD_PASSWORD)));
				save.setChecked(true);
			}
		}
		// Suggestions show ACCOUNT in today_login_text, and convertToString decides what text
		// replaces the field's input when one is picked.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.login_text, cursor, new String[] { UserDataBase.FIELD_ACCOUNT },
				new int[] { R.id.today_login_text }) {
			@Override
			public CharSequence convertToString(Cursor cursor) {

				return cursor.getString(cursor
						.getColumnIndexOrThrow(UserDataBase.FIELD_ACCOUNT));
			}

			@Override
			public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
				if (getFilterQueryProvider() != null) {
					// A filter provider, if set, gets the typed text with '%' appended, the same
					// prefix match used below.
					return getFilterQueryProvider().runQuery(constraint + "%");
				}
				Cursor cursor;
				if (constraint != null) {
					if (udb == null) udb = new UserDataBase(Login.this); // closed by a login attempt
					// Prefix match, e.g. typing "ab" queries ACCOUNT like "ab%". This select
					// groups by ACCOUNT, so repeated accounts show once.
					cursor = udb.select(UserDataBase.TABLE_NAME_USER, new String[] { "_id",
							"ACCOUNT", "PASSWORD", "SAVEPASSWORD" }, UserDataBase.FIELD_ACCOUNT
							+ " like ?", new String[] { constraint.toString() + "%" });
				} else {
					// A null constraint falls back to the adapter's default query.
					return super.runQueryOnBackgroundThread(constraint);
				}
				return cursor;
			}
		};
		userName.setAdapter(adapter);
		userName.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				Cursor c = adapter.getCursor();
				// A saved password fills the field and checks the box; otherwise the password is
				// cleared.
				if (c
						.getString(
								c.getColumnIndexOrThrow(UserDataBase.FIELD_SAVE_PASSWORD))
						.equals("yes")) {
					pwd.setText(c.getString(c
							.getColumnIndexOrThrow(UserDataBase.FIELD_PASSWORD)));
					save.setChecked(true);
				} else {
					pwd.getText().clear();
					pwd.setClickable(false);
				}


			}

		});
		
		login = (Button)findViewById(R.id.login);
		login.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				// Lists each empty field after the prompt, each led by a tab, e.g. both empty
				// gives prompt+"\tAccount\tPassword".
				if (userName.getText().toString().equals("")
						|| pwd.getText().toString().equals("")) {
					String account = "", password = "";
					if (userName.getText().toString().equals(""))
						account = "\t" + getResources().getString(R.string.account);
					if (pwd.getText().toString().equals(""))
						password = "\t" + getResources().getString(R.string.password);
					Toast.makeText(
							Login.this,
							getResources().getString(R.string.please_input) + account
									+ password, Toast.LENGTH_SHORT).show();
				} else {
					if (udb == null)
						udb = new UserDataBase(Login.this);
					// Exact match on the typed account decides between update and insert below.
					Cursor c = udb.select(UserDataBase.TABLE_NAME_USER, new String[] { "_id",
							"ACCOUNT" }, UserDataBase.FIELD_ACCOUNT + "= ?",
							new String[] { userName.getText().toString() });
					c.moveToFirst();
					/*判斷下拉選單有無取到值，沒取到值就新增*/

					String password = "";
					// Without the box checked an empty password is stored, so nothing secret is
					// kept.
					if (save.isChecked())
						password = pwd.getText().toString();
					long row;
					if (c.getCount() > 0) {
						// Updates password and save flag for every row with this account.
						row = udb
								.update(UserDataBase.TABLE_NAME_USER,
										UserDataBase.FIELD_ACCOUNT,
										new String[] { c.getString(c
												.getColumnIndexOrThrow(UserDataBase.FIELD_ACCOUNT)) },
										new String[] { UserDataBase.FIELD_PASSWORD,
												UserDataBase.FIELD_SAVE_PASSWORD },
										new String[] { password,
												save.isChecked() ? "yes" : "no" });
						Log.i("SavePassword", row + "");

					} else {
						row = udb.insert(UserDataBase.TABLE_NAME_USER, new String[] {
								UserDataBase.FIELD_ACCOUNT, UserDataBase.FIELD_PASSWORD,
								UserDataBase.FIELD_SAVE_PASSWORD }, new String[] {
								userName.getText().toString(), password,
								save.isChecked() ? "yes" : "no" });
						// When the onCreate cursor had no rows, the same account row is inserted a
						// second time.
						if(cursor.getCount()==0)
							udb.insert(UserDataBase.TABLE_NAME_USER, new String[] {
									UserDataBase.FIELD_ACCOUNT, UserDataBase.FIELD_PASSWORD,
									UserDataBase.FIELD_SAVE_PASSWORD }, new String[] {
									userName.getText().toString(), password,
									save.isChecked() ? "yes" : "no" });
					}
					// Rewrites the row with _id 1 with this login whenever the insert or update
					// returned non-zero.
					if (row != 0) {
						row = udb.update(UserDataBase.TABLE_NAME_USER, "_id",
								new String[] { "1" }, new String[] { UserDataBase.FIELD_ACCOUNT,
										UserDataBase.FIELD_PASSWORD,
										UserDataBase.FIELD_SAVE_PASSWORD }, new String[] {
										userName.getText().toString(), password,
										save.isChecked() ? "yes" : "no" });
					}
					NetworkInfo network = manager.getActiveNetworkInfo();
					// With no active connection only a toast is shown and the database stays open.
					if (network != null && network.isConnected()) {
						/*去執行背景執行緒*/
						LoginTask task = new LoginTask();
						// The first parameter 0 selects the login case in doInBackground and comes
						// back as the result.
						task.execute(0,0,0);
						// Everything is closed while the task runs; udb is set to null so the
						// filter query and the next click open a new UserDataBase.
						adapter.getCursor().close();
						cursor.close();
						udb.sdb.close();
						udb.close();
						udb = null;
					} else {
						Toast.makeText(Login.this,
								getResources().getString(R.string.no_connect),
								Toast.LENGTH_SHORT).show();
					}
				}
				
				
			}
		});
		
		register = (Button)findViewById(R.id.register);
		register.setOnClickListener( new View.OnClickListener() {
			
			public void onClick(View v) {
				// Opens the registration page in whatever app handles the URL.
				Intent next = new Intent(Intent.ACTION_VIEW, Uri
						.parse(register_url));
				next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(next);
				
			}
		});
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * InputStream 轉 String
	 */
	public String getContent (InputStream is){

		// Lines are joined without separators; on a read error the text read so far is returned.
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		try {
			String line ;
			while((line = br.readLine())!= null){
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}
	
	/**
	 * The integer passed to execute picks the job and is handed back to onPostExecute; only 0 is
	 * handled.
	 */
	class LoginTask extends AsyncTask<Integer, Integer, Integer> {

		private String statusErrorCode = null;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the main thread, so isLogin's network call does not block the UI.
			switch (params[0]) {
			case 0:
				tabSpot.isLogin = isLogin();
				break;
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			/*移除等待中的dailog*/
			if(pd != null) pd.dismiss();
			switch (result) {
			case 0:
				/*判斷伺服器傳來狀態代碼*/
				if (tabSpot.isLogin) {
					Toast.makeText(Login.this,
							getResources().getString(R.string.login_true),
							Toast.LENGTH_SHORT).show();
					// Newlines are stripped the same way as in the request, so stored values match
					// what was sent.
					tabSpot.account = userName.getText().toString().replace("\n","");
					tabSpot.password = pwd.getText().toString().replace("\n","");
					setResult(RESULT_OK, getIntent());
					Login.this.finish();
				} else {
					/*執行失敗時，看伺服器有沒有傳錯誤訊息*/
					if (statusMessage != null && statusMessage.equals(""))
						Toast.makeText(Login.this,
								getResources().getString(R.string.login_false),
								Toast.LENGTH_SHORT).show();
					else{
						if (statusMessage == null) statusMessage = getResources().getString(R.string.login_false);
						Toast.makeText(Login.this,
								statusMessage,
								Toast.LENGTH_SHORT).show();
					}

				}
				break;
			}
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate, cancelable dialog, kept in pd so onPostExecute can dismiss it.
			pd = ProgressDialog.show(Login.this, null, getResources().getString(R.string.process), true,
					true);
		}

		/**
		 * 連上登入servlet看使用者帳號密碼有無錯誤
		 * 
		 * @return 密碼正確或錯誤
		 */
		private boolean isLogin(){
			boolean loggedIn = false;
			String loginAccount = userName.getText().toString();
			String loginPassword = pwd.getText().toString();
			// Values pair by position with urlParameter: account goes as "id", password as
			// "password".
			String[] urlValue = {loginAccount.replace("\n", ""),loginPassword.replace("\n", "")};
			String[] urlParameter = {"id","password"};
			int urlGetType = 2;
			dataTransfer.postJSON loginRequest = new dataTransfer.postJSON(login_url,urlGetType,urlParameter,urlValue);
			// The request's client is stored in urLife.loginClient before the call is made.
			urLife.loginClient = loginRequest.getClient();
			try {

				final JSONObject response = loginRequest.call();
				if(response != null){
					Log.i("Login.info", response.toString());
					// User id and nickname are read only when "data" is present.
					if(!response.isNull("data")){
						tabSpot.userId = response.getJSONObject("data").getString("id");
						tabSpot.userName = response.getJSONObject("data").getString("nickname");
					}
					final JSONObject status = response.getJSONObject("status");
					Log.i("status", status.toString());
					statusErrorCode = status.getString("code");
					statusMessage = status.getString("message");
					Log.i("statusMessage", statusMessage);
					// Only status code "0" counts as a login; any other code keeps its message for
					// the toast.
					if(statusErrorCode.equals("0"))
						loggedIn = true;
				}
				else
					statusMessage = getResources().getString(R.string.network_exception);
			}
			catch (Exception e) {
				// Any exception, including a missing "status" object, leaves loggedIn false.
				e.printStackTrace();
			}

			return loggedIn;
		}
	}

	

}
