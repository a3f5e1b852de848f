/*
 * Loads a Facebook user's favourite places from the backend and passes them to an AsyncResponse
 * delegate. doInBackground builds a GET URL from the Facebook id, and connect fetches it. On HTTP
 * 200, connect parses the JSON array into Favourite objects in alFav. That list, not the status
 * string, is the task's result, and onPostExecute hands it to delegate.processFinish on the UI
 * thread. delegate must therefore be assigned before execute, and a failed request yields an empty
 * or partly filled list rather than an error.
 */
package com.velvera.threesixtyus.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.classes.Favourite;
import com.velvera.threesixtyus.fragments.FavouriteFragment;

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

public class FavouritesRetrieveTask extends AsyncTask<Object, Void, Object> {
    /**
     * Public so that the caller can assign it after constructing the task; it starts null and is
     * dereferenced in onPostExecute.
     */
    public AsyncResponse delegate = null;
    FavouriteFragment caller;

    /**
     * The task's result list, returned as-is from doInBackground.
     */
    private ArrayList<Favourite> alFav = new ArrayList<>();
    /**
     * The context argument is ignored.
     */
    public FavouritesRetrieveTask(Context cxt)
    {

    }

    @Override
    protected Object doInBackground(Object... args) {

        String url;
        // Arguments are the fragment, then the Facebook id as a String.
        caller= (FavouriteFragment) args[0];
        String facebookID = (String) args[1];
        String BASE_URL="";
        String REST_URL="https://" + BASE_URL + "threesixty.us/backend/rest";
        String parameter="";
        parameter="/favourite";
        parameter+="/fb_id/"+facebookID;
        // For id 123 the path ends in /favourite/fb_id/123; the id is not URL-encoded.
        url=REST_URL+parameter;
        Log.d("Fav task", url);
        // The status text from connect is dropped here, so a failure shows only in the log and as
        // a shorter list.
        connect(url);

        return alFav;
    }

    @Override
    protected void onPreExecute() {}
    @Override
    protected void onPostExecute(Object result) {

        // result is the alFav ArrayList from doInBackground, typed as Object.
        delegate.processFinish(result);

    }

    public String connect(String strURL){
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(strURL);
        String returnString="";
        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            Log.d("Connect Response FAV",String.valueOf(response.getStatusLine().getStatusCode()));
            // Only an exact 200 leads to parsing; any other status leaves alFav empty.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                returnString="200";
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    InputStream instream = entity.getContent();
                    String instreamString = convertStreamToString(instream);

                    // Throws JSONException unless the body is a JSON array; it is caught below,
                    // and entries already added stay in alFav.
                    JSONArray jsonarray = new JSONArray(instreamString);

                    for (int i = 0; i < jsonarray.length(); i++) {


                        // Each object needs created, pid, name, imgurl, cuisine, dining and
                        // features; a missing key throws and stops the loop.
                        JSONObject favObject = jsonarray.getJSONObject(i);

                        Favourite fav = new Favourite();
                        //Populating the values into the Favourite
                        fav.setCreated(favObject.getString("created"));
                        fav.setPlaceId(favObject.getString("pid"));//ie. place id
                        fav.setCreated(favObject.getString("created"));
                        fav.setPlaceName(favObject.getString("name"));
                        fav.setImgurl(favObject.getString("imgurl"));
                        fav.setCuisine(favObject.getString("cuisine"));
                        fav.setDining(favObject.getString("dining"));
                        fav.setFeatures(favObject.getString("features"));


                        alFav.add(fav);


                    }
                    instream.close();

                }
            } else{
                returnString="Unable to load page - " + String.valueOf(response.getStatusLine());
            }
        } catch (JSONException e) {
            Log.d("JSON error", e.getMessage());
            returnString="JSON failed; " + e.getMessage();
        } catch (IOException e) {
            returnString="Connection failed; " + e.getMessage();

        }
        // Releases this call's client after both success and caught failures.
        httpclient.getConnectionManager().shutdown();
        return returnString;
    }
    /**
     * Appends "\n" after every line and always closes the stream. A read error is thrown to the
     * caller.
     */
    private String convertStreamToString(InputStream is) throws IOException
    {
        // Reads lines through an 8192-character buffer and adds back the \n that readLine strips.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = "";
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
