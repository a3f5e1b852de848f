/*
 * Downloads missing thumbnail bitmaps for a list of PlaceHolder items on a background thread and
 * refreshes the calling fragment's adapter after each one. The constructor's type decides which
 * fragment param[1] is cast to. doInBackground stores that caller, and onProgressUpdate later uses
 * it on the UI thread to call notifyDataSetChanged, so the list shows each thumb as it arrives.
 */
package com.velvera.threesixtyus.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.NearByFragment;
import com.velvera.threesixtyus.fragments.RecommendationFragment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class LoadPicTask extends AsyncTask<Object, Void, Object>
{
	public static final int RECOMMEND = 1;
	public static final int NEARBY = 2;
    int type;
	RecommendationFragment rdCaller;
	NearByFragment nbCaller;
	
	public LoadPicTask(int type)
	{
		this.type = type;
	}

	private Bitmap loadThumb(String imgurl)
	{
		Bitmap bm = null;
 
   	 	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
   	    // Sample size 1 decodes the image at full resolution.
   	    bmOptions.inSampleSize = 1;
   	    
		try 
	   	{
	   		URL url = new URL(imgurl);
	   		URLConnection conn = url.openConnection();
	   		conn.connect();
	   		BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), 8192);
	   		bm = BitmapFactory.decodeStream(bis, null, bmOptions);
	   		bis.close();
	   	} 
	   	catch (MalformedURLException e) 
	   	{
	   		Log.e("Threads03", "malformed url: " + imgurl);
	   	} 
	   	catch (IOException e) 
	   	{
	   		Log.e("Threads03", "An error has occurred downloading the image: " + imgurl);
	   	}
		// Null after a bad URL, a failed download or undecodable data, so the item keeps a null
		// thumb and is tried again on a later run.
		return bm;	 
	}   
    
    @Override
    protected Void doInBackground(Object... param) 
    {
    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    	bmOptions.inSampleSize = 4;
    	
    	ArrayList<PlaceHolder> placeHolder = (ArrayList<PlaceHolder>) param[0];
    	    	
    	if(type == RECOMMEND) rdCaller = (RecommendationFragment) param[1];
    	if(type == NEARBY) nbCaller = (NearByFragment) param[1];
        
    	for (PlaceHolder ph : placeHolder)
		{
    		if (this.isCancelled()) break;
    		if(ph.getThumb() == null)
   	   		{   		
    			// Items with an empty URL get no download but still trigger the refresh below.
    			if (!"".equals(ph.getImgurl()))
    			{
    				// Turns JSON-escaped slashes into plain ones, so a\/b.jpg becomes a/b.jpg.
    				String imgurl = ph.getImgurl().replace("\\/", "/");
    				ph.setThumb(loadThumb(imgurl));
    			}
    			this.publishProgress();
   	   		}
		}
    	return null;
    }
   
    @Override
    protected void onProgressUpdate(Void... param)
    {
    	if(type == RECOMMEND) this.rdCaller.adapter.notifyDataSetChanged();
    	if(type == NEARBY) this.nbCaller.adapter.notifyDataSetChanged();
    	return;
    }
    
}
