/*
 * Runs a paged explore search against the backend on a background thread and hands the results to
 * the ExplorePlaceFragment passed as its first argument. doInBackground builds a path-style GET
 * URL from the tag, location and page strings. connect sends it and, on HTTP 200,
 * populatePlaceHolder parses the JSON array body into alFound. onPostExecute then appends alFound
 * to the fragment's list, refreshes its adapter, stores the status string and calls
 * onTaskFinished, so the fragment reference set in the background step must be in place by then.
 */
package com.velvera.threesixtyus.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.ExplorePlaceFragment;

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

/**
 * Fetches one page of explore results for an ExplorePlaceFragment. Parsed places are appended
 * to the fragment's list, with the status string, on the UI thread.
 */
public class ExplorePlacesTask extends AsyncTask<Object, Void, Object> {

    /**
     * Set in doInBackground from args[0] and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    ExplorePlaceFragment epCaller;
    /**
     * Filled on the background thread and read on the UI thread once the task completes; an
     * AsyncTask instance runs only once, so each page starts from an empty list.
     */
    private ArrayList<PlaceHolder> alFound = new ArrayList<PlaceHolder>();
    /**
     * The context argument is not stored.
     */
    public ExplorePlacesTask(Context cxt)
    {

        Log.d("Explore Places Task object","created");

    }

    @Override
    protected Object doInBackground(Object... args) {
        String url;
        String BASE_URL="";
        String REST_URL="https://" + BASE_URL + "threesixty.us/backend/rest_search/explore";
        String tag_id="";
        String location="";
        String page="";
        // Arguments must be, in order, the fragment, then tag id, location and page as Strings;
        // any other type fails these casts.
        epCaller=(ExplorePlaceFragment) args[0];
        tag_id=(String) args[1];
        location=(String) args[2];
        page=(String) args[3];
        String returnString="";
        String parameter="";
        // Values go into the path unencoded: tag 5, location abc and page 2 give the suffix
        // /tag_id/5/location/abc/page/2/format/json.
        parameter="/tag_id/"+tag_id;
        parameter+="/location/"+location;
        parameter+="/page/"+page;
        parameter+="/format/json";
        url=REST_URL+parameter;
        // The result is a status text, not the body: "200" on success, or an error message.
        returnString=connect(url);
        return returnString;
    }

    @Override
    protected void onPreExecute() {
        Log.i("Explore Places", "Explore Places Task pre execute...");
    }

    @Override
    protected void onPostExecute(Object result) {
        // The list is extended before the adapter is notified, and the status string is stored
        // before onTaskFinished so that the callback can read it.
        epCaller.alPlaceHolderExplore.addAll(alFound);
        epCaller.adapter.notifyDataSetChanged();
        epCaller.returnString=(String)result;
        epCaller.onTaskFinished();
    }

    /**
     * Returns "200" for an HTTP 200 even when the entity is null or the array is empty; otherwise
     * it returns a message holding the status line or the exception text.
     */
    public String connect(String strURL){
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(strURL);
        String returnString="";
        HttpResponse response;
        try {
            response = httpclient.execute(httpget);
            Log.d("Connect Response",String.valueOf(response.getStatusLine().getStatusCode()));
            Log.d("Connect URL",strURL);
            // Any status other than exactly 200, including other 2xx codes, counts as a failure,
            // and nothing is parsed.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                returnString="200";
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    InputStream instream = entity.getContent();
                    String instreamString = convertStreamToString(instream);
                    // Parsing runs on the background thread into alFound. A failure midway keeps
                    // the entries already added.
                    populatePlaceHolder(instreamString);
                    instream.close();
                }
            } else{
               returnString="Unable to load page - " + String.valueOf(response.getStatusLine());
            }
        } catch (JSONException e) {
            returnString="JSON failed; " + e.getMessage();
        } catch (IOException e) {
            returnString="Connection failed; " + e.getMessage();
        }
        // Runs after both success and caught failures, releasing this call's own client.
        httpclient.getConnectionManager().shutdown();
        return returnString;
    }
    private void populatePlaceHolder(String jsonString) throws JSONException
    {

        // The body must be a top-level JSON array; an object or an empty body throws
        // JSONException, which connect turns into a "JSON failed" message.
        JSONArray jsonarray = new JSONArray(jsonString);

        for (int i = 0; i < jsonarray.length(); i++) {


            JSONObject jsObject = jsonarray.getJSONObject(i);

            PlaceHolder ph = new PlaceHolder();
            //Populating the values into according PlaceHolder variables

            ph.setImgurl(jsObject.getString("imgurl"));
            // getString throws when a key is missing, which ends the loop at that object.
            ph.setPlaceName(jsObject.getString("place_name"));
            ph.setPlaceID(jsObject.getString("pid"));
            ph.setCuisine(jsObject.getString("cuisine"));
            ph.setDining(jsObject.getString("dining"));
            ph.setFeatures(jsObject.getString("features"));

            alFound.add(ph);

        }

    }
    /**
     * Appends "\n" after every line, so the result ends with a newline. Always closes the stream.
     * A read error is thrown to the caller.
     */
    private String convertStreamToString(InputStream is) throws IOException
    {
        // Reads line by line through an 8192-character buffer; readLine drops line terminators,
        // and the loop puts back a \n for each line.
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
