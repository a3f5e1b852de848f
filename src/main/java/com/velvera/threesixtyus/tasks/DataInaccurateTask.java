/*
 * Reports that a place's data is inaccurate. doInBackground takes the Facebook id, token, place
 * id, reason and description as five strings in that order, stores them in fields and posts them
 * as a UTF-8 form through connect. connect returns "200" on success or an error text, and
 * doInBackground returns null, so onPostExecute receives nothing.
 */
package com.velvera.threesixtyus.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.LoginActivity;
import com.velvera.threesixtyus.ThreesixtyusApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class DataInaccurateTask extends AsyncTask<Object, Void, Object>  {
	ProgressDialog dialog;
	public ThreesixtyusApp opa;
	LoginActivity caller;
	/**
	 * These fields are set in doInBackground before connect reads them; calling connect on its own
	 * would post null values.
	 */
	String facebookId,token,placeId,reason,desc;
	@Override
	protected void onPreExecute() {
		Log.d("Post data inaccuracy","onPreExecute");
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		
		/*save posted data*/
		facebookId = (String)params[0];
		// Each parameter must be a String, or the cast throws.
		token = (String)params[1];
		placeId	=(String)params[2];
		reason=(String)params[3];
		desc=(String)params[4];
		
		String base ="https://";
		String baseUrl="";
		String production = "threesixty.us/backend/rest/report_data";
		
		// Joins the scheme, an empty middle segment and the path into the endpoint.
		baseUrl = base + baseUrl + production;
		connect(baseUrl);
		return null;


	}// end DIB

	@Override
	protected void onPostExecute(Object result) {
		
	}

	public String connect(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("token",token));
		nameValuePairs.add(new BasicNameValuePair("fb_id",facebookId));
		nameValuePairs.add(new BasicNameValuePair("place_id",placeId));
		nameValuePairs.add(new BasicNameValuePair("reason",reason));
		nameValuePairs.add(new BasicNameValuePair("desc",desc));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String returnString = "";
		try {
			HttpResponse response = httpclient.execute(httppost);
			Log.d("FB URL",url);
			// Any status other than 200 yields "Unable to load page - " plus the status line, and
			// an IOException yields "Connection failed; " plus its message.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				returnString = "200";
				Log.d("Connect Response", response.getStatusLine().getStatusCode() +"");
				
				HttpEntity resEntityGet = response.getEntity();
				
			} else {
				returnString = "Unable to load page - " + response.getStatusLine();
			}
		} catch (IOException e) {
			returnString = "Connection failed; " + e.getMessage();
		}
		// The connection manager is shut down on both the success and the failure paths before
		// returning.
		httpclient.getConnectionManager().shutdown();
		return returnString;
	}
}
