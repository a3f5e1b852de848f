/*
 * Fetches the tips for one place from a REST backend on a background thread, parses the JSON reply
 * into Tip objects and hands the list to the delegate on the UI thread. doInBackground reads its
 * arguments and builds the request path from the version code, then calls connect. connect
 * downloads the body through convertStreamToString and fills the shared alTip list. versionCode
 * decides the reply shape, so doInBackground must set it before connect runs, and delegate must be
 * assigned before the task finishes.
 */
package com.velvera.threesixtyus.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.AndroidUtils;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.classes.Tip;
import com.velvera.threesixtyus.fragments.TipsFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipsRetrieveTask  extends AsyncTask<Object, Void, Object> {

	public AsyncResponse delegate=null;
	/**
	 * Filled by connect and returned as the task result; stays empty when the request fails or the
	 * reply holds no tips.
	 */
	private ArrayList<Tip> alTip = new ArrayList<Tip>();
	private int versionCode;
	TipsFragment caller;
	public TipsRetrieveTask(Context cxt){
		
	}
	@Override
	protected Object doInBackground(Object... p) {
		// Arguments are positional: the calling fragment, the place id as a String, then the
		// version code as an Integer; other types throw ClassCastException.
		caller = (TipsFragment) p[0];
		String placeId 			= (String) p[1];
		
		versionCode 			= (Integer) p[2];
		
		String env = "";
		String baseUrl = "http://" + env + "api-host.example/backend/rest";

		// construct uri and params for tips
		String parameter = "";
		// Version 15 and above use the v2 endpoint, whose reply wraps the tips in an object; e.g.
		// placeId "42" with version 15 gives the path /tipplace_v2/place_id/42/sort/asc.
		if(versionCode >= 15){
			parameter = "/tipplace_v2/place_id/"+placeId;
		}else{
			parameter = "/tipplace/place_id/"+placeId;
		}
		
		parameter = parameter+"/sort/asc";
		String url = baseUrl+parameter;
		Log.d("Tips task",url);
		// The status string from connect is discarded; only alTip reaches onPostExecute.
		this.connect(url);
		return alTip;
	}
	
	@Override
	protected void onPreExecute(){
		
	}

	@Override
   protected void onPostExecute(Object result) {
      // Runs on the UI thread with the list returned by doInBackground.
      delegate.processFinish(result);
   }
	/**
	 * Returns "200" on success, or a message naming the HTTP status, JSON error or I/O error; tips
	 * parsed before a JSON error stay in alTip.
	 */
	public String connect(String url){
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		String returnString = "";
		try {
			response = httpclient.execute(httpget);
			Log.d("Connect Response TIPS", response.getStatusLine().getStatusCode()+"");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				returnString = "200";
				HttpEntity entity = response.getEntity();
				if (entity != null) {

					InputStream instream = entity.getContent();

					String instreamString = convertStreamToString(instream);

					JSONArray jsonarray;
					if(versionCode >= 15){
						JSONObject jsObject = new JSONObject(instreamString);
						
						// In the v2 reply the tips sit under "result", next to a "penangLangUrl"
						// string that is copied to the fragment only when non-empty.
						jsonarray = jsObject.getJSONArray("result");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject tipObject = jsonarray.getJSONObject(i);
							Tip tip = new Tip();
							tip.setContent(tipObject.getString("content"));
							tip.setCreated(tipObject.getString("created"));
							tip.setPlaceId(tipObject.getString("place_id"));
							tip.setUserName(tipObject.getString("name"));
							tip.setFacebookId(tipObject.getString("user_id"));
							alTip.add(tip);
						}
						
						// getString throws JSONException when the key is absent, after all tips
						// have already been added.
						String penangLangUrl = jsObject.getString("penangLangUrl");
						if(!AndroidUtils.checkStringEmpty(penangLangUrl)){
							caller.penangLangUrl = penangLangUrl;
						}
						
						
					}else{
						// Older versions receive a bare array of tip objects with the same fields.
						jsonarray = new JSONArray(instreamString);
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject tipObject = jsonarray.getJSONObject(i);
							Tip tip = new Tip();
							tip.setContent(tipObject.getString("content"));
							tip.setCreated(tipObject.getString("created"));
							tip.setPlaceId(tipObject.getString("place_id"));
							tip.setUserName(tipObject.getString("name"));
							tip.setFacebookId(tipObject.getString("user_id"));
							alTip.add(tip);
						}
					}
					
					instream.close();
				}
			} else {
				returnString = "Unable to load page - "
						+ response.getStatusLine();
			}
		} catch (JSONException ex) {
			Log.d("JSON error", ex.getMessage());
			returnString = "JSON failed; " + ex.getMessage();
		} catch (IOException ex) {
			returnString = "Connection failed; " + ex.getMessage();
		}
		// Reached on every outcome of the try block, since each exception is caught above.
		httpclient.getConnectionManager().shutdown();
		return returnString;
	}


	/**
	 * Joins the lines with "\n", so the result always ends in a newline and other line endings are
	 * normalised; the stream is closed here even on failure.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is),
				8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown so connect reports it as a connection failure.
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
