/*
 * Builds the sliding menu from three plain frames and fills the left menu and the first list.
 * After that it swaps list fragments in the content frame as the menu, the state drop-down or a
 * search picks them. The state handed between screens lives in ThreesixtyusApp: the start list
 * code, the picked state, the search query and the picked place are written there before the
 * fragment or activity that reads them is created. Back closes an open menu before it leaves the
 * screen.
 */
package com.velvera.threesixtyus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvera.threesixtyus.fragments.ExploreAreaFragment;
import com.velvera.threesixtyus.fragments.FavouriteFragment;
import com.velvera.threesixtyus.fragments.LeftMenuFragment;
import com.velvera.threesixtyus.fragments.NearByFragment;
import com.velvera.threesixtyus.fragments.PromotionFragment;
import com.velvera.threesixtyus.fragments.RecommendationFragment;
import com.velvera.threesixtyus.fragments.SearchFragment;

/**
 * The lists screen: a sliding menu with LeftMenuFragment on the left, the filter menu frame on the
 * right and one list fragment as content. Picks in the lists open PlaceActivity.
 */
public class MainActivity extends SherlockFragmentActivity implements OnListSelectedListener,
		OnNavigationItemSelectedListener, SearchView.OnQueryTextListener {

	/** The category the filter menu picked; the lists fall back to "83" when it is empty. */
	public String category;
	public ThreesixtyusApp opa;
	private SlidingMenu slidingMenu;
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		opa = (ThreesixtyusApp) getApplicationContext();

		slidingMenu = new SlidingMenu(this);
		// Each frame gets an id so fragment transactions can target it; the secondary frame is the
		// right-hand filter menu.
		slidingMenu.setContent(frame(R.id.content_frame));
		slidingMenu.setMenu(frame(R.id.menu_frame));
		slidingMenu.setSecondaryMenu(frame(R.id.menu_frame_two));
		setContentView(slidingMenu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After a recreation the fragment manager brings the fragments back by itself.
		if (savedInstanceState == null) {
			Fragment content;
			// The start list comes from the code stored in the application object: 2 nearby, 5
			// favourites, 8 promotions. Any other code, including 0 before one is set, starts the
			// recommendations.
			switch (opa.getFragment()) {
			case 2:
				content = new NearByFragment();
				break;
			case 5:
				content = new FavouriteFragment();
				break;
			case 8:
				content = new PromotionFragment();
				break;
			default:
				content = new RecommendationFragment();
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new LeftMenuFragment())
					.replace(R.id.content_frame, content).commit();
		}
	}

	private FrameLayout frame(int id) {
		FrameLayout frame = new FrameLayout(this);
		frame.setId(id);
		return frame;
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Shows the fragment as the content and closes the menu.
	 */
	public void switchContent(Fragment fragment) {
		// No back stack entry is added, so Back never steps through earlier lists; it closes a
		// menu or leaves the screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		slidingMenu.showContent();
	}

	/**
	 * Reloads the current list for the category the filter menu set.
	 */
	public void refresh() {
		Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Lists other than these three ignore the call; the search list reruns its own query and
		// takes no category.
		if (content instanceof RecommendationFragment) {
			((RecommendationFragment) content).refresh(category);
		} else if (content instanceof NearByFragment) {
			((NearByFragment) content).refresh(category);
		} else if (content instanceof SearchFragment) {
			((SearchFragment) content).refresh();
		}
	}

	@Override
	public void onItemSelected(View v, int position, String placeId) {
		// The place id and list position travel through the application object, not the Intent, so
		// they must be set before PlaceActivity starts.
		opa.setPlaceId(placeId);
		opa.setSelectedIndex(position);
		startActivity(new Intent(this, PlaceActivity.class));
	}

	/**
	 * NearByFragment's drop-down: the first entry is nearby, every other entry a state.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		if (position == 0) {
			switchContent(new NearByFragment());
		} else {
			// The position indexes explore_place_list directly, so the array's entry 0 stands for
			// nearby and each later entry lines up with the drop-down; e.g. position 3 picks the
			// array's fourth name as the state.
			opa.setExploreStateSelected(getResources().getStringArray(R.array.explore_place_list)[position]);
			switchContent(new ExploreAreaFragment());
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		((SearchView) menu.findItem(R.id.search).getActionView()).setOnQueryTextListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			slidingMenu.toggle();
			return true;
		case R.id.filter:
			// Only where the current list allows the right-hand menu.
			slidingMenu.showSecondaryMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		opa.setQuery(query);
		// Old results are cleared in place before the new fragment is created, so it starts from
		// an empty list for the new query.
		opa.getAlPlaceHolderSearch().clear();
		switchContent(new SearchFragment());
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to SearchView's own handling; only a submit starts a
		// search.
		return false;
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
			slidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
