/*
 * Shows a list of promotions fetched as a JSON array from the "rest/promotion" endpoint through
 * PromotionRestClient. The parsed rows are kept in the application object (ThreesixtyusApp), so a
 * new view of this fragment reuses them instead of requesting again. onActivityCreated builds the
 * adapter over the current list and sends the request only when nothing is cached. The response
 * handler appends rows, stores the list back and removes the load-more footer. A click on a row
 * passes that row's place ID to the host activity's OnListSelectedListener.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.MainActivity;
import com.velvera.threesixtyus.OnListSelectedListener;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.adapters.PlaceHolderPromotionAdapter;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.DownloadTask;
import com.velvera.threesixtyus.tasks.LoadPicTask;
import com.velvera.threesixtyus.tasks.PromotionRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFragment extends SherlockListFragment implements AbsListView.OnScrollListener, SeekBar.OnSeekBarChangeListener {
	
	public DownloadTask dlt;
	
	public LoadPicTask lpt;
	
	/**
	 * Set when a request is sent and cleared when its answer is handled. Because the instance is
	 * retained across rotations, this field survives them, so onActivityCreated does not send a
	 * second request while one is pending.
	 */
	private boolean isTaskRunning = false;
	
	public String returnString;
	
	private View footerView;
	
	private ProgressDialog dialog;
	
	private SherlockFragmentActivity mActivity ;
	
	/**
	 * This is either a fresh list or the exact list held by the application object. onSuccess
	 * appends to it and then stores it back there.
	 */
	public ArrayList<PlaceHolder> alPlaceHolderPromotion; 
	
	// promotion
	public PlaceHolderPromotionAdapter adapter;
	private LayoutInflater inflater;
	private ListView lv;
	private TextView txtEmpty;
	private View v;
	
	/**
	 * Reset to 1 in onActivityCreated and raised by onScrollStateChanged each time the list
	 * settles at its last row.
	 */
	private int page;
	
	private final String TAG = getClass().getSimpleName();
	
	public ThreesixtyusApp opa;
	
	// Container Activity must implement this interface
    OnListSelectedListener mCallback;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		Log.i(TAG , "onAttach " + activity);
		
		// Throws ClassCastException if the host is not a SherlockFragmentActivity.
		mActivity = (SherlockFragmentActivity) activity;
		
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnListSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListSelectedListener");
        }
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes is what lets isTaskRunning and the
		// list fields outlive a rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		Log.i(TAG , "onCreate");
		
	}

	@Override
    public void onStart() {
		super.onStart();
		Log.i(TAG , "onStart");
		
	    Tracker tracker = ThreesixtyusApp.getGaTracker();

	    // Sends one screen-view hit to Google Analytics each time the fragment starts.
	    tracker.send(MapBuilder
	        .createAppView()
	        .set(Fields.SCREEN_NAME, "Promotion Fragment")
	        .build()
	    );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// opa is assigned in onActivityCreated, which the fragment lifecycle runs before onResume,
		// so it is set by the time this runs.
		opa.clearPlace();
		
		opa.setFragment(8);
		
		Log.i(TAG , "onResume");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		Log.i(TAG , "onPause");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		Log.i(TAG , "onStop");
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		Log.i(TAG , "onSaveinstanceState");
		
	}
	
	@Override
	public void  onDetach(){
		
		if (dialog != null && dialog.isShowing()) 
			dialog.dismiss() ; 
		
		super.onDetach();
		
	
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v  =  inflater.inflate(R.layout.promotion_list, container, false);
        
        return v;
    }
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		setRetainInstance(true);
		
		 // The application object is the shared store for cached lists and screen state across
		 // fragments.
		 opa=(ThreesixtyusApp ) getActivity().getApplicationContext();
			
		txtEmpty  = (TextView) v.findViewById(R.id.txtEmpty);
		
		MainActivity ma = (MainActivity) getActivity();
		ma.getSupportActionBar().setTitle("Promotion");
		
		ma.getSlidingMenu().setMode(SlidingMenu.LEFT);
		
		Log.i(TAG , "onActivityCreated");
		Log.d(TAG,"hasLocation : "+ opa.isHasLocaton());
		
		// Reuses promotions already cached in the application object, so a re-created view shows
		// them without a network round trip.
		if (opa.getAlPlaceHolderPromotion() .isEmpty() || opa.getAlPlaceHolderPromotion() == null) 
			alPlaceHolderPromotion  = new ArrayList<PlaceHolder>();
		else 
			alPlaceHolderPromotion = opa.getAlPlaceHolderPromotion();
		
		// The adapter wraps the same list object that onSuccess appends to, so
		// notifyDataSetChanged alone shows new rows.
		adapter = new PlaceHolderPromotionAdapter(getActivity() , alPlaceHolderPromotion); 
		
		lv = getListView();
		
		page=1;
		
		//footer
		inflater = getLayoutInflater(savedInstanceState);
		footerView = inflater.inflate(R.layout.load_more, null);
		
		// A request is made only when the application holds no promotions and none is still pending
		// from before a rotation. The load-more footer is shown only while that request is pending.
		if(opa.getAlPlaceHolderPromotion() == null || opa.getAlPlaceHolderPromotion().isEmpty()){
			try {
				// On Android versions before 4.4, a footer must be added before setListAdapter,
				// which is called only at the end of this method.
				lv.addFooterView(footerView);
				if (!isTaskRunning)
					getPromotion();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			if(lv.getFooterViewsCount()>0)
				lv.removeFooterView(footerView);
		}
		
		setListAdapter(adapter);
	}
	
	public void getPromotion() throws JSONException{
		isTaskRunning = true;
		// The call returns at once, and results arrive later through the handler's callbacks.
		PromotionRestClient.get("rest/promotion" , null , new JsonHttpResponseHandler() {
			
			@Override
			public void onFinish() {
			
			}
			
			// A failed request ends as an empty answer does: no footer, and the empty or offline text.
			@Override
			public void onFailure(Throwable e) {
				onSuccess(new JSONArray());
			}
			
			@Override
		    public void onSuccess(JSONArray promo){
				// Cleared before parsing, so a later view creation may request again even if
				// parsing stops early.
				isTaskRunning = false;
				
				int i;
				try {
					// Each element must carry place_id, promo and promo_desc, and promo goes into
					// the place-name field. A missing key throws and ends the loop: rows parsed
					// before it stay in the list, and notifyDataSetChanged is not reached.
					for (i = 0; i < promo.length(); i++) {
						JSONObject obj = promo.getJSONObject(i);
						PlaceHolder ph = new PlaceHolder();
						
						ph.setPlaceID(obj.getString("place_id"));
						ph.setPlaceName(obj.getString("promo"));
						ph.setPromoDesc(obj.getString("promo_desc"));
						
						alPlaceHolderPromotion.add(ph);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
				}
				
				// Stored even when empty, so the next onActivityCreated sees an empty cache and
				// requests again.
				opa.setAlPlaceHolderPromotion(alPlaceHolderPromotion);
				
				if(lv.getFooterViewsCount()>0){
					// Removes the footer when fewer than 20 promotions are held. The check at the
					// end of this method removes it in any case.
					if (alPlaceHolderPromotion.size() < 20)
						lv.removeFooterView(footerView);
				}
				
				if (alPlaceHolderPromotion.isEmpty())  {
					
					// With no network, the offline message replaces the layout's own empty text.
					// With a network, the layout's text is shown as it is.
					boolean isConnected = CommonUtils.isNetworkConnected(getActivity());

					if (!isConnected) {
						txtEmpty.setText(R.string.internet);
						
					}
					
					txtEmpty.setVisibility(View.VISIBLE);
				} 		
				
				if (lv.getFooterViewsCount()>0) {
					
					lv.removeFooterView(footerView);
					
				} 
			}
		});
	}
	
	public void refresh(){};
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Records origin code 8 in the application object before the host handles the selection.
		opa.setOriginFrom(8);
		
		// Position maps straight into alPlaceHolderPromotion because this list has no header view.
		if( alPlaceHolderPromotion.size() > 0 )
	        // Notify the parent activity of selected item
	       mCallback.onItemSelected(v,position,alPlaceHolderPromotion.get(position).getPlaceID() );
		
	}

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		int threshold =1;
		// The count includes footer views, so a visible footer is counted as the last row.
		int count = view.getCount();
		
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE  ){
			// With a threshold of 1, reaching the last row is enough. For 10 rows, count is 10,
			// and the check passes once the last visible position is 9.
			if(view.getLastVisiblePosition() >= count-  threshold){
				
				page++;
				Log.i(TAG, "Page: " + page);
				
			}
			
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
