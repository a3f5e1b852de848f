/*
 * Shows a list of recommended places around a location, loaded by a DownloadTask started with the
 * RECOMMEND mode. Coordinates come from the application object, from saved preferences, or from a
 * fixed pair, and distance and business-hours filters come from preferences. onTaskStarted and
 * onTaskFinished bracket each download, and the retained isTaskRunning flag lets a re-created view
 * show a progress dialog instead of downloading twice. On success, the first merchant entry is
 * merged into the list at index 1 and both lists are cached in the application object. refresh
 * clears everything and downloads again for a given category, and row clicks go to the host's
 * OnListSelectedListener.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvera.threesixtyus.AndroidUtils;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.OnListSelectedListener;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceHolderAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.DownloadTask;

import java.util.ArrayList;

public class RecommendationFragment extends SherlockListFragment {
	
	private TextView txtEmpty,txtCaption;
	
	/**
	 * Shown on every resume while location access is off, and hidden otherwise.
	 */
	private RelativeLayout rlLocationDisabled;
	
	private TextView txtLocationDisabled;
	
	private View footerView;
	
	private View headerView;
	
	public DownloadTask dlt;
	
	private Button btnEnableState;
	
	public String category;
	
	// Container Activity must implement this interface
    OnListSelectedListener mCallback;
    
	// list view
	public ArrayList<PlaceHolder> alPlaceHolder, alPlaceMerchant;
	public PlaceHolderAdapter adapter;
	private LayoutInflater inflater;
	private ListView lv;
	/**
	 * Set by onTaskStarted and cleared by onTaskFinished. It survives rotation because the
	 * instance is retained.
	 */
	private boolean isTaskRunning = false;
	private View v;
	
	/**
	 * Compared with "200" in onTaskFinished. Any other value, null included, takes the failure
	 * branch.
	 */
	public String returnString;
	
	private ProgressDialog dialog;
	
	private SherlockFragmentActivity mActivity ;
	
	public ThreesixtyusApp opa;
	
	private final String TAG = getClass().getSimpleName();
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		Log.i(TAG , "onAttach " + activity);
		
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		v = inflater.inflate(R.layout.recommend_list, container, false);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Log.i(TAG , "onCreate");
	}

	@Override
    public void onStart() {
		super.onStart();
		Log.i(TAG , "onStart");
		
	    Tracker tracker = ThreesixtyusApp.getGaTracker();

	    tracker.send(MapBuilder
	        .createAppView()
	        .set(Fields.SCREEN_NAME, "Recommendation Fragment")
	        .build()
	    );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG,"onResume");
		// Records screen code 1 in the application object.
		opa.setFragment(1);
		opa.clearPlace();
		
		//refresh the data list
		if (opa.isRefresh()){
			opa.setRefresh(false);
			
			adapter.notifyDataSetChanged();
		}
		
		// Checked on each resume, so enabling location in settings and coming back hides the
		// panel.
		boolean isLocationEnabled = CommonUtils.isLocationAccessEnabled(getActivity());
		if (!isLocationEnabled)
			rlLocationDisabled.setVisibility(View.VISIBLE);
		else
			rlLocationDisabled.setVisibility(View.GONE);
		
		
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		Log.i(TAG , "onPause");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		Log.i(TAG , "onStop");
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		Log.i(TAG , "onSaveinstanceState");
		
	}
	
	@Override
	public void  onDetach(){
		
		if (dialog != null && dialog.isShowing()) 
			dialog.dismiss() ; 
		Log.i(TAG,"onDetach");
		
		
		super.onDetach();
	}	
	
	/**
	 * Clears both lists in place, so the adapter, which wraps alPlaceHolder, empties at once. A
	 * null or empty category falls back to the default code, and a footer is added only if none is
	 * present, so repeated refreshes do not stack footers.
	 */
	public void refresh(String category) {
		
		Log.i(TAG, "Refreshing...");
		
		txtEmpty.setVisibility(View.GONE);
		
		alPlaceHolder.clear();
		alPlaceMerchant.clear();
		adapter.notifyDataSetChanged();
		
		if (category == null || category.equals(""))
			this.category = "83";
		else
			this.category = category;
		
		if (lv.getFooterViewsCount() == 0) {
			// inflater and lv are set in onActivityCreated, so refresh must not be called before
			// the view exists.
			footerView = inflater.inflate(R.layout.load_more, null);
			lv.addFooterView(footerView);
		}
		
		triggerDownloadTask();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setRetainInstance(true);

		 opa=(ThreesixtyusApp ) getActivity().getApplicationContext();
		
		MainActivity ma = (MainActivity) getActivity();
		
		//enable sliding menu
		ma.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		ma.getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		FragmentTransaction t = ma.getSupportFragmentManager().beginTransaction();
		FilterMenuFragment fmf = new FilterMenuFragment();
		t.replace(R.id.menu_frame_two, fmf);
		t.commit();
		
		ma.getSupportActionBar().setTitle("Top 20 Recommended");
		ma.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		Log.i(TAG , "onActivityCreated");
		Log.d(TAG,"hasLocation : "+ opa.isHasLocaton());
		
		getArguments();
		
		// Reuses the cached rows and merchant entries, so returning to this screen does not
		// download again.
		if (opa.getAlPlaceHolder() .isEmpty() || opa.getAlPlaceHolder() == null )  {
			
			alPlaceHolder = new ArrayList<PlaceHolder>();
			alPlaceMerchant = new ArrayList<PlaceHolder>();
		} 
		else{
			alPlaceHolder = opa.getAlPlaceHolder();
			alPlaceMerchant = opa.getAlPlaceMerchant();
		}
		
		lv = getListView();
		adapter = new PlaceHolderAdapter(getActivity(), alPlaceHolder, lv);
		inflater = getLayoutInflater(savedInstanceState);
		//header
		headerView = inflater.inflate(R.layout.recommend_header, null, false);

		// Both calls together remove the row dividers.
		lv.setDivider(null);
		
		
		lv.setDividerHeight(0);
		txtCaption = (TextView) v.findViewById(R.id.txtCaption);
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		btnEnableState = (Button) v.findViewById(R.id.btnEnableLocation);
		txtLocationDisabled = (TextView) v.findViewById(R.id.txtLocationDisabled);
		rlLocationDisabled = (RelativeLayout) v.findViewById(R.id.rlLocationDisabled);
		
		setListAdapter(adapter);
		
		// Reset on each view creation, so a download started here uses the default category rather
		// than one passed to an earlier refresh.
		category = "83";
		
		//check the onTaskFinished
		if (isTaskRunning) {
			dialog = ProgressDialog.show(getActivity(), "Loading", "Looking for places");
		} else if (opa.getAlPlaceHolder() == null || opa.getAlPlaceHolder().isEmpty()) {
			Log.d("Calling onActivity", "download task triggered");
			triggerDownloadTask();
		}
		
		btnEnableState.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View arg0) {
				
				AlertDialog popUpDialog = AndroidUtils.showLocationPopUp(getActivity());
				popUpDialog.show();
			}
		});
		
		
	}

	private void triggerDownloadTask() {
		Double lat=0.0, lon=0.0;
		
		dlt=new DownloadTask(getActivity(), DownloadTask.RECOMMEND);
		SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		String sLat,sLon;
		
		// Prefers the live location in the application object, then coordinates saved as strings
		// in MyPref.
		if (this.opa.isHasLocaton()) {
			lat = this.opa.getLat();
			lon = this.opa.getLon();
		} else {
			
			
			sLat = settings.getString("lat","");
			sLon = settings.getString("lon","");
			// fall back to a default location when none has been stored yet
			if (sLat == "" || sLon == ""){
				lat = 5.423292;
				lon = 100.33575;
			}
			else {
				// Double.valueOf throws NumberFormatException if the saved text is not a number.
				lat = Double.valueOf(sLat);
				lon = Double.valueOf(sLon);
			}
		}
		
		// The distance is saved as a string with a default of "5", and parseInt below throws
		// NumberFormatException if it is not an integer.
		String prefDistance = settings.getString("distance", String.valueOf(5));
		boolean prefBizHour = settings.getBoolean("bizhour", true);
		
		Log.d(TAG , "user ID : " + this.opa.getFacebookId());
		
		// Arguments are, in order: this fragment, latitude, longitude, distance, user ID,
		// business-hours flag and category.
		dlt.execute(this,lat,lon, Integer.parseInt(prefDistance), opa.getFacebookId(), prefBizHour, category);
		// The flag is set right after execute, so a view re-created before the result arrives sees
		// the task as running.
		onTaskStarted();
	}
	
	public void onTaskStarted() {
		isTaskRunning = true;
	}

	/**
	 * Runs the end-of-download steps: clears the flag, closes any progress dialog, merges and
	 * caches on success or shows the empty text on failure, and drops the footer.
	 */
	public void onTaskFinished() {
		isTaskRunning = false;
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		
		if ("200".equals(returnString)) {

			Log.d("onTaskFinished","IN");
			
			// Cached before the merchant merge below.
			opa.setAlPlaceHolder(alPlaceHolder);
			
			//add merchant data in the list
			if (!(alPlaceMerchant == null || alPlaceMerchant.isEmpty())) {
				boolean foundMerchant = false;
				
				// Only the first merchant entry is used. If it is already listed it moves to index
				// 1 and is flagged sponsored; for example, [A,B,C,D] with merchant C becomes
				// [A,C,B,D]. Otherwise it is inserted at index 1 without the flag. A list with no
				// other row gets it at index 0.
				String merchantPlaceID = alPlaceMerchant.get(0).getPlaceID();
				for (int i=0; i < alPlaceHolder.size(); i++){
					if (merchantPlaceID.equals(alPlaceHolder.get(i).getPlaceID())){
						PlaceHolder movePH = alPlaceHolder.remove(i);
						movePH.setSponsored(true);
						alPlaceHolder.add(Math.min(1, alPlaceHolder.size()), movePH);
						
						foundMerchant = true;
					}
				}
				if (!foundMerchant)
					alPlaceHolder.add(Math.min(1, alPlaceHolder.size()), alPlaceMerchant.get(0));
				
				opa.setAlPlaceMerchant(alPlaceMerchant);
			}
			
			adapter.notifyDataSetChanged();
			
		} else {
			// On failure, rows already shown are kept, and the empty text appears only when there
			// are none.
			if (alPlaceHolder.isEmpty()) {
				boolean isConnected = CommonUtils.isNetworkConnected(mActivity);
	
				if (!isConnected) {
					txtEmpty.setText(R.string.internet);
				}
				
				txtEmpty.setVisibility(View.VISIBLE);
			} 
		}

		// The footer is removed after either outcome, so it shows only while a download is
		// pending.
		if (lv.getFooterViewsCount() > 0)
			lv.removeFooterView(footerView);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Get headerview count
		int headerViewCount =  l.getHeaderViewsCount(); 
		if(headerViewCount > 0)
			position = position - headerViewCount;
		
		opa.setOriginFrom(1);
		
		// Stored before the bounds check below, so it is also recorded when the callback is
		// skipped.
		opa.setSelectedIndex(position);
		
		// This skips the load-more footer, which sits at the list's size, and so an empty list; the
		// adjusted position is what indexes alPlaceHolder.
		if( position < alPlaceHolder.size() )
	        // Notify the parent activity of selected item
	       mCallback.onItemSelected(v,position,alPlaceHolder.get(position).getPlaceID() );
		
	}
	
	public void populatePictures() {
		Log.d("TAG","populate pictures async task starts");
		
	}
}
