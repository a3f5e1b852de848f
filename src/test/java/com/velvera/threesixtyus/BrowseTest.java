/*
 * Drives MainActivity through its list screens and checks the lists, row views, requests and
 * stored preferences. setUp diverts every AsyncTask the app starts into the static TASKS queue, so
 * a test decides when background work and its main-looper result happen: runTasks drains the
 * queue, and runTasks(List) also checks that the first task leaves the shown list alone until its
 * result is posted. start and rotate share the static controller; start builds a fresh activity
 * and drains its first load, and rotate recreates the current one. Requests are checked through
 * the "Connect URL" log tag, and votes and pins by reading the backend replacement's state back
 * over HTTP.
 */
package com.velvera.threesixtyus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.velvera.threesixtyus.TestSupport.idle;
import static com.velvera.threesixtyus.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvera.threesixtyus.adapters.PlaceHolderNearByAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.ExploreAreaFragment;
import com.velvera.threesixtyus.fragments.ExplorePlaceFragment;
import com.velvera.threesixtyus.fragments.FavouriteFragment;
import com.velvera.threesixtyus.fragments.NearByFragment;
import com.velvera.threesixtyus.fragments.PromotionFragment;
import com.velvera.threesixtyus.fragments.RecommendationFragment;
import com.velvera.threesixtyus.fragments.SearchFragment;
import com.velvera.threesixtyus.tasks.PromotionRestClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The browsing jobs from MainActivity: recommendations, nearby with its filter menu, a state's
 * areas and places, search, promotions, favourites and the left menu, against the backend
 * replacement. Default position: George Town (the code's fallback).
 */
@RunWith(AppTestRunner.class)
public class BrowseTest {
	/**
	 * The colour of a chosen vote's text, compared with getCurrentTextColor; a six-digit string
	 * parses to an int with full alpha.
	 */
	private static final int GREEN = Color.parseColor("#AAD315");

	/**
	 * AsyncTasks wait here until runTasks() runs them, so a test can look between a task's
	 * background part and its result on the main looper.
	 */
	private static final Queue<Runnable> TASKS = new ArrayDeque<Runnable>();

	/**
	 * Static, so the helpers share the activity under test without passing it around; start
	 * replaces it, and rotate needs a start or a direct build first.
	 */
	private static ActivityController<MainActivity> controller;

	/**
	 * Each test starts as a guest, with the session LoginActivity leaves for a skipped login (made,
	 * not opened), and with the hours filter off, as the backend's "open now" follows the clock.
	 */
	@Before
	public void setUp() {
		// The queue is static, so tasks an earlier test left unrun would otherwise run in this
		// one.
		TASKS.clear();
		// With TASKS::add as the executor, execute() only queues the task's runnable; nothing runs
		// it until runTasks removes it.
		ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
		Session.setActiveSession(new Session(RuntimeEnvironment.getApplication()));
		// commit writes synchronously, so the value is stored before the activity starts and reads
		// it.
		prefs().putBoolean("bizhour", false).commit();
	}

	@Test
	@Config(qualifiers = "de") // numbers with a decimal comma
	public void recommendationsListTheTopPlacesWithTheMerchantSecondAndEachRowVotesAndPins() {
		// Logged in, so the vote and pin buttons send requests instead of asking for a login, and
		// those paths carry Bob's id.
		TestSupport.logIn(TestSupport.BOB_ID, TestSupport.BOB_TOKEN, "Bob Lim");
		MainActivity main = start();
		RecommendationFragment rf = (RecommendationFragment) content(main);
		// six places within 5 km, best rated first; the nearest merchant, The Leaf Cafe, moves to index 1
		List<PlaceHolder> rows = rf.alPlaceHolder;
		// Backend paths that return the vote and the pin stored for place 6 and Bob; answers()
		// reads them after the queued requests run.
		String vote = "rest/rating_user/place_id/6/fb_id/" + TestSupport.BOB_ID;
		String pin = "rest/check_favourite/place_id/6/fb_id/" + TestSupport.BOB_ID;
		assertEquals(6, rows.size());
		assertEquals("6", rows.get(1).getPlaceID());
		// the user's id and position go over https
		assertTrue(requested("https://service.example/backend/rest/recommend/fb_id/" + TestSupport.BOB_ID + "/lat/"));
		assertTrue(requested("https://service.example/backend/rest/nearby_merchant/lat/"));
		// Only the merchant at index 1 is flagged as sponsored; every other row must be false.
		for (int i = 0; i < rows.size(); i++) {
			assertEquals(i == 1, rows.get(i).isSponsored());
		}
		ListView lv = rf.getListView();
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.txtSponsor).getVisibility());
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.txtSponsor).getVisibility());

		// The same PlaceHolder object is kept, so the updates made by the click show on it without
		// reading the list again.
		PlaceHolder leaf = rows.get(1);
		assertEquals("-1", leaf.getLikeStatus());
		double avg = leaf.getAverageRating();
		int votes = Integer.parseInt(leaf.getVotedCount());
		click(lv, 1, R.id.rlLike);
		assertEquals(String.valueOf(votes + 1), leaf.getVotedCount());
		// Liking adds one vote worth 5. With an average of 4.0 over 3 votes, the count becomes 4
		// and the average (4.0*3+5)/4 = 4.25; the tolerance covers rounding.
		assertEquals((avg * votes + 5) / (votes + 1), leaf.getAverageRating(), 0.01);
		assertEquals(String.valueOf(votes + 1), text(row(lv, 1), R.id.txtHeadsRate));
		assertEquals(GREEN, ((TextView) row(lv, 1).findViewById(R.id.txtLike)).getCurrentTextColor());
		assertEquals(R.drawable.like_green, resource(row(lv, 1).findViewById(R.id.ivLike).getBackground()));
		// The checks above ran with the request still queued, so the row and PlaceHolder change
		// locally first; answers then runs the request and expects the backend to hold 5.
		answers(vote, "\"5\"");

		double liked = leaf.getAverageRating();
		click(lv, 1, R.id.rlDislike);
		assertEquals(String.valueOf(votes + 1), leaf.getVotedCount());
		// Switching from like to dislike keeps the count: the earlier 5 is replaced by 0, so with
		// 4 votes at 4.25 the average becomes (4.25*4-5)/4 = 3.0.
		assertEquals((liked * (votes + 1) - 5) / (votes + 1), leaf.getAverageRating(), 0.01);
		assertEquals(GREEN, ((TextView) row(lv, 1).findViewById(R.id.txtDislike)).getCurrentTextColor());
		// The like text goes back to black once the other vote is chosen.
		assertEquals(Color.BLACK, ((TextView) row(lv, 1).findViewById(R.id.txtLike)).getCurrentTextColor());
		answers(vote, "\"0\"");

		click(lv, 1, R.id.rlFav);
		assertEquals("Y", leaf.getFavStatus());
		assertEquals(R.drawable.pin_green, resource(row(lv, 1).findViewById(R.id.ivFav).getBackground()));
		// Pinning also sets the fav-refresh flag on main.opa.
		assertTrue(main.opa.isFavRefresh());
		answers(pin, "Y");
		// A second click unpins, and the backend then holds N as well.
		click(lv, 1, R.id.rlFav);
		assertEquals("N", leaf.getFavStatus());
		answers(pin, "N");

		// Origin 1 is the recommendations screen, the same number main.opa.getFragment() reports
		// for it in the left-menu test.
		opensPlace(main, lv, 1, 1, "6");
		// The shared state holds the recommendations list too, with the opened place at the
		// clicked index.
		assertEquals("6", main.opa.getAlPlaceHolder().get(1).getPlaceID());
	}

	@Test
	public void withoutASessionTheRowButtonsAskForALoginAndWithLocationOffTheBannerAsksToTurnItOn() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the fragment shows its location-disabled banner.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity main = start();
		RecommendationFragment rf = (RecommendationFragment) content(main);
		View menu = leftMenu(main);
		assertEquals("Anonymous", text(menu, R.id.txtProfileName));
		assertEquals(R.drawable.menu_login, resource(((ImageView) menu.findViewById(R.id.ivLogin)).getDrawable()));

		assertEquals(View.VISIBLE, rf.getView().findViewById(R.id.rlLocationDisabled).getVisibility());
		rf.getView().findViewById(R.id.btnEnableLocation).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// idle lets the work posted by the click run before the started intent is checked.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		ListView lv = rf.getListView();
		PlaceHolder top = rf.alPlaceHolder.get(0);
		String votes = top.getVotedCount();
		double avg = top.getAverageRating();
		// The endings of the login prompt's message, in the same order as buttons.
		String[] asks = { "rate this place.", "rate this place.", "add this place as favourite." };
		int[] buttons = { R.id.rlLike, R.id.rlDislike, R.id.rlFav };
		for (int i = 0; i < buttons.length; i++) {
			click(lv, 0, buttons[i]);
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(login.isShowing());
			assertEquals("Please log in with Facebook to " + asks[i], shadowOf(login).getMessage().toString());
			// The two vote prompts are dismissed, so only the pin prompt's positive button starts
			// LoginActivity. After the loop, getNextStartedActivity sees that single start,
			// because the settings intent was already taken from the queue.
			if (i < 2) {
				login.dismiss();
			} else {
				login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				idle();
			}
		}
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// None of the refused clicks changed the row's data.
		assertEquals(votes, top.getVotedCount());
		assertEquals(avg, top.getAverageRating(), 0);
		assertEquals("-1", top.getLikeStatus());
		assertEquals("N", top.getFavStatus());
	}

	@Test
	public void aMerchantMissingFromTheListsIsPutSecondInRecommendationsAndFirstNearby() throws Exception {
		// a position stored by an earlier run, in Petaling Jaya: within 5 km are places 8 and 10; the
		// nearest merchant, 9, is 6 km away
		prefs().putString("lat", "3.118").putString("lon", "101.623").putString("distance", "5").commit();
		MainActivity main = start();
		RecommendationFragment rf = (RecommendationFragment) content(main);
		// Three rows: the two places within 5 km, plus the merchant inserted at index 1 although
		// it lies beyond the distance.
		assertEquals(3, rf.alPlaceHolder.size());
		assertEquals("9", rf.alPlaceHolder.get(1).getPlaceID());
		assertTrue(rf.alPlaceHolder.get(1).isSponsored());
		// a row bound to 9, then to the top place once 9's picture is on its way to the main thread
		// (the top place's own load held back), keeps 9's picture out
		ListView lv = rf.getListView();
		// Polls until the image views of all three rows are shown before the recycled-row check
		// begins.
		TestSupport.until(() -> IntStream.range(0, 3).allMatch(i -> row(lv, i).findViewById(R.id.place_holder_image).isShown()));
		// A new row bound to position 1, place 9, starts 9's picture load.
		View recycled = rf.adapter.getView(1, null, lv);
		// Waits up to 15 s until something is posted to the main looper, taken as 9's picture
		// arriving; the loop also ends at the deadline if nothing comes.
		for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		// With the loader paused, rebinding the row to position 0 starts no load for the top
		// place; idle then delivers 9's late result to a row that is now bound elsewhere.
		ImageLoader.getInstance().pause();
		rf.adapter.getView(0, recycled, lv);
		idle();
		ImageLoader.getInstance().resume();
		// The late picture for 9 did not go into the rebound row, which stays INVISIBLE.
		assertEquals(View.INVISIBLE, recycled.findViewById(R.id.place_holder_image).getVisibility());

		NearByFragment nb = nearby(main);
		assertEquals("[9, 8, 10]", ids(nb.alPlaceHolderNearBy));
		assertTrue(nb.alPlaceHolderNearBy.get(0).isSponsored());
		assertEquals(View.VISIBLE, row(nb.getListView(), 0).findViewById(R.id.txtSponsor).getVisibility());
		// the merchant has no categories: a recycled row of 8 shows none of 8's
		recycled = nb.adapter.getView(0, row(nb.getListView(), 1), nb.getListView());
		for (int label : new int[] { R.id.txtCuisine, R.id.txtDining, R.id.txtFeatures }) {
			assertEquals(View.GONE, recycled.findViewById(label).getVisibility());
		}

		// far from every place (Johor Bahru): the backend finds nothing (404), so the empty text shows
		prefs().putString("lat", "1.49").putString("lon", "103.74").commit();
		// Puts the shared state back on the recommendations screen (1) with no rows before a new
		// activity starts from the far position.
		main.opa.setFragment(1);
		main.opa.getAlPlaceHolder().clear();
		RecommendationFragment far = (RecommendationFragment) content(start());
		assertEquals(View.VISIBLE, far.getView().findViewById(R.id.txtEmpty).getVisibility());
		assertEquals("No recommended places found.", text(far.getView(), R.id.txtEmpty));
	}

	@Test
	public void exploreNearbyListsTheNearestUnderTheMerchantAndEachFilterPickReloadsWithItsCategory() {
		MainActivity main = start();
		NearByFragment nb = nearby(main);
		// within 10 km, nearest first, with the merchant The Leaf Cafe moved to the top
		assertEquals("[6, 1, 4, 2, 3, 5, 7]", ids(nb.alPlaceHolderNearBy));
		assertTrue(nb.alPlaceHolderNearBy.get(0).isSponsored());
		assertEquals(0, nb.getListView().getFooterViewsCount()); // fewer than 20: no more pages
		// Two decimals and the unit; the merchant is 0.71 km from the default position.
		assertEquals("0.71 km", text(row(nb.getListView(), 0), R.id.txtDistance));

		// Each pick replaces the previous one rather than narrowing it: the Hawker result holds 2
		// and 3, which were not in the Japanese list, and the merchant stays first every time.
		filter(main, R.id.btnCuisine, 4); // Japanese
		assertEquals("[6, 5]", ids(nb.alPlaceHolderNearBy));
		// A pick closes the filter menu.
		assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
		filter(main, R.id.btnDining, 2); // Hawker
		assertEquals("[6, 2, 3]", ids(nb.alPlaceHolderNearBy));
		filter(main, R.id.btnFeatures, 1); // Wi-Fi
		assertEquals("[6, 1]", ids(nb.alPlaceHolderNearBy));

		// Origin 2 is nearby, the same number getFragment() reports for that screen.
		opensPlace(main, nb.getListView(), 1, 2, "1");
		assertEquals("1", main.opa.getAlPlaceHolderNearBy().get(1).getPlaceID());
	}

	@Test
	public void theFilterMenuShowsAndSavesDistanceAndHoursAndReloadsWithCategory83() {
		// Stored before start, so the menu opens showing 7.
		prefs().putString("distance", "7").commit();
		MainActivity main = start();
		RecommendationFragment rf = (RecommendationFragment) content(main);
		View filter = filterMenu(main);
		SeekBar bar = (SeekBar) filter.findViewById(R.id.seek_bar);
		CheckBox open = (CheckBox) filter.findViewById(R.id.checkbox_meat);
		assertEquals("7", text(filter, R.id.txtDistanceDigit));
		assertEquals(7, bar.getProgress());
		assertFalse(open.isChecked());

		// no category picked yet: the reload falls back to 83, which holds the all-day Nasi Kandar
		main.findViewById(R.id.filter).performClick();
		// Ticking the box stores bizhour at once, keeps the distance and closes the menu; the
		// reload waits in TASKS until runTasks.
		open.performClick();
		assertTrue(prefs(main).getBoolean("bizhour", false));
		assertEquals("7", prefs(main).getString("distance", null));
		assertFalse(main.getSlidingMenu().isSecondaryMenuShowing());
		runTasks();
		// Checked by name with contains, because which other places are open depends on the hour.
		assertTrue(names(rf.alPlaceHolder).contains("Nasi Kandar Pulau Tikus"));

		NearByFragment nb = nearby(main);
		filter = filterMenu(main);
		bar = (SeekBar) filter.findViewById(R.id.seek_bar);
		main.findViewById(R.id.filter).performClick();
		// setProgress alone does not call onStopTrackingTouch, so the test fires it through the
		// listener the shadow holds; the distance is checked only after that call.
		bar.setProgress(3);
		assertEquals("3", text(filter, R.id.txtDistanceDigit));
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals("3", prefs(main).getString("distance", null));
		// The earlier hours choice is still on for this reload.
		assertTrue(prefs(main).getBoolean("bizhour", false));
		runTasks();
		assertTrue(names(nb.alPlaceHolderNearBy).contains("Nasi Kandar Pulau Tikus"));
		// Every reloaded place lies within the new 3 km.
		for (PlaceHolder place : nb.alPlaceHolderNearBy) {
			assertTrue(place.getDistance() <= 3);
		}
	}

	@Test
	public void scrollingToTheEndOfNearbyOrOfAnAreaLoadsTheNextPage() {
		MainActivity main = start();
		// idle runs the screen switch; the first page's download stays queued.
		leftMenu(main).findViewById(R.id.ivNearBy).performClick();
		idle();
		// turned while the first page loads: the progress shows until the page is in
		main = rotate();
		NearByFragment nb = (NearByFragment) content(main);
		ListView lv = nb.getListView();
		// dlt is the fragment's download task; comparing task identities shows whether scrolling
		// started a new one.
		AsyncTask<?, ?, ?> first = nb.dlt;
		toEnd(lv);
		toEnd(lv);
		assertSame("one download at a time", first, nb.dlt);
		// a full first page of 20: the backend's 7 after 13 already listed
		for (int i = 0; i < 13; i++) {
			nb.alPlaceHolderNearBy.add(new PlaceHolder());
		}
		runTasks();
		// The turn left no loading dialog behind once the page arrived.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, lv.getFooterViewsCount());
		// Position 20 is the footer, one past the 20 places.
		lv.performItemClick(row(lv, 20), 20, 20); // the load-more row opens no place
		assertNull(shadowOf(main).getNextStartedActivity());
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		// Row 0 is selected and the list then reported idle there; as it is not at the end, no new
		// download starts.
		row(lv, 0);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertSame("stopped short of the end", first, nb.dlt);
		// Reaching the end starts page 2 once; a second end while it is running starts nothing.
		toEnd(lv);
		AsyncTask<?, ?, ?> second = nb.dlt;
		assertNotSame(first, second);
		toEnd(lv);
		assertSame(second, nb.dlt);
		runTasks();
		// Page 2 goes to the category search with fb_id 0, as no one is logged in, and category
		// 83, the fallback when no category is picked.
		assertTrue(requested("https://service.example/backend/rest_search/nearby_category/fb_id/0/lat/"));
		assertTrue(requested("/c/83/page/2"));
		// page 2 is empty (404): the footer goes, the places stay, and no page 3 is asked for
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals(20, nb.alPlaceHolderNearBy.size());
		// With the footer gone, reaching the end no longer loads.
		toEnd(lv);
		assertSame(second, nb.dlt);

		ExplorePlaceFragment places = openArea(main, 1, 1); // Penang, George Town
		// Turned while the area's first page is still queued.
		main = rotate();
		// 17 plus the backend's 3 George Town places make 20, a full page.
		for (int i = 0; i < 17; i++) {
			places.alPlaceHolderExplore.add(new PlaceHolder());
		}
		runTasks();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		lv = places.getListView();
		// The same pattern as nearby: the end starts one page-2 task, and a second end adds none.
		first = places.ept;
		toEnd(lv);
		second = places.ept;
		assertNotSame(first, second);
		toEnd(lv);
		assertSame(second, places.ept);
		// turned while page 2 loads: the 20 places and the page number stay
		main = rotate();
		// places is the retained fragment object, so the list read after the turn is the one the
		// page went into.
		runTasks();
		assertTrue(requested("/explore/tag_id/2/location/Penang/page/2/"));
		assertEquals(20, places.alPlaceHolderExplore.size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The empty page ended paging, so reaching the end again starts no task.
		toEnd(places.getListView());
		assertSame(second, places.ept);
	}

	@Test
	public void pickingAStateListsItsAreasAndAnAreaItsPlacesWhichOpenPlaceActivity() {
		MainActivity main = start();
		// area() works from the nearby screen, which holds the state drop-down.
		nearby(main);
		ExplorePlaceFragment places = area(main, 1, 1); // Penang, George Town
		assertEquals("Penang", main.getSupportActionBar().getTitle());
		assertEquals("[Bukit Bendera Steakhouse, Little India Banana Leaf, The Leaf Cafe]", names(places.alPlaceHolderExplore));
		assertEquals(0, places.getListView().getFooterViewsCount()); // fewer than 20: no more pages
		assertEquals("Little India Banana Leaf", text(row(places.getListView(), 1), R.id.txtListPlaceName));
		// Origin 6 is an area's place list.
		opensPlace(main, places.getListView(), 1, 6, "4");
		assertEquals("4", main.opa.getAlPlaceHolderExploreList().get(1).getPlaceID());
	}

	@Test
	public void searchFromTheActionBarGivesDistancesWithAPositionAndThePlainResultsWithout() {
		MainActivity main = start();
		// no position: the plain search, by name, without distances
		SearchFragment plain = search(main, "leaf");
		assertEquals("[4, 6]", ids(plain.alPlaceHolderSearch));
		assertNull(plain.alPlaceHolderSearch.get(0).getDistance());
		assertEquals("", text(row(plain.getListView(), 0), R.id.txtDistance));
		// Kept for the recycled-row check once a fix exists.
		PlaceHolder noDistance = plain.alPlaceHolderSearch.get(0);

		// a fix at The Leaf Cafe: nearest first, with distances
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(5.4205);
		here.setLongitude(100.3300);
		// The fix reaches the app through onLocationChanged on a service built here, not through
		// the LocationManager shadow.
		Robolectric.buildService(LocationService.class).create().get().onLocationChanged(here);
		SearchFragment located = search(main, "leaf");
		assertEquals("[6, 4]", ids(located.alPlaceHolderSearch));
		// The fix sits on place 6's own position, so it shows 0.00 km.
		assertEquals("0.00 km", text(row(located.getListView(), 0), R.id.txtDistance));
		assertTrue(requested("https://service.example/backend/rest_search/place_location/query/leaf/lat/"));
		// a recycled row of a place with a distance, bound to one without, shows none
		PlaceHolderNearByAdapter list = new PlaceHolderNearByAdapter(main, new ArrayList<PlaceHolder>(Collections.singletonList(noDistance)));
		assertEquals("", text(list.getView(0, row(located.getListView(), 0), null), R.id.txtDistance));
		// Origin 3 is search.
		opensPlace(main, located.getListView(), 1, 3, "4");
		assertEquals("4", main.opa.getAlPlaceHolderSearch().get(1).getPlaceID());
		// a street name with a slash is one keyword
		assertEquals("[8]", ids(search(main, "SS 2/24").alPlaceHolderSearch));

		// nothing matches, with a percent sign too: the backend answers 404 and the list shows its empty text
		for (String query : new String[] {"no such food", "100% halal"}) {
			SearchFragment none = search(main, query);
			assertEquals(View.VISIBLE, none.getView().findViewById(R.id.txtEmpty).getVisibility());
			assertEquals("No places found.", text(none.getView(), R.id.txtEmpty));
		}
	}

	@Test
	public void promotionsAreListedFromTheBackendAndARowOpensPlaceActivity() {
		MainActivity main = start();
		// Promotions come through PromotionRestClient's AsyncHttpClient rather than the TASKS
		// queue, so the test polls until the footer goes.
		leftMenu(main).findViewById(R.id.ivPromotion).performClick();
		idle();
		PromotionFragment pf = (PromotionFragment) content(main);
		TestSupport.until(() -> pf.getListView().getFooterViewsCount() == 0);
		assertEquals("[Free Kopi-O, 20% off sashimi, Buy 1 Free 1 Latte, Free Drink]", names(pf.alPlaceHolderPromotion));
		assertEquals("Buy 1 Free 1 Latte", text(row(pf.getListView(), 2), R.id.txtListPlaceName));
		// Origin 8 is promotions.
		opensPlace(main, pf.getListView(), 2, 8, "6");
		assertEquals("6", main.opa.getAlPlaceHolderPromotion().get(2).getPlaceID());
	}

	@Test
	public void favouritesOfTheUserAreListedAndARowOpensPlaceActivity() {
		TestSupport.logIn(TestSupport.ALICE_ID, TestSupport.ALICE_TOKEN, "Alice Tan");
		MainActivity main = start();
		leftMenu(main).findViewById(R.id.ivFavourite).performClick();
		idle();
		FavouriteFragment ff = (FavouriteFragment) content(main);
		runTasks();
		// Alice may have other favourites in any order, so the row of place 3 is searched for; at
		// stays -1 if it is missing.
		int at = -1;
		for (int i = 0; i < ff.mAlPlaceHolderFav.size(); i++) {
			if (ff.mAlPlaceHolderFav.get(i).getPlaceId().equals("3")) {
				at = i;
			}
		}
		assertTrue("Alice's Gurney Drive Hawker Centre is listed", at >= 0);
		assertEquals("Gurney Drive Hawker Centre", text(row(ff.getListView(), at), R.id.txtListPlaceName));
		// Origin 5 is favourites.
		opensPlace(main, ff.getListView(), at, 5, "3");
		assertEquals("3", main.opa.getAlPlaceHolderFav().get(at).getPlaceId());
	}

	@Test
	public void theLeftMenuShowsTheUserSwitchesTheFourScreensAndLogsOut() {
		Session session = TestSupport.logIn(TestSupport.ALICE_ID, TestSupport.ALICE_TOKEN, "Alice Tan");
		MainActivity main = start();
		View menu = leftMenu(main);
		assertEquals("Alice Tan", text(menu, R.id.txtProfileName));
		// The profile picture arrives later, so the test polls until the view has a drawable.
		TestSupport.until(() -> ((ImageView) menu.findViewById(R.id.ivProfileHead)).getDrawable() != null);
		ImageView login = (ImageView) menu.findViewById(R.id.ivLogin);
		assertEquals(R.drawable.menu_logout, resource(login.getDrawable()));

		// Home opens the left sliding menu.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		menu.findViewById(R.id.ivNearBy).performClick();
		idle();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// The chosen entry's icon switches to its clicked form, and the others go back to their
		// plain one.
		assertEquals(R.drawable.menu_explore_clicked, resource(((ImageView) menu.findViewById(R.id.ivNearBy)).getDrawable()));
		assertEquals(R.drawable.menu_recommend, resource(((ImageView) menu.findViewById(R.id.ivRecommendation)).getDrawable()));
		runTasks();
		// Screen numbers: 2 nearby, 5 favourites, 8 promotions, 1 recommendations, the same values
		// opensPlace sees as the origin.
		assertEquals(2, main.opa.getFragment());
		menu.findViewById(R.id.ivFavourite).performClick();
		idle();
		runTasks();
		assertEquals(5, main.opa.getFragment());
		menu.findViewById(R.id.ivPromotion).performClick();
		idle();
		TestSupport.until(() -> ((PromotionFragment) content(main)).getListView().getFooterViewsCount() == 0);
		assertEquals(8, main.opa.getFragment());
		menu.findViewById(R.id.ivRecommendation).performClick();
		idle();
		assertTrue(content(main) instanceof RecommendationFragment);
		assertEquals(1, main.opa.getFragment());

		// Logging out closes the session, clears the id in memory and in preferences, and starts
		// LoginActivity.
		login.performClick();
		assertTrue(session.isClosed());
		assertNull(main.opa.getFacebookId());
		assertNull(prefs(main).getString("prefFacebookId", null));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedListsShowTheirEmptyTextOrTheOfflineTextAndAnEmptyFavouritesListItsOwn() throws Exception {
		// The network info and default proxy selector are kept so they can be put back afterwards.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		ProxySelector direct = ProxySelector.getDefault();
		// every connection goes to a SOCKS proxy that is not there, so every request fails
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		MainActivity main;
		try {
			main = start();
			RecommendationFragment rf = (RecommendationFragment) content(main);
			// A failed request shows the same empty text as a search that found nothing.
			assertEquals(View.VISIBLE, rf.getView().findViewById(R.id.txtEmpty).getVisibility());
			assertEquals("No recommended places found.", text(rf.getView(), R.id.txtEmpty));

			// With no active network, the lists show the internet string instead.
			shadowOf(cm).setActiveNetworkInfo(null);
			leftMenu(main).findViewById(R.id.ivNearBy).performClick();
			idle();
			main = rotate(); // turned while nearby loads: the same list waits for the download
			NearByFragment nb = (NearByFragment) content(main);
			runTasks();
			assertEquals(View.VISIBLE, nb.getView().findViewById(R.id.txtEmpty).getVisibility());
			assertEquals(main.getString(R.string.internet), text(nb.getView(), R.id.txtEmpty));
			// A failed load leaves no footer behind.
			assertEquals(0, nb.getListView().getFooterViewsCount());

			// the promotions' one client may hold a connection from an earlier test, which skips the proxy
			Field client = PromotionRestClient.class.getDeclaredField("client");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(null)).getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
			leftMenu(main).findViewById(R.id.ivPromotion).performClick();
			idle();
			PromotionFragment pf = (PromotionFragment) content(main);
			TestSupport.until(() -> pf.getListView().getFooterViewsCount() == 0);
			assertEquals(View.VISIBLE, pf.getView().findViewById(R.id.txtEmpty).getVisibility());
			assertEquals(main.getString(R.string.internet), text(pf.getView(), R.id.txtEmpty));
		} finally {
			// Restored in finally, so later tests connect directly even if an assertion above
			// fails.
			ProxySelector.setDefault(direct);
		}
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back and the proxy gone, the guest's favourites load empty, which has
		// its own text.
		leftMenu(main).findViewById(R.id.ivFavourite).performClick();
		idle();
		FavouriteFragment ff = (FavouriteFragment) content(main);
		runTasks();
		assertEquals(View.VISIBLE, ff.getView().findViewById(R.id.txtEmpty).getVisibility());
		assertEquals("You have no favourite places yet.", text(ff.getView(), R.id.txtEmpty));
	}

	@Test
	public void aTurnWhileAListLoadsLeavesNoDialogOnceItEndsAndMakesNoSecondRequest() {
		TestSupport.logIn(TestSupport.ALICE_ID, TestSupport.ALICE_TOKEN, "Alice Tan");
		// the recommendations' task waits in TASKS while the screen turns, then ends
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity main = rotate();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog shown after the turn closes when the retained task finishes.
		assertTrue(loading.isShowing());
		runTasks();
		assertFalse(loading.isShowing());

		// the same for favourites; a later turn shows the downloaded list, with no dialog
		leftMenu(main).findViewById(R.id.ivFavourite).performClick();
		idle();
		main = rotate();
		loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		runTasks();
		assertFalse(loading.isShowing());
		main = rotate();
		// A later turn shows no new dialog: the latest one is still the dialog that was closed.
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertFalse(((FavouriteFragment) content(main)).mAlPlaceHolderFav.isEmpty());

		// promotions: the screen turns before the looper hands the request its answer
		AtomicInteger requests = new AtomicInteger();
		// Apache HttpClient logs request lines under org.apache.http.headers; at FINE this handler
		// sees each one, so requests counts the promotion GETs.
		Logger headers = Logger.getLogger("org.apache.http.headers");
		Handler count = new Handler() {
			@Override
			public void publish(LogRecord record) {
				if (record.getMessage().contains("GET /backend/rest/promotion")) {
					requests.incrementAndGet();
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		headers.setLevel(Level.FINE);
		headers.addHandler(count);
		try {
			leftMenu(main).findViewById(R.id.ivPromotion).performClick();
			// The promotion fragment is put in place and its request started before recreate, with
			// no idle in between, so its answer is still pending during the turn.
			main.getSupportFragmentManager().executePendingTransactions();
			controller.recreate();
			PromotionFragment pf = (PromotionFragment) content(controller.get());
			TestSupport.until(() -> pf.getListView().getFooterViewsCount() == 0);
			assertEquals("[Free Kopi-O, 20% off sashimi, Buy 1 Free 1 Latte, Free Drink]", names(pf.alPlaceHolderPromotion));
		} finally {
			headers.removeHandler(count);
			// A null level makes the logger inherit its level again.
			headers.setLevel(null);
		}
		// A single GET: the recreated screen did not request the promotions again.
		assertEquals(1, requests.get());
	}

	// ---- helpers ----

	private static SharedPreferences.Editor prefs() {
		// Mode 0 is MODE_PRIVATE; this is the same MyPref file that prefs(main) reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", 0).edit();
	}

	private static SharedPreferences prefs(MainActivity main) {
		return main.getSharedPreferences("MyPref", 0);
	}

	/** MainActivity as the login opens it, once its first screen, the recommendations, has loaded. */
	private static MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// idle runs the start's posted work, then runTasks completes the recommendations' first
		// load.
		idle();
		runTasks();
		return main;
	}

	/** Turns the device: MainActivity is made again around the retained fragments. */
	private static MainActivity rotate() {
		controller.recreate();
		idle();
		return controller.get();
	}

	/** Scrolls to the last row and lets the list come to rest there. */
	private static void toEnd(ListView lv) {
		// row() lays out the last position before the listener is told that scrolling stopped.
		row(lv, lv.getCount() - 1);
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs the queued tasks, each with its result on the main looper. */
	private static void runTasks() {
		while (!TASKS.isEmpty()) {
			// idle after each task lets its result and anything it posted run before the next;
			// tasks queued along the way run in the same loop.
			TASKS.remove().run();
			idle();
		}
	}

	/** Runs the queued tasks; the first, the screen's download, leaves the list shown as it is until its result is on the main looper. */
	private static void runTasks(List<PlaceHolder> shown) {
		int rows = shown.size();
		// The first queued task must be the screen's download. Its background part must not change
		// the list's size, and only idle delivers the rows.
		TASKS.remove().run();
		assertEquals("rows added off the main thread", rows, shown.size());
		idle();
		runTasks();
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static View filterMenu(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two).getView();
	}

	private static View leftMenu(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView();
	}

	private static NearByFragment nearby(MainActivity main) {
		leftMenu(main).findViewById(R.id.ivNearBy).performClick();
		idle();
		NearByFragment nb = (NearByFragment) content(main);
		runTasks(nb.alPlaceHolderNearBy);
		return nb;
	}

	/** From nearby, a state in its drop-down, then an area of that state. */
	private static ExplorePlaceFragment area(MainActivity main, int state, int area) {
		ExplorePlaceFragment places = openArea(main, state, area);
		runTasks(places.alPlaceHolderExplore);
		return places;
	}

	/** As area, with the area's first page still loading. */
	private static ExplorePlaceFragment openArea(MainActivity main, int state, int area) {
		// Picking a state in the action bar's list navigation opens that state's area list.
		main.getSupportActionBar().setSelectedNavigationItem(state);
		idle();
		ExploreAreaFragment areas = (ExploreAreaFragment) content(main);
		runTasks();
		// Every caller picks state 1, whose areas are these three; area 1 is George Town.
		assertEquals("[Pulau Tikus, George Town, Gurney and Tanjung Tokong]", names(areas.alPlaceHolderExplore));
		ListView lv = areas.getListView();
		lv.performItemClick(row(lv, area), area, area);
		idle();
		return (ExplorePlaceFragment) content(main);
	}

	/** Opens the filter menu from the action bar, picks an item of one of its lists and reloads. */
	private static void filter(MainActivity main, int list, int item) {
		main.findViewById(R.id.filter).performClick();
		assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
		filterMenu(main).findViewById(list).performClick();
		// Clicks the item at that index in the list of the dialog the button opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		runTasks();
	}

	private static SearchFragment search(MainActivity main, String query) {
		main.findViewById(R.id.search).performClick();
		idle();
		// true submits the query, as the search key would.
		find(main.getWindow().getDecorView()).setQuery(query, true);
		idle();
		SearchFragment sf = (SearchFragment) content(main);
		runTasks(sf.alPlaceHolderSearch);
		return sf;
	}

	private static SearchView find(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		// Depth-first over the children; returns the first SearchView found, or null if there is
		// none.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the row and checks that PlaceActivity opens on it. */
	private static void opensPlace(MainActivity main, ListView lv, int position, int origin, String placeId) {
		lv.performItemClick(row(lv, position), position, position);
		assertEquals(PlaceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The shared state records the clicked index, the screen it came from and the place's id.
		assertEquals(position, main.opa.getSelectedIndex());
		assertEquals(origin, main.opa.getOriginFrom());
		assertEquals(placeId, main.opa.getPlaceId());
	}

	private static View row(ListView lv, int position) {
		// setSelection brings the position into the laid-out rows. The child index is the position
		// minus the first visible one, so position 20 with row 15 first is child 5.
		lv.setSelection(position);
		idle();
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void click(ListView lv, int position, int button) {
		row(lv, position).findViewById(button).performClick();
		idle();
	}

	private static int resource(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static String ids(List<PlaceHolder> places) {
		// Compared as text, such as [6, 5].
		return places.stream().map(PlaceHolder::getPlaceID).collect(Collectors.toList()).toString();
	}

	private static String names(List<PlaceHolder> places) {
		return places.stream().map(PlaceHolder::getPlaceName).collect(Collectors.toList()).toString();
	}

	/** Whether a task logged a request to a URL holding the text. */
	private static boolean requested(String part) {
		// Matches a substring of every log under the tag, so a URL prefix or tail is enough.
		return ShadowLog.getLogsForTag("Connect URL").stream().anyMatch(url -> url.msg.contains(part));
	}

	/** Runs the queued tasks, then checks the backend replacement's answer to a GET. */
	private static void answers(String path, String text) {
		// Queued requests run first, then the body read from the backend must contain the text,
		// such as "5" with its quotes for a vote.
		runTasks();
		assertTrue(TestSupport.read("http://service.example/backend/" + path).contains(text));
	}
}
