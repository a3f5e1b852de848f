/*
 * Shows one place in a tabbed screen, taking the place from a list held by the shared application
 * object according to where the user came from. onCreate finds the entry, adds a details fragment
 * and builds three action-bar tabs whose integer tags pick the fragment that onTabSelected swaps
 * into the content view. The same tags are written back to the application object, so the home
 * button can tell whether to step back to photos or finish. Facebook session changes reach
 * onSessionStateChange through a lifecycle helper, and the options menu offers sharing, login,
 * logout and a report dialog whose spinner choice this activity records itself.
 */
package com.velvera.threesixtyus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.velvera.threesixtyus.classes.Favourite;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.PlaceDetailsFragmentRevamp;
import com.velvera.threesixtyus.fragments.PlacePhotosFragment;
import com.velvera.threesixtyus.fragments.TipsFragment;
import com.velvera.threesixtyus.tasks.DataInaccurateTask;
import com.velvera.threesixtyus.tasks.FavouriteTask;

public class PlaceActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener, AdapterView.OnItemSelectedListener {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Filled in onCreate from one of the application's place lists; it stays null when the origin
	 * code is 5, which fills a Favourite instead, or when no branch matches.
	 */
	public PlaceHolder placeHolder;
	/**
	 * Application-wide state read in onCreate and used by every later handler, so it must be set
	 * before any of them run.
	 */
	public ThreesixtyusApp opa;
	/**
	 * Refreshed from the application object on every options item, so it follows the place the
	 * application currently holds.
	 */
	private Place place;

	private ActionBar actionBar;
	/**
	 * Only the fragment added in onCreate; the tab handlers put new instances in the other
	 * fragment fields.
	 */
	public PlaceDetailsFragmentRevamp placeDetails;
	private PlaceDetailsFragmentRevamp placeDetailsFragment;
	private TipsFragment placeTipsFragment;
	private PlacePhotosFragment placePhotosFragment;
	private FavouriteTask favouriteTask;
	/**
	 * Written by onItemSelected and read by the report dialog's submit button; both are reset each
	 * time the dialog opens.
	 */
	private String reportReason = "";
	private boolean reportValid = false;

	// facebook
	private UiLifecycleHelper uiHelper;

