/*
 * Exercises the ways LoginActivity hands off to MainActivity: a Facebook login checked against
 * Graph and the backend, a cached profile, the wait for a location, the error toasts, the skip
 * dialog, the location-settings prompt, and logout from MainActivity. A location is supplied by
 * starting LocationService by hand and simulating a fix through the shadow LocationManager.
 * Sessions are opened through TestSupport, and what the backend stored is read back from
 * BackendServer. Every test starts and ends with no session, so a token cached by one test never
 * reaches the next.
 */
package com.velvera.threesixtyus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.TextView;

import com.facebook.Session;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.fragments.LeftMenuFragment;
import com.velvera.threesixtyus.fragments.RecommendationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

	/**
	 * Uses the same application and the same MyPref file as the activities under test, so the
	 * values written here are the ones they read, and the assertions read back what they wrote.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences("MyPref", 0);

	/**
	 * Runs both before and after each test, so a session opened by one test, or left open when a
	 * test fails, is gone before the next test starts.
	 */
	@Before
	@After
	public void noSession() {
		TestSupport.forgetSessions();
	}

	/**
	 * Runs the LocationService that opa.startLocate() asked for, as the system would (Robolectric
	 * only records the start), and gives it a network fix.
	 */
	private void locate(double lat, double lon) {
		// Consumes the next recorded service start, so call this only after the activity has been
		// created, and only once for each request; if anything else was started first, the
		// assertion fails.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
		// The service has to be running before the fix is simulated; a fix simulated earlier has
		// no listener to receive it.
		Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The shadow hands the fix to the registered listeners, and idle then runs whatever that
		// delivery posted to the main looper.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestSupport.idle();
	}

	private static String profileName(MainActivity main) {
		return ((TextView) main.findViewById(R.id.txtProfileName)).getText().toString();
	}

	@Test
	public void facebookLoginAsksGraphRecordsTheUserAndOpensMainWithTheirName() {
		TestSupport.openSession(TestSupport.ALICE_TOKEN);
		// The activity is only created at this point, so the fix arrives before start and resume;
		// the recorded login can then carry 5.4321 and 100.3123 as geo_lat and geo_lon.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
		LoginActivity login = controller.get();
		locate(5.4321, 100.3123);
		controller.start().resume().visible();
		// The Graph and backend calls end off the main thread, so the test polls for a started
		// activity. peek leaves the intent in place for the getNextStartedActivity call below.
		TestSupport.until(() -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(TestSupport.ALICE_ID, login.opa.getFacebookId());
		assertEquals("Alice Tan", login.opa.getFacebookName());
		assertEquals(TestSupport.ALICE_ID, pref.getString("prefFacebookId", null));
		assertEquals("Alice Tan", pref.getString("prefFacebookName", null));
		// BackendServer keys each login by Facebook id and stores the coordinates as the strings
		// the app sent.
		Map<String, String> recorded = BackendServer.logins().get(TestSupport.ALICE_ID);
		assertEquals("Alice Tan", recorded.get("name"));
		assertEquals("alice.tan@example.com", recorded.get("email"));
		assertEquals("5.4321", recorded.get("geo_lat"));
		assertEquals("100.3123", recorded.get("geo_lon"));

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		// MainActivity is built from the exact intent that LoginActivity started, so the header
		// shows whatever that hand-off carried.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.idle();
		assertEquals("Alice Tan", profileName(main));
	}

	@Test
	public void aCachedProfileGoesOnWithoutAskingGraph() {
		// The stored id and marked name let the login go ahead without a Graph lookup; the
		// "(cached)" name surviving unchanged in both the app and MyPref shows that no Graph
		// answer replaced it.
		pref.edit().putString("prefFacebookId", TestSupport.BOB_ID).putString("prefFacebookName", "Bob (cached)").commit();
		TestSupport.openSession(TestSupport.BOB_TOKEN);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
		LoginActivity login = controller.get();
		locate(5.4321, 100.3123);
		controller.start().resume().visible();
		TestSupport.until(() -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TestSupport.BOB_ID, login.opa.getFacebookId());
		assertEquals("Bob (cached)", login.opa.getFacebookName());
		assertEquals("Bob (cached)", pref.getString("prefFacebookName", null));
	}

	@Test
	public void theLocationWaitEndsAfterTenSecondsWithoutAFixOrAsSoonAsOneComes() {
		pref.edit().putString("prefFacebookId", TestSupport.BOB_ID).putString("prefFacebookName", "Bob Lim").commit();
		TestSupport.openSession(TestSupport.BOB_TOKEN);

		// There is no locate call here, so the location task can end only by its timeout, and
		// nothing is started before that happens.
		LoginActivity noFix = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(shadowOf(noFix).peekNextStartedActivity());
		TestSupport.until(() -> noFix.locTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(MainActivity.class.getName(), shadowOf(noFix).getNextStartedActivity().getComponent().getClassName());
		assertFalse(noFix.opa.isHasLocaton());

		// The time is taken before the second activity is built, so the bound below covers setup,
		// the fix and the once-a-second check.
		long resumed = System.currentTimeMillis();
		LoginActivity fix = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TestSupport.idle();
		assertEquals(AsyncTask.Status.RUNNING, fix.locTask.getStatus());
		assertNull(shadowOf(fix).peekNextStartedActivity());
		locate(3.118, 101.623);
		TestSupport.until(() -> shadowOf(fix).peekNextStartedActivity() != null);
		// A fix that is noticed within one check must land well under 8000 ms, while a missed fix
		// would only end with the full ten-second timeout.
		assertTrue("the fix ends the wait (checked each second), well before its 10 s", System.currentTimeMillis() - resumed < 8000);
		assertEquals(MainActivity.class.getName(), shadowOf(fix).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fix.opa.isHasLocaton());
	}

	@Test
	public void anUnknownTokenOrNoInternetShowsItsToastAndTheLoginScreenStays() {
		// The test name calls this an unknown token; Graph is expected to refuse it, which leads
		// to the login-failure toast.
		TestSupport.openSession("EAAStandInTokenNobody");
		// The SDK's own requests (the LoginButton asks Graph for the user as it is inflated) go out
		// once the screen has resumed, as a phone's network is slower than onCreate: else Graph's
		// refusal closes the session before onResume asks for the profile.
		List<Runnable> held = new ArrayList<>();
		Executor sdk = com.facebook.Settings.getExecutor();
		com.facebook.Settings.setExecutor(held::add);
		LoginActivity login;
		// The executor is restored in finally, so a failure during setup cannot leave every later
		// SDK request queued in the list.
		try {
			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		} finally {
			com.facebook.Settings.setExecutor(sdk);
		}
		// Replays the held requests on the original executor, in the order they were queued.
		held.forEach(sdk::execute);
		TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Sorry that we are unable to log you in at this moment, please try again.", ShadowToast.getTextOfLatestToast());
		assertNull(login.opa.getFacebookId());
		assertNull(shadowOf(login).getNextStartedActivity());

		// A null active network is how the shadow reports no connection; setting up the activity
		// then shows the R.string.internet toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String internet = app.getString(R.string.internet);
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(internet, ShadowToast.getTextOfLatestToast());
		// Counting toasts shows that the skip button raised a new toast, rather than the one from
		// setup still being the latest.
		int toasts = ShadowToast.shownToastCount();
		offline.findViewById(R.id.rlSkip).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSkip_in_skip).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(internet, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(offline).getNextStartedActivity());
		assertFalse(offline.isFinishing());
	}

	@Test
	public void skipLoginOpensMainWithRecommendationsAndTheLeftMenu() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With a fix, skipping starts no LocationTask that would outlive the test.
		locate(5.4251, 100.3372);
		login.findViewById(R.id.rlSkip).performClick();
		// The skip dialog's buttons are looked up inside the dialog, not in the activity.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnSkip_in_skip).performClick();

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecommendationFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof LeftMenuFragment);
		// After a skip there is no Facebook id, so the header falls back to "Anonymous".
		assertNull(main.opa.getFacebookId());
		assertEquals("Anonymous", profileName(main));
	}

	@Test
	public void theSkipDialogsFacebookButtonClicksTheLoginButton() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.rlSkip).performClick();
		// The dialog's Facebook button hands off to the SDK's own LoginActivity, which is a
		// different class from the app's LoginActivity of the same simple name.
		ShadowDialog.getLatestDialog().findViewById(R.id.login_button_in_skip).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(com.facebook.LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withLocationOffThePromptShowsOnceAndOpensTheLocationSettings() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, setup shows the prompt and sets locationServiceChecked, the
		// flag that keeps the prompt from being shown a second time.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertTrue(pref.getBoolean("locationServiceChecked", false));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());

		// The second screen finds locationServiceChecked already set and shows no alert, so the
		// latest alert is still the first prompt.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aLocationUpdateIsKeptInTheAppAndMyPrefAndTheListsSearchAroundIt() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		locate(3.118, 101.623);
		assertTrue(login.opa.isHasLocaton());
		assertEquals(3.118, login.opa.getLat(), 0);
		assertEquals(101.623, login.opa.getLon(), 0);
		// The fix is also written to MyPref, as strings.
		assertEquals("3.118", pref.getString("lat", null));
		assertEquals("101.623", pref.getString("lon", null));

		// Setting bizhour to false lists places whether they are open or not, so the list depends
		// only on where the fix is.
		pref.edit().putBoolean("bizhour", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list loads from the backend in the background, so the test waits until the app
		// object holds rows.
		TestSupport.until(() -> !main.opa.getAlPlaceHolder().isEmpty());
		// Every listed place must be one of these three, which lie near the fix; any other place
		// fails with its own name as the message.
		List<String> selangor = Arrays.asList("SS2 Chow Kit Hawker", "Subang Nasi Lemak Corner", "Ramen Bar Damansara");
		for (PlaceHolder place : main.opa.getAlPlaceHolder()) {
			assertTrue(place.getPlaceName(), selangor.contains(place.getPlaceName()));
		}
	}

	@Test
	public void logoutFromTheLeftMenuForgetsTheUserAndOpensLogin() {
		Session session = TestSupport.openSession(TestSupport.ALICE_TOKEN);
		pref.edit().putString("prefFacebookId", TestSupport.ALICE_ID).putString("prefFacebookName", "Alice Tan").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		assertEquals("Alice Tan", profileName(main));

		// While a user is signed in, ivLogin logs them out: it clears the app fields, removes both
		// MyPref keys, closes the session and starts LoginActivity.
		main.findViewById(R.id.ivLogin).performClick();
		assertNull(main.opa.getFacebookId());
		assertNull(main.opa.getFacebookName());
		assertFalse(pref.contains("prefFacebookId"));
		assertFalse(pref.contains("prefFacebookName"));
		assertTrue(session.isClosed());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
