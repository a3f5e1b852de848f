/*
 * Created once per process before any screen, it holds in memory the picks screens pass to each
 * other and the lists they fetched, so nothing here outlives the process. onCreate sets up the
 * tracker and the shared image loader and loads the filter names with their ids from resources.
 * init and clearPlace reset state by putting in new empty lists, while clearAlPlaceHolderFav
 * empties the existing list. Getters return the live lists and setters keep the caller's list, so
 * changes on either side are seen by both.
 */
package com.velvera.threesixtyus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velvera.threesixtyus.classes.Favourite;
import com.velvera.threesixtyus.classes.Photo;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.classes.Tip;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The application object: the state the screens share (position, user, current screen, the place
 * picked and the cached lists), the image loader set-up and the filter lists. Lists start empty,
 * never null.
 */
public class ThreesixtyusApp extends Application {
	/**
	 * Static so fragments reach it through getGaTracker without a context; it is null until
	 * onCreate runs, which the platform does before any activity starts.
	 */
	private static Tracker gaTracker;
	private final String TAG = getClass().getSimpleName();

	private int screenWidth;
	private int screenHeight;
	/**
	 * Code of the list MainActivity opens first: 2, 5 and 8 pick nearby, favourites and
	 * promotions, anything else the recommendations.
	 */
	private int fragment;
	/**
	 * Boxed, so null until a position is set; unboxing it before then throws NullPointerException.
	 */
	private Double lat;
	private Double lon;
	private boolean hasLocaton;
	private boolean skipLogin;
	private String facebookId;
	private String facebookName;
	/**
	 * Position of the picked place in its list, set together with placeId.
	 */
	private int selectedIndex;
	private int originFrom;
	private String placeId;
	/**
	 * Search text submitted in MainActivity's SearchView; null after init.
	 */
	private String query;
	/**
	 * State name picked in MainActivity's drop-down; ExploreAreaFragment uses it as its title and
	 * passes it to its task.
	 */
	private String exploreStateSelected;
	/**
	 * Id of the area picked in ExploreAreaFragment, set before ExplorePlaceFragment is shown.
	 */
	private String exploreTagIDSelected;
	private boolean refresh;
	private boolean favRefresh;
	/**
	 * Cached details of the picked place; null after clearPlace until set again.
	 */
	private Place place;
	private ArrayList<PlaceHolder> alPlaceHolder = new ArrayList<PlaceHolder>();
	private ArrayList<PlaceHolder> alPlaceHolderNearBy = new ArrayList<PlaceHolder>();
	private ArrayList<PlaceHolder> alPlaceHolderPromotion = new ArrayList<PlaceHolder>();
	private ArrayList<PlaceHolder> alPlaceHolderSearch = new ArrayList<PlaceHolder>();
	private ArrayList<PlaceHolder> alPlaceHolderExploreList = new ArrayList<PlaceHolder>();
	private ArrayList<PlaceHolder> alPlaceMerchant = new ArrayList<PlaceHolder>();
	private ArrayList<Favourite> alPlaceHolderFav = new ArrayList<Favourite>();
	private ArrayList<Tip> alPlaceTips = new ArrayList<Tip>();
	private ArrayList<Photo> alPlacePhotos = new ArrayList<Photo>();
	/**
	 * Name and id lists are parallel: index i of alCuisine names the category whose id is at index
	 * i of alCuisineID, and the same pairing holds for dining and features.
	 */
	private ArrayList<String> alCuisine = new ArrayList<String>();
	private ArrayList<String> alCuisineID = new ArrayList<String>();
	private ArrayList<String> alDining = new ArrayList<String>();
	private ArrayList<String> alDiningID = new ArrayList<String>();
	private ArrayList<String> alFeatures = new ArrayList<String>();
	private ArrayList<String> alFeaturesID = new ArrayList<String>();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		gaTracker = EasyTracker.getInstance(this);
		// The adapters call ImageLoader.getInstance() without any set-up of their own.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Filter names and their category ids, in the same order.
		alCuisine.addAll(Arrays.asList(getResources().getStringArray(R.array.cuisine)));
		alCuisineID.addAll(Arrays.asList(getResources().getStringArray(R.array.cuisine_id)));
		alDining.addAll(Arrays.asList(getResources().getStringArray(R.array.dining)));
		alDiningID.addAll(Arrays.asList(getResources().getStringArray(R.array.dining_id)));
		alFeatures.addAll(Arrays.asList(getResources().getStringArray(R.array.features)));
		alFeaturesID.addAll(Arrays.asList(getResources().getStringArray(R.array.features_id)));
	}

	public static Tracker getGaTracker() {
		return gaTracker;
	}

	/**
	 * Forgets the user, the picked place and every cached list. The position and the filter lists
	 * stay.
	 */
	public void init() {
		// Resets by assigning new lists rather than clearing them, so an adapter still holding an
		// old list keeps its contents until it is handed the new one. Screen size, the start list
		// code and hasLocaton are left as they were.
		facebookId = null;
		facebookName = null;
		skipLogin = false;
		selectedIndex = 0;
		originFrom = 0;
		placeId = null;
		query = null;
		exploreStateSelected = null;
		exploreTagIDSelected = null;
		refresh = false;
		favRefresh = false;
		alPlaceHolder = new ArrayList<PlaceHolder>();
		alPlaceHolderNearBy = new ArrayList<PlaceHolder>();
		alPlaceHolderPromotion = new ArrayList<PlaceHolder>();
		alPlaceHolderSearch = new ArrayList<PlaceHolder>();
		alPlaceHolderExploreList = new ArrayList<PlaceHolder>();
		alPlaceMerchant = new ArrayList<PlaceHolder>();
		alPlaceHolderFav = new ArrayList<Favourite>();
		clearPlace();
	}

	/**
	 * Forgets the cached place with its tips and photos, so the next place is fetched fresh.
	 */
	public void clearPlace() {
		place = null;
		// New lists, so a list taken earlier from getAlPlaceTips or getAlPlacePhotos is left as it
		// was.
		alPlaceTips = new ArrayList<Tip>();
		alPlacePhotos = new ArrayList<Photo>();
	}

	public void clearAlPlaceHolderFav() {
		// Empties the current list in place, unlike init, so an adapter drawing this same list
		// sees it empty once notified.
		alPlaceHolderFav.clear();
	}

	/**
	 * Forgets the Facebook id and name, here and in MyPref.
	 */
	public void logOut() {
		facebookId = null;
		facebookName = null;
		// Only the two Facebook keys are removed; other MyPref entries such as "skip" remain, and
		// skipLogin here is left as it was.
		SharedPreferences.Editor editor = getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
		editor.remove("prefFacebookId");
		editor.remove("prefFacebookName");
		editor.commit();
	}

	public void startLocate() {
		// Starting an already running service does not create a second one, and stopLocate ends it
		// however many starts came before.
		startService(new Intent(this, LocationService.class));
	}

	public void stopLocate() {
		stopService(new Intent(this, LocationService.class));
	}

	public int getScreenWidth() {
		return screenWidth;
	}
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	public int getScreenHeight() {
		return screenHeight;
	}
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	public int getFragment() {
		return fragment;
	}
	public void setFragment(int fragment) {
		this.fragment = fragment;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLon() {
		return lon;
	}
	public void setLon(Double lon) {
		this.lon = lon;
	}
	public boolean isHasLocaton() {
		return hasLocaton;
	}
	public void setHasLocaton(boolean hasLocaton) {
		this.hasLocaton = hasLocaton;
	}
	public boolean isSkipLogin() {
		return skipLogin;
	}
	public void setSkipLogin(boolean skipLogin) {
		this.skipLogin = skipLogin;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getFacebookName() {
		return facebookName;
	}
	public void setFacebookName(String facebookName) {
		this.facebookName = facebookName;
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	public int getOriginFrom() {
		return originFrom;
	}
	public void setOriginFrom(int originFrom) {
		this.originFrom = originFrom;
	}
	public String getPlaceId() {
		return placeId;
	}
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public String getExploreStateSelected() {
		return exploreStateSelected;
	}
	public void setExploreStateSelected(String exploreStateSelected) {
		this.exploreStateSelected = exploreStateSelected;
	}
	public String getExploreTagIDSelected() {
		return exploreTagIDSelected;
	}
	public void setExploreTagIDSelected(String exploreTagIDSelected) {
		this.exploreTagIDSelected = exploreTagIDSelected;
	}
	public boolean isRefresh() {
		return refresh;
	}
	public void setRefresh(boolean refresh) {
		this.refresh = refresh;
	}
	public boolean isFavRefresh() {
		return favRefresh;
	}
	public void setFavRefresh(boolean favRefresh) {
		this.favRefresh = favRefresh;
	}
	public Place getPlace() {
		return place;
	}
	public void setPlace(Place place) {
		this.place = place;
	}
	/**
	 * The cache getters hand out the live list, not a copy; MainActivity clears the search results
	 * through getAlPlaceHolderSearch().
	 */
	public ArrayList<PlaceHolder> getAlPlaceHolder() {
		return alPlaceHolder;
	}
	/**
	 * The setters keep the given list itself, so later changes the caller makes to it show here
	 * too; PlacePhotosFragment shares a Place's photo list this way.
	 */
	public void setAlPlaceHolder(ArrayList<PlaceHolder> alPlaceHolder) {
		this.alPlaceHolder = alPlaceHolder;
	}
	public ArrayList<PlaceHolder> getAlPlaceHolderNearBy() {
		return alPlaceHolderNearBy;
	}
	public void setAlPlaceHolderNearBy(ArrayList<PlaceHolder> alPlaceHolderNearBy) {
		this.alPlaceHolderNearBy = alPlaceHolderNearBy;
	}
	public ArrayList<PlaceHolder> getAlPlaceHolderPromotion() {
		return alPlaceHolderPromotion;
	}
	public void setAlPlaceHolderPromotion(ArrayList<PlaceHolder> alPlaceHolderPromotion) {
		this.alPlaceHolderPromotion = alPlaceHolderPromotion;
	}
	public ArrayList<PlaceHolder> getAlPlaceHolderSearch() {
		return alPlaceHolderSearch;
	}
	public void setAlPlaceHolderSearch(ArrayList<PlaceHolder> alPlaceHolderSearch) {
		this.alPlaceHolderSearch = alPlaceHolderSearch;
	}
	public ArrayList<PlaceHolder> getAlPlaceHolderExploreList() {
		return alPlaceHolderExploreList;
	}
	public void setAlPlaceHolderExploreList(ArrayList<PlaceHolder> alPlaceHolderExploreList) {
		this.alPlaceHolderExploreList = alPlaceHolderExploreList;
	}
	public ArrayList<PlaceHolder> getAlPlaceMerchant() {
		return alPlaceMerchant;
	}
	public void setAlPlaceMerchant(ArrayList<PlaceHolder> alPlaceMerchant) {
		this.alPlaceMerchant = alPlaceMerchant;
	}
	public ArrayList<Favourite> getAlPlaceHolderFav() {
		return alPlaceHolderFav;
	}
	public void setAlPlaceHolderFav(ArrayList<Favourite> alPlaceHolderFav) {
		this.alPlaceHolderFav = alPlaceHolderFav;
	}
	public ArrayList<Tip> getAlPlaceTips() {
		return alPlaceTips;
	}
	public void setAlPlaceTips(ArrayList<Tip> alPlaceTips) {
		this.alPlaceTips = alPlaceTips;
	}
	public ArrayList<Photo> getAlPlacePhotos() {
		return alPlacePhotos;
	}
	public void setAlPlacePhotos(ArrayList<Photo> alPlacePhotos) {
		this.alPlacePhotos = alPlacePhotos;
	}
	/**
	 * These are the lists loaded in onCreate; adding to one list without its partner breaks the
	 * index pairing.
	 */
	public ArrayList<String> getAlCuisine() {
		return alCuisine;
	}
	public void setAlCuisine(ArrayList<String> alCuisine) {
		this.alCuisine = alCuisine;
	}
	public ArrayList<String> getAlCuisineID() {
		return alCuisineID;
	}
	public void setAlCuisineID(ArrayList<String> alCuisineID) {
		this.alCuisineID = alCuisineID;
	}
	public ArrayList<String> getAlDining() {
		return alDining;
	}
	public void setAlDining(ArrayList<String> alDining) {
		this.alDining = alDining;
	}
	public ArrayList<String> getAlDiningID() {
		return alDiningID;
	}
	public void setAlDiningID(ArrayList<String> alDiningID) {
		this.alDiningID = alDiningID;
	}
	public ArrayList<String> getAlFeatures() {
		return alFeatures;
	}
	public void setAlFeatures(ArrayList<String> alFeatures) {
		this.alFeatures = alFeatures;
	}
	public ArrayList<String> getAlFeaturesID() {
		return alFeaturesID;
	}
	public void setAlFeaturesID(ArrayList<String> alFeaturesID) {
		this.alFeaturesID = alFeaturesID;
	}
}
