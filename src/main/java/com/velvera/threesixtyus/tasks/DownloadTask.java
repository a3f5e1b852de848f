/*
 * Fetches place listings from a REST backend on a background thread and hands them to one of three
 * fragments. The caller builds the task with a request type, then passes a fragment and positional
 * arguments to execute. doInBackground builds a path-style URL from them and calls connect, which
 * parses the reply into PlaceHolder lists according to the current type. Recommend and nearby
 * requests then make a second, merchant request, with type switched to a private merchant constant
 * so connect sends that reply to the sponsored-row parser. onPostExecute appends the collected
 * lists to the fragment, refreshes its adapter, passes connect's status string and calls
 * onTaskFinished.
 */
package com.velvera.threesixtyus.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.NearByFragment;
import com.velvera.threesixtyus.fragments.RecommendationFragment;
import com.velvera.threesixtyus.fragments.SearchFragment;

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

@SuppressLint("NewApi")
public class DownloadTask extends AsyncTask<Object, Void, Object> {
	/**
	 * Request kind from the constructor; doInBackground may change it to RECOMMEND_MERCHANT or
	 * NEARBY_MERCHANT, so every later check must accept both the original and the merchant value.
	 */
	private int type;
	/**
	 * Regular recommend rows, created in onPreExecute only for RECOMMEND, so for other types it
	 * stays null.
	 */
	private ArrayList<PlaceHolder> alRecommend;
	/**
	 * The sponsored row from the merchant reply for RECOMMEND, created together with alRecommend.
	 */
	private ArrayList<PlaceHolder> alRecommendMerchant;
	// Nearby and search rows and the nearby merchant, handed to the caller's lists on the UI thread
	private ArrayList<PlaceHolder> alFound = new ArrayList<PlaceHolder>();
	/**
	 * Receives at most one row per run, because the merchant parser reads only the first array
	 * element.
	 */
	private ArrayList<PlaceHolder> alFoundMerchant = new ArrayList<PlaceHolder>();
	/**
	 * Only the caller matching type is assigned, from params[0]; the others stay null, and
	 * onPostExecute reads only the matching one.
	 */
	NearByFragment nbCaller;
    RecommendationFragment rdCaller;
    SearchFragment shCaller;
    /**
     * Set only for RECOMMEND and NEARBY, from the positional arguments.
     */
    private String category;
	
	public static final int RECOMMEND = 1;
	/**
	 * Internal type values that callers never pass; they mark that connect is handling the second,
	 * merchant request.
	 */
	private static final int RECOMMEND_MERCHANT = 999;
	public static final int NEARBY = 2;
	private static final int NEARBY_MERCHANT = 998;
	public static final int SEARCH = 3;
	public static final int SEARCH_LOCATION = 7;
	
	public DownloadTask(Context context, int type) {
		Log.d("Download Task object", "created");
		this.type = type;
	}
	
