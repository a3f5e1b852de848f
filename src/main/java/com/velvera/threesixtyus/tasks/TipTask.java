/*
 * Posts a new tip for a place to the backend as a URL-encoded form and hands the outcome back to a
 * TipsFragment. doInBackground reads the fragment, token, content, Facebook id and place id from
 * param[0] to param[4] into fields, which connect then reads, so connect must run after that
 * assignment. onPostExecute stores the result string in the fragment, calls onPostTipFinished and
 * refreshes its adapter on the UI thread.
 */
package com.velvera.threesixtyus.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.fragments.TipsFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class TipTask extends AsyncTask<Object, Void, Object> 
{
	TipsFragment tipCaller;
	
	String token;
	String content;
	String facebookId;
	String placeId;

	@Override
	protected Object doInBackground(Object... param)
	{
		String tmp = "";
        String serviceUrl = "https://" + tmp + "threesixty.us/backend/rest/tip";

        tipCaller = (TipsFragment) param[0];
        token = (String) param[1];
        content = (String) param[2];
        facebookId = (String) param[3];
        placeId = (String) param[4];
        
        String dataUrl = "/tip_content/" + content;
        dataUrl += "/fb_id/" + facebookId;
        dataUrl += "/place_id/" + placeId;
        // This path-style URL is only logged; the POST goes to serviceUrl and carries the same
        // values in its form body.
        String serviceString = serviceUrl + dataUrl;
        
        Log.d("Tip Task starting", serviceString);
        
        // Stays empty only if connect throws JSONException.
        String returnString = "";

		try
		{
			returnString = connect(serviceUrl);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return returnString;
	}

	@Override
    protected void onPreExecute()
    {
    	
    }

	@Override
    protected void onPostExecute(Object result)
	{
		tipCaller.returnString = (String) result;
        tipCaller.onPostTipFinished();
		tipCaller.adapter.notifyDataSetChanged();
    }
	
	public String connect(String url) throws JSONException
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("tip_content", content));
		params.add(new BasicNameValuePair("fb_id", facebookId));
		params.add(new BasicNameValuePair("place_id", placeId));

        try 
        {
			// Form values are encoded as UTF-8, so tip text with non-ASCII characters is sent
			// intact.
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} 
        catch (UnsupportedEncodingException e) 
        {
			e.printStackTrace();
		}
        
        String returnString = null;
                
        try 
        {
        	HttpResponse response = httpclient.execute(httppost);
            Log.d("Connect Response", String.valueOf(response.getStatusLine().getStatusCode()));
            Log.d("Connect URL", url);
            // On 200 the result is the literal string "200" and the body is not read; otherwise it
            // is a message with the status line or the I/O error.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                response.getEntity();
                returnString = "200";
			}
            else
            {
                returnString = "Unable to load page - " + String.valueOf(response.getStatusLine());
            }
        } 
        catch (IOException ex)
        {
            returnString = "Connection failed; " + ex.getMessage();
        }
        // Also runs after the catch, so the client is shut down on an I/O failure too.
        httpclient.getConnectionManager().shutdown();
        return returnString;
	}
}
