/*
 * Logs into Google's ClientLogin service synchronously in the constructor: it posts the account,
 * password and fixed source and service fields as a form, reads the token from the reply, then
 * shuts the client's connection manager down. Since the constructor does network I/O, it blocks
 * its thread. Afterwards getAuthToken returns null if the request threw, or what getAuth found,
 * empty when the reply has no "Auth=" line.
 */
package com.ralvivo.android.urlife.uploadFile;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class GetGoogleToken {
	private HttpClient client;
	private HttpResponse response;
	private HttpPost post;

	private String url = "https://www.google.com/accounts/ClientLogin";
	private List<NameValuePair> nvps;
	private String account, password;

	protected String authToken;

	public GetGoogleToken(String account, String password) {
		this.account = account;
		this.password = password;

		post = new HttpPost(url);
		client = new DefaultHttpClient();

		connect();
		client.getConnectionManager().shutdown();
	}

	private void connect() {
		nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("Email", account));
		nvps.add(new BasicNameValuePair("Passwd", password));
		nvps.add(new BasicNameValuePair("source", "MyApiV1"));
		nvps.add(new BasicNameValuePair("service", "lh2"));

		try {
			// The form fields are URL-encoded with the ISO-8859-1 charset.
			post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.ISO_8859_1));
			response = client.execute(post);
			
			// 200 OK
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				authToken = "";
			}

			InputStream is = response.getEntity().getContent();
			authToken = getAuth(is);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole reply line by line; the last line starting with "Auth=" wins, and
	 * substring(5) strips that 5-character prefix, so "Auth=abc" gives "abc". The stream is closed
	 * in finally even when reading fails.
	 */
	private String getAuth(InputStream is) {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String auth = "";

		try {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("Auth=")) {
					auth = line.substring(5);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return auth;
	}

	public String getAuthToken() {
		return authToken;
	}
}
