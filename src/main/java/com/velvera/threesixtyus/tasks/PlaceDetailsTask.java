/*
 * Loads everything the place details screen shows for one place id by making several GET requests
 * to the REST backend in sequence, each merged into one shared Place. doInBackground always
 * requests details, business hours and tips, and adds rating, favourite and promotion lookups only
 * when a Facebook id is given. connect picks a parser by its type argument and writes into the
 * place field. The filled Place goes to the delegate on the UI thread, so the delegate must be set
 * before execute. Failed requests are not reported to the delegate; their fields simply stay
 * unset.
 */
package com.velvera.threesixtyus.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.classes.BizHour;
import com.velvera.threesixtyus.classes.Photo;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.classes.Tip;
import com.velvera.threesixtyus.fragments.PlaceDetailsFragmentRevamp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailsTask extends AsyncTask<Object, Void, Object>
{
    private ProgressDialog dialog;
    PlaceDetailsFragmentRevamp caller;
    public AsyncResponse delegate = null;

    /**
     * Request kinds passed to connect; each selects how the response body is parsed and which
     * Place fields it fills.
     */
    private static final int PLACE_DETAILS = 1;
    private static final int BIZHOUR = 2;
    private static final int PHOTO = 3;
    private static final int TIPS = 4;
    private static final int LIKE = 5;
    private static final int FAVOURITE = 6;
    private static final int PROMOTION = 7;

    /**
     * Shared by all connect calls in one run and returned as the task result.
     */
    private Place place = new Place();
	
    public PlaceDetailsTask(Context cxt)
	{         
    }
    
    @Override
    protected Object doInBackground(Object... param) 
    {
    	caller = (PlaceDetailsFragmentRevamp) param[0];
    	String plid = (String) param[1];
    	// May be null, which limits the run to the requests that need no user id.
    	String facebookId = (String) param[2];

    	String dbstring = "";
        String service = "https://" + dbstring + "threesixty.us/backend/rest";
        
        String data = "/place";
        // With place id 42 this gives /place/place_id/42/format/json; only this request adds the
        // format suffix.
        data += "/place_id/" + plid;
        data += "/format/json";

        String url = service + data;
        
        Log.d("Place Details Task: ", url);
        // Details run first; each later request only adds to the same place object.
        connect(url, PLACE_DETAILS);

        data = "/bizhour_v2";
        data += "/place_id/" + plid;
       
        url = service + data;
        
        Log.d("Place Details Task: BizHour", url);
        connect(url, BIZHOUR);
        
        data = "/tipplace";
        data += "/place_id/" + plid;
        
        url = service + data;
        connect(url, TIPS);
        
        // Rating and favourite are keyed by fb_id, and promotion is fetched only in this branch as
        // well, so with no Facebook id all three sets of fields keep Place's defaults.
        if (facebookId != null)
        {
	        data = "/rating_user";
	        data += "/place_id/" + plid;
	        data += "/fb_id/" + facebookId;
	        
	        url = service + data;
	        
	        Log.d("Place Details Task: Rating", url);
	        connect(url, LIKE);

	        data = "/check_favourite";
	        data += "/place_id/" + plid;
	        data += "/fb_id/" + facebookId;
	        
	        url = service + data;
	        
	        Log.d("Place Details Task: Check Fav", url);
	        connect(url, FAVOURITE);
	        
	        data = "/promotion_place";
	        data += "/place_id/" + plid;
	        
	        url = service + data;
	        
	        Log.d("Place Details Task: Retrieve Promotion", url);
	        connect(url, PROMOTION);
        }
        
        // Returned even when some requests failed, since the strings connect returns are
        // discarded.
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
     * Performs one GET and, on status 200, parses the body according to type. Returns null on
     * success, or a message describing the non-200 status, JSON error or I/O error.
     */
    public String connect(String url, int type) 
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        String returnString = null;
                
        try {
        	
            HttpResponse response = httpclient.execute(httpget);
            Log.d("Connect Response" + String.valueOf(type), String.valueOf(response.getStatusLine().getStatusCode()));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                if (entity != null) 
                {
                    InputStream instream = entity.getContent();
                    String instreamString = convertStreamToString(instream);
                    JSONArray jsonarray;
                    
                    // The type checks are separate ifs, but the constants are distinct, so exactly
                    // one branch runs for a known type and none for an unknown one.
                    if(type == PLACE_DETAILS)
                    {
	                    jsonarray = new JSONArray(instreamString);
	
	                    // Scalar fields are overwritten for each entry, so if the array holds
	                    // several places the last one wins; an empty array leaves the place
	                    // unchanged.
	                    for (int i = 0; i < jsonarray.length(); i++) 
	                    {
	                        JSONObject jsObject = jsonarray.getJSONObject(i);
	                        
	                        place.setId(jsObject.getString("pid"));
	                        place.setName(jsObject.getString("name"));
	                        place.setAddress(jsObject.getString("address"));
	                        // getDouble accepts a number or a numeric string; anything else throws
	                        // JSONException, which stops parsing here, leaves the later fields
	                        // unset and keeps the earlier ones.
	                        place.setAverageRating(jsObject.getDouble("avg_rating"));
	                        place.setLatitude(jsObject.getString("geo_lat"));
	                        place.setLongitude(jsObject.getString("geo_lon"));
	                        place.setCategoryList(jsObject.getString("cat_name_list"));
	                        place.setPhone(jsObject.getString("phone_mobile"));
	                        place.setPhoneOffice(jsObject.getString("phone_office"));
	                        place.setOpenNow(jsObject.getString("open_now"));
	                        place.setPenangLangUrl(jsObject.getString("penanglang_url"));
	                        place.setVotedCount(jsObject.getString("voted_count"));
	                        place.setCuisine(jsObject.getString("cuisine"));
	                        place.setDining(jsObject.getString("dining"));
	                        place.setFeatures(jsObject.getString("features"));
	                    }
                    }
                    
                    // Each array entry is an object keyed by day. For example,
                    // {"k":{"hour_begin":"09:00","hour_end":"18:00"}} yields one BizHour with day
                    // k, open 09:00, close 18:00 and open24 null.
                    if(type == BIZHOUR)
                    {
	                    jsonarray = new JSONArray(instreamString);
	                    
	                    for (int i = 0; i < jsonarray.length(); i++) 
	                    {
	                    	JSONObject jsObject = jsonarray.getJSONObject(i);
	                        
	                    	Iterator<?> keys = jsObject.keys();

	                    	while( keys.hasNext() )
	                    	{
	                    	    String key = (String) keys.next();
	                    	    BizHour bh = new BizHour();
	                    	    // Keys whose value is not an object are skipped, so no BizHour is
	                    	    // added for them.
	                    	    if ( jsObject.get(key) instanceof JSONObject )
	                    	    {
                    	    		JSONObject js = (JSONObject) jsObject.get(key);
	                    	    	
	                    	    	
	                                bh.setDay(key);
	
	                                // Each of the three time fields is optional; a missing one is
	                                // stored as null instead of throwing.
	                                if(js.has("hour_begin"))
	                                	bh.setOpenTime(js.getString("hour_begin"));
	                                else
	                                	bh.setOpenTime(null);
	                                
	                                if(js.has("hour_end"))
	                                	bh.setCloseTime(js.getString("hour_end"));	
	                                else
	                                	bh.setCloseTime(null);
	                                
	                                if(js.has("open_always"))
	                        			bh.setOpen24(js.getString("open_always"));
	                                else
	                                	bh.setOpen24(null);
	
	                                // One BizHour is added per day key, across all array entries.
	                                place.setItemBizHour(bh);
	                    	    }
	                        }                    		
	                    }
                    }
                    
                    if(type == PHOTO)
                    {
	                    jsonarray = new JSONArray(instreamString);
	                    
	                    for (int i = 0; i < jsonarray.length(); i++) 
	                    {
	                    	JSONObject jsObject = jsonarray.getJSONObject(i);
	                        
	                    	Photo ph = new Photo();
	                    	ph.setImgUrl(jsObject.getString("imgurl"));
	                    	ph.setPrimaryPic(jsObject.getString("primary_pic"));
	                    	place.setItemPhoto(ph);
	                    }
                    }
                    
                    if(type == TIPS)
                    {
	                    jsonarray = new JSONArray(instreamString);
	                    
	                    for (int i = 0; i < jsonarray.length(); i++) 
	                    {
	                    	JSONObject jsObject = jsonarray.getJSONObject(i);
	                    	Tip tip = new Tip();
	                    	
	                        tip.setContent(jsObject.getString("content"));
	                        tip.setCreated(jsObject.getString("created"));
	                        tip.setPlaceId(jsObject.getString("place_id"));
	                        tip.setUserName(jsObject.getString("name"));
	                        
	                        place.setItemTip(tip);
	                    }
                    }
                    
                    // Each entry's rate overwrites the previous one, so the last entry sets the
                    // like status; an empty array leaves it unset.
                    if(type == LIKE)
                    {
                    	jsonarray = new JSONArray(instreamString);

                        for(int i = 0; i < jsonarray.length(); i++)
                        {
                            JSONObject jsObject = jsonarray.getJSONObject(i);
                            place.setLikeStatus(jsObject.getString("rate"));
                        }
                    }
                    
                    if(type == FAVOURITE)
                    {
                    	// Unlike the other kinds, this body is a single JSON object, not an array;
                    	// a missing fav_status throws and is logged as a JSON failure.
                    	JSONObject jsObject = new JSONObject(instreamString);
                    	
                    	place.setFavStatus(jsObject.getString("fav_status"));
                    }
                    
                    if(type == PROMOTION)
                    {
                    	// All four keys are required; a missing one throws after the earlier
                    	// setters have run, which leaves the promotion partly filled.
                    	JSONObject jsObject = new JSONObject(instreamString);

                    	place.setPromoTitle(jsObject.getString("promo"));
                    	place.setPromoDesc(jsObject.getString("promo_desc"));
                    	place.setPromoShow(jsObject.getString("show_entitle"));
                    	place.setPromoTerms(jsObject.getString("content"));
                    }
                    
                    instream.close();
                }
                
            } 
            else 
            {
                // A non-200 status leaves the fields for this type untouched.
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
        // Also runs after either catch, so the client is shut down on every checked failure.
        httpclient.getConnectionManager().shutdown();
        return returnString;
    }
    
    /**
     * Joins the body's lines with a newline after each one and always closes the stream; a read
     * error is printed and rethrown so connect reports a connection failure.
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
