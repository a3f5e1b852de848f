/*
 * Decides at launch between the intro pager and LoginActivity by reading the "skip" flag from
 * "MyPref". It also reports the screen's start and stop to the analytics tracker.
 */
package com.velvera.threesixtyus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.velvera.threesixtyus.fragments.IntroFragment;

/**
 * The launcher: three intro pages on a first launch. The last page's button stores "skip" in
 * MyPref, and from then on the launcher goes straight to LoginActivity.
 */
public class IntroActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean("skip", false)) {
			startActivity(new Intent(this, LoginActivity.class));
			// finish() takes the launcher off the back stack, so Back from LoginActivity does not
			// return here; the return skips building the pager.
			finish();
			return;
		}

		getSupportActionBar().hide();
		ViewPager pager = new ViewPager(this);
		// The pager needs an id because FragmentPagerAdapter tags its page fragments with the
		// container id to find them again.
		pager.setId(R.id.intro_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return IntroFragment.newInstance(position + 1);
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		setContentView(pager);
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
