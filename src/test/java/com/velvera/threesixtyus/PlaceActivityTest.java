/*
 * Opens PlaceActivity the way a user reaches it, from a row tapped in MainActivity's list, and
 * checks each of its jobs: details, rating, favourites, tips, photos, reports, sharing, logout,
 * and the origin recorded for each list. The state both activities share lives in the
 * ThreesixtyusApp object: the list rows, the selected index and the loaded place, all of which the
 * tests read too. open keeps a single MainActivity across calls and pauses and resumes it to come
 * back to the list. startPlace builds PlaceActivity from the intent the tap recorded and waits for
 * it to load. Effects on the backend are checked by polling get or BackendServer, because the app
 * writes from background tasks.
 */
package com.velvera.threesixtyus;

import static com.velvera.threesixtyus.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import backend.BackendServer;

import com.facebook.Session;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.PlaceDetailsFragmentRevamp;
import com.velvera.threesixtyus.fragments.PlacePhotosFragment;
import com.velvera.threesixtyus.fragments.TipsFragment;
import com.velvera.threesixtyus.tasks.FavouriteTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The place screen's jobs, each opened as a user does: MainActivity's recommendations load from the
 * backend replacement and a tap on the place's row starts PlaceActivity.
 */
@RunWith(AppTestRunner.class)
public class PlaceActivityTest {
	/**
	 * The application object that both activities share.
	 */
	private final ThreesixtyusApp opa = (ThreesixtyusApp) RuntimeEnvironment.getApplication();
	/**
	 * Null until the first open; every later open reuses it.
	 */
	private ActivityController<MainActivity> main;
	private PlaceActivity place;
	/**
	 * Saved here so that a test which changes the default locale is undone in noSession.
	 */
	private final Locale locale = Locale.getDefault();

	/** Lists every place, open or not; no session left from another test (the next screen would open its cached token). */
	@Before
	public void setUp() {
		// Written before any activity is built, so MainActivity's first load already sees it.
		opa.getSharedPreferences("MyPref", 0).edit().putBoolean("bizhour", false).commit();
		TestSupport.forgetSessions();
	}

	@After
	public void noSession() {
		TestSupport.forgetSessions();
		Locale.setDefault(locale);
	}