	/**
	 * Handed to the UiLifecycleHelper so that session state changes end up in
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created and told of onCreate here, before onResume, onPause,
		// onSaveInstanceState and onDestroy forward to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		Favourite fav = null;

		// Pick the selected entry from the list the user came from
		opa = (ThreesixtyusApp) getApplicationContext();
		// Each origin code reads a different list at the same index: codes 1, 2, 3, 6 and 8 fill
		// placeHolder, and code 5 fills fav; any other code leaves both null.
		int selectedIndex = opa.getSelectedIndex();
		if (opa.getOriginFrom() == 1) {
			placeHolder = opa.getAlPlaceHolder().get(selectedIndex);
		}
		if (opa.getOriginFrom() == 2) {
			placeHolder = opa.getAlPlaceHolderNearBy().get(selectedIndex);
		}
		if (opa.getOriginFrom() == 8) {
			placeHolder = opa.getAlPlaceHolderPromotion().get(selectedIndex);
		}
		if (opa.getOriginFrom() == 3) {
			placeHolder = opa.getAlPlaceHolderSearch().get(selectedIndex);
		}

		if (opa.getOriginFrom() == 5) {
			fav = opa.getAlPlaceHolderFav().get(selectedIndex);
		}

		if (opa.getOriginFrom() == 6) {
			placeHolder = opa.getAlPlaceHolderExploreList().get(selectedIndex);
		}

		// With nothing to show, the login screen is started and no fragment or tab is set up.
		if (placeHolder == null && fav == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			// After a recreation the fragment manager restores the earlier fragment, so a second
			// one is added only when the content view is empty.
			if (getSupportFragmentManager().findFragmentById(
					android.R.id.content) == null) {
				placeDetails = new PlaceDetailsFragmentRevamp();
				// The details fragment receives the launching intent's extras as its arguments.
				placeDetails.setArguments(getIntent().getExtras());

				getSupportFragmentManager()
						.beginTransaction()
						.add(android.R.id.content, placeDetails).commit();
			}
			actionBar = getSupportActionBar();
			// Tab navigation is set before any tab is added; the first tab added becomes the
			// selected one, which runs onTabSelected with tag 24.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setTitle("Place Details");
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Create Tab Details
			ActionBar.Tab detailsTab = actionBar.newTab();
			TextView txtTabDetails = (TextView) getLayoutInflater().inflate(
					R.layout.tab_text_style, null);
			txtTabDetails.setText("DETAILS");
			txtTabDetails.setTextColor(Color.parseColor("#25383C"));
			detailsTab.setCustomView(txtTabDetails);
			detailsTab.setTabListener(this);
			// Tag 24 is the value onTabSelected matches to show details.
			detailsTab.setTag(24);
			actionBar.addTab(detailsTab);

			// Create Tab Tips
			ActionBar.Tab tipsTab = actionBar.newTab();
			TextView txtTabTips = (TextView) getLayoutInflater().inflate(
					R.layout.tab_text_style, null);
			txtTabTips.setText("COMMENTS");
			txtTabTips.setTextColor(Color.parseColor("#25383C"));
			tipsTab.setCustomView(txtTabTips);
			tipsTab.setTabListener(this);
			// Tag 27 selects the comments branch of onTabSelected.
			tipsTab.setTag(27);
			actionBar.addTab(tipsTab);

			// Create Tab Photos
			ActionBar.Tab photosTab = actionBar.newTab();
			TextView txtTabPhotos = (TextView) getLayoutInflater().inflate(
					R.layout.tab_text_style, null);
			txtTabPhotos.setText("PHOTOS");
			txtTabPhotos.setTextColor(Color.parseColor("#25383C"));
			photosTab.setCustomView(txtTabPhotos);
			photosTab.setTabListener(this);
			// Tag 25 selects the photos branch, which also needs a network connection.
			photosTab.setTag(25);
			actionBar.addTab(photosTab);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Which menu resource is inflated depends on whether the active Facebook session is open.
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			getSupportMenuInflater().inflate(R.menu.place_details_options_login,
					menu);
		} else {
			getSupportMenuInflater().inflate(R.menu.place_details_options_logout,
					menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Session session = Session.getActiveSession();
		place = opa.getPlace();

		switch (item.getItemId()) {
		case android.R.id.home:
			// From a single photo, go back to the photos tab instead of leaving
			if (opa.getFragment() == 26) {
				opa.setFragment(25);
				placePhotosFragment = new PlacePhotosFragment();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.addToBackStack(null);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(android.R.id.content, placePhotosFragment);
				ft.commit();
			} else {
				opa.setAlPlaceTips(null);
				finish();
			}
			return true;
		case R.id.report:
			if (place != null) {

				// Reset so a choice left over from an earlier dialog cannot pass validation.
				reportReason = "";
				reportValid = false;

				// Set up error report dialog box
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.custom_report_dialog);
				final Button btnSubmit = (Button) dialog
						.findViewById(R.id.btnSubmit);
				final Button btnCancel = (Button) dialog
						.findViewById(R.id.btnDismiss);
				final EditText edtReportDesc = (EditText) dialog
						.findViewById(R.id.edtReportDesc);
				final Spinner spinner = (Spinner) dialog
						.findViewById(R.id.report_spinner);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(this, R.array.report_spinner,
								android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				// This activity is the spinner listener, so selections update the fields that the
				// submit handler checks.
				spinner.setOnItemSelectedListener(this);

				btnSubmit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Session session = Session.getActiveSession();
						// Login is checked when submit is pressed, not when the dialog opens.
						if (!session.isOpened()) {
							AlertDialog alert = AndroidUtils
									.showConfirmLogin(PlaceActivity.this,
											"submit an error report.");
							alert.show();
						} else {
							if (reportValid) {
								DataInaccurateTask dit = new DataInaccurateTask();
								// The task is given, in order, the Facebook id, the access token,
								// the place id, the spinner text and the free-text description.
								dit.execute(
										opa.getFacebookId(),
										session.getAccessToken(),
										opa.getPlaceId(),
										reportReason,
										edtReportDesc.getText()
												.toString());
								dialog.dismiss();
								Toast.makeText(getApplication(),
										"Thanks for telling us!",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getApplication(),
										"Please select which data is inaccurate.",
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setCancelable(true);
				dialog.setTitle(Html
						.fromHtml("<font color='#AAD315'>Report data inaccuracy</font>"));
				dialog.show();
			}
			return true;
		case R.id.share:

			if (place != null) {
				// The shared text joins the place name and id; nothing is shared when no place is
				// held.
				String shareText = "I think you would like this place: "
						+ place.getName() + " - http://placeshare.example/place/"
						+ place.getId();
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(Intent.createChooser(sharingIntent, "Share using"));
			}
			return true;
		case R.id.logout:
			// Logout closes the session only when it is not already closed, then clears the
			// application's login state and stays on this screen.
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			opa.logOut();
			return true;
		case R.id.login:
			// Login clears the same state as logout, then opens the login screen and closes this
			// one.
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			opa.logOut();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Only the photos tag reacts to reselection: a new photos fragment replaces whatever view
		// the photos tab led to, and the code is set back to 25.
		int i = (Integer) tab.getTag();
		if(i == 25) {
			placePhotosFragment = new PlacePhotosFragment();
			opa.setFragment(25);
			ft.replace(android.R.id.content, placePhotosFragment);
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		int i = (Integer) tab.getTag();
		Log.d(TAG, " " + i);
		// Each branch makes a new fragment and stores its tag as the fragment code that the home
		// button reads.
		if (i == 24) {
			placeDetailsFragment = new PlaceDetailsFragmentRevamp();
			opa.setFragment(24);
			ft.replace(android.R.id.content, placeDetailsFragment);
		}
		if (i == 27) {
			placeTipsFragment = new TipsFragment();
			opa.setFragment(27);
			ft.replace(android.R.id.content, placeTipsFragment);
		}
		if (i == 25) {
			// Without a connection only a toast is shown, and the content view keeps the fragment
			// it already had.
			boolean isConnected = CommonUtils.isNetworkConnected(this);
			if (isConnected) {
				placePhotosFragment = new PlacePhotosFragment();
				opa.setFragment(25);
				ft.replace(android.R.id.content, placePhotosFragment);
			} else {
				Toast.makeText(this, R.string.internet, Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.i(TAG, "onSessionStatechange");
		// Only closed states act, and users who skipped login stay on this screen.
		if (state.isClosed()) {
			if (!opa.isSkipLogin()) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);

				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start here and stop in onStop, so each visible period is tracked as one pair.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Users who skipped login bypass both the Facebook id check and the session check.
		if (!opa.isSkipLogin()) {
			if (opa.getFacebookId() == null || opa.getFacebookId().trim().equals("")) {
				opa.logOut();
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
				return;
			}
			Session session = Session.getActiveSession();
			// Only opened or closed sessions are passed on, and onSessionStateChange acts only on
			// closed ones.
			if (session != null &&
					(session.isOpened() || session.isClosed())) {
				onSessionStateChange(session, session.getState(), null);
			}
		}
		// The helper is resumed unless the missing Facebook id above sent the user to login.
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		// The helper is paused in step with the activity, matching its resume in onResume.
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		Log.d(TAG, "onDestroy");
		// The application object is told to stop locating when this screen is destroyed.
		opa.stopLocate();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState");
		// The helper adds its session state to the bundle, which it reads back through
		// uiHelper.onCreate.
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Adds a photos tab built the same way as in onCreate, with tag 25, so it behaves like that
	 * tab; it needs actionBar, which onCreate sets only when a place was found.
	 */
	public void addPhotoTab() {
		// Create Tab Photos
		ActionBar.Tab photosTab = actionBar.newTab();
		TextView txtTabPhotos = (TextView) getLayoutInflater().inflate(
				R.layout.tab_text_style, null);
		txtTabPhotos.setText("PHOTOS");
		txtTabPhotos.setTextColor(Color.parseColor("#25383C"));
		photosTab.setCustomView(txtTabPhotos);
		photosTab.setTabListener(this);
		photosTab.setTag(25);
		actionBar.addTab(photosTab);
	}

	public void triggerFavouriteTask() {
		Session session = Session.getActiveSession();
		// With no open session the user is only asked to log in; the place id and Facebook id come
		// from the application object.
		if (session.isOpened()) {
			String token = session.getAccessToken();
			String facebookId = opa.getFacebookId();
			String placeId = opa.getPlaceId();

			favouriteTask = new FavouriteTask(this);

			// The task gets the token, the Facebook id, the place id and the string "1", in that
			// order.
			favouriteTask.execute(token, facebookId, placeId, "1");

			// The confirmation toast appears right after the task starts, before its result is
			// known.
			String echo = opa.getPlace().getName() + " added to favourite";
			Toast.makeText(this, echo, Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog alert = AndroidUtils.showConfirmLogin(this,
					"add place to favourite.");
			alert.show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// The first spinner entry is a prompt, not a reason
		reportReason = (String) parent.getItemAtPosition(pos);
		// Position 0 still stores the prompt text in reportReason, but reportValid stays false, so
		// submit shows a toast instead of sending.
		if (pos != 0) {
			reportValid = true;
		} else {
			reportValid = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
