/*
 * Shows one page of the introduction pager, chosen by a content number from 1 to 3 that picks the
 * page image. newInstance sets the number, onSaveInstanceState writes it to the saved bundle and
 * onCreate reads it back, so it survives recreation. Only page 3 makes the button visible. Tapping
 * it stores a true "skip" flag in the "MyPref" preferences, opens LoginActivity and finishes the
 * host activity, and onStart reports a screen view to the app's analytics tracker.
 */
package com.velvera.threesixtyus.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velvera.threesixtyus.LoginActivity;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;

public final class IntroFragment extends Fragment{
	private static final String KEY_CONTENT = "TestFragment:Content";
	/**
	 * Page number; it stays 0 unless newInstance or a saved bundle sets it, and any value outside
	 * 1 to 3 changes neither the image nor the button.
	 */
	private int mContent = 0;
	private ImageView ivIntro;
	private Button btnGoGoGo ;
	
	public static IntroFragment newInstance(int content) {
		IntroFragment fragment = new IntroFragment();
		// The number lives only in this field, not in fragment arguments, so after recreation it
		// comes back only from the KEY_CONTENT entry saved below.
		fragment.mContent = content;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getInt(KEY_CONTENT);
		}
	}
	private View v;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.intro_viewpager, container,
				false);
		
		ivIntro = (ImageView)v.findViewById(R.id.ivIntro);
		btnGoGoGo = (Button)v.findViewById(R.id.btnGoGoGo);
		
		switch (mContent) {
		case 1:
			ivIntro.setImageResource(R.drawable.img_introtab_01);			
			break;
		case 2:
			ivIntro.setImageResource(R.drawable.img_introtab_02);
		
			break;
		case 3:
			ivIntro.setImageResource(R.drawable.img_introtab_03);
			btnGoGoGo.setVisibility(View.VISIBLE);
			
			break;

		default:
			break;
		}
		btnGoGoGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("skip", true);
				editor.commit();
				Intent intent = new Intent(getActivity(),LoginActivity.class);
				startActivity(intent);
				// Finishing the host takes the introduction out of the task, so Back from the
				// login screen does not return to it.
				getActivity().finish();
			}
		});
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CONTENT, mContent);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		Tracker tracker = ThreesixtyusApp.getGaTracker();
		// Set screen name.
		tracker.send(MapBuilder
			      .createAppView()
			      .set(Fields.SCREEN_NAME, "Introduction Fragment")
			      .build());
		
	}
}