	private ListFragment list() {
		return (ListFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps a row of the list MainActivity shows, once loaded: the place's in the recommendations, or the first. */
	private void tap(String placeId) {
		// The list, its adapter and at least one row must all exist before the click, because the
		// adapter fills only after the backend answers.
		until(() -> list().getView() != null && list().getListAdapter() != null && !list().getListAdapter().isEmpty());
		int i = 0;
		// Scans the app's rows for the id; an id that is not listed runs past the end and throws
		// IndexOutOfBoundsException, and a null id stops at once on row 0.
		while (placeId != null && !opa.getAlPlaceHolder().get(i).getPlaceID().equals(placeId)) {
			i++;
		}
		ListView lv = list().getListView();
		// The click position counts header rows, so the row index is offset by them: with one
		// header, row 2 is clicked at position 3.
		lv.performItemClick(null, lv.getHeaderViewsCount() + i, 0);
	}

	/** Starts what the tap started and waits for the place's details (or the screen leaving). */
	private void startPlace() {
		// getNextStartedActivity consumes the intent, so each tap must be followed by exactly one
		// startPlace.
		place = Robolectric.buildActivity(PlaceActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// Waits for either outcome: the place loaded into the app object, or the screen finishing,
		// as it does when a login is needed.
		until(() -> opa.getPlace() != null || place.isFinishing());
	}

	/** Picks the place in the recommendations, coming back to them after the first time. */
	private void open(String placeId) {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup();
		} else {
			// Pausing and resuming MainActivity stands for the user coming back to the list before
			// the next tap.
			main.pause().resume();
		}
		tap(placeId);
		startPlace();
	}

	private View view(int id) {
		return place.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private Fragment content() {
		return place.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String get(String path) {
		// Reads a path of the backend REST service through TestSupport.read; callers poll it
		// because the app writes from background tasks.
		return read("http://threesixty.us/backend/rest/" + path);
	}

	private static double round2(double value) {
		// Rounds to two decimals with US symbols, so the German default set in one test cannot
		// print a comma that parseDouble rejects; for example, 3.6667 becomes "3.67" and then
		// 3.67.
		return Double.parseDouble(new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(value));
	}

	private static String latestDialogMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Also checks that the alert is still showing, so an alert that was already dismissed
		// cannot satisfy a test.
		assertTrue(alert.isShowing());
		return shadowOf(alert).getMessage().toString();
	}

	private Dialog report() {
		// Each click on the menu item is expected to build a new dialog, which the last report
		// test relies on.
		shadowOf(place).clickMenuItem(R.id.report);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void detailsTabShowsThePickedPlace() {
		TestSupport.logIn(BOB_ID, BOB_TOKEN, "Bob Lim");
		open("1");
		// The list row MainActivity marked as selected, whose rating and vote count the screen
		// must match.
		PlaceHolder row = opa.getAlPlaceHolder().get(opa.getSelectedIndex());
		assertEquals("Kopitiam Lorong Selamat", text(R.id.txtPlaceName));
		assertEquals("12 Lorong Selamat, 10400 George Town, Penang", text(R.id.txtPlaceAddress));
		assertEquals("Chinese", text(R.id.txtCuisine));
		assertEquals("Cafe", text(R.id.txtDining));
		assertEquals("Wi-Fi", text(R.id.txtFeatures));
		// The rating is shown with at most one decimal in the default locale, for example 4.26 as
		// "4.3".
		assertEquals(new DecimalFormat("#.#").format(row.getAverageRating()), text(R.id.txtRating));
		assertEquals(row.getAverageRating(), ((RatingBar) view(R.id.ratingbar)).getRating(), 0.1);
		assertEquals(row.getVotedCount(), text(R.id.txtHeadsRate));
		assertEquals("04-2261001", text(R.id.txtPhoneMobile));
		// The rating request is logged under this tag, and its first entry must be an https URL.
		assertTrue(ShadowLog.getLogsForTag("Place Details Task: Rating").get(0).msg.startsWith("https://"));
		view(R.id.ivPhoneContact).performClick();
		Intent call = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:04-2261001", call.getDataString());

		// Rows 0 and 2 hold the first period's opening and closing times, row 3 is the dividing
		// line, and rows 4 and 6 hold the second period's times.
		TableLayout hours = (TableLayout) view(R.id.tblBizhour);
		assertEquals("07:00", TestSupport.text(hours.getChildAt(0), R.id.txtMonOpen));
		assertEquals("14:00", TestSupport.text(hours.getChildAt(2), R.id.txtMonClose));
		assertEquals("the second periods below a line", 7, hours.getChildCount());
		assertEquals("17:00", TestSupport.text(hours.getChildAt(4), R.id.txtMonOpen));
		assertEquals("22:00", TestSupport.text(hours.getChildAt(6), R.id.txtMonClose));

		assertEquals(View.VISIBLE, view(R.id.rl_promo).getVisibility());
		assertEquals("Free Kopi-O", text(R.id.tv_place_promo_title));
		assertEquals("One free Kopi-O with any noodle dish", text(R.id.tv_place_promo_desc));
		assertEquals(View.VISIBLE, view(R.id.tv_place_promo_show).getVisibility());
		view(R.id.tv_place_promo_tc).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertEquals("Terms & Conditions", shadowOf(terms).getTitle().toString());

		view(R.id.ivMap).performClick();
		Intent map = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Only the destination is checked, because the start of the route depends on whatever
		// location the app holds.
		assertTrue(map.getDataString(), map.getDataString().endsWith("&daddr=5.4251,100.3372"));

		view(R.id.ivImages).performClick();
		// The images button switches to the photos tab, which is the third tab, at index 2.
		until(() -> content() instanceof PlacePhotosFragment && ((GridView) view(R.id.gvPhotos)).getAdapter() != null);
		assertEquals(2, place.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void likeDislikeAndFavouriteUpdateThePlaceTheBackendAndTheList() {
		Locale.setDefault(Locale.GERMANY); // a decimal comma, as in "3,33"
		TestSupport.logIn(BOB_ID, BOB_TOKEN, "Bob Lim");
		open("3");
		PlaceHolder row = opa.getAlPlaceHolder().get(opa.getSelectedIndex());
		// The current figures are read before voting, because earlier runs may have left other
		// votes in the backend.
		double average = opa.getPlace().getAverageRating();
		int count = Integer.parseInt(opa.getPlace().getVotedCount());

		view(R.id.rlLike).performClick();
		// A first like adds 5 to the sum and one voter; for example, an average of 3 over 2 votes
		// gives (6 + 5) / 3 = 3.67.
		double liked = round2((average * count + 5) / (count + 1));
		assertEquals(liked, opa.getPlace().getAverageRating(), 0);
		assertEquals(String.valueOf(count + 1), text(R.id.txtHeadsRate));
		assertEquals(new DecimalFormat("#.#").format(liked), text(R.id.txtRating));
		assertEquals(liked, row.getAverageRating(), 0);
		assertEquals("5", row.getLikeStatus());
		assertEquals(String.valueOf(count + 1), row.getVotedCount());
		// The vote is stored for this user as "5", and the write runs in the background, so the
		// test polls for it.
		until(() -> get("rating_user/place_id/3/fb_id/" + BOB_ID).contains("\"5\""));

		view(R.id.rlDislike).performClick();
		// Changing the like to a dislike keeps the voter count and takes the 5 back out, since a
		// dislike is worth 0; for example, (3.67 × 3 − 5) / 3 = 2.0.
		double disliked = round2((liked * (count + 1) - 5) / (count + 1));
		assertEquals(disliked, opa.getPlace().getAverageRating(), 0);
		assertEquals(String.valueOf(count + 1), text(R.id.txtHeadsRate));
		assertEquals(disliked, row.getAverageRating(), 0);
		assertEquals("0", row.getLikeStatus());
		until(() -> get("rating_user/place_id/3/fb_id/" + BOB_ID).contains("\"0\""));

		// The favourite button toggles, to Y on the first press and N on the second, and the
		// change is mirrored into the selected list row.
		view(R.id.rlFav).performClick();
		assertEquals("Y", opa.getPlace().getFavStatus());
		assertEquals("Y", row.getFavStatus());
		assertTrue(opa.isFavRefresh());
		until(() -> get("check_favourite/place_id/3/fb_id/" + BOB_ID).contains("Y"));
		view(R.id.rlFav).performClick();
		assertEquals("N", row.getFavStatus());
		until(() -> get("check_favourite/place_id/3/fb_id/" + BOB_ID).contains("N"));
		assertTrue(opa.isRefresh());
	}

	@Test
	public void commentsTabListsTipsOldestFirstAndPostsANewOne() {
		TestSupport.logIn(BOB_ID, BOB_TOKEN, "Bob Lim");
		open("1");
		place.getSupportActionBar().getTabAt(1).select();
		// The tips load only after the tab is picked, so the test waits for both the fragment and
		// the app's tip list.
		until(() -> content() instanceof TipsFragment && !opa.getAlPlaceTips().isEmpty());
		TipsFragment tips = (TipsFragment) content();
		ListView lv = tips.getListView();
		// Each row reads as "name: tip", with the older tip first.
		assertEquals("Siti Aminah: Try the char koay teow before noon.", TestSupport.text(tips.adapter.getView(0, null, lv), R.id.txtTips));
		assertEquals("Bob Lim: Kopi-O is strong here.", TestSupport.text(tips.adapter.getView(1, null, lv), R.id.txtTips));
		assertEquals(View.VISIBLE, view(R.id.rlPenangLang).getVisibility());
		view(R.id.rlPenangLang).performClick();
		assertEquals("http://penanglang.example/place/kopitiam-lorong-selamat", shadowOf(place).getNextStartedActivity().getDataString());

		// An empty box is refused with a toast, before any request is sent.
		view(R.id.Submit).performClick();
		assertEquals("Please type in a comment.", ShadowToast.getTextOfLatestToast());

		// nanoTime keeps each run's comment unique, because the backend keeps tips from earlier
		// runs and the check below searches by text.
		String comment = "Laksa on Fridays " + System.nanoTime();
		((EditText) view(R.id.edtTip)).setText(comment);
		int last = tips.adapter.getCount();
		view(R.id.Submit).performClick();
		// The new tip is appended at once, with its progress bar showing and the box cleared,
		// before the server has answered.
		assertEquals(last + 1, tips.adapter.getCount());
		assertEquals("Bob Lim: " + comment, TestSupport.text(tips.adapter.getView(last, null, lv), R.id.txtTips));
		assertEquals(View.VISIBLE, tips.adapter.getView(last, null, lv).findViewById(R.id.pbTip).getVisibility());
		assertEquals("", text(R.id.edtTip));
		// returnString holds the server's status; "200" means the post was accepted, after which
		// the progress bar is hidden.
		until(() -> "200".equals(tips.returnString));
		assertTrue(ShadowLog.getLogsForTag("Connect URL").stream().anyMatch(l -> l.msg.equals("https://threesixty.us/backend/rest/tip")));
		assertEquals(View.GONE, tips.adapter.getView(last, null, lv).findViewById(R.id.pbTip).getVisibility());
		assertTrue(get("tipplace_v2/place_id/1/sort/asc").contains(comment));

		// A tip sent before a place's tips come back shows at once and stays after they come.
		open("3");
		place.getSupportActionBar().getTabAt(1).select();
		// Runs the tab switch now, so the fragment exists before its tips have arrived.
		place.getSupportFragmentManager().executePendingTransactions();
		TipsFragment early = (TipsFragment) content();
		((EditText) view(R.id.edtTip)).setText(comment);
		view(R.id.Submit).performClick();
		// Only the just-posted tip is there, because this place's tips have not loaded yet.
		assertEquals(1, early.adapter.getCount());
		until(() -> "200".equals(early.returnString));
		// Once the response has come back, the posted tip must still be the last row.
		int end = early.adapter.getCount() - 1;
		assertEquals("Bob Lim: " + comment, TestSupport.text(early.adapter.getView(end, null, lv), R.id.txtTips));
		assertEquals(View.GONE, early.adapter.getView(end, null, lv).findViewById(R.id.pbTip).getVisibility());
	}

	@Test
	public void photosTabShowsThePhotosInAGridAndNeedsTheNetwork() {
		// Skipping login is enough to open a place without a session.
		opa.setSkipLogin(true);
		open("4");
		place.getSupportActionBar().getTabAt(2).select();
		until(() -> content() instanceof PlacePhotosFragment && ((GridView) view(R.id.gvPhotos)).getAdapter() != null);
		assertEquals(2, ((GridView) view(R.id.gvPhotos)).getAdapter().getCount());

		place.getSupportActionBar().getTabAt(0).select();
		until(() -> content() instanceof PlaceDetailsFragmentRevamp);
		// With no network, picking the photos tab only shows a toast, and the details fragment
		// stays in place.
		shadowOf((ConnectivityManager) place.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		place.getSupportActionBar().getTabAt(2).select();
		assertEquals(place.getString(R.string.internet), ShadowToast.getTextOfLatestToast());
		assertTrue(content() instanceof PlaceDetailsFragmentRevamp);
	}

	@Test
	public void reportNeedsAReasonAndIsStoredInTheBackend() {
		TestSupport.logIn(ALICE_ID, ALICE_TOKEN, "Alice Tan");
		open("6");
		Dialog dialog = report();
		// Submitting while the spinner is still on its first entry shows a toast and keeps the
		// dialog open.
		dialog.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please select which data is inaccurate.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((Spinner) dialog.findViewById(R.id.report_spinner)).setSelection(3);
		((EditText) dialog.findViewById(R.id.edtReportDesc)).setText("The number moved to 04-2261066");
		// idle lets the spinner's selection callback run before Submit reads the reason.
		idle();
		dialog.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Thanks for telling us!", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
		// Spinner entry 3 is stored as the reason "Wrong phone number", together with the Facebook
		// id, the place id and the text.
		until(() -> BackendServer.reports().stream().anyMatch(r -> ALICE_ID.equals(r.get("fb_id")) && "6".equals(r.get("place_id"))
				&& "Wrong phone number".equals(r.get("reason")) && "The number moved to 04-2261066".equals(r.get("desc"))));
	}

	@Test
	public void shareSendsThePlaceLogoutForgetsTheUserAndLoginLeaves() {
		TestSupport.logIn(BOB_ID, BOB_TOKEN, "Bob Lim");
		open("1");
		shadowOf(place).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(place).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Kopitiam Lorong Selamat"));

		shadowOf(place).clickMenuItem(R.id.logout);
		// Logout finishes the screen, after closing the session and clearing the id from both the
		// app and MyPref.
		until(() -> place.isFinishing());
		assertTrue(Session.getActiveSession().isClosed());
		assertNull(opa.getFacebookId());
		assertNull(opa.getSharedPreferences("MyPref", 0).getString("prefFacebookId", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());

		// With neither a Facebook id nor skip-login set, the place screen starts LoginActivity and
		// finishes.
		open("1");
		assertTrue("no Facebook id and login not skipped", place.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());

		opa.setSkipLogin(true);
		open("1");
		// With skip-login set, the login menu item leaves for LoginActivity at once.
		shadowOf(place).clickMenuItem(R.id.login);
		assertTrue(place.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Checks the origin code PlaceActivity recorded, that the loaded place is the one whose id was
	 * chosen, and that all three tabs were built.
	 */
	private void assertOpenOn(int origin) {
		assertEquals(origin, opa.getOriginFrom());
		assertEquals(opa.getPlaceId(), opa.getPlace().getId());
		assertEquals(3, place.getSupportActionBar().getTabCount());
	}

	@Test
	public void opensOnTheEntryPickedInEveryList() {
		TestSupport.logIn(ALICE_ID, ALICE_TOKEN, "Alice Tan");
		// Each code selects which list MainActivity shows in its content frame, and a new
		// MainActivity is built for each code so that it opens on that list.
		for (int code : new int[] {1, 2, 5, 8}) {
			opa.setFragment(code);
			main = Robolectric.buildActivity(MainActivity.class).setup();
			// tap(null) takes whatever the first row is.
			tap(null);
			startPlace();
			assertOpenOn(code);
		}
		// A submitted search shows its results, and a place opened from them records origin 3.
		main.get().onQueryTextSubmit("Sushi");
		tap(null);
		startPlace();
		assertOpenOn(3);
		// After this navigation item, two taps are needed before a place is opened, and that place
		// records origin 6.
		main.get().onNavigationItemSelected(1, 0);
		tap(null);
		tap(null);
		startPlace();
		assertOpenOn(6);
	}

	@Test
	public void triggerFavouriteTaskAddsTheFavouriteInTheBackend() {
		TestSupport.logIn(ALICE_ID, ALICE_TOKEN, "Alice Tan");
		open("4");
		// Called directly rather than through a button: it shows a toast with the place's name and
		// stores the favourite.
		place.triggerFavouriteTask();
		assertEquals("Little India Banana Leaf added to favourite", ShadowToast.getTextOfLatestToast());
		until(() -> get("check_favourite/place_id/4/fb_id/" + ALICE_ID).contains("Y"));
		// The task takes the token, the Facebook id, the place id and a flag; "0" removes the
		// favourite, as the N that follows shows.
		new FavouriteTask(place).execute(ALICE_TOKEN, ALICE_ID, "4", "0");
		until(() -> get("check_favourite/place_id/4/fb_id/" + ALICE_ID).contains("N"));
	}

	@Test
	public void ratingArithmeticForANewDislikeAChangedVoteAndARepeatedLike() {
		TestSupport.logIn(ALICE_ID, ALICE_TOKEN, "Alice Tan");
		open("5");
		double average = opa.getPlace().getAverageRating();
		int count = Integer.parseInt(opa.getPlace().getVotedCount());
		view(R.id.rlDislike).performClick();
		// A first vote that is a dislike adds 0 to the sum and one voter; for example, 4 over 3
		// votes gives 12 / 4 = 3.0.
		double disliked = round2(average * count / (count + 1));
		assertEquals(disliked, opa.getPlace().getAverageRating(), 0);
		assertEquals(String.valueOf(count + 1), text(R.id.txtHeadsRate));

		view(R.id.rlLike).performClick();
		// Switching to a like adds 5 without adding another voter.
		double liked = round2((disliked * (count + 1) + 5) / (count + 1));
		assertEquals(liked, opa.getPlace().getAverageRating(), 0);
		// A repeated like changes nothing: both the average and the count stay as they were.
		view(R.id.rlLike).performClick();
		assertEquals(liked, opa.getPlace().getAverageRating(), 0);
		assertEquals(String.valueOf(count + 1), text(R.id.txtHeadsRate));
		assertEquals(new DecimalFormat("#.#").format(liked), text(R.id.txtRating));
	}

	@Test
	public void hoursSplitOpenStateEmptyCategoriesAndPromotionVisibility() {
		TestSupport.logIn(BOB_ID, BOB_TOKEN, "Bob Lim");
		open("2");
		// Place 2 is shown as open at the time the test runs.
		assertEquals("Open now!", text(R.id.txtPlaceOpenNow));
		TableLayout hours = (TableLayout) view(R.id.tblBizhour);
		// With one period per day the table stops at three rows; 24-hour days show "24 hours" in
		// the opening row, and the icon and closing rows are hidden.
		assertEquals("no second periods, no second table", 3, hours.getChildCount());
		assertEquals("24 hours", TestSupport.text(hours.getChildAt(0), R.id.txtSunOpen));
		assertEquals("24 hours", TestSupport.text(hours.getChildAt(0), R.id.txtSatOpen));
		assertEquals(View.GONE, hours.getChildAt(1).findViewById(R.id.ivSun).getVisibility());
		assertEquals(View.GONE, hours.getChildAt(2).findViewById(R.id.txtSunClose).getVisibility());
		assertEquals(View.GONE, view(R.id.rl_promo).getVisibility());

		open("5");
		// Place 5 has a promotion, but unlike place 1 its show control is hidden.
		assertEquals(View.VISIBLE, view(R.id.rl_promo).getVisibility());
		assertEquals("20% off sashimi", text(R.id.tv_place_promo_title));
		assertEquals(View.GONE, view(R.id.tv_place_promo_show).getVisibility());

		open("4");
		assertEquals("Indian", text(R.id.txtCuisine));
		// An empty dining category is shown as "-".
		assertEquals("-", text(R.id.txtDining));
		assertEquals(View.GONE, view(R.id.rl_promo).getVisibility());
	}

	@Test
	public void reportReasonIsCheckedOnSubmitAndStartsOverInEachDialog() {
		TestSupport.logIn(ALICE_ID, ALICE_TOKEN, "Alice Tan");
		open("2");
		Dialog dialog = report();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.report_spinner);
		// Moving to a real reason and back to entry 0 must leave the check failing, so the reason
		// is read when Submit is pressed.
		spinner.setSelection(1);
		idle();
		spinner.setSelection(0);
		idle();
		dialog.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please select which data is inaccurate.", ShadowToast.getTextOfLatestToast());

		spinner.setSelection(4);
		idle();
		// Dismissing after choosing entry 4 must not carry that choice into the next dialog.
		dialog.findViewById(R.id.btnDismiss).performClick();
		assertFalse(dialog.isShowing());
		// Reset, so the toast checked below can only have come from the new dialog.
		ShadowToast.reset();
		report().findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please select which data is inaccurate.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutASessionTheActionsAskForLoginAndOfflineTheyGiveAToast() {
		opa.setSkipLogin(true);
		open("6");
		// Without a Facebook id, each action shows an alert that asks the user to log in.
		view(R.id.rlLike).performClick();
		assertEquals("Please log in with Facebook to rate this place.", latestDialogMessage());
		view(R.id.rlDislike).performClick();
		assertEquals("Please log in with Facebook to rate this place.", latestDialogMessage());
		view(R.id.rlFav).performClick();
		assertEquals("Please log in with Facebook to add this place as favourite.", latestDialogMessage());
		place.triggerFavouriteTask();
		assertEquals("Please log in with Facebook to add place to favourite.", latestDialogMessage());
		report().findViewById(R.id.btnSubmit).performClick();
		assertEquals("Please log in with Facebook to submit an error report.", latestDialogMessage());

		// Offline, each button shows the internet toast; the toasts are reset before each click,
		// so a toast left over from the previous button cannot pass.
		shadowOf((ConnectivityManager) place.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int id : new int[] {R.id.rlLike, R.id.rlDislike, R.id.rlFav, R.id.ivImages}) {
			ShadowToast.reset();
			view(id).performClick();
			assertEquals(place.getString(R.string.internet), ShadowToast.getTextOfLatestToast());
		}

		place.getSupportActionBar().getTabAt(1).select();
		until(() -> content() instanceof TipsFragment && !opa.getAlPlaceTips().isEmpty());
		((EditText) view(R.id.edtTip)).setText("Nice");
		// Posting a tip without a session shows the login alert.
		view(R.id.Submit).performClick();
		assertEquals("Please log in with Facebook to leave a comment.", latestDialogMessage());
	}
}
