/*
 * Background service that listens for network-provider location fixes and publishes each one in
 * two places: the shared ThreesixtyusApp object, and the MyPref preferences file as lat/lon
 * strings. onCreate grabs the application object, onStart subscribes, and onDestroy unsubscribes
 * through the LocationManager that subscribing stored.
 */
package com.velvera.threesixtyus;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationService extends Service implements LocationListener {

	public ThreesixtyusApp opa; 
	private static final String TAG = "LocationService";
	@Override
	public void onCreate()
	{
	    Log.d(TAG,"onCreate");
		// The cast throws ClassCastException unless the application object is a ThreesixtyusApp.
		opa =(ThreesixtyusApp) getApplicationContext();
	}
	
	@Override
	public void onStart(Intent intent, int startid)
	{
	    Log.d(TAG,"onStart : location update");		
		subscribeToLocationUpdates();
	}
	/**
	 * Assigned only in subscribeToLocationUpdates. onDestroy relies on an earlier onStart having
	 * set it.
	 */
	LocationManager lm;
	public void subscribeToLocationUpdates(){
		
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		 // network provider updates, at most every two minutes
		 lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2*60*1000, 0, this);
		
	}
	/**
	 * Returning null means the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	    Log.d(TAG,"onDestroy");
		lm.removeUpdates(this);
		
	}

	@Override
	public void onLocationChanged(Location location) {
	    Log.d(TAG,location.toString());
	    
	    opa.setLat(location.getLatitude());
	    opa.setLon(location.getLongitude());
	    // The application flag tells other code that opa now holds a real fix.
	    opa.setHasLocaton(true);
	    
	    // The coordinates are stored as their String.valueOf text. commit writes synchronously
	    // before the callback returns.
	    SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		editor.putString("lat", String.valueOf(location.getLatitude()));
		editor.putString("lon", String.valueOf(location.getLongitude()));
	    editor.commit();
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
