/*
 * Shows a grid of recommended places and keeps the list on the application object between visits.
 * onActivityCreated binds an adapter to alPlaceHolder and starts a RECOMMEND DownloadTask only
 * when no stored list exists. The task receives this fragment as its first argument.
 * onTaskFinished then reads returnString, and "200" stores the list for reuse. The instance is
 * retained across configuration changes, so isTaskRunning and the list survive a rotation, and a
 * running task is not started twice.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.OnListSelectedListener;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.RecommendationGridAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.DownloadTask;

import java.util.ArrayList;

public class RecommendationGridFragment extends SherlockFragment {
	private final String TAG = this.getClass().getSimpleName();
	public ArrayList<PlaceHolder> alPlaceHolder;
	public RecommendationGridAdapter adapter;

	public DownloadTask dlt;

	public String returnString;
	/**
	 * Set by onTaskStarted and cleared by onTaskFinished. Because the instance is retained, a
	 * rotation mid-download finds it true and shows a dialog instead of downloading again.
	 */
	private boolean isTaskRunning = false;

	private RelativeLayout LoadMoreLayout;

	private View v;
	private LayoutInflater inflater;

	private TextView txtEmpty;

	private GridView gv;
	public ThreesixtyusApp opa;
	private ProgressDialog dialog;

	private SherlockFragmentActivity mActivity;

	OnListSelectedListener mCallback;

	public RecommendationGridFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach " + activity);
		// The cast throws ClassCastException if the host is not a SherlockFragmentActivity;
		// mActivity is later used for the network check in onTaskFinished.
		mActivity = (SherlockFragmentActivity) activity;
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
		v = inflater.inflate(R.layout.recommend_grid_list, container, false);

		return v;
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
		Tracker easyTracker = ThreesixtyusApp.getGaTracker();
		easyTracker.send(MapBuilder.createAppView()
				.set(Fields.SCREEN_NAME, "Recommendation Fragment")
				.build());
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Records this screen on the shared application object; SearchFragment stores 3 here.
		opa.setFragment(1);
		opa.clearPlace();
		// The flag is cleared before redrawing so that each refresh request is consumed only once.
		if (opa.isRefresh()) {
			opa.setRefresh(false);
			adapter.notifyDataSetChanged();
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
		// A dialog still showing at detach belongs to the departing activity's window, so it is
		// closed here.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Log.i(TAG, "onDetach");
		super.onDetach();
	}
	
	public void refresh(){
		Log.i(TAG, "Refreshing...");
		txtEmpty.setVisibility(View.GONE);
		// The list is cleared in place rather than replaced, since the adapter holds this same
		// list object; a new list would leave the grid showing old rows.
		alPlaceHolder.clear();
		adapter.notifyDataSetChanged();
		triggerDownloadTask();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		Log.i(TAG, "onActivityCreated");
		Log.d(TAG, "hasLocation : " + opa.isHasLocaton());
		getArguments();
		// Reuses the stored list, so returning to this screen shows earlier results without a new
		// download.
		if (!opa.getAlPlaceHolder().isEmpty()
				&& opa.getAlPlaceHolder() != null) {
			alPlaceHolder = opa.getAlPlaceHolder();
		} else {
			alPlaceHolder = new ArrayList<PlaceHolder>();
		}

		adapter = new RecommendationGridAdapter(getActivity(), alPlaceHolder);
		gv = (GridView) v.findViewById(R.id.recommendation_grid);
		gv.setAdapter(adapter);

		inflater = getLayoutInflater(savedInstanceState);

		LoadMoreLayout = (RelativeLayout) v.findViewById(R.id.footer_layout);
		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);

		// check when orientation changes and task is still running
		// persist dialog box
		if (isTaskRunning) {
			// Reached when the retained instance is reattached while a download is still running;
			// onTaskFinished or onDetach closes this dialog.
			dialog = ProgressDialog.show(getActivity(), "Loading",
					"Looking for places");
		} else {
			if (opa.getAlPlaceHolder() == null
					|| opa.getAlPlaceHolder().isEmpty()) {
				Log.d("Calling onActivity", "download task triggered");
				triggerDownloadTask();
			}
		}

	}

	/**
	 * Picks coordinates in three steps: the live location when isHasLocaton() is true, else the
	 * "lat"/"lon" strings saved in the "MyPref" preferences, else fixed defaults. Saved strings go
	 * through Double.valueOf, which throws NumberFormatException if they are not numeric.
	 */
	private void triggerDownloadTask() {
		dlt = new DownloadTask(getActivity(), DownloadTask.RECOMMEND);
		Double lat = 0.0;
		Double lon = 0.0;
		if (opa.isHasLocaton()) {
			lat = opa.getLat();
			lon = opa.getLon();
		} else {
			// get SharedPreferences
			SharedPreferences settings = getActivity().getSharedPreferences(
					"MyPref", Context.MODE_PRIVATE);
			String sLat = settings.getString("lat", "");
			String sLon = settings.getString("lon", "");
			if (sLat != "" && sLon != "") {
				lat = Double.valueOf(sLat);
				lon = Double.valueOf(sLon);
			} else {
				lat = 5.423292;
				lon = 100.33575;
			}
		}

		Integer distance = 5;
		
		Log.d(TAG, "user ID : " + opa.getFacebookId());
		// The argument order (fragment, lat, lon, distance, user id) must match what the task
		// expects for RECOMMEND.
		dlt.execute(this, lat, lon, distance, opa.getFacebookId());
		// Called after execute so the load-more footer is visible and isTaskRunning is true while
		// the request runs.
		onTaskStarted();
	}

	public void onTaskStarted() {
		isTaskRunning = true;
		LoadMoreLayout.setVisibility(View.VISIBLE);
	}

	public void onTaskFinished() {
		LoadMoreLayout.setVisibility(View.GONE);
		isTaskRunning = false;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Only the exact string "200" counts as success, and calling equals on the literal treats
		// a null returnString as failure. On success the list is stored so onActivityCreated can
		// reuse it.
		if ("200".equals(returnString)) {
			Log.d("onTaskFinished", "IN");
			opa.setAlPlaceHolder(alPlaceHolder);
			adapter.notifyDataSetChanged();
		} else {
			// A failure keeps any rows already shown and reveals the empty-state text only for an
			// empty grid. When offline, that text becomes the internet message; otherwise the
			// layout's own text stays.
			if (alPlaceHolder.isEmpty()) {
				boolean isConnected = CommonUtils.isNetworkConnected(mActivity);
				if (!isConnected) {
					txtEmpty.setText(R.string.internet);
				}
				txtEmpty.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only logs; no pictures are loaded here.
	 */
	public void populatePictures() {
		Log.d("TAG", "populate pictures async task starts");
	}

}
