/*
 * Runs a RequestHttp, built from the constructor's URL, key and value arrays, method flag and
 * ResponseParser, off the UI thread. execute(0) calls its request() in doInBackground, and any
 * other id does nothing.
 */
package com.ralvivo.android.urlife.Trans;

import android.os.AsyncTask;

import com.ralvivo.android.urlife.util.RequestHttp;

public class AsyncNearByInfo extends AsyncTask<Integer, Integer, Integer>{
	
	RequestHttp requestHttp;
	
	public AsyncNearByInfo(String httpUrl,String[] keyNames,String[] values,boolean isPostMethod,RequestHttp.ResponseParser runInBackground) {
		requestHttp=new RequestHttp(httpUrl,keyNames,values,isPostMethod,runInBackground);
	}
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected Integer doInBackground(Integer... ids) {
    	
    	// Only ids[0] is read, so execute needs at least one argument; it is returned unchanged to
    	// onPostExecute.
    	switch(ids[0]){
    		case 0:
    			requestHttp.request();
    			break;
    		default:
    			break;	
    	}
    	return ids[0];
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        switch(result){
    		case 0:
    			break;
    		default:
    			break;	
		}
    }

}
