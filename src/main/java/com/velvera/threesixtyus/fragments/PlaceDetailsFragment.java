/*
 * Shows the details of one selected place: name, address, category, phone, open state, business
 * hours, rating, a static map image and like/dislike buttons. onActivityCreated binds the views
 * and picks the list entry using the application's origin code and selected index, and fills the
 * fields from the cached Place if the application holds one. onResume then either redraws from
 * that cached Place or starts PlaceDetailsTask, whose result comes back through processFinish.
 * processFinish stores the Place on the application object, so later resumes reuse it instead of
 * loading again. Likes go through performLike, which needs an open Facebook session, and
 * onTaskFinished copies a returned average rating into the selected list entry.
 */
package com.velvera.threesixtyus.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.velvera.threesixtyus.AndroidUtils;
import com.velvera.threesixtyus.AsyncResponse;
import com.velvera.threesixtyus.CommonUtils;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.classes.BizHour;
import com.velvera.threesixtyus.classes.Photo;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.classes.Tip;
import com.velvera.threesixtyus.tasks.LikeTask;
import com.velvera.threesixtyus.tasks.PlaceDetailsTask;
import com.velvera.threesixtyus.tasks.TipTask;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PlaceDetailsFragment extends SherlockFragment implements AsyncResponse{
	
	/**
	 * linearBizHour holds the rows rebuilt by displayBizHour, and linearTips holds the rows
	 * rebuilt by displayTips.
	 */
	public LinearLayout  linearBizHour, linearTips;
	/**
	 * Taken from the container in onCreateView, and used to build the hour and tip rows and the
	 * tip toasts.
	 */
	private Context ctx;
	private RelativeLayout rlPlaceDetails;
	private ProgressBar pb;
	public ThreesixtyusApp opa;
	public LinearLayout linearLayout;
	private RatingBar ratingBar;
	private View rootView;
	private TextView txtPlaceName, txtPlaceOpen, txtPlaceAddress, txtPlaceCategory, txtHeaderTips;
	
	/**
	 * Last rating value sent by performLike; the buttons pass "1" for like and "-1" for dislike.
	 */
	private String status;
	

	public RelativeLayout relativePhone;
    private Button btnLike, btnDislike;
    
    private Button btnPhone;
    private TextView txtPlacePhone;
    private Session session;
	private PlaceDetailsTask pdt;
    private Place place;
    private ArrayList<BizHour> alBizHour;
    private ArrayList<Photo> alPhoto;
    private String edtText;
    /**
     * Copied from the application in onActivityCreated; it indexes whichever list the origin code
     * selects.
     */
    private int selectedIndex;
    /**
     * List entry for the selected place, supplying the header name and image URL; setPhoneNumbers
     * does nothing while it is null.
     */
    private PlaceHolder placeHolder;
    private ArrayList<PlaceHolder> alPlace;
    private TipTask tipTask;
    /**
     * Compared against "200" by onPostTipFinished to decide between the success and error toasts.
     */
    public String returnString = "";
    /**
     * True from triggerPlaceDetailsTask until processFinish receives the result.
     */
    public boolean isTaskRunning = false;
    private ImageView ivImages, ivMap;
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Inflates without attaching to the container; the child views are looked up later, in
	 * onActivityCreated.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {     
        rootView = inflater.inflate(R.layout.fragment_place_details, container, false);
        this.ctx = container.getContext();
          
        return rootView;
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        
        // The application object carries the state shared across screens: selected index, origin
        // code, cached Place, place id and user ids.
        opa = (ThreesixtyusApp) getActivity().getApplicationContext();
        
        // The session read here is the one selectLikeButton and the button listeners check later.
        session = Session.getActiveSession();
        selectedIndex = opa.getSelectedIndex();
		pb = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		ratingBar = (RatingBar)rootView.findViewById(R.id.ratingbar);
		rlPlaceDetails = (RelativeLayout) rootView.findViewById(R.id.rlPlaceDetails);

		txtPlaceName = (TextView) rootView.findViewById(R.id.txtPlaceName);
		txtPlaceOpen = (TextView) rootView.findViewById(R.id.txtPlaceOpenNow);
		txtPlaceAddress = (TextView) rootView.findViewById(R.id.txtPlaceAddress);
		txtPlaceCategory = (TextView) rootView.findViewById(R.id.txtPlaceCategory);
		ivImages= (ImageView) rootView.findViewById(R.id.ivImages);
		ivMap= (ImageView) rootView.findViewById(R.id.ivMap);
		
		btnLike = (Button) rootView.findViewById(R.id.like); 
        btnDislike = (Button) rootView.findViewById(R.id.dislike); 
        btnPhone = (Button) rootView.findViewById(R.id.btnPhone);
		txtPlacePhone = (TextView) rootView.findViewById(R.id.txtPhoneMobile);
		relativePhone = (RelativeLayout) rootView.findViewById(R.id.rlPhones);
		linearBizHour = (LinearLayout) rootView.findViewById(R.id.llBizHour);
		linearTips = (LinearLayout) rootView.findViewById(R.id.llTips);
		txtHeaderTips = (TextView) rootView.findViewById(R.id.txtHeaderTips);
        
		// Get back data to display
		if(opa.getOriginFrom() == 1){
			this.placeHolder = opa.getAlPlaceHolder().get(selectedIndex);
		}
		if(opa.getOriginFrom() == 2){
			this.placeHolder = opa.getAlPlaceHolderNearBy().get(selectedIndex);
		}
		if(opa.getOriginFrom() == 3){
			this.placeHolder = opa.getAlPlaceHolderSearch().get(selectedIndex);
		}
		
		// Start with empty lists so these fields are never null before a Place is available.
		alBizHour = new ArrayList<BizHour>();
		alPhoto = new ArrayList<Photo>();
		
		// Set Elements
		if(opa.getPlace() != null){
			
			// Get place object
			this.place = opa.getPlace();
			alBizHour = this.place.getBizHour();
			alPhoto = this.place.getPhoto();
			
			txtPlaceName.setText(this.placeHolder.getPlaceName());
			txtPlaceAddress.setText(this.place.getAddress());
			txtPlaceCategory.setText(this.place.getCategoryList());
			setPhoneNumbers();
		}
		
		btnPhone.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            callNumber();
	        }
	    });
		
		
		// Connectivity is checked first; performLike then checks the session itself and prompts
		// for login, so the button is only highlighted when a session is open.
		btnLike.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	boolean isConnected = CommonUtils.isNetworkConnected(getActivity());
				if (isConnected){
		            performLike("1");
		            
		            if (session.isOpened()){			            
			            btnLike.setPressed(true);
			            btnLike.setSelected(true);
			            btnLike.setFocusableInTouchMode(true);
			            btnLike.requestFocus();
			            
		            }
				}
				else{
					Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
				}
	        	
	        }
	    });
		
		// Same flow as like with "-1"; here only focus is moved to mark the choice.
		btnDislike.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	boolean isConnected = CommonUtils.isNetworkConnected(getActivity());
				if (isConnected){
		            performLike("-1");
		            
		            if (session.isOpened()){
		            	btnDislike.setFocusableInTouchMode(true);
		            	btnDislike.requestFocus();
		            }
		    	}else{
	        		Toast.makeText(getActivity(), R.string.internet, Toast.LENGTH_SHORT).show();
	        	}
	        }
	    });

		// Opens directions from the device coordinates stored on the application to the place
		// coordinates; check_map keeps a blank coordinate out of the URL.
		ivMap.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if(check_map()){
	            	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
		        		    Uri.parse("http://maps.google.com/maps?saddr="+opa.getLat()+","+opa.getLon()+"&daddr="+opa.getPlace().getLatitude()+","+opa.getPlace().getLongitude()));
		        	startActivity(intent);
	            }else{
	            	Toast.makeText(getActivity(), "Place's location couldn't be determined.", Toast.LENGTH_LONG).show();
	            }
	            	
	        }
	    });
		
		// Loads the list entry's image into the header image view.
		if(placeHolder != null){
			UrlImageViewHelper.setUrlDrawable(ivImages, placeHolder.getImgurl());
		}	
	}
	
	/**
	 * Sets the delegate before execute so the task's result reaches processFinish; the task gets
	 * this fragment, the place id and the Facebook id.
	 */
	public void triggerPlaceDetailsTask(){  
        this.pdt = new PlaceDetailsTask(getActivity());  
        this.pdt.delegate = this;  
        this.isTaskRunning = true;  
  
        this.pdt.execute(this, opa.getPlaceId(), opa.getFacebookId());  
    } 
	
	/**
	 * The office number is preferred over the general number; if both are blank the intent gets a
	 * bare "tel:" URI. ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE
	 * permission.
	 */
	private void callNumber(){
		String phoneNo = "";
		if(!this.place.getPhoneOffice().trim().equals("")){
			phoneNo = this.place.getPhoneOffice();
		}else if (!this.place.getPhone().trim().equals("")){
			phoneNo = this.place.getPhone();
		}
		
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:"+phoneNo));
		startActivity(callIntent);
	}
	
	/**
	 * Builds the static map URL and hands it to Universal Image Loader. The screen size is
	 * measured only while the cached width is 0, and is then kept on the application object. For
	 * example, a width of 720 gives a size of "720x400", at zoom 17, with a marker on the place.
	 */
	private void generateMap(){
		if(opa.getScreenWidth() == 0){
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			opa.setScreenHeight(displaymetrics.heightPixels);
    		opa.setScreenWidth(displaymetrics.widthPixels);
		}
		
		String heightWidth = opa.getScreenWidth()+"x400"; 
		 ImageLoader imgLoader = ImageLoader.getInstance();
		 String url;
		 if(check_map()){
			 url = "http://maps.google.com/maps/api/staticmap?center=";
			 url+= opa.getPlace().getLatitude()+","+opa.getPlace().getLongitude();
			 url+= "&zoom=17&size="+heightWidth+"&sensor=true";
			 url+= "&markers="+opa.getPlace().getLatitude()+","+opa.getPlace().getLongitude();
		 }else{
			 url = "drawable://" + R.drawable.img_map_blank_default;
		 }
        
	   imgLoader.displayImage(url, ivMap);
	   Log.d(TAG, url);
	}
	
	/**
	 * This is true when both latitude and longitude are non-blank. Null values count as blank.
	 */
	private boolean check_map(){
		return ((opa.getPlace().getLatitude() != null && !opa.getPlace().getLatitude().trim().equals(""))
        		&& (opa.getPlace().getLongitude() != null && !opa.getPlace().getLongitude().trim().equals("")));
	}
	
	/**
	 * Sends the vote through LikeTask with the access token, the vote, the user id, the place id
	 * and the place name, then toasts "liked" for "1" and "disliked" for anything else.
	 */
	private void performLike(String like){
		Session session = Session.getActiveSession();
        if (session.isOpened()) { 
            String token =  session.getAccessToken();
            String userId = opa.getFacebookId();
            String placeId = opa.getPlaceId();
            status = like;
            LikeTask lt = new LikeTask(getActivity().getApplicationContext());
            lt.execute(this, token, status, userId, placeId,place.getName());
            
            String echo = "";
            if (status == "1"){
            	echo = "You liked "+place.getName();
            }else{
            	echo = "You disliked "+place.getName();
            }
            Toast.makeText(getActivity().getApplicationContext(), echo, Toast.LENGTH_SHORT).show();
        }else{
        	// With no open session, nothing is sent; a login prompt is shown, with "rate this
        	// place." as its wording.
        	AlertDialog alert = AndroidUtils.showConfirmLogin(getActivity(), "rate this place.");
        	alert.show(); 
        }
	}
	
	/**
	 * Clears the old rows first, because both onResume and processFinish call this and would
	 * otherwise stack duplicate rows. Each BizHour gets a horizontal row with a weight sum of 6,
	 * split between the day cell and the hours cell at weight 3 each.
	 */
	public void displayBizHour(){
		Place p = opa.getPlace();
		
		// Remove previous data
		linearBizHour.removeAllViews();
		
		for ( BizHour bh : p.getBizHour() ) {
			LinearLayout containerMain = new LinearLayout(ctx);
	        containerMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	        containerMain.setGravity(Gravity.CENTER);
	        containerMain.setOrientation(LinearLayout.HORIZONTAL);
	        containerMain.setWeightSum(6);
	        
	        // Day
	        TextView bizDay = new TextView(ctx);
	        bizDay.setPadding(15, 5, 15, 5);
	        bizDay.setTextSize(12f);
	        bizDay.setText(getDayInName(bh.getDay()));
	        TableLayout.LayoutParams llp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,3);
	        // The 50-pixel left margin indents only the day column.
	        llp.setMargins(50, 0, 0, 0);
	        bizDay.setLayoutParams(llp); 
	        
	        // Business Hour
	        TextView bizHour = new TextView(ctx);
	        bizHour.setPadding(15, 5, 15, 5);
	        bizHour.setTextSize(12f);
	        bizHour.setText(bh.getOpenTime()+" - "+bh.getCloseTime());
	        bizHour.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	        bizHour.setBackgroundColor(Color.WHITE);
	        // This call replaces the params set just above, so the hours cell takes weight 3 like
	        // the day cell.
	        bizHour.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,3));
	        
	        containerMain.addView(bizDay);	 
	        containerMain.addView(bizHour);
	        linearBizHour.addView(containerMain);
		}
		
	}
	
	/**
	 * Maps the first character of the day code to a name: "0" is Sunday, "1" Monday, up to "6"
	 * Saturday; anything else gives "". Since only the prefix is tested, "3" and "30" both give
	 * Wednesday.
	 */
	public String getDayInName(String  day){
		return day.startsWith("1")?"Monday":
			   day.startsWith("2")?"Tuesday":
				   day.startsWith("3")?"Wednesday":
					   day.startsWith("4")?"Thursday":
						   day.startsWith("5")?"Friday":
							day.startsWith("6")?"Saturday":
									day.startsWith("0")?"Sunday":"";
	}

	@Override
	public void processFinish(Object result) {
		this.place =(Place)result;
		this.isTaskRunning = false;
		pb.setVisibility(View.GONE);
		rlPlaceDetails.setVisibility(View.VISIBLE);

		txtPlaceName.setText(this.place.getName());
		alBizHour = this.place.getBizHour();
		alPhoto = this.place.getPhoto();
		opa.setAlPlacePhotos(alPhoto);
		
		Log.d(TAG, this.place.getLatitude() + " , " + this.place.getLongitude());
		
		opa.setPlace(this.place);
		setOpenNow();
		

		txtPlaceName.setText(this.place.getName());
		txtPlaceAddress.setText(this.place.getAddress());
		txtPlaceCategory.setText(this.place.getCategoryList());
		setPhoneNumbers();
		generateMap();
		displayBizHour();
		
		// Like status and average rating may be absent, and are then left as they are.
		if(this.place.getLikeStatus() != null){
			selectLikeButton(this.place.getLikeStatus());
		}
		
		
		if (this.place.getAverageRating() != null){
			displayRating(this.place.getAverageRating());
		}
	}
	
	/**
	 * "Y" means open and sets black text; any other value sets the closed background and text.
	 */
	public void setOpenNow(){
		if (this.place.getOpenNow().equals("Y")){
			txtPlaceOpen.setTextColor(Color.BLACK);
			txtPlaceOpen.setText("Open now!");
		}else{
			txtPlaceOpen.setBackgroundResource(R.drawable.closenow);
			txtPlaceOpen.setText("Close now!");
		}
	}
	
	/**
	 * On success, builds a Tip from edtText and the Facebook name and puts it first on the cached
	 * Place, so it shows without reloading.
	 */
	public void onPostTipFinished(){
		if(this.returnString == "200"){
			Tip tip = new Tip();
			tip.setContent(this.edtText);
			tip.setUserName(opa.getFacebookName());
			Place p = opa.getPlace();
			if(p != null){
				p.setFirstItemTip(tip);
				opa.setPlace(p);
			}
			Toast.makeText(this.ctx, "Thanks for the tips!", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this.ctx, "Error posting tips", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * When the Place has tips, the old rows are replaced by one TextView per tip, shaped as
	 * "content\n - user". When it has none, only the header text changes, and any existing rows
	 * stay.
	 */
	public void displayTips(Place p){
		Log.d(TAG, "Children counter : "+ linearTips.getChildCount());
		if (!p.getAlTip().isEmpty()){
			
			// Remove previous data
			linearTips.removeAllViews();
			
			for ( Tip tip : p.getAlTip() ) {
				TextView tips = new TextView(this.ctx);
		        tips.setPadding(15, 5, 15, 5);
		        tips.setTextSize(12f);
		        tips.setText(tip.getContent()+"\n - "+tip.getUserName());
		        tips.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		        tips.setBackgroundColor(Color.WHITE);
		        linearTips.addView(tips);
			}
			linearTips.invalidate();
		}else{
			txtHeaderTips.setText("No tips available for now");
		}
		Log.d(TAG,"After loop Children counter : "+ linearTips.getChildCount());
	}
	
	public void displayRating(Double rating){
		ratingBar.setRating(rating.floatValue());
	}
	
	/**
	 * Acts only when a session is open. The status is parsed as an int: 5 focuses like, 0 focuses
	 * dislike, and other numbers change nothing. A non-numeric status throws
	 * NumberFormatException.
	 */
	public void selectLikeButton(String status){
		if (session.isOpened()){
			if(status != null){
				Log.d(TAG,status);
				int intStatus = Integer.parseInt(status);
				if (intStatus == 5){
					
					Log.d(TAG+"LIKE ",status);
					btnLike.setFocusableInTouchMode(true);
		            btnLike.requestFocus();
				}
				if (intStatus == 0){
					Log.d(TAG+"DISLIKE ",status);
					btnDislike.setFocusableInTouchMode(true);
		            btnDislike.requestFocus();	
				}
			}
		}
	}

	
	/**
	 * Parses the returned average and writes it into the selected entry of the list that matches
	 * the origin code. It then sets the application's refresh flag and updates the rating bar. For
	 * an unknown origin, only the flag and the bar change.
	 */
	public void onTaskFinished(String avgRating){
		Log.d(TAG,"Origin : " + opa.getOriginFrom());
		switch (opa.getOriginFrom()){
		case 1:
			opa.getAlPlaceHolder().get(opa.getSelectedIndex()).averageRating = Double.parseDouble(avgRating);
			break;
		case 2:
			opa.getAlPlaceHolderNearBy().get(opa.getSelectedIndex()).averageRating = Double.parseDouble(avgRating);
			break;
		case 3:
			opa.getAlPlaceHolderSearch().get(opa.getSelectedIndex()).averageRating = Double.parseDouble(avgRating);
			break;
		}
		opa.setRefresh(true);
		ratingBar.setRating(Float.parseFloat(avgRating));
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
    /**
     * Sends a screen-view hit for this screen to the Google Analytics tracker held by the
     * application.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        
        // Get tracker.
	    Tracker tracker = ThreesixtyusApp.getGaTracker();
	
	    // Set screen name.
	    tracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "Place Details Fragment").build());
    
    }
    
    /**
     * Redraws from the cached Place if there is one; otherwise it starts the load, and
     * processFinish does the drawing later.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (opa.getPlace() != null){
    		pb.setVisibility(View.GONE);
			rlPlaceDetails.setVisibility(View.VISIBLE);
			
        	generateMap();
        	displayBizHour();
        	setOpenNow();
        	if(opa.getPlace().getLikeStatus() != null){
				selectLikeButton(opa.getPlace().getLikeStatus());	
        	}
        	if(opa.getPlace().getAverageRating() != null){
        		displayRating(opa.getPlace().getAverageRating());
        	}
        }else{
        	triggerPlaceDetailsTask();
        }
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
    
    /**
     * Shows the office number, otherwise the general number, otherwise hides the phone row and
     * sets a placeholder text. Nothing happens when placeHolder is null.
     */
    private void setPhoneNumbers(){
    	if(placeHolder != null){
			// Phone
			if(!this.place.getPhoneOffice().trim().equals("")){
				txtPlacePhone.setText(this.place.getPhoneOffice());
			}else if (!this.place.getPhone().trim().equals("")){
				txtPlacePhone.setText(this.place.getPhone());
			}else{
				relativePhone.setVisibility(View.GONE);
				txtPlacePhone.setText("No contact information");
			}
		}
    }
}