	/**
	 * Expected params: [0] is the calling fragment. RECOMMEND and NEARBY pass [1] latitude Double,
	 * [2] longitude Double, [3] distance Integer and [4] Facebook id String. RECOMMEND then adds
	 * [5] business-hours Boolean and [6] category; NEARBY adds [5] page, [6] business-hours
	 * Boolean and [7] category. SEARCH passes [1] keyword; SEARCH_LOCATION passes [1] keyword, [2]
	 * latitude and [3] longitude. A wrong type in any slot throws ClassCastException.
	 */
	@Override
    protected Object doInBackground(Object... params) {
		Log.i("DownloadTask", "Download Task doInBackground...");

	    String baseUrl = "";
	    String merchantUrl = "";
	    String facebookId = "";
	    String page = "";
	    Double latitude = 0d;
	    Double longitude = 0d;
	    Integer distance = 0;
	    Boolean prefBizHour = true;
	    String bizHour = "1";
	    
	    String url = "";
	    String parameter = "";
	    String returnString = "";
		
		//
		// Grab the paremeters
		//
    	if(type != SEARCH && type != SEARCH_LOCATION) {
		    // Facebook Id
    		if(params[4] != null && !((String)params[4]).isEmpty()) {
    			facebookId = (String)params[4];
    		} else {
    			// A null or empty id is sent as "0", so the fb_id path segment always has a value.
    			facebookId = "0";	
    		}
    		
	    	// Category
	    	if(type == RECOMMEND) {
	    		prefBizHour = (Boolean) params[5];
	    		category = (String)params[6];
	    		
	    		// Comparing with true unboxes the Boolean, so a null in this slot throws
	    		// NullPointerException; true becomes "1" and false becomes "0".
	    		if(prefBizHour == true) {
	    			bizHour = "1";
	    		} else {
	    			bizHour = "0";
	    		}
	    	}
	    	
	    	// Page
	    	if(type == NEARBY) {
	    		// The page is taken as a String and appended unchanged after /page/.
	    		page = (String)params[5];
	    		prefBizHour = (Boolean) params[6];
	    		category = (String)params[7];
	    		
	    		if(prefBizHour == true) {
	    			bizHour = "1";
	    		} else {
	    			bizHour = "0";
	    		}
	    	}
    	}
    	
		//
	    // Prepare the URL and the parameter
	    //
    	
    	// Select the environment
    	String env = "";
    	
	    // Each type picks its fragment and endpoint; only RECOMMEND and NEARBY get a merchant URL.
	    if(type == RECOMMEND) {
	    	rdCaller = (RecommendationFragment) params[0];
	    	baseUrl = "https://" + env + "service.example/backend/rest/recommend";
	    	merchantUrl = "https://" + env + "service.example/backend/rest/nearby_merchant";
		}

		if(type == NEARBY) {
	    	nbCaller = (NearByFragment) params[0];
	    	baseUrl = "https://" + env + "service.example/backend/rest_search/nearby_category";
	    	merchantUrl = "https://" + env + "service.example/backend/rest/nearby_merchant";
		}
		
		if(type == SEARCH) {
			shCaller = (SearchFragment) params[0];
	    	baseUrl = "https://" + env + "service.example/backend/rest_search/place/query/";
		}
		
		if(type == SEARCH_LOCATION) {
			shCaller = (SearchFragment) params[0];
	    	baseUrl = "https://" + env + "service.example/backend/rest_search/place_location/query/";
		}
		
    	if(type == SEARCH) {
        	// String
    		String keyword = (String) params[1];
    		parameter = "";
    		
    		// Escape the keyword as one path segment
            parameter = Uri.encode(keyword);
    	} else if (type == SEARCH_LOCATION) {
    		// Coordinate
    		latitude = (Double) params[2];
    		longitude = (Double) params[3];
    		
    		// String
    		parameter = (String) params[1];
    		// The keyword is trimmed and then encoded, so " thai food " becomes "thai%20food".
    		// With coordinates 1.5 and 103.8 the parameter is "thai%20food/lat/1.5/lon/103.8".
    		parameter = Uri.encode(parameter.trim());
            parameter = parameter + "/lat/" + latitude.toString();
            parameter = parameter + "/lon/" + longitude.toString();
    	} else {
		    // Coordinate
		    latitude = (Double) params[1];
		    longitude = (Double) params[2];
		    distance = (Integer) params[3];
		    
		    // Example for RECOMMEND with an empty id, 1.5, 103.8, distance 5, business hours on
		    // and category food:
		    // "/fb_id/0/lat/1.5/lon/103.8/distance/5/bizhour/1/format/json/cat/food". NEARBY uses
		    // "/c/" for the category and then adds "/page/" and the page.
		    parameter = "/fb_id/" + facebookId;
	        parameter = parameter + "/lat/" + latitude.toString();
	        parameter = parameter + "/lon/" + longitude.toString();
	        parameter = parameter + "/distance/" + distance.toString();
	        parameter = parameter + "/bizhour/" + bizHour;	      
	        parameter = parameter + "/format/json";

	        // The merchant URL takes only coordinates and id, in lat, lon, fb_id order, with no
	        // distance, hours or category.
	        merchantUrl = merchantUrl + "/lat/" + latitude.toString();
	        merchantUrl = merchantUrl + "/lon/" + longitude.toString();
	        merchantUrl = merchantUrl + "/fb_id/" + facebookId;
	        
	        if(type == RECOMMEND) {
	        	parameter = parameter + "/cat/" + category;
	        }
	        
	        if(type == NEARBY) {
	        	parameter = parameter + "/c/" + category;
	        	parameter = parameter + "/page/" + page;
	        }
    	}
        
        //
     	// Connect and return the JSON string
     	//
        url = baseUrl + parameter;	     
    	
		// Runs with the original type so the reply goes to the regular parser.
		returnString = connect(url);
		
		// The merchant result only fills the lists; the first result is returned
		if (type == RECOMMEND) {
			// Switching type before the call makes connect use populatePlaceHolderMerchant, and
			// the new value stays in effect for onPostExecute. Because type no longer equals
			// RECOMMEND, the NEARBY check below cannot also fire.
			type = RECOMMEND_MERCHANT;
			// A failed merchant request only leaves the merchant list empty; the returned status
			// still comes from the first call.
			connect(merchantUrl);
		}
		
		if (type == NEARBY) {
			type = NEARBY_MERCHANT;
			connect(merchantUrl);
		}
		
		return returnString;
	}
    
