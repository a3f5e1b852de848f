/*
 * Lists nearby places for the main screen in pages of 20, fetched by DownloadTask around the app's
 * location, saved coordinates or a fixed pair. The places list is cached in the app object and the
 * fragment is retained, so onActivityCreated either reuses the cache, shows a dialog for a
 * download still running, or starts page 1. onTaskStarted marks a download as running, and
 * onTaskFinished expects returnString and the lists to be filled by then. On success it moves the
 * sponsored merchant to the top and drops the load-more footer after a short page. Scrolling to
 * the footer fetches the next page, refresh restarts with a category, and list taps reach the host
 * with the place ID.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.OnListSelectedListener;
import com.velvera.threesixtyus.OnNavigationItemSelectedListener;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceHolderNearByAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.DownloadTask;
import com.velvera.threesixtyus.tasks.LoadPicTask;

import java.util.ArrayList;

public class NearByFragment extends SherlockListFragment implements
		AbsListView.OnScrollListener, SeekBar.OnSeekBarChangeListener, ActionBar.OnNavigationListener {

	/**
	 * Backing list of the adapter, either reused from the app cache or created fresh in
	 * onActivityCreated, and reordered by setSponsored.
	 */
	public ArrayList<PlaceHolder> alPlaceHolderNearBy;
	public ArrayList<PlaceHolder> alPlaceMerchant;
	public PlaceHolderNearByAdapter adapter;
	public DownloadTask dlt;
	public LoadPicTask lpt;

	/**
	 * Set just after a download starts and cleared in onTaskFinished; because the instance is
	 * retained, it survives recreation and gates both paging and the progress dialog.
	 */
	private boolean isTaskRunning = false;
	private ProgressDialog dialog;
	private SherlockFragmentActivity mActivity;
	public String returnString;
	/**
	 * 1-based page number sent to DownloadTask as text; paging increments it before each further
	 * request.
	 */
	private int page;
	private ListView lv; // Explore Nearby listview
	private LayoutInflater inflater;
	private View v;
	private View footerView;
	private String category;
	OnListSelectedListener mCallback;
	OnNavigationItemSelectedListener mNaviDropDownCallBack;
	public ThreesixtyusApp opa;
	private String prefDistance;
	private Boolean prefBizHour;

	private TextView txtEmpty;
	private TextView txtDistance;
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach " + activity);

		// The host must be a SherlockFragmentActivity, and the casts below also require both
		// listener interfaces, otherwise attaching throws ClassCastException.
		mActivity = (SherlockFragmentActivity) activity;

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (OnListSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnListSelectedListener");
		}

		try {
			mNaviDropDownCallBack = (OnNavigationItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnNavigationItemSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Retaining the instance keeps the lists, page and flags across configuration changes, so
		// onActivityCreated runs again on the same object with a new view and activity.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		Log.i(TAG, "onCreate");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		Tracker tracker = ThreesixtyusApp.getGaTracker();
		tracker.send(MapBuilder.createAppView()
			      .set(Fields.SCREEN_NAME, "NearBy Fragment")
			      .build()
			     ); 
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each time the screen resumes, the app's current place is cleared and screen number 2 is
		// recorded, matching what the left menu sets for this screen.
		opa.clearPlace();
		opa.setFragment(2);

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
		// The dialog belongs to the activity being left, so it is dismissed before detaching.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDetach();
	}

	public void refresh(String category) {
		Log.i(TAG, "refresh");

		txtEmpty.setVisibility(View.GONE);
		alPlaceHolderNearBy.clear();
		alPlaceMerchant.clear();
		
		page = 1;
		adapter.notifyDataSetChanged();
		// Example: refresh(null) or refresh("") sets category "83", page 1 and empty lists, then
		// downloads the first page.
		this.category = ((category == null) || category.equals("")) ? "83"
				: category;

		// The footer may have been removed after a last page or a failure; it is put back only
		// when absent, so refresh never adds a second one.
		if ((lv.getFooterViewsCount() == 0)) {
			footerView = inflater.inflate(R.layout.load_more, null);
			lv.addFooterView(footerView);
		}

		triggerDownloadTask();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.nearby_list, container, false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setRetainInstance(true);
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		MainActivity ma = (MainActivity) getActivity();
		
		ma.getSupportActionBar().setTitle("");
		ma.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		ma.getSlidingMenu()
				.setSecondaryShadowDrawable(R.drawable.shadowright);		
		ma.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<CharSequence> adt = ArrayAdapter.createFromResource(ma.getSupportActionBar().getThemedContext(), 
				R.array.explore_place_list, android.R.layout.simple_spinner_dropdown_item);
		// Each new action bar reports its initial selection, so after a recreation it is swallowed too.
		mNaviFirstHit = true;
		ma.getSupportActionBar().setListNavigationCallbacks(adt, this);
		
		ma.getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame_two, new FilterMenuFragment()).commit();
		
		Log.i(TAG, "onActivityCreated");
		Log.d(TAG, "hasLocation : " + opa.isHasLocaton());

		if (!opa.getAlPlaceHolderNearBy().isEmpty()
				&& opa.getAlPlaceHolderNearBy() != null) {
			alPlaceHolderNearBy = opa.getAlPlaceHolderNearBy();
			alPlaceMerchant = opa.getAlPlaceMerchant();
			
		} else {
			alPlaceHolderNearBy = new ArrayList<PlaceHolder>();
			alPlaceMerchant = new ArrayList<PlaceHolder>();
		}

		adapter = new PlaceHolderNearByAdapter(getActivity(),
				alPlaceHolderNearBy);
		
		SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		
		prefDistance = settings.getString("distance", "10");
		prefBizHour = settings.getBoolean("bizhour", true);

		
		lv = getListView();
		// A download still running after a recreation goes on with the retained page number.
		if (!isTaskRunning) {
			page = 1;
		}
		
		// Kept for refresh, which inflates a new footer with it.
		inflater = getLayoutInflater(savedInstanceState);

		lv.setDivider(new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, 
				new int[] { Color.TRANSPARENT, 0xFFAAD315, Color.TRANSPARENT }));
		lv.setDividerHeight(1);
		
		// The footer's presence signals that more pages may exist; onScrollStateChanged pages only
		// while it is attached, and onTaskFinished removes it.
		footerView = inflater.inflate(R.layout.load_more, null);
		lv.addFooterView(footerView);
		
		setListAdapter(adapter);
		
		lv.setOnScrollListener(this);
		// The category goes back to "83" each time the activity is created, so a category picked
		// through refresh is not kept across recreation.
		category = "83";
		
		// After recreation with a download in flight, a progress dialog is shown on the new
		// activity and dismissed in onTaskFinished; otherwise a first download starts only when
		// the app cache holds no places.
		if (isTaskRunning) {
			dialog = ProgressDialog.show(getActivity(), "Loading",
					"Looking for nearby places");
		} else {
			if (opa.getAlPlaceHolderNearBy() == null
					|| opa.getAlPlaceHolderNearBy().isEmpty()) {
				triggerDownloadTask();
			}
		}
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		txtDistance = (TextView) v.findViewById(R.id.txtDistance);
	}

	public void triggerDownloadTask() {
		dlt = new DownloadTask(getActivity(), DownloadTask.NEARBY);
		Double lat, lon;
		SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// Coordinates come from the app's live location when it has one, otherwise from the "lat"
		// and "lon" strings saved in preferences, with a fixed pair as the remaining choice.
		if (opa.isHasLocaton()) {
			lat = opa.getLat();
			lon = opa.getLon();
		} else {
			String sLat = settings.getString("lat", "");
			String sLon = settings.getString("lon", "");
			
			if ("" == sLat || "" == sLon) {
				lat = 5.423292;
				lon = 100.33575;
			} else {
				lat = Double.valueOf(sLat);
				lon = Double.valueOf(sLon);
			}
		}

		// Distance and business-hour filters are read again on each call, so a changed setting
		// applies to the next page or refresh; a non-numeric distance makes Integer.valueOf throw
		// NumberFormatException.
		prefDistance = settings.getString("distance", "10");
		prefBizHour = settings.getBoolean("bizhour", true);
		
		Integer distance = Integer.valueOf(prefDistance);
		
		// Argument order: this fragment, latitude, longitude, distance, Facebook ID, page as text,
		// business-hour flag, category.
		dlt.execute(this, lat, lon, distance, opa.getFacebookId(), String.valueOf(page), prefBizHour, category);
		onTaskStarted();
	}

	public void onTaskStarted() {
		
		isTaskRunning = true;
	}
	/**
	 * Puts the first merchant at the top of the list. Example: merchant ID B and places [A, B, C]
	 * give [B, A, C] with B flagged sponsored; if B is absent, the merchant object is inserted at
	 * the top unchanged. On later pages the merchant already at index 0 is matched and re-added at
	 * 0, so it is not duplicated.
	 */
	public void setSponsored(){
		if(alPlaceMerchant == null || alPlaceMerchant.isEmpty()){}
		else{
			boolean foundMerchant = false;
			String merchantPlaceID = alPlaceMerchant.get(0).getPlaceID();
			for( int i =0 ; i<alPlaceHolderNearBy.size();i++){
				if(merchantPlaceID.equals(alPlaceHolderNearBy.get(i).getPlaceID())){
					PlaceHolder movePH = alPlaceHolderNearBy.remove(i);
					movePH.setSponsored(true);
					alPlaceHolderNearBy.add(0, movePH);
					foundMerchant = true;
				}
			}
			if(!foundMerchant){
				alPlaceHolderNearBy.add(0, alPlaceMerchant.get(0));
			}
			opa.setAlPlaceMerchant(alPlaceMerchant);
		}
	}
	public void onTaskFinished() {
		isTaskRunning = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Log.d("returnString", returnString);

		// Only the status text "200" counts as success. Example for the footer test: on page 2
		// with 35 places, 35 < 40, so the footer goes and scrolling stops asking for more.
		if ("200".equals(returnString)) {
			setSponsored();
			opa.setAlPlaceHolderNearBy(alPlaceHolderNearBy); // finish task and
																// set
																// alNearByList

			// A page of fewer than 20 places is the last.
			if (lv.getFooterViewsCount() > 0
					&& alPlaceHolderNearBy.size() < page * 20)
				lv.removeFooterView(footerView);

			adapter.notifyDataSetChanged();

			
		} else {
			// On failure the empty message shows only if no places were loaded, with the offline
			// text swapped in when there is no network; the footer is removed either way, so
			// paging stops until refresh adds it back.
			if (alPlaceHolderNearBy.isEmpty()) {
				boolean isConnected = CommonUtils.isNetworkConnected(getActivity());
				if(!isConnected)
					txtEmpty.setText(R.string.internet);
				
				txtEmpty.setVisibility(View.VISIBLE);
			}

			if (lv.getFooterViewsCount() > 0)
				lv.removeFooterView(footerView);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		opa.setOriginFrom(2);

		// Callback order: the origin (2) is recorded before the host gets the selected place ID.
		// The load-more footer also reports clicks, at the position after the last place.
		if (position < alPlaceHolderNearBy.size()) {
			
			mCallback.onItemSelected(v, position,
					alPlaceHolderNearBy.get(position).getPlaceID());
		}

	}

	/**
	 * Hands the current list and this fragment to LoadPicTask for its nearby image loading.
	 */
	public void populatePictures() {
		lpt = new LoadPicTask(LoadPicTask.NEARBY);
		lpt.execute(alPlaceHolderNearBy, this);
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {
		
		// The next page is requested when scrolling stops and the last visible row reaches the
		// end, while no page loads and the footer shows that more may come. The count includes
		// the footer. Example: 20 places plus footer give count 21, so last visible position 20
		// triggers page 2.
		int threshold = 1;
        int count = listView.getCount();
        if (scrollState == SCROLL_STATE_IDLE && !isTaskRunning && lv.getFooterViewsCount() > 0) {
            if (listView.getLastVisiblePosition() >= count - threshold) {

                // The page is increased before the request and is not lowered if that request
                // fails.
                page++;
                Log.i(TAG, "Page: " + page);
                loadMore(page);

            }

        }

		

	}

	/**
	 * The argument is not read; triggerDownloadTask sends the page field, which the caller has
	 * already incremented.
	 */
	private void loadMore(int mPage) {
		triggerDownloadTask();
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		 
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		
	}

	private boolean mNaviFirstHit = true;
	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		
		// The first selection report after each onActivityCreated is swallowed; later ones go to
		// the host, and returning true marks each as handled.
		if(mNaviFirstHit){
			mNaviFirstHit = false;
		}else{
			mNaviDropDownCallBack.onNavigationItemSelected(position, id);
		}
		return true;
	}
}
