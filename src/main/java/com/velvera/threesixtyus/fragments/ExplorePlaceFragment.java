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
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.OnListSelectedListener;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceHolderNearByAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.ExplorePlacesTask;
import com.velvera.threesixtyus.tasks.LoadPicTask;

import java.util.ArrayList;

/**
 * List of places for the selected explore tag and state. Results arrive a page at a time, and
 * scrolling to the end loads the next page.
 */
public class ExplorePlaceFragment extends SherlockListFragment implements AbsListView.OnScrollListener, SeekBar.OnSeekBarChangeListener{

	public ThreesixtyusApp opa;
	private TextView txtEmpty;
	public ArrayList<PlaceHolder> alPlaceHolderExplore;
	public ExplorePlacesTask ept;
	public LoadPicTask lpt;
	public PlaceHolderNearByAdapter adapter;
	private boolean isTaskRunning = false;
	private int page;
	private ListView lv;

	private ProgressDialog dialog;
	private final String TAG = getClass().getSimpleName();
	private View footerView;
	private LayoutInflater inflater;
	private SherlockFragmentActivity mActivity;
	public String returnString;
	
	private View v;
	
	
	 // Container Activity must implement this interface
    OnListSelectedListener mCallback;
	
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
		// The fragment is retained, so page, isTaskRunning and the place list survive a
		// configuration change. onActivityCreated relies on this to tell whether a download is
		// still in flight.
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
	    t.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Explore Place Fragment").build());
	}

	@Override
	public void onResume() {

		
			super.onResume();
			
			// opa is assigned in onActivityCreated, which runs before onResume, so it is set by
			// the time it is used here.
			opa.clearPlace();
			opa.setFragment(6);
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

		// Dismiss the dialog before detaching so it does not outlive the activity window it was
		// shown in.
		if (dialog != null) {

			if (dialog.isShowing())
				dialog.dismiss();
		}
		
		super.onDetach();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		

		v = inflater.inflate(R.layout.explore_state_list, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		

		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		
		final MainActivity ma = (MainActivity) getActivity();
		
		ma.getSlidingMenu().setMode(SlidingMenu.LEFT); //disable RHS menu slider
		
		Log.i(TAG, "onActivityCreated");
		
		// A download still running after a recreation adds its page to the retained list, so the
		// list and the page number are kept for it.
		if (!isTaskRunning) {
			alPlaceHolderExplore = new ArrayList<PlaceHolder>();
			page = 1;
		}
		
		adapter = new PlaceHolderNearByAdapter(getActivity(), alPlaceHolderExplore);
		lv =  getListView();
		inflater = getLayoutInflater(savedInstanceState);
		footerView = inflater.inflate(R.layout.load_more, null);
		// On older Android versions a footer must be added before the adapter is set, so this
		// order has to stay.
		lv.addFooterView(footerView);
		setListAdapter(adapter);
		lv.setOnScrollListener(this);
		
		// After a recreation with a download still running, only show progress. Starting a second
		// download here would fetch the same page twice.
		if (isTaskRunning) {
		
			dialog = ProgressDialog.show(getActivity(), "Loading", "Looking for places");
		} else {
			
			triggerDownloadTask();
		}
		
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		

	}


	public void triggerDownloadTask() {
		
		ept = new ExplorePlacesTask(getActivity());
		// The page is sent as text, so page 2 goes out as "2".
		ept.execute(ExplorePlaceFragment.this, opa.getExploreTagIDSelected(), opa.getExploreStateSelected(), String.valueOf(page));
		onTaskStarted();
	}
	
	public void onTaskStarted() {

		isTaskRunning = true;
	}

	/**
	 * A returnString of "200" counts as success; anything else is treated as a failure.
	 */
	public void onTaskFinished() {

		isTaskRunning = false;
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		Log.d("returnString", returnString);
		
		if ("200".equals(returnString)) {
			
			opa.setAlPlaceHolderExploreList(alPlaceHolderExplore);

			
			// A page of fewer than 20 places is the last, so the load-more footer goes away. For
			// example, 13 places after page 1, or 33 after page 2, remove it.
			if (lv.getFooterViewsCount() > 0 && alPlaceHolderExplore.size() < page * 20){

				lv.removeFooterView(footerView);
			}
			
		} else {
			
			// The empty view is shown only when nothing has loaded at all. Its text switches to
			// the no-internet message when offline.
			if (alPlaceHolderExplore.isEmpty()){
				
				@SuppressWarnings("static-access")
				boolean isConnected = CommonUtils.isNetworkConnected(getActivity());
				if (isConnected==false){
					
					txtEmpty.setText(R.string.internet);
				}
				txtEmpty.setVisibility(View.VISIBLE);
			}	
			
			if (lv.getFooterViewsCount() > 0){

				lv.removeFooterView(footerView);
			}
			
		}
	}

	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		//making detail fragment origin from explore
		opa.setOriginFrom(6);
		opa.setSelectedIndex(position);
		
		// the footer view also reports clicks, with a position past the last place
		if(alPlaceHolderExplore.size()>0 && position < alPlaceHolderExplore.size()){
			
			//call auto select item from MainActivity
			mCallback.onItemSelected(v, position, alPlaceHolderExplore.get(position).getPlaceID());
		}
	}

	
	public void populatePictures(){
		
		
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}

	/**
	 * Loads more only once scrolling stops, while no page loads and the footer shows that more may
	 * come. getCount includes the footer, so with 20 places plus footer the count is 21, and last
	 * visible position 20 triggers page 2.
	 */
	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
	
		int threshold = 1;
		int count = listView.getCount();

		if (scrollState == SCROLL_STATE_IDLE && !isTaskRunning && lv.getFooterViewsCount() > 0) {
		
			if (listView.getLastVisiblePosition() >= count - threshold) {
			
				// Reached the end of the list, load the next page
				page++;
				Log.i(TAG,"Page: " + page);
				loadMore(page);
			}
		}
	}
	
	private void loadMore(int mPage) {
		
		triggerDownloadTask();
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
		boolean fromUser) {
	
	}

	
}
