/*
 * Sends one blocking HTTP request with form parameters, either as a UTF-8 POST body or appended to
 * the URL for GET, through a DefaultHttpClient. A 200 answer's body stream goes to the
 * ResponseParser callback; protocol and I/O failures and other status codes pass it null. The
 * client's connection manager is shut down after the callback returns, so the parser must finish
 * reading inside parseInputStream. convertToString reads a stream into text and closes it.
 */
package com.ralvivo.android.urlife.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestHttp {
	
	HttpClient client;
    HttpGet get;
    HttpPost post;
    
    String url;
    boolean isPost;
    String params[];
    String[] values;
    ResponseParser responseParser;
    
    /**
     * values come before params here; request pairs params[i] with values[i].
     */
    public RequestHttp(String url, String[] values, String[] params, boolean isPost, ResponseParser responseParser){
    	this.url = url;
    	this.values = values;
    	this.params = params;
    	this.isPost = isPost;
    	this.responseParser = responseParser;
    }
    
	public void request(){
		List<NameValuePair> requestBox = new ArrayList<NameValuePair>();
		// Missing arrays or unequal lengths send the request with no parameters at all.
		if(values != null && params != null && values.length == params.length){
			for(int i=0;i<params.length;i++){
				requestBox.add(new BasicNameValuePair(params[i], values[i]));
			}
		}
		client = new DefaultHttpClient();
		try {
			HttpResponse response;
			if(isPost){
				post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(requestBox,HTTP.UTF_8));
				response = client.execute(post);
			}
			else{
				String parameters = URLEncodedUtils.format(requestBox, HTTP.UTF_8);
				get = new HttpGet(parameters.equals("") ? url : url + (url.contains("?") ? "&" : "?") + parameters);
				response = client.execute(get);
			}
			
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				InputStream is = response.getEntity().getContent();
				// The parser receives the open stream and is responsible for closing it; with no
				// parser it is closed here.
				if(responseParser != null)
					responseParser.parseInputStream(is);
				else
					is.close();
			}
			else if(responseParser != null)
				responseParser.parseInputStream(null);
		} catch (UnsupportedEncodingException e) {
			// An encoding or IllegalStateException failure does not call the parser at all.
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(responseParser != null) responseParser.parseInputStream(null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if(responseParser != null) responseParser.parseInputStream(null);
		} finally {
			// Runs after any parser call, which closes the connection that the stream reads from.
			client.getConnectionManager().shutdown();
		}
	}
	
	/*Input Stream's Convert To String*/
    public static String convertToString(InputStream inputStream){
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
			String strLine;
			while((strLine = bufferReader.readLine()) != null){
				// Every line, the last included, gets a '\n', so non-empty text ends with a
				// newline.
				sb.append(strLine+"\n");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				// The stream is closed even after a read error; whatever was read is still
				// returned.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
		
		return sb.toString();
	}
    
    public interface ResponseParser{
    	/** is is null when the request failed or the answer was not 200 OK. */
    	public void parseInputStream(InputStream is);
    }

}
