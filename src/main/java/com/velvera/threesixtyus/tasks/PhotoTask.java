/*
 * Fetches the photo list for one place id from the REST backend, turns each JSON array entry into
 * a Photo added to a Place, and passes that Place to the delegate on the UI thread. doInBackground
 * builds the URL from param[1] and calls connect, which fills the shared place field as a side
 * effect. The status string connect returns is dropped, so failures show up only as a Place with
 * fewer or no photos. delegate must be assigned before execute, because onPostExecute calls it
 * without a check.
 */
package com.velvera.threesixtyus.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.classes.Photo;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.fragments.PlacePhotosFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoTask extends AsyncTask<Object, Void, Object>
{
    private ProgressDialog dialog;
    PlacePhotosFragment caller; 
    public AsyncResponse delegate = null;

    /**
     * Accumulates photos across connect calls and is returned as the task result.
     */
    private Place place = new Place();
	
    public PhotoTask(Context cxt)
	{         
    }
    
    @Override
    protected Object doInBackground(Object... param) 
    {
    	caller = (PlacePhotosFragment) param[0];
    	String plid = (String) param[1];

    	String dbstring = "";
        String service = "http://" + dbstring + "threesixty.us/backend/rest";
        
        String data = "/photo";
        // With place id 42 the path becomes /photo/place_id/42; plid is appended without encoding.
        data += "/place_id/" + plid;

        String url = service + data;
        
        Log.d("Photo Task: ", url);
        connect(url);

    	return place;
    	
    }
    
    @Override
    protected void onPreExecute()
    {
    }
    
    @Override
    protected void onPostExecute(Object result){
    	delegate.processFinish(result);
    }
    
    /**
     * Returns null on success, or a message on a non-200 status, JSON error or I/O error; parsed
     * photos go into place and are not returned.
     */
    public String connect(String url) 
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        String returnString = null;
                
        try {
        	
            HttpResponse response = httpclient.execute(httpget);
            Log.d("Connect Response", String.valueOf(response.getStatusLine().getStatusCode()));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                if (entity != null) 
                {
                    InputStream instream = entity.getContent();
                    String instreamString = convertStreamToString(instream);
                    JSONArray jsonarray;
                    
                    jsonarray = new JSONArray(instreamString);

                    // A missing imgurl or primary_pic key throws JSONException, which ends the
                    // loop and keeps the photos already added.
                    for (int i = 0; i < jsonarray.length(); i++) 
                    {
                    	JSONObject jsObject = jsonarray.getJSONObject(i);
                        
                    	Photo ph = new Photo();
                    	ph.setImgUrl(jsObject.getString("imgurl"));
                    	ph.setPrimaryPic(jsObject.getString("primary_pic"));
                    	place.setItemPhoto(ph);
                    }
                    instream.close();
                }
                
            } 
            else 
            {
                returnString = "Unable to load page - " + String.valueOf(response.getStatusLine());
            }
            
        } 
        catch (JSONException ex)
        {
        	Log.d("JSON error", ex.getMessage());
            returnString = "JSON failed; " + ex.getMessage();
        }
        catch (IOException ex) 
        {
            returnString = "Connection failed; " + ex.getMessage();
        }
        // Also reached after either catch, so the client is shut down on every checked failure.
        httpclient.getConnectionManager().shutdown();
        return returnString;
    }
    
    /**
     * Reads the body line by line and appends a newline after each, so the text always ends in a
     * newline; the stream is closed in finally whether or not reading fails.
     */
    private String convertStreamToString(InputStream is) throws IOException 
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is),8192);
        StringBuilder sb = new StringBuilder();
        
        String line = null;
        try 
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
            // Rethrown so connect reports it as a connection failure.
            throw e;
        } 
        finally 
        {
            try 
            {
                is.close();
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
