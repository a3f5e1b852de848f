/*
 * Once the activity is ready it starts a PhotoTask for the place id kept in ThreesixtyusApp, with
 * this fragment as delegate. processFinish receives the filled Place, stores its photo list in the
 * application object and puts the same list in a grid.
 */
package com.velvera.threesixtyus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.GridImageAdapter;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.tasks.PhotoTask;

/**
 * PlaceActivity's photos tab: fetches the place's photos and shows them in a grid.
 */
public class PlacePhotosFragment extends SherlockFragment implements AsyncResponse {

	public ThreesixtyusApp opa;
	private GridView gvPhotos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.place_photos, container, false);
		gvPhotos = (GridView) v.findViewById(R.id.gvPhotos);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		ThreesixtyusApp.getGaTracker().send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Place Photos Fragment").build());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();

		PhotoTask photoTask = new PhotoTask(getActivity());
		// The delegate is set before execute, so the result reaches processFinish.
		photoTask.delegate = this;
		photoTask.execute(this, opa.getPlaceId());
	}

	@Override
	public void processFinish(Object result) {
		// The task's result is cast to Place; any other type throws ClassCastException here.
		Place place = (Place) result;
		// The app and the grid adapter share the Place's own list, not copies.
		opa.setAlPlacePhotos(place.getPhoto());
		gvPhotos.setAdapter(new GridImageAdapter(getActivity(), place.getPhoto()));
	}
}
