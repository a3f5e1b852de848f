/*
 * On attach to MainActivity it leaves only the left menu and switches the action bar to standard
 * mode, titled with the state name from ThreesixtyusApp. It wires an adapter to an empty list and
 * starts ExploreAreaTask with this fragment and that state name. onTaskFinished then decides
 * whether to show the empty text. A list click stores the area id in the application object and
 * swaps the content.
 */
package com.velvera.threesixtyus.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceHolderExploreAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.ExploreAreaTask;

import java.util.ArrayList;

/**
 * The areas of the state picked in NearByFragment's drop-down. Picking an area shows its places in
 * ExplorePlaceFragment.
 */
public class ExploreAreaFragment extends SherlockListFragment {

	public ThreesixtyusApp opa;
	/**
	 * Public, like adapter and returnString, so the task handed this fragment can reach them; the
	 * adapter draws this same list object.
	 */
	public ArrayList<PlaceHolder> alPlaceHolderExplore;
	public PlaceHolderExploreAdapter adapter;
	public String returnString;
	private TextView txtEmpty;
	private View v;
	private final String TAG = getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root is kept because txtEmpty is looked up from it in onActivityCreated.
		v = inflater.inflate(R.layout.explore_state_list, container, false);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		ThreesixtyusApp.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Explore Area Fragment").build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "onActivityCreated");
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();

		MainActivity ma = (MainActivity) getActivity();
		ma.getSlidingMenu().setMode(SlidingMenu.LEFT); //disable RHS menu slider
		ma.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ma.getSupportActionBar().setTitle(opa.getExploreStateSelected());

		txtEmpty = (TextView) v.findViewById(R.id.txtEmpty);
		alPlaceHolderExplore = new ArrayList<PlaceHolder>();
		adapter = new PlaceHolderExploreAdapter(getActivity(), alPlaceHolderExplore);
		setListAdapter(adapter);

		// Started only after the adapter is set, so the fragment the task receives already has its
		// list and adapter.
		new ExploreAreaTask().execute(this, opa.getExploreStateSelected());
	}

	/**
	 * A returnString of "200" counts as success; on anything else with no areas the empty text
	 * shows, the no-internet text when offline.
	 */
	public void onTaskFinished() {
		// For example, returnString "404" with no areas shows the empty text and "200" with no
		// areas shows nothing. Any result with areas loaded shows nothing.
		if (!"200".equals(returnString) && alPlaceHolderExplore.isEmpty()) {
			if (!CommonUtils.isNetworkConnected(getActivity())) {
				txtEmpty.setText(R.string.internet);
			}
			txtEmpty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes alPlaceHolderExplore, the list the adapter draws, so the clicked row's
		// id is the one stored.
		opa.setExploreTagIDSelected(alPlaceHolderExplore.get(position).getPlaceID());
		((MainActivity) getActivity()).switchContent(new ExplorePlaceFragment());
	}
}
