/*
 * Drives IntroActivity as a first-time user would: it checks that the pager holds three pages,
 * taps the button on the last page, and checks that a skip flag is written to MyPref and that
 * LoginActivity is started. A second launch must then go straight to LoginActivity and finish.
 * That second half relies on the preference the first half wrote, so the two halves must run in
 * this order within one test.
 */
package com.velvera.threesixtyus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class IntroActivityTest {

	@Test
	public void firstLaunchShowsThreePagesWhoseLastStoresSkipAndTheNextLaunchGoesToLogin() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		assertEquals(3, pager.getAdapter().getCount());

		pager.setCurrentItem(2);
		// Lets the page change settle on the main looper before the pager's children are searched.
		TestSupport.idle();
		View button = null;
		// ViewPager also keeps the neighbouring pages as children, and each of them has btnGoGoGo,
		// so only the visible one marks the last page; the loop keeps the last visible match it
		// finds.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View candidate = pager.getChildAt(i).findViewById(R.id.btnGoGoGo);
			if (candidate.getVisibility() == View.VISIBLE) {
				button = candidate;
			}
		}
		assertNotNull("the last page shows its button", button);
		button.performClick();

		assertTrue(intro.getSharedPreferences("MyPref", 0).getBoolean("skip", false));
		assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
		assertTrue(intro.isFinishing());

		IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
