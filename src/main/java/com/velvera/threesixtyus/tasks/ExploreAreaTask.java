/*
 * Loads the tag areas for a state from the backend and adds them to an ExploreAreaFragment's list.
 * onPreExecute creates the result list on the UI thread. doInBackground builds the URL from the
 * fragment and state passed to execute and calls connect, which parses the reply into PlaceHolder
 * rows. onPostExecute appends those rows to the fragment, refreshes its adapter and passes
 * connect's status string before calling onTaskFinished.
 */
package com.velvera.threesixtyus.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.ExploreAreaFragment;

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

public class ExploreAreaTask extends AsyncTask<Object, Void, Object> {
	/**
	 * Set from params[0] in doInBackground and read back in onPostExecute.
	 */
	ExploreAreaFragment eaCaller;
	/**
	 * Created in onPreExecute, which runs before doInBackground, so it exists before the parser
	 * adds rows.
	 */
	ArrayList<PlaceHolder> alPlaceHolderExplore;
	
	@Override
    protected Object doInBackground(Object... params) {
		String returnString = "";
		
		//
		// Grab the paremeters
		//
		eaCaller = (ExploreAreaFragment) params[0];
	    // params[1] must be a String, or the cast throws ClassCastException.
	    String state = (String) params[1];
		
		//
	    // Prepare the URL and the parameter
	    //
    	// Select the environment
    	String env = "";
    	
	    String baseUrl = "http://" + env + "service.example/backend/rest/tag_area";
	    String parameter = "";
	    String url = "";
		
    	// State
    	parameter = "/state/" + state;
    	// Example: state "Ohio" gives "/state/Ohio/format/json", with the state inserted exactly
    	// as given.
    	parameter = parameter + "/format/json";
        
        //
     	// Connect and return the JSON string
     	//
        url = baseUrl + parameter;	     
    	
		// Returns connect's status string, not the JSON body.
		returnString = connect(url);
		
		return returnString;
	}
    
    protected void onPreExecute() {
    	alPlaceHolderExplore = new ArrayList<PlaceHolder>();
		
		Log.i("Explore Area", "Explore Area Task pre execute...");
		
	}
    
    /**
     * Rows are appended, so entries already in the fragment's list remain.
     */
    protected void onPostExecute(Object result) {
        eaCaller.alPlaceHolderExplore.addAll(alPlaceHolderExplore);
        eaCaller.adapter.notifyDataSetChanged();
        eaCaller.returnString = (String) result;
        eaCaller.onTaskFinished();
        
    }
    
	/**
	 * Performs one GET and returns a status: "200" on HTTP 200, "Unable to load page - " with the
	 * status line, or "JSON failed; " or "Connection failed; " with the exception message. The
	 * client is shut down after every call.
	 */
	public String connect(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpResponse response;
		String returnString = null;
		HttpEntity entity;
		InputStream instream;
		String instreamString;
		
		try {
			response = httpclient.execute(httpget);
			
			Log.d("Connect Response", String.valueOf(response.getStatusLine().getStatusCode()));
			Log.d("Connect URL", url);
			
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				returnString = "200";
				entity = response.getEntity();
				
				if (entity != null) {
					// A Simple JSON Response Read
					instream = entity.getContent();
					instreamString = convertStreamToString(instream);
					
					populatePlaceHolder(instreamString);
					
					instream.close();
				}
			} else {
				returnString = "Unable to load page - " + String.valueOf(response.getStatusLine());
			}
		} catch (JSONException ex) {
			returnString = "JSON failed; " + ex.getMessage();
		} catch (IOException ex) {
			returnString = "Connection failed; " + ex.getMessage();
		}

		httpclient.getConnectionManager().shutdown();
		return returnString;
	}
	
	/**
	 * Expects a top-level JSON array in which every row has "name" and "tag_location_id", the
	 * latter stored as the place id. A missing key throws JSONException, and rows already added
	 * stay in the list.
	 */
	private void populatePlaceHolder(String input) throws JSONException {
		JSONArray jsonarray = new JSONArray(input);
		JSONObject jsObject = null;
		PlaceHolder ph = null;
		
		for (int i = 0; i < jsonarray.length(); i++) {
			jsObject = jsonarray.getJSONObject(i);
	    	ph = new PlaceHolder();
	    	
	    	ph.setPlaceName(jsObject.getString("name"));
	    	ph.setPlaceID(jsObject.getString("tag_location_id"));
			
	    	alPlaceHolderExplore.add(ph);
		}
	}
	
	/**
	 * Joins the lines with a newline after each one, closes the stream itself and rethrows read
	 * errors so connect reports "Connection failed".
	 */
	private String convertStreamToString(InputStream is) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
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
