/*
 * Adds nothing to PlaceHolderExploreAdapter: the constructor passes the activity and list straight
 * up, so both draw a place the same way.
 */
package com.velvera.threesixtyus.adapters;

import android.app.Activity;

import com.velvera.threesixtyus.classes.PlaceHolder;

import java.util.ArrayList;

/**
 * Grid cell of a recommended place: its image and name, as the explore list shows them.
 */
public class RecommendationGridAdapter extends PlaceHolderExploreAdapter {

	public RecommendationGridAdapter(Activity activity, ArrayList<PlaceHolder> data) {
		super(activity, data);
	}
}
