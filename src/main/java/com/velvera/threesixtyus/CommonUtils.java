/*
 * Static helpers that ask Android system services two questions: whether any active network
 * exists, and whether either GPS or network location is switched on.
 */
package com.velvera.threesixtyus;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CommonUtils {
	
	@SuppressWarnings("static-access")
	public static boolean isNetworkConnected(Context context){
		
		  ConnectivityManager cm =
		        (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);

		    // isConnected is never called, so any non-null active network counts as connected.
		    NetworkInfo ni = cm.getActiveNetworkInfo();
		    // if no network is available networkInfo will be null
		    if (ni != null) {
		        return true;
		    } 
		    
		    return false;
	}
	
    public static boolean isLocationAccessEnabled(Context mContext) {
        LocationManager locationManager = null;
        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (locationManager == null) {
            locationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        // A failed provider query is swallowed, and that provider then counts as disabled.
        try {
            gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Returns false only when both providers are off or could not be queried. One enabled
        // provider is enough for true.
        if ((gps_enabled == false) && (network_enabled == false)) {
            return false;
        }

        return true;
    }

	

}
