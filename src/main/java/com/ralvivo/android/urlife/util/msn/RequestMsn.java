/*
 * Collects an account name and password in a login dialog, posts them to a server address taken
 * from the app's string resources, and turns the JSON reply into a checkable list of contact
 * emails. The constructor that takes a layout id only shows the login dialog. Its confirm button
 * saves or clears the credentials in private preferences and then runs a second instance, built
 * with the credentials, that does the request. That second instance shows a progress dialog,
 * parses the reply off the UI thread, and on the UI thread passes a prepared list dialog to the
 * caller's callback.
 */
package com.ralvivo.android.urlife.util.msn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvivo.android.urlife.R;
import com.ralvivo.android.urlife.util.dataTransfer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestMsn extends AsyncTask<Integer, Integer, Integer> implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {

	private String name;
	private String password;
	
	private boolean isSave;
	private View view;
	private Context context;
	/**
	 * Filled in step with emailBox, so item i of the dialog list matches entry i of box. It stays
	 * null when the server answers "-1" or parsing fails before the list is created.
	 */
	private List<MsnItem> box;
	private String[] emailBox;
	private static boolean isLogin;
	private RequestMsnAndDo request;
	private ProgressDialog pd;
	private int layoutId;
	private String requestURL;
	private AlertDialog.Builder builder;
	/**
	 * Set only when the request or JSON parsing throws. It picks the network-error message over
	 * the bad-account message in onPostExecute.
	 */
	private boolean failed;
	
	/**
	 * Callbacks to the caller: one receives the ready, unshown list dialog, one receives each
	 * checkbox toggle, and one receives the confirm press along with the full item list.
	 */
	public interface RequestMsnAndDo{
		public void afterRequestMsn(AlertDialog msnListBox, List<MsnItem> box, boolean[] click);
		public void msnListItemOnClick(DialogInterface dialog, int which, boolean isChecked);
		public void msnListOnClickConfirm(DialogInterface dialog, int which, List<MsnItem> box);
	}

	/**
	 * Builds and shows the login dialog at once. This instance is never executed itself; the
	 * dialog's positive button starts a new task.
	 */
	public RequestMsn(Context context, RequestMsnAndDo request, int layoutId){
		this.context = context;
		this.request = request;
		this.layoutId = layoutId;
		requestURL = this.context.getResources().getString(R.string.requestMsnUrl);
		buildLoginDialog(context);
	}
	
	/**
	 * Used for the actual request; it skips the dialog, so view and layoutId stay unset.
	 */
	public RequestMsn(Context context, String name, String password, RequestMsnAndDo request){
		this.name = name;
		this.password = password;
		this.context = context;
		this.request = request;
		requestURL = this.context.getResources().getString(R.string.requestMsnUrl);
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		// Action code 1 is the only handled case. Any other code does nothing and is returned
		// unchanged, so onPostExecute also ignores it.
		switch(params[0]){
		case 1:
			try {
				dataTransfer.postJSONByCLIENT dp = new dataTransfer.postJSONByCLIENT(new DefaultHttpClient(),requestURL,new String[]{"id","pw"},new String[]{name,password});
				String response = dp.call();
				
				Log.d("Msn log", response.toString());
				// A reply of exactly "-1" leaves box null, which onPostExecute reports as a wrong
				// account or password.
				if(!response.equals("-1")){
					box = new ArrayList<MsnItem>();
					JSONObject data = new JSONObject(response);
					JSONArray friends = data.getJSONObject("data").getJSONArray("friends");
					// Expects a reply shaped like {"data":{"friends":[{"name":..,"email":..}]}}. A
					// missing key throws and is caught below. Every item starts unchecked.
					emailBox = new String[friends.length()];
					for(int i = 0; i < friends.length(); i++){
						JSONObject mem = friends.getJSONObject(i);
						emailBox[i] = mem.getString("email");
						box.add(new MsnItem(mem.getString("name"), emailBox[i], false));
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			break;
		
		}
		return params[0];
	}

	@Override
	protected void onPostExecute(Integer result) {
		// pd is null only if onPreExecute never ran.
		if(pd != null)
			pd.dismiss();
		
		switch(result){
		case 1:
			// An empty friends array also lands in the else branch. Since failed is still false,
			// it shows the account/password error, not the network one.
			if(box != null && box.size() > 0){
			boolean[] checkedBox = new boolean[box.size()];
			builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getResources().getString(R.string.msn_list));
			builder.setMultiChoiceItems(emailBox, checkedBox, this);
	
			// With no callback the dialog is never created and nothing is shown, not even a toast.
			if(request != null){
				String ok = context.getResources().getString(R.string.OK);
				if(ok.equals("")) ok = "Confirm";
				String no = context.getResources().getString(R.string.no);
				if(no.equals("")) no = "Cancel";
				
				builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.msnListOnClickConfirm(dialog, which, box);
					}
				});
				builder.setNegativeButton(no, null);
			
			
				AlertDialog listBox = builder.create();
				// The window features are set before the dialog is handed over, so the caller only
				// needs to show it.
				listBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
				listBox.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
				request.afterRequestMsn(listBox,box,checkedBox);
				isLogin = true;
				}
			}else{
				Toast.makeText(context, context.getResources().getString(failed ? R.string.network_exception : R.string.error_by_account_pwd), Toast.LENGTH_SHORT).show();
			}
			break;
		
		
		}
	}
	
	@Override
	protected void onPreExecute() {  
		pd = ProgressDialog.show(context, null, context.getResources().getString(R.string.process));
	}
	
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if(request != null)
		request.msnListItemOnClick(dialog, which, isChecked);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button is wired to this listener; the negative button has a null
		// listener.
		switch(which){
		case DialogInterface.BUTTON_POSITIVE:
			EditText editAccount = (EditText) view.findViewById(R.id.msn_input_account);
			EditText editPwd = (EditText) view.findViewById(R.id.msn_input_pwd);
			name = editAccount.getText().toString();
			password = editPwd.getText().toString();
			//SAVE登入帳號密碼
			CheckBox isSaveAccount = (CheckBox) view.findViewById(R.id.msn_input_checked);
			isSave = isSaveAccount.isChecked();
	        // Save checked stores both fields; unchecked removes them. The "save" flag decides
	        // whether buildLoginDialog prefills the fields next time.
	        SharedPreferences spf = context.getSharedPreferences("MSN", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = spf.edit();
	        if(isSave){
	        	editor.putString("email", name);
	        	editor.putString("password", password);
	        }else{
	        	editor.remove("email");
	        	editor.remove("password");
	        }
	        editor.putBoolean("save", isSave);
			editor.commit();
			// A fresh task is needed because an AsyncTask instance can run only once.
			RequestMsn msn = new RequestMsn(context, name,password, request);
			msn.execute(1);
			break;
		}
	}

	
	private AlertDialog buildLoginDialog(Context context) {
		AlertDialog.Builder loginBox = new AlertDialog.Builder(context);
		LayoutInflater li = LayoutInflater.from(context);
		view = li.inflate(layoutId, null);
		
		SharedPreferences spf = context.getSharedPreferences("MSN", Context.MODE_PRIVATE);
        isSave = spf.getBoolean("save", false);
        // Fields are prefilled only when the save flag was stored as true. Missing keys fall back
        // to empty text.
        if(isSave){
        	EditText editAccount = (EditText) view.findViewById(R.id.msn_input_account);
    		EditText editPwd = (EditText) view.findViewById(R.id.msn_input_pwd);
    		CheckBox isSaveAccount = (CheckBox) view.findViewById(R.id.msn_input_checked);

    		editAccount.setText(spf.getString("email", ""));
    		editPwd.setText(spf.getString("password", ""));
    		isSaveAccount.setChecked(isSave);
        }
		loginBox.setView(view);

		String title = context.getResources().getString(R.string.input_msn_account);
		// Each label falls back to a built-in literal when its resource string is empty.
		if(title.equals("")) title = "請輸入MSN帳號";
		loginBox.setTitle(title);
		
		String ok = context.getResources().getString(R.string.OK);
		if(ok.equals("")) ok = "Confirm";
		String no = context.getResources().getString(R.string.no);
		if(no.equals("")) no = "Cancel";
		
		loginBox.setPositiveButton(ok, this);
		loginBox.setNegativeButton(no, null);
		return loginBox.show();
	}


}
