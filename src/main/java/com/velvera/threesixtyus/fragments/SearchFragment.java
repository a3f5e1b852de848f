/*
 * Lists search results for the query held on the application object and passes a click on a place
 * to the host activity. onActivityCreated reuses stored results or starts with an empty list plus
 * a loading footer. onResume then starts a search when none is running and nothing is stored. The
 * task receives this fragment as its first argument. onTaskFinished treats returnString "200" as
 * success, stores the list on the application object, and removes the footer in either case.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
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
import com.velvera.threesixtyus.tasks.DownloadTask;
import com.velvera.threesixtyus.tasks.LoadPicTask;

import java.util.ArrayList;

public class SearchFragment extends SherlockListFragment {
	private final String TAG = this.getClass().getSimpleName();
	public ArrayList<PlaceHolder> alPlaceHolderSearch;
	public PlaceHolderNearByAdapter adapter;

	public DownloadTask dlt;
	public LoadPicTask lpt;

	public String returnString;
	/**
	 * Keeps onResume from starting a second search while one runs; the retained instance keeps the
	 * flag across a rotation.
	 */
	private boolean isTaskRunning = false;

	private View footerView;
	private View headerView;

	private View v;
	private LayoutInflater inflater;
	private ListView lv;
	private TextView txtEmpty;

	public ThreesixtyusApp opa;
	private ProgressDialog dialog;
	
	private SherlockFragmentActivity mActivity;

	OnListSelectedListener mCallback;

	public SearchFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach " + activity);
		mActivity = (SherlockFragmentActivity) activity;
		try {
			mCallback = (OnListSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnListSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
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
		// Records 3 as the active screen on the application object; the recommendation grid uses
		// 1.
		opa.setFragment(3);
		Log.i(TAG, "onResume");
		opa.clearPlace();
		// By the time onResume starts a search, onActivityCreated has already built the adapter,
		// the list view and the footer.
		if (!isTaskRunning) {
			if (opa.getAlPlaceHolderSearch() == null
					|| opa.getAlPlaceHolderSearch().isEmpty()) {
				triggerDownloadTask();
			}
		}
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveinstanceState");
	}

	@Override
	public void onDetach() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDetach();
	}

	/**
	 * onTaskFinished removes the footer, so refresh adds it back only when the list has none,
	 * which avoids two loading footers.
	 */
	public void refresh() {
		alPlaceHolderSearch.clear();
		adapter.notifyDataSetChanged();
		if (lv.getFooterViewsCount() == 0) {
			footerView = inflater.inflate(R.layout.load_more, null);
			lv.addFooterView(footerView);
		}
		triggerDownloadTask();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.search_list, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		// The cast throws ClassCastException if any activity other than MainActivity hosts this
		// fragment.
		MainActivity ma = (MainActivity) getActivity();
		// sliding menu on the left
		ma.getSlidingMenu().setMode(SlidingMenu.LEFT);
		ma.getSupportActionBar().setTitle("Search Result");
		// set the navigation mode back to standard.
		ma.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		Log.i(TAG, "onActivityCreated");
		// Stored results are reused, so no footer is added below and onResume starts no search.
		if (!opa.getAlPlaceHolderSearch().isEmpty()
				&& opa.getAlPlaceHolderSearch() != null) {
			alPlaceHolderSearch = opa.getAlPlaceHolderSearch();
		} else {
			alPlaceHolderSearch = new ArrayList<PlaceHolder>();
		}
		adapter = new PlaceHolderNearByAdapter(getActivity(),
				alPlaceHolderSearch);
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		lv = getListView();

		inflater = getLayoutInflater(savedInstanceState);

		// The footer is added before setListAdapter, because older ListView versions accept
		// footers only before an adapter is set. Stored results start no search, so they get none.
		footerView = inflater.inflate(R.layout.load_more, null);
		if (alPlaceHolderSearch.isEmpty()) {
			lv.addFooterView(footerView);
		}
		headerView = getLayoutInflater(savedInstanceState).inflate(
				R.layout.listview_header_nointernet, null, false);
		setListAdapter(adapter);

	}

	/**
	 * Sends the query as an analytics event on every call, refreshes included. SEARCH_LOCATION gets
	 * the query plus coordinates, and SEARCH gets the query only.
	 */
	public void triggerDownloadTask() {
		Tracker easyTracker = ThreesixtyusApp.getGaTracker();
		easyTracker.send(MapBuilder.createEvent("Search", // category
					"Search Keywords", // action
					opa.getQuery(), // label
					null) // value
			.build());
		// The branch chooses the task type and its argument list together. Coordinates come only
		// from the live location, with no saved or default fallback as in the recommendation grid.
		if (opa.isHasLocaton()) {
			Double lat = opa.getLat();
			Double lon = opa.getLon();
			dlt = new DownloadTask(getActivity(), DownloadTask.SEARCH_LOCATION);
			dlt.execute(this, opa.getQuery(), lat, lon);
		} else {
			dlt = new DownloadTask(getActivity(), DownloadTask.SEARCH);
			dlt.execute(this, opa.getQuery());
		}

		// Only the flag is set here; the footer is handled by onActivityCreated and refresh.
		onTaskStarted();
	}

	public void onTaskStarted() {
		isTaskRunning = true;
	}

	public void onTaskFinished() {
		isTaskRunning = false;
		Log.d("returnString", returnString);
		// Storing the list on "200" lets a later onActivityCreated reuse it and lets onResume skip
		// the search.
		if ("200".equals(returnString)) {
			opa.setAlPlaceHolderSearch(alPlaceHolderSearch);
		} else {
			// Unlike the grid, a failure shows the empty-state text even when rows are already
			// listed, with the internet message when offline.
			boolean isConnected = CommonUtils.isNetworkConnected(mActivity);
			if (!isConnected) {
				txtEmpty.setText(R.string.internet);
			}
			txtEmpty.setVisibility(View.VISIBLE);

		}
		// The footer is removed after both success and failure. The count check skips removal when
		// no footer was added, as with stored results.
		if (lv.getFooterViewsCount() > 0) {
			lv.removeFooterView(footerView);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The loading footer also reports clicks, at the position after the last place.
		if (position < alPlaceHolderSearch.size()) {
			opa.setOriginFrom(3);
			// Origin 3 is set on the application object before the callback runs, and the place ID
			// comes from the row at the clicked position.
			mCallback.onItemSelected(v, position,alPlaceHolderSearch.get(position).getPlaceID());
		}
	}

}
