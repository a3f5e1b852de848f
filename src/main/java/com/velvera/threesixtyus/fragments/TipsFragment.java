/*
 * Shows a place's tips in a list, fetches them with TipsRetrieveTask and lets a user with an open
 * Facebook session post a new one through TipTask. The tip list is shared with the application
 * object, so a recreated fragment reuses cached tips. onActivityCreated builds the views and
 * adapter, and onResume starts a fetch only when that cache is empty. processFinish takes the
 * fetched tips and keeps locally added, unconfirmed ones at the end. onPostTipFinished reads
 * returnString and marks the last tip as posted.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.facebook.Session;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velvera.threesixtyus.AndroidUtils;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceTipsAdapter;
import com.velvera.threesixtyus.classes.Tip;
import com.velvera.threesixtyus.tasks.TipTask;
import com.velvera.threesixtyus.tasks.TipsRetrieveTask;

import java.util.ArrayList;

public class TipsFragment extends SherlockListFragment implements
		AbsListView.OnScrollListener, AsyncResponse {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * v is the root inflated in onCreateView, and onActivityCreated looks up every child view
	 * through it.
	 */
	private View v, headerView, footerView;
	private ListView lv;
	public ThreesixtyusApp opa;
	private TextView txtEmpty;
	private EditText edtTip; // edittext for tip
	private ImageButton imSend;
	private ProgressBar pb;
	/**
	 * The list the adapter shows; processFinish replaces it with a new list object, so the adapter
	 * is rebuilt there as well.
	 */
	public ArrayList<Tip> alPlaceTips; // to store tips
	public PlaceTipsAdapter adapter;
	/**
	 * Holds the result of the last submission; onPostTipFinished treats "200" as success.
	 */
	public String returnString;
	private TipsRetrieveTask trt;
	private TipTask tipTask;
	private Session session;
	private LayoutInflater inflater;
	public TextView txtPenangLangUrl;
	public RelativeLayout rlPenangLang;
	/**
	 * Public and read in processFinish, which shows the link row again when this is non-empty.
	 */
	public String penangLangUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// As a list fragment, getListView in onActivityCreated needs this layout to contain a
		// ListView with the android list id.
		v = inflater.inflate(R.layout.tips_list, container, false);
		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");

		opa = (ThreesixtyusApp) getActivity().getApplicationContext();

		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		edtTip = (EditText) v.findViewById(R.id.edtTip);
		imSend = (ImageButton) v.findViewById(R.id.Submit);
		pb = (ProgressBar) v.findViewById(R.id.pbTip);
		txtPenangLangUrl = (TextView) v.findViewById(R.id.txtPenangLangUrl);
		rlPenangLang = (RelativeLayout) v.findViewById(R.id.rlPenangLang);

		lv = this.getListView();
		inflater = getLayoutInflater(savedInstanceState);
		// The loading header is added only when there are no cached tips, and processFinish
		// removes it once results arrive.
		headerView = inflater.inflate(R.layout.load_more, null);
		// if there are no tips loaded yet, show the loading header
		if (opa.getAlPlaceTips() == null || opa.getAlPlaceTips().isEmpty()) {
			alPlaceTips = new ArrayList<Tip>();
			// Cached too, so onResume reads back this list, the one the adapter shows.
			opa.setAlPlaceTips(alPlaceTips);
			lv.addHeaderView(headerView);
		} else {
			alPlaceTips = opa.getAlPlaceTips();
		}

		// The adapter wraps the same list object, so tips added to alPlaceTips appear after
		// notifyDataSetChanged.
		adapter = new PlaceTipsAdapter(getActivity(), alPlaceTips);
		// reset divider
		lv.setDivider(null);
		lv.setDividerHeight(0);
		this.setListAdapter(adapter);

		lv.setOnScrollListener(this);

		// The link row is set up only when a place is loaded and its URL is non-empty.
		if (opa.getPlace() != null) {
			if (!AndroidUtils.checkStringEmpty(opa.getPlace().getPenangLangUrl())) {
				setPenangLangInfo(opa.getPlace().getPenangLangUrl());
			} 
		}
		
		imSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Checks run in order: open session, then non-empty text, then the tip is shown at
				// once before the server confirms it.
				session = Session.getActiveSession();
				if (!session.isOpened()) {
					AlertDialog alert = AndroidUtils.showConfirmLogin(
							getActivity(), "leave a comment.");
					alert.show();
				} else if (edtTip.getText().toString().matches("")) {
					Toast.makeText(getSherlockActivity(),
							"Please type in a comment.", Toast.LENGTH_SHORT)
							.show();

				} else {
					// add tip before submitting it
					Tip tip = new Tip();
					// Marks the tip as local until confirmed; processFinish keeps such tips, and
					// onPostTipFinished clears the flag.
					tip.setNewAdded(true);
					tip.setContent(edtTip.getText().toString());
					tip.setUserName(opa.getFacebookName());
					tip.setFacebookId(opa.getFacebookId());
					alPlaceTips.add(tip);
					// notify data set changed
					adapter.notifyDataSetChanged();
					if (txtEmpty.getVisibility() == View.VISIBLE) {
						txtEmpty.setVisibility(View.GONE);
					}
					// hide keyboard
					AndroidUtils.hideKeyboard(getActivity(), edtTip);
					// scroll to bottom
					lv.setSelection(adapter.getCount() - 1);
					// The text is read before the field is cleared on the next line; reversing the
					// order would submit an empty string.
					submitTip(edtTip.getText().toString());
					// reset edittext
					edtTip.setText("");

				}
			}
		});// end setonclicklistener

	}// end onactivitycreated
	
	/**
	 * Hides the row for an empty URL, otherwise shows it and opens the URL in a viewing activity
	 * when tapped.
	 */
	public void setPenangLangInfo(String url) {
		boolean isEmpty = AndroidUtils.checkStringEmpty(url);

		if (isEmpty == true) {
			rlPenangLang.setVisibility(View.GONE);

		} else {
			rlPenangLang.setVisibility(View.VISIBLE);

			final String httpUrl;

			if (!url.contains("http://") && !url.contains("https://")) {
				httpUrl = "http://" + url;
			} else {
				httpUrl = url;
			}
			
			rlPenangLang.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// startActivity throws when no installed app can handle the intent, so the
					// failure becomes a toast.
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(httpUrl));
						startActivity(i);
					} catch (Exception exc) {
						Toast.makeText(getActivity(), "Invalid URL", Toast.LENGTH_SHORT).show();
					}// end catch
				}// end onclick

			});// end listener

		}// end else
	}// end function
	

	/**
	 * Passes the fragment, the place id and the app's version code to the retrieve task.
	 */
	public void triggerTipsTask() {
		// start tips task

		PackageInfo pInfo = null;
		try {
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		int version = pInfo.versionCode; // get version code
		trt = new TipsRetrieveTask(getActivity());
		// The delegate must be set before execute so the fetched list reaches processFinish.
		trt.delegate = this;
		trt.execute(this, opa.getPlaceId(), version);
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
		// report the screen view to Analytics
		Tracker t = ThreesixtyusApp.getGaTracker();
		t.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Tip Fragment").build());

	}

	@Override
	public void onResume() {

		super.onResume();

		Log.i(TAG, "onResume");

		// Reads the cache again: empty means fetch, otherwise scroll to the newest tip.
		alPlaceTips = opa.getAlPlaceTips();

		if (alPlaceTips == null || alPlaceTips.isEmpty()) {
			// onActivityCreated caches an empty list when there are no tips, so the first resume
			// always fetches, and so does every resume while the cache stays empty.
			triggerTipsTask();

		} else {
			if (lv != null && adapter != null)
				lv.setSelection(adapter.getCount() - 1);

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
	 * Both scroll callbacks are required by OnScrollListener and do nothing.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Example: the server returns 3 tips while 1 local tip is unconfirmed, giving a list of 4 with
	 * the local tip last.
	 */
	public void processFinish(Object output) {

		lv.removeHeaderView(headerView);
		@SuppressWarnings("unchecked")
		ArrayList<Tip> al = (ArrayList<Tip>) output;
		// Tips sent before these came back stay last, where onPostTipFinished looks for them.
		for (Tip tip : alPlaceTips) {
			if (tip.getNewAdded() != null && tip.getNewAdded()) {
				al.add(tip);
			}
		}
		
		// check if tip data is empty
		alPlaceTips = al;
		// An empty result shows the empty text and leaves the cache unchanged.
		if (alPlaceTips.isEmpty()) {
			txtEmpty.setVisibility(View.VISIBLE);
		} else {

			opa.setAlPlaceTips(alPlaceTips);

		}
		// The task can finish after the fragment is detached; with no activity, the list view is
		// not rebuilt.
		if (getActivity() != null) {
			// A new adapter is needed because alPlaceTips is now a different object from the one
			// the old adapter wraps.
			adapter = new PlaceTipsAdapter(getActivity(), alPlaceTips);
			adapter.notifyDataSetChanged();

			lv.invalidateViews();
			lv.setAdapter(adapter);

			// scroll to bottom
			lv.setSelection(adapter.getCount() - 1);
		}
		if (!AndroidUtils.checkStringEmpty(penangLangUrl)) {
			Log.d("penang lang url","yes");
			setPenangLangInfo(penangLangUrl);
		}

	}

	/**
	 * Checks the session again, then gives the fragment, token, text, Facebook id and place id to
	 * TipTask in that order.
	 */
	public void submitTip(String edtText) {
		if (session.isOpened()) {
			String token = session.getAccessToken();
			String facebookId = opa.getFacebookId();
			String placeId = opa.getPlaceId();

			Log.d(TAG, "Tip task starting...");

			tipTask = new TipTask();

			tipTask.execute(this, token, edtText, facebookId, placeId);

		} else {
			AlertDialog alert = AndroidUtils.showConfirmLogin(getActivity(),
					"leave a comment.");
			alert.show();

		}

	}

	public void onPostTipFinished() {

		// Only the last element is marked, which relies on the submitted tip still being at the
		// end of the list.
		if (returnString == "200") {
			// success, mark the last tip as posted and refresh the list
			alPlaceTips.get(alPlaceTips.size() - 1).setNewAdded(false);

			if (getActivity() != null) {
				adapter = new PlaceTipsAdapter(getActivity(), alPlaceTips);
				adapter.notifyDataSetChanged();

				lv.invalidateViews();
				lv.setAdapter(adapter);

				// scroll to bottom
				lv.setSelection(adapter.getCount() - 1);
			}

		}

	}
}