    /**
     * Runs on the UI thread before doInBackground, so the recommend lists exist before the parser
     * adds to them. The nearby and search lists are created when the fields are initialised.
     */
    protected void onPreExecute() {
		Log.i("DownloadTask", "Download Task pre execute...");
		
        if (type == RECOMMEND) {
        	alRecommend = new ArrayList<PlaceHolder>();
        	alRecommendMerchant = new ArrayList<PlaceHolder>();
        }
	}
    
    /**
     * Runs on the UI thread after doInBackground. Rows are appended, so entries already in the
     * fragment's lists remain. The result is connect's status string: "200", an HTTP status
     * message or a failure message.
     */
    protected void onPostExecute(Object result) {
		Log.i("DownloadTask", "Download Task post execute...");
        
        if (type == RECOMMEND || type == RECOMMEND_MERCHANT) {
        	rdCaller.alPlaceHolder.addAll(alRecommend);
        	rdCaller.alPlaceMerchant.addAll(alRecommendMerchant);
        	rdCaller.adapter.notifyDataSetChanged();
            rdCaller.returnString = (String) result;
            rdCaller.onTaskFinished();
        }
        
        if (type == NEARBY || type == NEARBY_MERCHANT) {
        	nbCaller.alPlaceHolderNearBy.addAll(alFound);
        	nbCaller.alPlaceMerchant.addAll(alFoundMerchant);
        	nbCaller.adapter.notifyDataSetChanged();
            nbCaller.returnString = (String) result;
            nbCaller.onTaskFinished();
        }

        if (type == SEARCH || type == SEARCH_LOCATION) {
        	// Search rows come from the same alFound list as nearby rows, which works because each
        	// task runs only one type.
        	shCaller.alPlaceHolderSearch.addAll(alFound);
        	shCaller.adapter.notifyDataSetChanged();
        	shCaller.returnString = (String) result;
            shCaller.onTaskFinished();
        }
        
        
    }
    
