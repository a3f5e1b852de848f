/*
 * Runs the right-hand sliding menu that sets filters for the place list shown by MainActivity: a
 * distance seek bar, a business-hours checkbox and three category pickers (cuisine, dining and
 * features). Distance and business hours are kept in the "MyPref" SharedPreferences. They are
 * restored into the widgets in onActivityCreated, and whenever either one changes, both are
 * written together. Each change, whether a checkbox toggle, a seek bar release or a category pick,
 * closes the sliding menu and calls MainActivity.refresh(). A category pick also first sets the
 * chosen ID on MainActivity.category.
 */
package com.velvera.threesixtyus.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceTipsAdapter;
import com.velvera.threesixtyus.classes.Tip;

import java.util.ArrayList;

public class FilterMenuFragment extends SherlockFragment implements AbsListView.OnScrollListener, AsyncResponse, SeekBar.OnSeekBarChangeListener{

	/**
	 * Application object that supplies the category names and their parallel ID lists.
	 */
	public ThreesixtyusApp opa;
	public String returnString;
	private TextView txtDistanceDigit;
	public PlaceTipsAdapter adapter;
	public ArrayList<Tip> alPlaceTips;
	private final String TAG = getClass().getSimpleName();
	Fragment newContent;
	private View v;
	public RelativeLayout rlPenangLang;
	public Button btnPenangLangUrl;
	private SeekBar seekBar;
	private CheckBox chkBizHour;

	/**
	 * ID of the most recently picked category; onActivityCreated starts it at the default value.
	 */
	private String category;

	private Button btnCuisine;
	private Button btnDining;
	private Button btnFeatures;

	/**
	 * Kept as a string because that is how it is stored; Integer.valueOf parses it for the seek
	 * bar, so a non-numeric stored value would throw NumberFormatException.
	 */
	private String prefDistance;
	private boolean prefBizHour;

	public String penangLangUrl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.right_menu_list, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		
		// Each name list is paired with an ID list of the same order, so row i of a picker maps to
		// ID i. For example, tapping the third cuisine row sends alCuisineID.get(2).
		ArrayList<String> alCuisine = opa.getAlCuisine();
		final ArrayList<String> alCuisineID = opa.getAlCuisineID();
		
		final ArrayAdapter<String> dataAdapterCuisine = new ArrayAdapter<String>(
                getActivity(), R.layout.custom_dropdown_item, alCuisine);
		
		ArrayList<String> alDining = opa.getAlDining();
		final ArrayList<String> alDiningID = opa.getAlDiningID();
		
		final ArrayAdapter<String> dataAdapterDining = new ArrayAdapter<String>(
                getActivity(), R.layout.custom_dropdown_item, alDining);
		
		ArrayList<String> alFeatures = opa.getAlFeatures();
		final ArrayList<String> alFeaturesID = opa.getAlFeaturesID();
		
		final ArrayAdapter<String> dataAdapterFeatures = new ArrayAdapter<String>(
                getActivity(),R.layout.custom_dropdown_item, alFeatures);

        category = "83"; //default category
		
		txtDistanceDigit = (TextView) v.findViewById(R.id.txtDistanceDigit);
		seekBar = (SeekBar) v.findViewById(R.id.seek_bar);
		chkBizHour = (CheckBox) v.findViewById(R.id.checkbox_meat);
		btnCuisine = (Button) v.findViewById(R.id.btnCuisine);
		btnDining = (Button) v.findViewById(R.id.btnDining);
		btnFeatures = (Button) v.findViewById(R.id.btnFeatures);
		
		// Restore preferences for distance and biz hour
        SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // On first run, with nothing stored, the distance is "10" and business hours is on.
        prefDistance = settings.getString("distance", "10");
        prefBizHour = settings.getBoolean("bizhour", true);
        
        txtDistanceDigit.setText(prefDistance);
		// Restoring the values happens before any listener is attached, so it does not save again
		// or trigger a refresh.
		chkBizHour.setChecked(prefBizHour);
		seekBar.setProgress(Integer.valueOf(prefDistance));
		seekBar.setOnSeekBarChangeListener(this);
		
