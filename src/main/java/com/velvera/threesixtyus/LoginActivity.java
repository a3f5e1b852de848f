/*
 * Login screen that takes the user into MainActivity, either through Facebook sign-in or by
 * skipping login. onCreate wires the Facebook lifecycle helper and the skip dialog, and starts a
 * location lookup on the shared ThreesixtyusApp. onResume then either shows a one-time prompt to
 * enable location access, or resolves the Facebook id and calls updateView. The id comes from the
 * MyPref preferences or from a Graph "me" request. With an open session, updateView goes to
 * MainActivity once hasLocation and hasFacebookId are both true; otherwise it runs a LocationTask.
 */
package com.velvera.threesixtyus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.velvera.threesixtyus.tasks.InsertFacebookTask;
import com.velvera.threesixtyus.tasks.LocationTask;

import java.util.Arrays;

public class LoginActivity extends SherlockFragmentActivity implements LocationListener{

	
	/**
	 * Public, and only read within this class.
	 */
	public boolean hasLocation = false;
	public boolean hasFacebookId = false;
	public boolean skipLogin  = false;
	private LoginButton btnLogin;
	private RelativeLayout rlSkip;
	private TextView txtSkip ;
	private TextView txtSkip2;
	private LocationManager locationManager;
	private String provider;
	private ImageButton btnSkip;
	public LocationTask locTask;
	private ProgressDialog dialog;
	private ProgressDialog locDialog;
	private ComponentName comp;
	public ThreesixtyusApp opa;
	/**
	 * In-memory flag for the location prompt. The locationServiceChecked preference is its
	 * persisted counterpart.
	 */
	public boolean LocationServiceChecked= false;

	
	/**
	 * Resolves to the runtime class's simple name, so a subclass logs under its own name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // callback is already initialised here because field initialisers run before onCreate.
        // Every lifecycle callback below forwards to this helper so the Facebook session follows
        // the activity.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_login);
        
	    opa =(ThreesixtyusApp) getApplicationContext();
	    
	    //Hide the action bar on the login screen
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.hide();

	    btnLogin = (LoginButton)findViewById(R.id.login_button);
	    // Only the email read permission is requested. makeMeRequest reads the email from the user
	    // map when present.
	    btnLogin.setReadPermissions(Arrays.asList("email"));
	    
	    //initialise variables
	    opa.init();
	    
	    // The full display size in pixels is stored on the application object for other screens.
	    DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		float px = getResources().getDisplayMetrics().density;
	
		opa.setScreenHeight(displaymetrics.heightPixels);
		opa.setScreenWidth(displaymetrics.widthPixels);
	
		opa.setFragment(1);
		// Location lookup starts here and again on every network-connected onResume.
		opa.startLocate();
		
		addListener();
		locDialog = new ProgressDialog(this);
    }
    
    /**
     * Underlines the "Skip Login" label and makes its container open a dialog offering Facebook
     * login or skipping.
     */
    private void addListener(){
	    rlSkip = (RelativeLayout)findViewById(R.id.rlSkip);
	    txtSkip = (TextView)findViewById(R.id.txtSkip);
	    
	    SpannableString content = new SpannableString("Skip Login");
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    txtSkip.setText(content);
	    rlSkip.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Dialog dialog= new Dialog(LoginActivity.this,R.style.SkipLoginDialog);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// White with alpha 0 is fully transparent, so only the custom layout shows.
				Drawable d = new ColorDrawable(Color.WHITE);
				d.setAlpha(0);
				
				dialog.getWindow().setBackgroundDrawable(d); 
				
		        dialog.setContentView(R.layout.custom_skip_login_dialog);
		        dialog.setCancelable(true);
		        
		       Button btnFbButtonInSkipDialog =(Button)dialog.findViewById(R.id.login_button_in_skip);
		       ImageButton btnSkipInSkipDialog =(ImageButton)dialog.findViewById(R.id.btnSkip_in_skip);
		        
		        dialog.show();
		        
		        btnFbButtonInSkipDialog.setOnClickListener(new View.OnClickListener(){

					// Simulates a tap on the main LoginButton, so this button runs the same
					// Facebook login flow.
					@Override
					public void onClick(View v) {
						// call the fb
						btnLogin.performClick();
					}});
		        
		        btnSkipInSkipDialog.setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
						// Check the internet connection
						final boolean isConnected = CommonUtils.isNetworkConnected(LoginActivity.this);	
						// With no network, skipping is refused and the dialog stays open.
						if (!isConnected) {
							Toast.makeText(LoginActivity.this, R.string.internet,Toast.LENGTH_SHORT).show();
							return;
						}

						// The app object's flag is the one proceedToMain reports in its analytics
						// label.
						skipLogin=true;
						opa.setSkipLogin(true);
						
						// The LocationTask starts only when no location is known yet. It is not
						// waited for: MainActivity starts and this activity finishes right away.
						if (!opa.isHasLocaton()){
							locTask = new LocationTask(LoginActivity.this);
							locTask.execute(LoginActivity.this);
						}
						
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						startActivity(intent);
						finish();
						
					}
				});
		        
			}
		});   
	    
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG, "onStart");
	    // Paired with activityStop in onStop so analytics tracks this screen's visible time.
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	    EasyTracker.getInstance(this).activityStop(this);
	}
    
    /**
     * Registered with uiHelper in onCreate. It logs and then delegates to onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            
        	Log.i(TAG+"Session", "State Changed call back");
        	onSessionStateChange(session, state, exception);
        }
    };
    private UiLifecycleHelper uiHelper;
    @Override
    protected void onResume() {
    	super.onResume();  
    	uiHelper.onResume();
    	Log.d(TAG, "onResume");
    	// Without a network, onResume stops here: no location restart, no prompt, no navigation.
    	boolean isConnected = CommonUtils.isNetworkConnected(this);	
		if (!isConnected) {
			Toast.makeText(this, R.string.internet,Toast.LENGTH_SHORT).show();
			return;
		}
		// Cleared on every resume, so returning to this screen counts as a normal login rather
		// than a skip.
		opa.setSkipLogin(false);
		opa.startLocate();
		//if the location check has been done earlier, retreving from shared prefrence.
		SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// Written by showLocationPopUp, so the prompt appears only once for as long as the
		// preference is kept.
		boolean locationCheckedOnce = settings.getBoolean("locationServiceChecked",false);
		// Both are null until a Graph request has succeeded and stored them.
		String prefFacebookId = settings.getString("prefFacebookId",null);
		String prefFacebookName = settings.getString("prefFacebookName",null);

		//if location access is off and the prompt was never shown, show it once.
		boolean isLocationEnabled = CommonUtils.isLocationAccessEnabled(LoginActivity.this);
		// Example: on first launch with GPS and network location both off, the pop-up is shown and
		// Facebook handling is skipped for this resume.
		if (!isLocationEnabled && !LocationServiceChecked && !locationCheckedOnce) {
    		showLocationPopUp();
    	}else{
            Session session = Session.getActiveSession();
            // The Graph request runs only when the session is open and either cached value is
            // missing. Otherwise the cached values, possibly null, are used as they are.
            if (session != null && session.isOpened() && (prefFacebookId == null || prefFacebookName == null)) {
            	makeMeRequest(session);
            }else{
            	opa.setFacebookId(prefFacebookId);
            	opa.setFacebookName(prefFacebookName);
            	// Set before updateView checks the session, even when the cached values are null.
            	hasFacebookId = true;
            	updateView();
            }
		}
    }
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    	Log.d(TAG, "onPause");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the helper complete a Facebook login that returns through an activity result.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    	Log.d(TAG, "onDestroy");
    }

	/**
	 * The LocationListener callbacks here do nothing.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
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
			
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }
	/**
	 * Leaves the login screen only when the Facebook session is open. With a closed session,
	 * nothing happens.
	 */
	private void updateView(){		
		// Check the internet connection
		final boolean isConnected = CommonUtils.isNetworkConnected(this);
		if (!isConnected) {
			Toast.makeText(this, R.string.internet,Toast.LENGTH_SHORT).show();
			return;
		}
		
		Session session = Session.getActiveSession();
		Log.d(TAG,"session status: " + session.isOpened());
		
		// A new LocationTask replaces any earlier reference on each call, but it is executed only
		// when the location or id is still missing.
		locTask = new LocationTask(this);
		//check if session is open, 
		//if yes, navigate to MainActivity or look up the location first
		//if no, dont navigate, stay here
		if (session.isOpened()) {
			Log.d(TAG,"access token available");
			
			//perform the location check
			if (hasLocation && hasFacebookId){
				//if the location is already cheked for the location, and FacebookId, move to the main activity
				proceedToMain();
				
			}else{
				//execute the locTask if the not executed
       			locTask.execute(this);
			}
		}
	}
	
	 /**
	  * The try/catch covers dialog being null when no Graph request showed one. After navigating,
	  * it cancels a still-running LocationTask and sends a ui_action event.
	  */
	 public void proceedToMain(){
		 try{
			 dialog.dismiss();
			 dialog = null;
		 }
		 catch(Exception e){}
	     Log.d(TAG +" proceedToMain",opa.getLat() + " , " + opa.getLon());
		 
		 Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		
		// locTask must already be set, as updateView does. cancel(true) may interrupt
		// doInBackground.
		if (locTask.getStatus() == AsyncTask.Status.RUNNING) {
		    // My AsyncTask is currently doing work in doInBackground()
			locTask.cancel(true);
		}	
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		// The event label is "skip_login" or "login", depending on the app object's flag.
		String skipLogin = opa.isSkipLogin()?"skip_login":"login";
		easyTracker.send(MapBuilder
			      .createEvent("ui_action",     // Event category (required)
			                   "button_press",  // Event action (required)
			                   skipLogin,   // Event label
			                   null)            // Event value
			      .build());
	 }
	 
	   /**
	    * Fetches the Facebook profile. On success it caches the id and name in the app object and
	    * in preferences, uploads the profile with InsertFacebookTask, then re-runs updateView.
	    */
	   private void makeMeRequest(final Session session) {
		    Request request = Request.newMeRequest(session,
		            new Request.GraphUserCallback() {
		      @Override
		      public void onCompleted(GraphUser user, Response response) {
		        // If the response is successful
		        if (session == Session.getActiveSession()) {
		          if (user != null && response.getError() == null) {
		        	opa.setFacebookId(user.getId());
		        	opa.setFacebookName(user.getName());
		        	AndroidUtils.setSharedPreference(LoginActivity.this,"prefFacebookId",user.getId());
		        	AndroidUtils.setSharedPreference(LoginActivity.this,"prefFacebookName",user.getName());
		        	hasFacebookId = true;
					Log.d(TAG, "user id : " + user.getId());
					
					
					//get all the user info and store them in table
					 InsertFacebookTask ift = new InsertFacebookTask();
					 // A missing email or gender is sent as an empty string rather than null.
					 String email="";
					 if (user.asMap().get("email") !=null)
						 email = user.asMap().get("email").toString();
					 String gender="";
					 if (user.asMap().get("gender") !=null)
						 gender = user.asMap().get("gender").toString();

					 // Ten string arguments in a fixed order: id, access token, username, name,
					 // first name, last name, gender, email, latitude, longitude. Latitude and
					 // longitude are whatever the app object holds at this moment.
					 ift.execute(
							 user.getId(),
							 session.getAccessToken(),
							 user.getUsername(),
							 user.getName(),
							 user.getFirstName(),
							 user.getLastName(), 
							 gender,
							 email,
							 String.valueOf(opa.getLat()),
							 String.valueOf(opa.getLon())
					 );
					 
					 // hasFacebookId is now true, so updateView proceeds to MainActivity once
					 // hasLocation is also true.
					 updateView();
					
		          }else{
			        Log.d(TAG, "Fb error : " + response.getError());
			        // Closes the progress dialog that was shown just before the request ran.
			        dialog.dismiss();
			        Toast.makeText(LoginActivity.this, "Sorry that we are unable to log you in at this moment, please try again.",
			                Toast.LENGTH_LONG).show();
		          	  
		          }
		        }
		      }
		    });
		    
		    // The dialog is shown before executeAsync, so it exists by the time the callback
		    // dismisses it.
		    dialog = new ProgressDialog(this);
		    dialog.setMessage("Retrieving approximate location...");
		    dialog.show();
		    request.executeAsync();
		    
		  } 
	   /**
	    * Marks the prompt as shown in memory and in MyPref before displaying it. Later resumes
	    * then skip it even if the user ignores it.
	    */
	   private void showLocationPopUp(){
		   LocationServiceChecked=true;
		   //save the location ServiceChecked in the sharedPrefrence settings.
		    // Write to SharedPreferences
			SharedPreferences settings = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("locationServiceChecked", LocationServiceChecked);
	        // Commit the edits!
		    editor.commit();
		    //ask the user to enable location access
			AlertDialog popUpDialog = AndroidUtils.showLocationPopUp(this);
			popUpDialog.show();
	   }
}