	/**
	 * Performs a GET with a fresh client and parses the body according to the current type. It
	 * returns a status string, not the body. That string is "200" on HTTP 200, even when there is
	 * no entity; "Unable to load page - " plus the status line for other codes; or "JSON failed; "
	 * or "Connection failed; " followed by the exception message.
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
			
			// Parsing happens only on 200. Rows added before a JSONException stay in the lists,
			// while the status changes to the JSON failure message.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				returnString = "200";
				entity = response.getEntity();
				
				if (entity != null) {
					// A Simple JSON Response Read
					instream = entity.getContent();
					instreamString = convertStreamToString(instream);
					
					if(type == RECOMMEND) {
						populatePlaceHolder(instreamString);
					}
					
					if(type == RECOMMEND_MERCHANT) {
						populatePlaceHolderMerchant(instreamString);
					}
					
					if(type == NEARBY) {
						populatePlaceHolderNearBy(instreamString);
					}
					
					if(type == NEARBY_MERCHANT) {
						populatePlaceHolderMerchant(instreamString);
					}
					
					if(type == SEARCH || type == SEARCH_LOCATION) {
						populatePlaceHolderSearch(instreamString);
					}
					
					instream.close();
				}
			} else {
				returnString = "Unable to load page - " + String.valueOf(response.getStatusLine());
			}
		} catch (JSONException ex) {
			returnString = "JSON failed; " + ex.getMessage();
		} catch (IOException ex) {
			returnString = "Connection failed; " + ex.getMessage();
		} finally {	
			Log.d("Error msg", returnString);
		}

		// Runs after the try, so each call shuts down its own client even when parsing failed.
		httpclient.getConnectionManager().shutdown();
		return returnString;
	}
	
	/**
	 * Expects a JSON object whose "result" array holds the rows. getString throws JSONException
	 * for a missing key, so every key read here must be present in every row. getDouble for
	 * avg_rating also needs a numeric value.
	 */
	private void populatePlaceHolder(String input) throws JSONException {
		JSONObject jsOb = new JSONObject(input);
		JSONArray jsonarray = jsOb.getJSONArray("result");
		JSONObject jsObject = null;
		PlaceHolder ph = null;
		
		for (int i = 0; i < jsonarray.length(); i++) {
			jsObject = jsonarray.getJSONObject(i);
	    	ph = new PlaceHolder();
	    	
	    	ph.setImgurl(jsObject.getString("url"));
	    	ph.setPlaceName(jsObject.getString("name"));
	    	ph.setPlaceAddress(jsObject.getString("address"));
	    	ph.setPlaceID(jsObject.getString("place_id"));
	    	ph.setVotedCount(jsObject.getString("voted_count"));
	    	ph.setOpenNow(jsObject.getString("open_now"));
	    	
	    	// Tips are stored as the tips text, " - ", then tips_name; when tips is empty setTips
	    	// is not called at all.
	    	if(jsObject.getString("tips") != null && !jsObject.getString("tips").isEmpty()) {
	    		ph.setTips(jsObject.getString("tips") + " - " + jsObject.getString("tips_name"));
	    	}
	    	
	    	// Empty promo, entitlement and terms fields are stored as empty strings rather than
	    	// left unset.
	    	if(jsObject.getString("promo_title") != null && !jsObject.getString("promo_title").isEmpty()) {
	    		ph.setPromoTitle(jsObject.getString("promo_title"));
	    	} else {
	    		ph.setPromoTitle("");
	    	}
	    	
	    	if(jsObject.getString("promo_desc") != null && !jsObject.getString("promo_desc").isEmpty()) {
	    		ph.setPromoDesc(jsObject.getString("promo_desc"));
	    	} else {
	    		ph.setPromoDesc("");
	    	}
	    	
	    	if(jsObject.getString("show_entitle") != null && !jsObject.getString("show_entitle").isEmpty()) {
	    		ph.setShowEntitle(jsObject.getString("show_entitle"));
	    	} else {
	    		ph.setShowEntitle("");
	    	}
	    	
	    	if(jsObject.getString("terms_content") != null && !jsObject.getString("terms_content").isEmpty()) {
	    		ph.setTermsConditions(jsObject.getString("terms_content"));
	    	} else {
	    		ph.setTermsConditions("");
	    	}
	    	
	    	ph.setLikeStatus(jsObject.getString("like_status"));
	    	ph.setFavStatus(jsObject.getString("fav_status"));
	    	ph.averageRating = jsObject.getDouble("avg_rating");
			
	    	// NOT SPONSORED
	    	ph.setSponsored(false);
	    	
	    	alRecommend.add(ph);
		}
	}
	
