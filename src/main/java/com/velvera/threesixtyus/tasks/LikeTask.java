/*
 * Posts a like status for a place on behalf of a Facebook user and reads back the place's average
 * rating. doInBackground takes an optional PlaceDetailsFragmentRevamp, then a token, status,
 * Facebook id, place id and an optional place name. connect POSTs the token, status and ids as a
 * form. On HTTP 200, connect stores the avg_rating value from the JSON object body in avgRating.
 * When a fragment was given, onPostExecute passes avgRating to the fragment's onTaskFinished.
 */
package com.velvera.threesixtyus.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.fragments.PlaceDetailsFragmentRevamp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.json.JSONException;
import org.json.JSONObject;

public class LikeTask extends AsyncTask<Object, Void, Object> {

    PlaceDetailsFragmentRevamp pdfCaller;
    Context context;
    String token;
    String facebookId;
    String status;
    String placeId;
    /**
     * The numeric HTTP status as text, set only when a response arrives.
     */
    String returnCode;
    String placeName;
    /**
     * Holds avg_rating as text; it stays null when the request fails, the body is missing or
     * parsing throws, and the fragment then receives that null.
     */
    String avgRating;
    public LikeTask(Context c)
    {
        context=c;

    }

    @Override
    protected Object doInBackground(Object[] args) {
        String url;
        String returnString="";
        String BASE_URL="";
        String REST_URL="https://" + BASE_URL + "threesixty.us/backend/rest/like";
        // args[0] may be null for callers without a details fragment; onPostExecute then skips the
        // callback.
        if(args[0]!=null)//for when this isn't called from PDFRevamp
            pdfCaller = (PlaceDetailsFragmentRevamp) args[0];
        else
            pdfCaller=null;
        // The remaining arguments are token, status, Facebook id, place id and place name, all
        // Strings; args needs at least six elements even when the name is null.
        token= (String) args[1];
        status= (String) args[2];
        facebookId= (String) args[3];
        placeId= (String) args[4];
        // placeName is kept only when supplied, and it is not sent in the request.
        if(args[5]!=null)
            placeName= (String) args[5];
        String parameter="";
        parameter="/status/"+status;
        parameter+="/fb_id/"+facebookId;
        parameter+="/place_id/"+placeId;
        // The path-style url is only logged; the request goes to REST_URL with the values in the
        // form body.
        url=REST_URL+parameter;
        Log.d("LikeTask starting", url);
        try {
            // A JSONException from parsing escapes connect and is caught here, so the result is
            // then an empty string and avgRating stays unset.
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
        if(pdfCaller!=null)
            pdfCaller.onTaskFinished(avgRating);
    }

    public String connect(String url) throws JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>(2);
        pairs.add(new BasicNameValuePair("token", token));
        pairs.add(new BasicNameValuePair("status", status));
        pairs.add(new BasicNameValuePair("fb_id", facebookId));
        pairs.add(new BasicNameValuePair("place_id", placeId));

        try {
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
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                returnString="200";
                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    InputStream instream = entity.getContent();
                    String instreamString = convertStreamToString(instream);
                        // The body must be a JSON object with an avg_rating key, or get throws;
                        // String.valueOf turns a number such as 4.5 into "4.5" and a JSON null
                        // into "null".
                        JSONObject jsonObj = new JSONObject (instreamString);
                        Object obj = jsonObj.get("avg_rating");
                        avgRating=String.valueOf(obj);
                    instream.close();
                }
            } else{
                returnString="Unable to load page - " + String.valueOf(response.getStatusLine());
            }
        } catch (IOException e) {
            returnString="Connection failed; " + e.getMessage();
        }
        // Releases this call's client after success or a caught I/O failure.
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
