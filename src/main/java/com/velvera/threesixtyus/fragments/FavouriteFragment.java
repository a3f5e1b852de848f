/*
 * Shows the user's favourite places in a list and lets the host activity open one when it is
 * tapped. onActivityCreated reuses the favourites cached in the application object (opa) when
 * there are any, and otherwise, or when opa's refresh flag is set, starts a FavouritesRetrieveTask
 * with this fragment as its delegate. processFinish receives the task's list, stores it back in
 * opa, fills the adapter and removes the load-more footer. Because the instance is retained,
 * isTaskRunning survives activity recreation, so a recreated view shows a progress dialog instead
 * of starting a second download.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.OnListSelectedListener;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.FavouriteAdapter;
import com.velvera.threesixtyus.classes.Favourite;
import com.velvera.threesixtyus.tasks.FavouritesRetrieveTask;
import com.velvera.threesixtyus.tasks.LoadPicTask;

import java.util.ArrayList;

public class FavouriteFragment extends SherlockListFragment implements AbsListView.OnScrollListener, AsyncResponse {


	/**
	 * Application object shared with other screens; it holds the cached favourites, the refresh
	 * flag, the Facebook id and the selected place and screen codes.
	 */
	public ThreesixtyusApp opa;
	public String returnString;
	private TextView txtEmpty;
	public FavouriteAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Set in onTaskStarted and cleared in processFinish; onActivityCreated reads it to decide
	 * between showing the dialog and starting a download.
	 */
	private boolean isTaskRunning = false;
	private int page;
	private ListView lv;
	public FavouritesRetrieveTask frt;
	public LoadPicTask lpt;
	private final String TAG = getClass().getSimpleName();
	private View footerView;
	private LayoutInflater inflater;
	private SherlockFragmentActivity mActivity;

	/**
	 * List given to the adapter when it is built; processFinish later points this field at the
	 * task's output.
	 */
	public ArrayList<Favourite> mAlPlaceHolderFav;
	private View v;
	
	 // Container Activity must implement this interface
    OnListSelectedListener mCallback;
	
	/**
	 * The host must be a SherlockFragmentActivity and must implement OnListSelectedListener;
	 * otherwise attaching fails with a ClassCastException that names the activity.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		Log.i(TAG, "onAttach " + activity);

		mActivity = (SherlockFragmentActivity) activity;
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListSelectedListener");
        }
	}

	@Override
	public void onCreate(Bundle saved) {

		super.onCreate(saved);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		Log.i(TAG, "onCreate");
	}

	@Override
	public void onStart() {

		super.onStart();
		Log.i(TAG, "onStart");
		
		// Get tracker.
	    Tracker t = ThreesixtyusApp.getGaTracker();
	
	    // Send a screen view with the screen name.
	    t.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Favourite Fragment").build());
	}

	/**
	 * Clears opa's selected place and records code 5, the same code onListItemClick passes to
	 * setOriginFrom.
	 */
	@Override
	public void onResume() {

		
			super.onResume();
			
			opa.clearPlace();
			opa.setFragment(5);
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

	/**
	 * The dialog is dismissed here so it is not left showing on an activity that is going away.
	 */
	@Override
	public void onDetach() {

		if (dialog != null) {

			if (dialog.isShowing())
				dialog.dismiss();
		}
		
		super.onDetach();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		v = inflater.inflate(R.layout.favourite_list, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		

		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		
		final MainActivity ma = (MainActivity) getActivity();
		
		ma.getSupportActionBar().setTitle("Favourite");
		ma.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		
		Log.i(TAG, "onActivityCreated");
		
		Log.d(TAG, "hasLocation : " + opa.isHasLocaton());
		
		// A non-empty cache is reused, so coming back to this screen shows the list without
		// downloading it again.
		if(opa.getAlPlaceHolderFav().isEmpty() || opa.getAlPlaceHolderFav() == null){
			
			mAlPlaceHolderFav = new ArrayList<Favourite>();
			
		} else {
			
			mAlPlaceHolderFav = opa.getAlPlaceHolderFav();
		}

		
		adapter = new FavouriteAdapter(getActivity(), mAlPlaceHolderFav);
		lv =  getListView();
		page = 1;
		inflater = getLayoutInflater(savedInstanceState);
		footerView = inflater.inflate(R.layout.load_more, null);
		// The footer is added before setListAdapter because older ListView versions accept footers
		// only before an adapter is set.
		lv.addFooterView(footerView);
		setListAdapter(adapter);
		lv.setOnScrollListener(this);
		
		// There are three cases. If a download is still running after recreation, only the dialog
		// is shown. If nothing is cached or a refresh was requested, the cache is cleared, a
		// download starts and the flag is reset. Otherwise the cached list is already shown, so
		// the footer goes.
		if (isTaskRunning) {
		
			dialog = ProgressDialog.show(getActivity(), "Loading", "Retrieving your favourites...");
		} else if(opa.getAlPlaceHolderFav() == null || opa.getAlPlaceHolderFav().isEmpty() || opa.isFavRefresh()){
			
			opa.clearAlPlaceHolderFav();
			triggerFavDownloadTask();
			// The flag is reset as soon as the download starts, so the next visit uses the cache
			// unless something sets it again.
			opa.setFavRefresh(false);
			
		} else {
			
			if (lv.getFooterViewsCount() > 0){

				lv.removeFooterView(footerView);
			}
		}
		
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		

	}


	/**
	 * The task gets this fragment and the user's Facebook id. The fragment is set as its delegate
	 * so the result arrives in processFinish, and it is marked running at once.
	 */
	public void triggerFavDownloadTask() {
		
		frt = new FavouritesRetrieveTask(getActivity());
		frt.delegate = FavouriteFragment.this;
		frt.execute(FavouriteFragment.this, opa.getFacebookId());
		onTaskStarted();
	}
	
	public void onTaskStarted() {

		isTaskRunning = true;
	}

	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		//making detail fragment origin from favourites
		opa.setOriginFrom(5);
		
		// position indexes straight into mAlPlaceHolderFav to get the place id sent to the host.
		if(mAlPlaceHolderFav.size()>0){
			
			//callback to MainActivity
			mCallback.onItemSelected(v, position, mAlPlaceHolderFav.get(position).getPlaceId());
		}
	}

	
	
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
	
	}

	/**
	 * For an empty result, the empty text is shown, and it becomes the internet message when there
	 * is no network. For a non-empty result, the list is cached in opa and added to the adapter.
	 * The dialog and the footer are cleared in both cases.
	 */
	@Override
	public void processFinish(Object output) {
		
		isTaskRunning = false;
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		 mAlPlaceHolderFav = (ArrayList<Favourite>) output;
   	 
   	 if (mAlPlaceHolderFav.isEmpty()){
				
			 txtEmpty.setVisibility(View.VISIBLE);
			 boolean isConnected = CommonUtils.isNetworkConnected(getActivity());
			 
			 if (isConnected==false){
					
					txtEmpty.setText(R.string.internet);
			 }
			 
			 txtEmpty.setVisibility(View.VISIBLE);
			 
		 } else {
			 
			 opa.setAlPlaceHolderFav(mAlPlaceHolderFav);
			 adapter.addAll(mAlPlaceHolderFav);
			 adapter.notifyDataSetChanged();
			 
			 
			 if (lv.getFooterViewsCount() > 0){

					lv.removeFooterView(footerView);
				}
		 }
   	 
   	 if (lv.getFooterViewsCount() > 0){

			lv.removeFooterView(footerView);
		}
		
	}
	
	
}
