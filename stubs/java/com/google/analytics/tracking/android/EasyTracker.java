// Stand-in for the analytics library's EasyTracker (not served by any registry here): one tracker
// for the app that records activity starts and stops as screen hits, kept in memory, sent nowhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	/**
	 * The Context is ignored here; the library's EasyTracker reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, activity.getClass().getName()).build());
	}

	public void activityStop(Activity activity) {
		send(MapBuilder.createEvent("activity", "stop", activity.getClass().getName(), null).build());
	}
}
