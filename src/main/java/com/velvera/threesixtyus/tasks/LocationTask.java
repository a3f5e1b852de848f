/*
 * Waits in the background until the app reports a location and the login activity has either a
 * Facebook id or a skip flag. It polls once a second for at most about 10 seconds, then calls
 * proceedToMain on the UI thread. The activity comes from param[0], not the constructor, so
 * execute must be given it.
 */
package com.velvera.threesixtyus.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.velvera.threesixtyus.LoginActivity;
import com.velvera.threesixtyus.ThreesixtyusApp;

import java.util.Calendar;

public class LocationTask extends AsyncTask<Object, Void, Object>
{
    public ThreesixtyusApp opa;
    ProgressDialog dialog;
    LoginActivity caller;

    public LocationTask(LoginActivity activity)
    {
        dialog = new ProgressDialog(activity);
        opa = (ThreesixtyusApp) activity.getApplicationContext();
    }

    @Override
    protected void onPreExecute()
    {
        Log.d("Location task", "onPreExecute");
    }

    @Override
    protected Object doInBackground(Object... param)
    {
        caller = (LoginActivity)param[0];

        Calendar cal = Calendar.getInstance();
        Long t = cal.getTimeInMillis();

        // Wait up to 10 seconds for a location and a login decision
        while((!opa.isHasLocaton() || !(caller.hasFacebookId || caller.skipLogin)) && (Calendar.getInstance().getTimeInMillis() - t < 10000))
        {
            // Logs the activity's hasLocation flag, while the loop tests the app's flag.
            Log.d("Location task", String.valueOf(caller.hasLocation));
            try 
            {
				Thread.sleep(1000);
			} 
            catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        Log.d("Location task", "onPostExecute");
        caller.proceedToMain();

    }
}