		//add listener to biz hour checkbox
		chkBizHour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            	SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                
                editor.putString("distance", String.valueOf(seekBar.getProgress()));
                editor.putBoolean("bizhour", isChecked);
                // commit writes synchronously, so the values are stored before refresh is called.
                editor.commit();
                
                final MainActivity ma = (MainActivity) getActivity();
    			ma.getSlidingMenu().toggle();
                ma.refresh();

            }
		});

        // levelDialog is kept in the listener so the item callback can dismiss the dialog it
        // belongs to. It is assigned by create before show, so it is set by the time an item is
        // tapped.
        btnCuisine.setOnClickListener(new View.OnClickListener() {

			AlertDialog levelDialog = null;

			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Select a category");

				builder.setAdapter(dataAdapterCuisine, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						category = alCuisineID.get(item);
						levelDialog.dismiss();
						
						MainActivity ma = (MainActivity) getActivity();
						ma.getSlidingMenu().toggle();
						
						//passing the category
						ma.category = category;
						ma.refresh();

					}
				});

				levelDialog = builder.create();

				levelDialog.show();
			}
		});
		
		// Works the same way as the cuisine picker, but uses the dining names and IDs.
		btnDining.setOnClickListener(new View.OnClickListener() {

			AlertDialog levelDialog = null;

			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Select a category");

				builder.setAdapter(dataAdapterDining, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						category = alDiningID.get(item);
						levelDialog.dismiss();
						
						MainActivity ma = (MainActivity) getActivity();
						ma.getSlidingMenu().toggle();
						
						//passing the category
						ma.category = category;
						ma.refresh();

					}
				});

				levelDialog = builder.create();

				levelDialog.show();
			}
		});
		
		// Works the same way as the cuisine picker, but uses the feature names and IDs.
		btnFeatures.setOnClickListener(new View.OnClickListener() {

			AlertDialog levelDialog = null;

			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Select a category");

				builder.setAdapter(dataAdapterFeatures, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {

						category = alFeaturesID.get(item);
						levelDialog.dismiss();
						
						MainActivity ma = (MainActivity) getActivity();
						ma.getSlidingMenu().toggle();
						
						//passing the category
						ma.category = category;
						ma.refresh();

					}
				});

				levelDialog = builder.create();

				levelDialog.show();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		Log.i(TAG, "onAttach ");

	}

	@Override
	public void onCreate(Bundle saved) {

		super.onCreate(saved);
		Log.i(TAG, "onCreate");
	}

	@Override
	public void onStart() {

		super.onStart();
		Log.i(TAG, "onStart");
	}

	@Override
	public void onResume() {

		
		super.onResume();
		Log.i(TAG, "onResume");
			

	}

	@Override
	public void onPause() {

		super.onPause();
		Log.i(TAG, "onPause");

	}

	

	@Override
	public void onStop() {

		super.onStop();
		Log.i(TAG, "onStop");

	}

	@Override
	public void onSaveInstanceState(Bundle toSave) {

		super.onSaveInstanceState(toSave);
		Log.i(TAG, "onSaveinstanceState");
	}

	@Override
	public void onDetach() {

		Log.i(TAG, "onDetach");
		super.onDetach();
	}

	
	@Override
	public void processFinish(Object output) {
		
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
		
	}

	/**
	 * Only the label follows the drag. Saving and refreshing wait for onStopTrackingTouch, so
	 * dragging does not refresh once for each step.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		txtDistanceDigit.setText(String.valueOf(progress));
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	/**
	 * On release, this stores the final distance and the current checkbox state, then closes the
	 * menu and refreshes the list.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		//store the distance and biz hour value
        SharedPreferences settings = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        editor.putString("distance", String.valueOf(seekBar.getProgress()));
        editor.putBoolean("bizhour", chkBizHour.isChecked());
        editor.commit();
        
        
		MainActivity ma = (MainActivity) getActivity();
		ma.getSlidingMenu().toggle();
		ma.refresh();
		
	}

}
