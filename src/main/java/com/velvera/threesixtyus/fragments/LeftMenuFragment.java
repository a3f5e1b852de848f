/*
 * Builds the sliding left menu once the activity exists. It shows the user's Facebook name and
 * large profile picture, taken from the app object or, failing that, from values saved in
 * "MyPref", which are then copied into the app object. Four menu icons each highlight themselves,
 * record a screen number in the app and ask MainActivity to swap in a new content fragment. The
 * login icon shows a login or logout image depending on whether an ID was found, and its tap
 * closes any open Facebook session, logs the app out and opens LoginActivity, while the other
 * lifecycle methods only log.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.velvera.threesixtyus.AndroidUtils;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.LoginActivity;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LeftMenuFragment extends SherlockFragment implements AbsListView.OnScrollListener,AsyncResponse{

	private View v;
	/**
	 * Holds the fragment built by the latest menu tap; every tap overwrites it, and its only use
	 * is to be passed to switchFragment.
	 */
	Fragment newContent;
	public ThreesixtyusApp opa;
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.left_menu_list, container, false);
		
		return v;
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		final ImageView ivRecommend = (ImageView)v.findViewById(R.id.ivRecommendation);
		final ImageView ivNearBy = (ImageView)v.findViewById(R.id.ivNearBy);
		final ImageView ivPromotion = (ImageView)v.findViewById(R.id.ivPromotion);
		final ImageView ivLogin = (ImageView)v.findViewById(R.id.ivLogin);
		final ImageView ivFavourite = (ImageView)v.findViewById(R.id.ivFavourite);
		final ImageView ivProfileHead = (ImageView) v.findViewById(R.id.ivProfileHead);
		final TextView txtProfileName = (TextView) v.findViewById(R.id.txtProfileName);
		final TextView tvDev = (TextView)v.findViewById(R.id.txtDev);
		
		String facebookName = opa.getFacebookName();
		String facebookID = opa.getFacebookId();
		
		Session session = Session.getActiveSession();
		Log.d("Session in Left Menu fragment",session+"");
		
		SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    	
    	String prefFacebookId =settings.getString("prefFacebookId", null);  
    	String prefFacebookName =settings.getString("prefFacebookName", null);  
    	
    	// The app object's name wins; only when it is null or empty are the saved name and ID
    	// copied into the app object, so a stored app name with no app ID leaves the ID unset even
    	// if "prefFacebookId" holds one.
    	if(facebookName != null && !AndroidUtils.checkStringEmpty(facebookName)){
    		txtProfileName.setText(facebookName);
    	} else {
			if(prefFacebookName != null && !AndroidUtils.checkStringEmpty(prefFacebookName)){
				facebookName = prefFacebookName;
				opa.setFacebookName(prefFacebookName);
				txtProfileName.setText(prefFacebookName);
			}
			if(prefFacebookId != null && !AndroidUtils.checkStringEmpty(prefFacebookId)){
				facebookID = prefFacebookId;
				opa.setFacebookId(prefFacebookId);
			}
		}
    	
    	// Example: no name in the app object or the preferences leaves facebookName null, so the
    	// label reads "Anonymous" while the picture may still load from a saved ID.
    	if(facebookName == null || AndroidUtils.checkStringEmpty(facebookName)){
    		txtProfileName.setText("Anonymous");
    	}
    	// The picture comes from the Facebook Graph picture endpoint for this ID with type=large,
    	// loaded asynchronously by the shared ImageLoader into the profile head view.
    	if(facebookID != null && !AndroidUtils.checkStringEmpty(facebookID)){
    		ImageLoader imageLoader = ImageLoader.getInstance();
			String imgUrl = "https://graph.facebook.com/"+facebookID+"/picture";
			
			imgUrl += "?type=large";
			imageLoader.displayImage(imgUrl, ivProfileHead);
    	}


		ivRecommend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each menu tap shows its own icon in the clicked state and resets the other
				// three, so only one of the four appears selected.
				ivRecommend.setImageResource(R.drawable.menu_recommend_clicked);
				ivNearBy.setImageResource(R.drawable.menu_explore);
				ivFavourite.setImageResource(R.drawable.menu_favourite);
				ivPromotion.setImageResource(R.drawable.menu_promotion);
				
				newContent = new RecommendationFragment();
				if (newContent != null){
					// The number tells the app which screen is current: 1 here, 2 for nearby, 5
					// for favourites and 8 for promotions; NearByFragment also sets 2 in its
					// onResume.
					opa.setFragment(1);
					
					switchFragment(newContent);
				}
			}
		});
		
		ivNearBy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivNearBy.setImageResource(R.drawable.menu_explore_clicked);
				ivRecommend.setImageResource(R.drawable.menu_recommend);
				ivFavourite.setImageResource(R.drawable.menu_favourite);
				ivPromotion.setImageResource(R.drawable.menu_promotion);
				newContent = new NearByFragment();
				if (newContent != null){
					opa.setFragment(2);
					switchFragment(newContent);
				}
			}
		});
		
		ivFavourite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivFavourite.setImageResource(R.drawable.menu_favourite_clicked);
				ivNearBy.setImageResource(R.drawable.menu_explore);
				ivRecommend.setImageResource(R.drawable.menu_recommend);
				ivPromotion.setImageResource(R.drawable.menu_promotion);
				newContent = new FavouriteFragment();
				if (newContent != null){
					opa.setFragment(5);
					switchFragment(newContent);
				}
			}
		});
		
		ivPromotion.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ivFavourite.setImageResource(R.drawable.menu_favourite);
				ivNearBy.setImageResource(R.drawable.menu_explore);
				ivRecommend.setImageResource(R.drawable.menu_recommend);
				ivPromotion.setImageResource(R.drawable.menu_promotion_clicked);
				newContent = new PromotionFragment();
				if (newContent != null){
					opa.setFragment(8);
					switchFragment(newContent);
				}
			}
		});
		
		// Only null counts as logged out here, so an empty ID string still shows the logout image.
		if(facebookID == null){
			ivLogin.setImageResource(R.drawable.menu_login);
		} else {
			ivLogin.setImageResource(R.drawable.menu_logout);
		}
		
		ivLogin.setOnClickListener(new View.OnClickListener() {
			// The session is read once, when this listener is built in onActivityCreated, not at
			// tap time.
			Session session = Session.getActiveSession();
			@Override
			public void onClick(View arg0) {
				
				// A still-open Facebook session is closed and its token cleared before the app's
				// own logOut runs; the host activity stays open beneath LoginActivity.
				if(session != null && !session.isClosed()){
					
					session.closeAndClearTokenInformation();
				}
				opa.logOut();
				Intent intent = new Intent(getActivity(),LoginActivity.class);
				startActivity(intent);
				
				
			}
		});

	}
	/**
	 * Replacing the content needs the host to be MainActivity; when the fragment is no longer
	 * attached, getActivity returns null and the tap does nothing.
	 */
	private void switchFragment(Fragment fragment){
		if(getActivity() != null){
			MainActivity ma = (MainActivity)getActivity();
			ma.switchContent(fragment);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach ");
	}	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);		
		Log.i(TAG, "onCreate");
		
	}		
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
	}	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}	
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		
	}	
	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);
		Log.i(TAG, "onSaveinstanceState");
		
	}	
	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach");
		super.onDetach();
	}
	/**
	 * processFinish and both scroll callbacks have empty bodies, so nothing here reacts to these
	 * interfaces.
	 */
	@Override
	public void processFinish(Object result) {
		
		
	}
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}
	
}