	/**
	 * Expects a JSON array and reads only element 0. An empty array throws JSONException, which
	 * connect reports, and the merchant list stays empty.
	 */
	private void populatePlaceHolderMerchant(String input) throws JSONException {
		JSONArray jsonarray = new JSONArray(input);
		JSONObject jsObject = jsonarray.getJSONObject(0);
		PlaceHolder ph = new PlaceHolder();
		
		ph.setImgurl(jsObject.getString("url"));
		ph.setDistance(jsObject.getDouble("distance"));
		ph.setPlaceName(jsObject.getString("name"));
		ph.setPlaceAddress(jsObject.getString("address"));
		ph.setPlaceID(jsObject.getString("place_id"));
		ph.setVotedCount(jsObject.getString("voted_count"));
		ph.setOpenNow(jsObject.getString("open_now"));
    	
    	if(jsObject.getString("promo_title") != null && !jsObject.getString("promo_title").isEmpty()) {
    		ph.setPromoTitle(jsObject.getString("promo_title"));
    	} else {
    		ph.setPromoTitle("");
    	}
    	
    	if(jsObject.getString("promo_desc") != null && !jsObject.getString("promo_desc").isEmpty()) {
    		ph.setPromoDesc(jsObject.getString("promo_desc"));
    	} else {
    		ph.setPromoDesc("");
    	}
    	
    	if(jsObject.getString("show_entitle") != null && !jsObject.getString("show_entitle").isEmpty()) {
    		ph.setShowEntitle(jsObject.getString("show_entitle"));
    	} else {
    		ph.setShowEntitle("");
    	}
    	
    	if(jsObject.getString("terms_content") != null && !jsObject.getString("terms_content").isEmpty()) {
    		ph.setTermsConditions(jsObject.getString("terms_content"));
    	} else {
    		ph.setTermsConditions("");
    	}
    	
    	ph.setLikeStatus(jsObject.getString("like_status"));
    	ph.setFavStatus(jsObject.getString("fav_status"));
	    
    	ph.averageRating = jsObject.getDouble("avg_rating");
    	
		// SPONSORED
    	ph.setSponsored(true);
		// type here is RECOMMEND_MERCHANT or NEARBY_MERCHANT, as set in doInBackground, and it
		// picks which merchant list gets the row.
		if (type == RECOMMEND_MERCHANT) {
			alRecommendMerchant.add(ph);
		}
		
		if (type == NEARBY_MERCHANT) {
			alFoundMerchant.add(ph);
		}
	}
	
	/**
	 * Nearby rows come from a top-level array. The id is read from "pid", and imgurl is set only
	 * when non-empty, though the key must still exist.
	 */
	private void populatePlaceHolderNearBy(String input) throws JSONException {
		JSONArray jsonarray = new JSONArray(input);
		JSONObject jsObject = null;
		PlaceHolder ph = null;
		
		for (int i = 0; i < jsonarray.length(); i++) {
			jsObject = jsonarray.getJSONObject(i);
	    	ph = new PlaceHolder();
	    	
	    	if(jsObject.getString("imgurl") != null && !jsObject.getString("imgurl").isEmpty()) {
		    	ph.setImgurl(jsObject.getString("imgurl"));
	    	}
	    	
	    	ph.setPlaceName(jsObject.getString("name"));
	    	ph.setPlaceAddress(jsObject.getString("address"));
	    	ph.setCuisine(jsObject.getString("cuisine"));
	    	ph.setDining(jsObject.getString("dining"));
	    	ph.setFeatures(jsObject.getString("features"));
	    	ph.setPlaceID(jsObject.getString("pid"));

	    	ph.averageRating = jsObject.getDouble("avg_rating");
	    	
	    	ph.setDistance(jsObject.getDouble("distance"));
	    	
	    	alFound.add(ph);
		}
	}
	
	/**
	 * Distance is read only for SEARCH_LOCATION, so rows from a keyword-only search need no
	 * distance field.
	 */
	private void populatePlaceHolderSearch(String input) throws JSONException {
		JSONArray jsonarray = new JSONArray(input);
		JSONObject jsObject = null;
		PlaceHolder ph = null;
		
		for (int i = 0; i < jsonarray.length(); i++) {
			jsObject = jsonarray.getJSONObject(i);
	    	ph = new PlaceHolder();
	    	
	    	// Attribute
	    	ph.setImgurl(jsObject.getString("imgurl"));
	    	ph.setPlaceName(jsObject.getString("name"));
	    	ph.setPlaceAddress(jsObject.getString("address"));
	    	ph.setPlaceID(jsObject.getString("pid"));
	    	ph.setCuisine(jsObject.getString("cuisine"));
	    	ph.setDining(jsObject.getString("dining"));
	    	ph.setFeatures(jsObject.getString("features"));
	    	
	    	// Rating
	    	ph.setAverageRating(jsObject.getDouble("avg_rating"));
	    	
	    	// Distance
	    	if (type == SEARCH_LOCATION) {
	    		ph.setDistance(jsObject.getDouble("distance"));
	    	}
	    	
	    	alFound.add(ph);
		}
	}

	/**
	 * Reads the stream line by line into one string, adding a newline after every line, using the
	 * default charset. Read errors are logged and rethrown so connect reports "Connection failed".
	 * The stream is closed here in every case.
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
