/*
 * Adds a place to, or removes it from, a Facebook user's favourites by POSTing to the backend in
 * the background. doInBackground copies the token, Facebook id, place id and a flag from its
 * arguments into fields and uses the flag to choose the favourite or unfavourite endpoint. connect
 * then sends those fields as a UTF-8 form body. The response body is not read; only the status is
 * kept, as returnCode and as the returned text, and the pre- and post-execute steps do nothing.
 */
package com.velvera.threesixtyus.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.fragments.PlaceDetailsFragment;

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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class FavouriteTask extends AsyncTask<Object, Void, Object> {

    PlaceDetailsFragment pdfCaller;
    Context context;
    String token;
    String facebookId;
    String placeId;
    String insertOrRemove;
    /**
     * The numeric HTTP status as text, set only when a response arrives; it stays null after a
     * connection failure.
     */
    String returnCode;
    public FavouriteTask(Context c)
    {
        context=c;

    }

    @Override
    protected Object doInBackground(Object[] args) {
        String url;
        String returnString="";
        // Arguments must be four Strings in this order: token, Facebook id, place id and the
        // add/remove flag; the flag must not be null, because equals is called on it.
        token= (String) args[0];
        facebookId= (String) args[1];
        placeId= (String) args[2];
        insertOrRemove= (String) args[3];
        String BASE_URL="";
        String REST_URL="";
        if(insertOrRemove.equals("1"))//'1' adds a favourite, any other value removes it.
            REST_URL="https://" + BASE_URL + "threesixty.us/backend/rest/favourite";
        else
            REST_URL="https://" + BASE_URL + "threesixty.us/backend/rest/unfavourite";
        String parameter="";
        parameter+="/fb_id/"+facebookId;
        parameter+="/place_id/"+placeId;
        // The path-style url is used only for the log line below; the request goes to REST_URL,
        // and the ids travel in the form body.
        url=REST_URL+parameter;
        Log.d("FavouriteTask starting", url);
        try {
            // connect handles I/O failures itself, so the returned text always comes from connect
            // unless a JSONException escapes.
            returnString=connect(REST_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnString;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Object result) {
    }

    public String connect(String url) throws JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>(2);
        // The token is sent only in the POST body and never appears in the URL.
        pairs.add(new BasicNameValuePair("token", token));
        pairs.add(new BasicNameValuePair("fb_id", facebookId));
        pairs.add(new BasicNameValuePair("place_id", placeId));

        try {
            // UTF-8 is a charset that every Java platform must support.
            httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String returnString="";
        HttpResponse response;
        try {
            response = httpclient.execute(httppost);
            Log.d("Connect Response",String.valueOf(response.getStatusLine().getStatusCode()));
            Log.d("Connect URL",url);
            returnCode=String.valueOf(response.getStatusLine().getStatusCode());
            // Only an exact 200 counts as success; the entity is fetched but its content is not
            // read.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                returnString="200";
                response.getEntity();
            } else{
                returnString="Unable to load page - " + String.valueOf(response.getStatusLine());
            }
        } catch (IOException e) {
            returnString="Connection failed; " + e.getMessage();
        }
        // Releases this call's client after both success and a caught I/O failure.
        httpclient.getConnectionManager().shutdown();
        return returnString;
    }

    /**
     * Read errors are logged rather than thrown, and the text read up to that point is returned;
     * the stream is closed either way.
     */
    private String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = "";
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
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
        return sb.toString();
    }
}
