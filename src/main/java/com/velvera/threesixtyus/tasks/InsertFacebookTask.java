/*
 * Sends a Facebook user's profile and location to the backend's login check on a background
 * thread. doInBackground copies ten String arguments into fields, and connect POSTs them as a
 * UTF-8 form to the check endpoint. The response status only decides the text that connect
 * returns, and doInBackground ignores that text. The task always yields null, and its post-execute
 * step does nothing.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class InsertFacebookTask extends AsyncTask<Object, Void, Object> {
    LoginActivity caller;
    ProgressDialog dialog;
    public ThreesixtyusApp opa;
    String facebookId;
    String token;
    String fbUserName;
    String name;
    String firstName;
    String lastName;
    String gender;
    String email;
    String geo_lat;
    String geo_lon;
    @Override
    protected void onPreExecute() {
        Log.d("Insert user_facebook task", "onPreExecute");
    }

    @Override
    protected Object doInBackground(Object[] args) {
        String url;
        String BASE_URL="";
        String REST_URL="";
        // Arguments must be ten Strings in this order: Facebook id, token, username, full name,
        // first name, last name, gender, email, latitude and longitude.
        facebookId=(String) args[0];
        token=(String) args[1];
        fbUserName=(String) args[2];
        name=(String) args[3];
        firstName=(String) args[4];
        lastName=(String) args[5];
        gender=(String) args[6];
        email=(String) args[7];
        geo_lat=(String) args[8];
        geo_lon=(String) args[9];
        REST_URL="https://" + BASE_URL + "threesixty.us/backend/login_check/check";
        // The path-style url built here is not sent; connect receives REST_URL, and the values
        // travel in the POST body instead.
        String parameter="";
        parameter="/token/"+token;
        parameter+="/fb_id/"+facebookId;
        parameter+="/fb_username/"+fbUserName;
        parameter+="/name/"+name;
        parameter+="/first_name/"+firstName;
        parameter+="/last_name/"+lastName;
        parameter+="/gender/"+gender;
        parameter+="/email/"+email;
        parameter+="/geo_lat/"+geo_lat;
        parameter+="/geo_lon/"+geo_lon;
        url=REST_URL+parameter;
        // The returned status text is dropped, so a failed check is not reported to the caller.
        connect(REST_URL);


        return null;
    }

    /**
     * Still overrides AsyncTask.onPostExecute without the annotation, because the signature
     * matches.
     */
    protected void onPostExecute(Object result) {

    }


    public String connect(String strURL){
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(strURL);
        List<NameValuePair> pairs = new ArrayList<>(2);
        pairs.add(new BasicNameValuePair("token", token));
        pairs.add(new BasicNameValuePair("fb_id", facebookId));
        // The Facebook id is sent twice, once under fb_id and once under id.
        pairs.add(new BasicNameValuePair("id", facebookId));
        pairs.add(new BasicNameValuePair("username", fbUserName));
        pairs.add(new BasicNameValuePair("name", name));
        pairs.add(new BasicNameValuePair("first_name", firstName));
        pairs.add(new BasicNameValuePair("last_name", lastName));
        pairs.add(new BasicNameValuePair("gender", gender));
        pairs.add(new BasicNameValuePair("email", email));
        pairs.add(new BasicNameValuePair("geo_lat", geo_lat));
        pairs.add(new BasicNameValuePair("geo_lon", geo_lon));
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
            Log.d("FB URL",strURL);
            // Only an exact 200 counts as success, and only that path logs the status code.
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                returnString="200";
                Log.d("FB Connect Response",String.valueOf(response.getStatusLine().getStatusCode()));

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


}
