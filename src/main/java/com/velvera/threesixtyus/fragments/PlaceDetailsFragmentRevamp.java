/*
 * Shows the details of one selected place and lets a signed-in user like, dislike or favourite it.
 * onActivityCreated binds the views and chooses the list entry for the header image from the
 * application object's origin code and selected index, then wires the click handlers. onResume
 * renders from the place cached in the application object or, when none is cached, starts
 * PlaceDetailsTask, whose processFinish stores the loaded place there and renders it. Like,
 * dislike and favourite clicks first update the local Place and the on-screen rating. They then
 * send the change through LikeTask or FavouriteTask and copy the new values back into the source
 * list so it can refresh.
 */
package com.velvera.threesixtyus.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.velvera.threesixtyus.PlaceActivity;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.classes.BizHour;
import com.velvera.threesixtyus.classes.Favourite;
import com.velvera.threesixtyus.classes.Photo;
import com.velvera.threesixtyus.classes.Place;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.FavouriteTask;
import com.velvera.threesixtyus.tasks.LikeTask;
import com.velvera.threesixtyus.tasks.PlaceDetailsTask;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements AsyncResponse so PlaceDetailsTask can hand the loaded place to processFinish.
 */
public class PlaceDetailsFragmentRevamp extends SherlockFragment implements
		AsyncResponse {

	/**
	 * Task that loads the place; its delegate is this fragment, so its result arrives in
	 * processFinish.
	 */
	private PlaceDetailsTask pdt;
	public Context ctx;
	private Session session;
	/**
	 * Position of the place in whichever list the origin code selects; read once in
	 * onActivityCreated.
	 */
	private int selectedIndex;
	private RatingBar ratingBar;
	private TextView txtRating;
	private TextView txtHeadsRate;
	private TextView txtCuisine;
	private TextView txtDining;
	private TextView txtFeatures;
	private TextView txtPlaceName;
	private TextView txtPlaceOpen;
	private RelativeLayout rlPlaceOpen;
	private TextView txtPlaceAddress;
	public TableLayout tblBizhour;
	private ImageView ivImages;
	private ImageView ivMap;
	private LinearLayout llPlaceName;
	private ImageView ivLike;
	private ImageView ivDislike;
	private ImageView ivFav;
	private TextView txtPlacePhone;
	public RelativeLayout relativePhone;
	private RelativeLayout rlLike;
	private RelativeLayout rlDislike;
	private RelativeLayout rlFav;
	/**
	 * List entry for origins 1, 2 and 3; it stays null for other origins, in which case fav may
	 * supply the header image.
	 */
	private PlaceHolder ph;
	public String returnString = "";

	/**
	 * Set true when the details task starts and back to false in processFinish.
	 */
	public boolean isTaskRunning = false;
	private RelativeLayout rlPlaceDetails;
	private LinearLayout llFooterBar;
	private ProgressBar pb;
	private TextView txtLike;
	private TextView txtDislike;
	private TextView txtFav;
	private ImageView ivPhone;

	private RelativeLayout rlPromo;
	private View linePromo;
	private TextView txtPromoTitle;
	private TextView txtPromoDesc;
	private TextView txtPromoShow;
	private TextView txtPromoTerms;

	/**
	 * Last vote value handed to LikeTask by performLike, "1" or "-1".
	 */
	private String status;
	private Animation animBounce;
	/**
	 * Place being shown; the click handlers change it in place, and processFinish replaces it with
	 * the loaded result.
	 */
	private Place p;
	private ArrayList<Photo> alPhoto;
	private ArrayList<BizHour> alBizHour;

	public LinearLayout linearLayout;

	public LinearLayout linearTips;

	public LinearLayout linearBizHour;

	public ThreesixtyusApp opa;

	private ArrayList<PlaceHolder> alPlace;

	private final String TAG = getClass().getSimpleName();

	private View rootView;
	/**
	 * Favourites entry, filled only when the origin code is 5.
	 */
	private Favourite fav;

	public PlaceDetailsFragmentRevamp() {
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching because the fragment manager adds the returned view itself;
		// ctx is taken from the parent container.
		rootView = inflater.inflate(R.layout.fragment_place_details_v2,
				container, false);
		ctx = container.getContext();
		return rootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		// The application object holds the shared state: origin code, selected index, source
		// lists, cached place and user ids.
		opa = (ThreesixtyusApp) getActivity().getApplicationContext();
		// Kept for selectLikeButton, while the click handlers and task methods fetch the active
		// session again each time.
		session = Session.getActiveSession();
		selectedIndex = opa.getSelectedIndex();

		rlPlaceDetails = (RelativeLayout) rootView
				.findViewById(R.id.rlPlaceDetails);
		llFooterBar = (LinearLayout) rootView.findViewById(R.id.llFooterBar);
		pb = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		ratingBar = (RatingBar) rootView.findViewById(R.id.ratingbar);
		txtRating = (TextView) rootView.findViewById(R.id.txtRating);
		txtPlaceName = (TextView) rootView.findViewById(R.id.txtPlaceName);
		txtPlaceOpen = (TextView) rootView.findViewById(R.id.txtPlaceOpenNow);
		rlPlaceOpen = (RelativeLayout) rootView.findViewById(R.id.rlPlaceOpen);
		txtPlaceAddress = (TextView) rootView.findViewById(R.id.txtPlaceAddress);
		txtHeadsRate = (TextView) rootView.findViewById(R.id.txtHeadsRate);
		txtCuisine = (TextView) rootView.findViewById(R.id.txtCuisine);
		txtDining = (TextView) rootView.findViewById(R.id.txtDining);
		txtFeatures = (TextView) rootView.findViewById(R.id.txtFeatures);

		tblBizhour = (TableLayout) rootView.findViewById(R.id.tblBizhour);
		ivImages = (ImageView) rootView.findViewById(R.id.ivImages);
		llPlaceName = (LinearLayout) rootView.findViewById(R.id.llPlaceName);
		ivMap = (ImageView) rootView.findViewById(R.id.ivMap);

		rlLike = (RelativeLayout) rootView.findViewById(R.id.rlLike);
		rlDislike = (RelativeLayout) rootView.findViewById(R.id.rlDislike);
		rlFav = (RelativeLayout) rootView.findViewById(R.id.rlFav);

		ivLike = (ImageView) rootView.findViewById(R.id.ivLike);
		ivDislike = (ImageView) rootView.findViewById(R.id.ivDislike);
		ivFav = (ImageView) rootView.findViewById(R.id.ivFav);
		txtLike = (TextView) rootView.findViewById(R.id.txtLike);
		txtDislike = (TextView) rootView.findViewById(R.id.txtDislike);
		txtFav = (TextView) rootView.findViewById(R.id.txtFav);
		ivPhone = (ImageView) rootView.findViewById(R.id.ivPhoneContact);

		rlPromo = (RelativeLayout) rootView.findViewById(R.id.rl_promo);
		linePromo = rootView.findViewById(R.id.Line0);
		txtPromoTitle = (TextView) rootView
				.findViewById(R.id.tv_place_promo_title);
		txtPromoDesc = (TextView) rootView
				.findViewById(R.id.tv_place_promo_desc);
		txtPromoShow = (TextView) rootView
				.findViewById(R.id.tv_place_promo_show);
		txtPromoTerms = (TextView) rootView
				.findViewById(R.id.tv_place_promo_tc);

		txtPlacePhone = (TextView) rootView.findViewById(R.id.txtPhoneMobile);

		relativePhone = (RelativeLayout) rootView.findViewById(R.id.rlPhones);
		// One bounce animation shared by the like, dislike and favourite buttons.
		animBounce = AnimationUtils
				.loadAnimation(getActivity(), R.anim.bounce);

		linearBizHour = (LinearLayout) rootView.findViewById(R.id.llBizHour);

		// The origin code picks the source list: 1, 2 and 3 fill ph from the main, nearby or
		// search list, and 5 fills fav from favourites; any other value leaves both null.
		// selectedIndex must be a valid position in that list.
		if (opa.getOriginFrom() == 1) {
			ph = opa.getAlPlaceHolder().get(selectedIndex);
		}

		if (opa.getOriginFrom() == 2) {
			ph = opa.getAlPlaceHolderNearBy().get(selectedIndex);
		}

		if (opa.getOriginFrom() == 3) {
			ph = opa.getAlPlaceHolderSearch().get(selectedIndex);
		}

		if (opa.getOriginFrom() == 5) {
			fav = opa.getAlPlaceHolderFav().get(selectedIndex);
		}

		alBizHour = new ArrayList<BizHour>();
		alPhoto = new ArrayList<Photo>();

		// A cached place lets the static texts show at once; the map, hours, promotion and button
		// states are drawn in onResume, which runs after this method.
		if (opa.getPlace() != null) {
			p = opa.getPlace();
			alBizHour = p.getBizHour();
			alPhoto = p.getPhoto();
			txtPlaceName.setText(p.getName());
			txtPlaceAddress.setText(p.getAddress());
			setCategory();
			txtHeadsRate.setText(p.getVotedCount());
			setPhoneNumbers();
		}

		ivPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callNumber();
			}
		});

		ivImages.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("main image", "clicked clicked");

				// Switching to navigation item 2 of the host's action bar needs a connection; the
				// cast requires the host to be a PlaceActivity.
				boolean isConnected = CommonUtils
						.isNetworkConnected(getActivity());
				if (isConnected) {
					PlaceActivity ma = (PlaceActivity) getActivity();
					ma.getSupportActionBar().setSelectedNavigationItem(2);
				} else {
					Toast.makeText(getActivity(), R.string.internet,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		rlLike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Voting needs a connection and an open session; otherwise only a toast or a login
				// prompt appears and nothing changes.
				boolean isConnected = CommonUtils
						.isNetworkConnected(getActivity());

				if (isConnected) {
					Session session = Session.getActiveSession();
					if (session.isOpened()) {

						// The rating math uses the vote count from before this click, so it is
						// read before setVotedCount changes it.
						String votedCount = p.getVotedCount();
						// No earlier vote: the count grows by one and a 5 joins the average. With
						// 4 votes averaging 3.0, the count becomes 5 and the average (3.0 * 4 +
						// 5.0) / 5 = 3.4.
						if (p.getLikeStatus() == null) {
							String newCount = String.valueOf(Integer
									.parseInt(votedCount) + 1);
							p.setVotedCount(newCount);
							Double avgRating = p.getAverageRating();
							avgRating = (avgRating * Integer
									.parseInt(votedCount) + 5.0)
									/ Integer.parseInt(newCount);

							// Rounding to two places through a US-locale format keeps '.' as the
							// separator, so parseDouble cannot fail in locales that print a comma.
							DecimalFormat df = new DecimalFormat("#.00",
									new DecimalFormatSymbols(Locale.US));
							avgRating = Double.parseDouble(df.format(avgRating));
							p.setAverageRating(avgRating);

							displayRating(avgRating);
							txtHeadsRate.setText(p.getVotedCount());
							selectLikeButton("5", true);

						} else {
							// A switch from dislike (0) to like (5) keeps the count and adds 5 to
							// the total: 4 votes averaging 2.5 become (10 + 5) / 4 = 3.75. When
							// the status is already "5" nothing is recalculated.
							if (p.getLikeStatus().equals("0")) {
								Double avgRating = p.getAverageRating();
								avgRating = (avgRating
										* Integer.parseInt(votedCount) + 5.0)
										/ Integer.parseInt(votedCount);

								DecimalFormat df = new DecimalFormat("#.00",
										new DecimalFormatSymbols(Locale.US));
								avgRating = Double.parseDouble(df
										.format(avgRating));
								p.setAverageRating(avgRating);

								displayRating(avgRating);
								txtHeadsRate.setText(p.getVotedCount());
								selectLikeButton("5", true);
							}
						}

						// The status is set only after the branches above, because they test the
						// old value; the vote is then sent and the new figures copied into the
						// source list.
						p.setLikeStatus("5");
						performLike("1");
						refreshListViewData();

					} else {
						AlertDialog alert = AndroidUtils.showConfirmLogin(
								getActivity(), "rate this place.");
						alert.show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.internet,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		rlDislike.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				boolean isConnected = CommonUtils
						.isNetworkConnected(getActivity());

				if (isConnected) {
					Session session = Session.getActiveSession();
					if (session.isOpened()) {
						String votedCount = p.getVotedCount();
						// A first vote of 0 only raises the count: 4 votes averaging 3.0 become
						// 3.0 * 4 / 5 = 2.4.
						if (p.getLikeStatus() == null) {
							String newCount = String.valueOf(Integer
									.parseInt(votedCount) + 1);
							p.setVotedCount(newCount);
							Double avgRating = p.getAverageRating();
							avgRating = (avgRating * Integer
									.parseInt(votedCount))
									/ Integer.parseInt(newCount);
							DecimalFormat df = new DecimalFormat("#.00",
									new DecimalFormatSymbols(Locale.US));
							avgRating = Double.parseDouble(df.format(avgRating));

							p.setAverageRating(avgRating);
							displayRating(avgRating);
							txtHeadsRate.setText(p.getVotedCount());
							selectLikeButton("0", true);
						} else {
							// A switch from like to dislike takes 5 off the total with the count
							// unchanged: 4 votes averaging 3.75 become (15 - 5) / 4 = 2.5.
							if (p.getLikeStatus().equals("5")) {
								Double avgRating = p.getAverageRating();
								avgRating = (avgRating
										* Integer.parseInt(votedCount) - 5.0)
										/ Integer.parseInt(votedCount);
								DecimalFormat df = new DecimalFormat("#.00",
										new DecimalFormatSymbols(Locale.US));
								avgRating = Double.parseDouble(df
										.format(avgRating));
								p.setAverageRating(avgRating);
								displayRating(avgRating);
								txtHeadsRate.setText(p.getVotedCount());
								selectLikeButton("0", true);
							}
						}

						// Stored locally as "0" but sent to the server as "-1".
						p.setLikeStatus("0");
						performLike("-1");
						refreshListViewData();
					} else {
						AlertDialog alert = AndroidUtils.showConfirmLogin(
								getActivity(), "rate this place.");
						alert.show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.internet,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		rlFav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				boolean isConnected = CommonUtils
						.isNetworkConnected(getActivity());

				if (isConnected) {
					Session session = Session.getActiveSession();
					if (session.isOpened()) {
						String favStatus;

						// Toggle: "N" becomes "Y" and any other value becomes "N"; getFavStatus
						// must not return null here.
						if (p.getFavStatus().equals("N")) {
							favStatus = "Y";
						} else {
							favStatus = "N";
						}
						// Flags the favourites data for reload; the icon changes before the
						// request is sent, and p is updated after it.
						opa.setFavRefresh(true);
						selectFav(favStatus, true);

						performFavTask(favStatus);

						p.setFavStatus(favStatus);
						refreshListViewFavData(favStatus);
					} else {
						AlertDialog alert = AndroidUtils.showConfirmLogin(
								getActivity(), "add this place as favourite.");
						alert.show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.internet,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		ivMap.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Directions start at the user's position held by the application object and end
				// at the cached place, so both place coordinates must be present.
				if (check_map()) {
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?saddr="
									+ opa.getLat() + "," + opa.getLon()
									+ "&daddr="
									+ opa.getPlace().getLatitude() + ","
									+ opa.getPlace().getLongitude()));
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(),
							"Place's location couldn't be determined.",
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// The header image comes from the list entry, which is available before the full place has
		// loaded.
		if (ph != null) {
			UrlImageViewHelper.setUrlDrawable(ivImages, ph.getImgurl());
		} else if (fav != null) {
			UrlImageViewHelper.setUrlDrawable(ivImages, fav.getImgurl());
		}

	}

	/**
	 * Loads the place with the ids held by the application object; the result comes back through
	 * the delegate to processFinish.
	 */
	public void triggerPlaceDetailsTask() {
		pdt = new PlaceDetailsTask(getActivity());
		pdt.delegate = this;
		isTaskRunning = true;

		pdt.execute(this, opa.getPlaceId(), opa.getFacebookId());
	}

	private void callNumber() {
		String phoneNo = "";
		// The office number takes precedence over the other number, the same order setPhoneNumbers
		// shows.
		if (!p.getPhoneOffice().trim().equals("")) {
			phoneNo = p.getPhoneOffice();
		} else if (!p.getPhone().trim().equals("")) {
			phoneNo = p.getPhone();
		}

		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + phoneNo));
		startActivity(callIntent);
	}

	private void generateMap() {

		// Screen size is measured on the first call and cached in the application object; later
		// calls reuse it.
		if (opa.getScreenWidth() == 0) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			opa.setScreenHeight(displaymetrics.heightPixels);
			opa.setScreenWidth(displaymetrics.widthPixels);
		}

		// The static map is as wide as the screen and 400 pixels high, e.g. "720x400" on a
		// 720-pixel-wide screen.
		String heightWidth = opa.getScreenWidth() + "x" + "400";

		ImageLoader imageLoader = ImageLoader.getInstance();

		String url;
		// With coordinates, a static map centred on the place at zoom 17 with a marker on it;
		// without them, the bundled blank map drawable.
		if (check_map()) {
			url = "http://maps.google.com/maps/api/staticmap?center=";
			url += opa.getPlace().getLatitude() + ","
					+ opa.getPlace().getLongitude();
			url += "&zoom=17&size=" + heightWidth + "&sensor=true";
			url += "&markers=" + opa.getPlace().getLatitude() + ","
					+ opa.getPlace().getLongitude();
		} else {
			url = "drawable://" + R.drawable.img_map_blank_default;
		}

		imageLoader.displayImage(url, ivMap);
		Log.d(TAG, url);
	}

	private boolean check_map() {
		// Returns false when latitude or longitude is null or blank; the map and the directions
		// need both.
		if ((opa.getPlace().getLatitude() == null || opa.getPlace()
				.getLatitude().trim().equals(""))
				|| (opa.getPlace().getLongitude() == null || opa.getPlace()
						.getLongitude().trim().equals(""))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the vote through LikeTask with this fragment, token, vote value, ids and place name;
	 * it checks the session again and prompts for login if it has closed.
	 */
	private void performLike(String like) {

		Session session = Session.getActiveSession();
		if (session.isOpened()) {

			String token = session.getAccessToken();
			String facebookId = opa.getFacebookId();
			String placeId = opa.getPlaceId();
			status = like;

			LikeTask lt = new LikeTask(getActivity().getApplicationContext());
			lt.execute(this, token, status, facebookId, placeId,
					p.getName());
		} else {
			AlertDialog alert = AndroidUtils.showConfirmLogin(getActivity(),
					"rate this place.");
			alert.show();
		}
	}

	/**
	 * Rebuilds the business-hour table from the cached place; old rows are removed first, so the
	 * repeated calls from onResume and processFinish do not stack copies.
	 */
	public void displayBizHour() {
		ArrayList<BizHour> firstBizHour = new ArrayList<BizHour>();
		ArrayList<BizHour> secondBizHour = new ArrayList<BizHour>();

		Place p = opa.getPlace();
		BizHour bh;

		tblBizhour.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Day codes of one character fill the first block and longer codes fill the second block.
		for (int i = 0; i < p.getBizHour().size(); i++) {
			bh = p.getBizHour().get(i);
			if (bh.getDay().length() > 1) {
				secondBizHour.add(bh);
			} else {
				firstBizHour.add(bh);
			}
		}

		// Each block has three rows with one column per weekday: open times, from-to images and
		// close times.
		TableRow row = (TableRow) inflater.inflate(R.layout.business_hour_row,
				null);
		TableRow rowImage = (TableRow) inflater.inflate(
				R.layout.business_hour_row_from_to, null);
		TableRow rowClose = (TableRow) inflater.inflate(
				R.layout.business_hour_row_close, null);

		for (int i = 0; i < firstBizHour.size(); i++) {
			bh = firstBizHour.get(i);

			String day = bh.getDay();
			TextView txtOpen = null;
			TextView txtClose = null;
			ImageView ivFromTo = null;

			// The first character of the day code picks the column, "0" for Sunday and "1" to "6"
			// for Monday to Saturday; any other start leaves all three views null.
			if (day.startsWith("1")) {
				txtOpen = (TextView) row.findViewById(R.id.txtMonOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtMonClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivMon);
			}
			if (day.startsWith("2")) {
				txtOpen = (TextView) row.findViewById(R.id.txtTueOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtTueClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivTue);
			}
			if (day.startsWith("3")) {
				txtOpen = (TextView) row.findViewById(R.id.txtWedOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtWedClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivWed);
			}
			if (day.startsWith("4")) {
				txtOpen = (TextView) row.findViewById(R.id.txtThuOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtThuClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivThu);
			}
			if (day.startsWith("5")) {
				txtOpen = (TextView) row.findViewById(R.id.txtFriOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtFriClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivFri);
			}
			if (day.startsWith("6")) {
				txtOpen = (TextView) row.findViewById(R.id.txtSatOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtSatClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivSat);
			}
			if (day.startsWith("0")) {
				txtOpen = (TextView) row.findViewById(R.id.txtSunOpen);
				txtClose = (TextView) rowClose.findViewById(R.id.txtSunClose);
				ivFromTo = (ImageView) rowImage.findViewById(R.id.ivSun);

			}

			// An open24 value of "Y" shows "24 hours" and hides that day's arrow and close time.
			if (bh.getOpen24() != null && bh.getOpen24().equals("Y")) {
				txtOpen.setText("24 hours");

				ivFromTo.setVisibility(View.GONE);
				txtClose.setVisibility(View.GONE);
			} else {
				if (txtOpen != null) {
					// Without an open time the from-to image is cleared, so only a close time can
					// remain in that column.
					if (bh.getOpenTime() == null) {
						ivFromTo.setImageDrawable(null);
					} else {
						txtOpen.setText(bh.getOpenTime());
					}
				}

				if (txtClose != null) {
					txtClose.setText(bh.getCloseTime());
				}
			}

		}
		tblBizhour.addView(row, new TableLayout.LayoutParams(layoutParams));
		tblBizhour.addView(rowImage, new TableLayout.LayoutParams(layoutParams));
		tblBizhour.addView(rowClose, new TableLayout.LayoutParams(layoutParams));

		// The second block appears only when at least one of its entries has an open time, and it
		// comes after a 2-pixel-high separator row.
		if (secondBizHour.size() > 0) {
			TableRow rowSecond = (TableRow) inflater.inflate(
					R.layout.business_hour_row, null);
			TableRow rowCloseSecond = (TableRow) inflater.inflate(
					R.layout.business_hour_row_close, null);
			TableRow rowImageSecond = (TableRow) inflater.inflate(
					R.layout.business_hour_row_from_to, null);

			boolean display = false;
			for (int i = 0; i < secondBizHour.size(); i++) {
				bh = secondBizHour.get(i);
				if (bh.getOpenTime() != null) {
					display = true;
				}

				String day = bh.getDay();
				TextView txtOpen = null;
				TextView txtClose = null;
				ImageView ivFromTo = null;

				if (day.startsWith("1")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtMonOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtMonClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivMon);
				}
				if (day.startsWith("2")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtTueOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtTueClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivTue);
				}
				if (day.startsWith("3")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtWedOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtWedClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivWed);
				}
				if (day.startsWith("4")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtThuOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtThuClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivThu);
				}
				if (day.startsWith("5")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtFriOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtFriClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivFri);
				}
				if (day.startsWith("6")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtSatOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtSatClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivSat);
				}
				if (day.startsWith("0")) {
					txtOpen = (TextView) rowSecond.findViewById(R.id.txtSunOpen);
					txtClose = (TextView) rowCloseSecond
							.findViewById(R.id.txtSunClose);
					ivFromTo = (ImageView) rowImageSecond.findViewById(R.id.ivSun);
				}

				if (txtOpen != null) {
					if (bh.getOpenTime() == null) {
						ivFromTo.setImageDrawable(null);
					} else {
						txtOpen.setText(bh.getOpenTime());
					}
				}

				if (txtClose != null) {
					if (bh.getClass() != null) {
						txtClose.setText(bh.getCloseTime());
					}
				}

			}

			if (display) {
				View v = new View(getActivity());
				v.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT, 2));
				TableRow lineRow = new TableRow(getActivity());
				lineRow.addView(v);
				tblBizhour.addView(lineRow);

				tblBizhour.addView(rowSecond, new TableLayout.LayoutParams(
						layoutParams));
				tblBizhour.addView(rowImageSecond, new TableLayout.LayoutParams(
						layoutParams));
				tblBizhour.addView(rowCloseSecond, new TableLayout.LayoutParams(
						layoutParams));
			}
		}

	}

	/**
	 * Maps the first character of a day code to a weekday name, "0" to Sunday and "1" to "6" to
	 * Monday to Saturday; any other start, or an empty code, gives an empty string.
	 */
	public String getDayInName(String day) {

		String returnString = "";
		if (day.startsWith("1")) {
			returnString = "Monday";
		} else if (day.startsWith("2")) {
			returnString = "Tuesday";
		} else if (day.startsWith("3")) {
			returnString = "Wednesday";
		} else if (day.startsWith("4")) {
			returnString = "Thursday";
		} else if (day.startsWith("5")) {
			returnString = "Friday";
		} else if (day.startsWith("6")) {
			returnString = "Saturday";
		} else if (day.startsWith("0")) {
			returnString = "Sunday";
		}
		return returnString;

	}

	/**
	 * Receives the PlaceDetailsTask result, which is cast to Place.
	 */
	@SuppressLint("NewApi")
	@Override
	public void processFinish(Object result) {
		
		/*
		 * The fragment may have been detached while the task was running, so
		 * check that it is still attached to an activity.
		 */
		if (getActivity() != null) {
			// p must be set before the render calls below, which all read this field.
			p = (Place) result;
			isTaskRunning = false;
			pb.setVisibility(View.GONE);
			rlPlaceDetails.setVisibility(View.VISIBLE);
			llFooterBar.setVisibility(View.VISIBLE);

			txtPlaceName.setText(p.getName());
			alBizHour = p.getBizHour();
			alPhoto = p.getPhoto();
			opa.setAlPlacePhotos(alPhoto);
			
			Log.d(TAG, p.getLatitude()	+ " , " + p.getLongitude());
			// Cached before generateMap and displayBizHour, which read the place from the
			// application object; onResume then reuses it instead of loading again.
			opa.setPlace(p);

			setOpenNow();
			txtPlaceName.setText(p.getName());
			txtPlaceAddress.setText(p.getAddress());
			txtHeadsRate.setText(p.getVotedCount());
			setCategory();
			setPhoneNumbers();
			generateMap();
			displayBizHour();
			setPromotion();

			// Vote, favourite and rating states are restored without animation.
			if (p.getLikeStatus() != null) {
				selectLikeButton(p.getLikeStatus(), false);
			}
			if ((p.getFavStatus() != null && !p.getFavStatus().isEmpty())) {
				String favStatus = p.getFavStatus();
				selectFav(favStatus, false);
			}
			if (p.getAverageRating() != null) {
				displayRating(p.getAverageRating());
			}
		}

	}

	/**
	 * A value equal to the literal text "null" is shown as "-".
	 */
	public void setCategory() {

		if (p.getCuisine().equals("null")) {
			txtCuisine.setText("-");
		} else {
			txtCuisine.setText(p.getCuisine());
		}

		if (p.getDining().equals("null")) {
			txtDining.setText("-");
		} else {
			txtDining.setText(p.getDining());
		}

		if (p.getFeatures().equals("null")) {
			txtFeatures.setText("-");
		} else {
			txtFeatures.setText(p.getFeatures());
		}

	}

	/**
	 * An open-now flag of "Y" gives one background colour and "Open now!", and any other value
	 * another colour and "Close now!"; with no place or no flag it shows "-".
	 */
	public void setOpenNow() {

		if (p != null && p.getOpenNow() != null) {
			if (p.getOpenNow().equals("Y")) {
				rlPlaceOpen.setBackgroundColor(Color.parseColor("#84a31a"));
				txtPlaceOpen.setText("Open now!");
			} else {
				rlPlaceOpen.setBackgroundColor(Color.parseColor("#fe6651"));
				txtPlaceOpen.setText("Close now!");
			}
		} else {
			rlPlaceOpen.setBackgroundColor(Color.parseColor("#84a31a"));
			txtPlaceOpen.setText("-");
		}

	}

	/**
	 * The text keeps one optional decimal in the default locale, so 3.4 shows "3.4" and 4.0 shows
	 * "4"; the bar gets the unrounded value.
	 */
	public void displayRating(Double rating) {
		DecimalFormat df = new DecimalFormat("#.#");
		String formattedRating = df.format(rating);

		txtRating.setText(formattedRating);
		ratingBar.setRating(rating.floatValue());
	}

	/**
	 * "N" shows the plain pin and a black label; any other status shows the green pin with a
	 * shadow. The animation flag makes the pair bounce, which clicks use and restores do not.
	 */
	public void selectFav(String favStatus, boolean animation) {

		if (favStatus.equals("N")) {
			txtFav.setTextColor(Color.BLACK);
			txtFav.setShadowLayer(0, 0, 0, 0);
			ivFav.setImageResource(R.drawable.pin);

		} else {
			txtFav.setTextColor(Color.parseColor("#AAD315"));
			txtFav.setShadowLayer(1, 1, 1, Color.BLACK);
			ivFav.setImageResource(R.drawable.pin_green);

			if (animation) {
				txtFav.startAnimation(animBounce);
				ivFav.startAnimation(animBounce);
			}
		}

		if (animation) {
			txtFav.startAnimation(animBounce);
			ivFav.startAnimation(animBounce);
		}

	}

	/**
	 * Turns the new status into the request flag: "0" to remove when it is "N", "1" to add
	 * otherwise.
	 */
	public void performFavTask(String favStatus) {
		String insertOrRemove;

		if (favStatus.equals("N")) {
			insertOrRemove = "0";
		} else {
			insertOrRemove = "1";
		}

		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			String token = session.getAccessToken();
			String facebookId = opa.getFacebookId();
			String placeId = opa.getPlaceId();
			FavouriteTask ft = new FavouriteTask(getActivity()
					.getApplicationContext());

			ft.execute(token, facebookId, placeId, insertOrRemove);
		} else {
			AlertDialog alert = AndroidUtils.showConfirmLogin(getActivity(),
					"add this place as favourite.");
			alert.show();
		}
	}

	/**
	 * "5" highlights like and resets dislike, "0" does the reverse, and any other value resets
	 * both and restores their labels. Nothing changes for a null status or when the session kept
	 * from onActivityCreated is closed.
	 */
	public void selectLikeButton(String status, boolean animation) {

		if (session.isOpened()) {
			if (status != null) {
				Log.d(TAG, status);

				if (status.equals("5")) {
					txtLike.setTextColor(Color.parseColor("#AAD315"));
					txtLike.setShadowLayer(1, 1, 1, Color.BLACK);

					ivLike.setImageResource(R.drawable.like_green);

					if (animation) {
						txtLike.startAnimation(animBounce);
						ivLike.startAnimation(animBounce);
					}

					txtDislike.setTextColor(Color.BLACK);
					txtDislike.setShadowLayer(0, 0, 0, 0);
					ivDislike.setImageResource(R.drawable.dislike);

				} else if (status.equals("0")) {
					Log.d(TAG + "DISLIKE ", status);
					txtDislike.setTextColor(Color.parseColor("#AAD315"));
					txtDislike.setShadowLayer(1, 1, 1, Color.BLACK);
					ivDislike.setImageResource(R.drawable.dislike_green);

					if (animation) {
						txtDislike.startAnimation(animBounce);
						ivDislike.startAnimation(animBounce);
					}

					txtLike.setTextColor(Color.BLACK);
					txtLike.setShadowLayer(0, 0, 0, 0);
					ivLike.setImageResource(R.drawable.like);
				} else {
					txtLike.setText("Like");
					txtLike.setTextColor(Color.BLACK);
					txtLike.setShadowLayer(0, 0, 0, 0);

					txtDislike.setText("Dislike");
					txtDislike.setTextColor(Color.BLACK);
					txtDislike.setShadowLayer(0, 0, 0, 0);

					ivLike.setImageResource(R.drawable.like);
					ivDislike.setImageResource(R.drawable.dislike);
				}
			}
		}
	}

	/**
	 * Copies the new rating into the entry at the selected index of the source list so the list
	 * shows it on return; the size check skips a list too short to reach that index.
	 */
	public void refreshListViewData() {
		switch (opa.getOriginFrom()) {
		// Only the main list also receives the vote status and vote count.
		case 1:
			if (opa.getAlPlaceHolder().size() > opa.getSelectedIndex()) {
				opa.getAlPlaceHolder().get(opa.getSelectedIndex()).averageRating = p
						.getAverageRating();
				opa.getAlPlaceHolder().get(opa.getSelectedIndex())
						.setLikeStatus(p.getLikeStatus());
				opa.getAlPlaceHolder().get(opa.getSelectedIndex())
						.setVotedCount(p.getVotedCount());
			}
			break;

		case 2:
			if (opa.getAlPlaceHolderNearBy().size() > opa.getSelectedIndex()) {
				opa.getAlPlaceHolderNearBy().get(opa.getSelectedIndex()).averageRating = p
						.getAverageRating();
			}
			break;
		case 3:
			if (opa.getAlPlaceHolderSearch().size() > opa.getSelectedIndex()) {
				opa.getAlPlaceHolderSearch().get(opa.getSelectedIndex()).averageRating = p
						.getAverageRating();
			}
			break;
		}

		// Set for every origin, including those with no list update.
		opa.setRefresh(true);
	}

	/**
	 * Only the main list (origin 1) receives the new favourite status.
	 */
	public void refreshListViewFavData(String favStatus) {
		switch (opa.getOriginFrom()) {
		case 1:
			if (opa.getAlPlaceHolder().size() > opa.getSelectedIndex()) {
				opa.getAlPlaceHolder().get(opa.getSelectedIndex())
						.setFavStatus(favStatus);
			}
			break;
		}

		opa.setRefresh(true);

	}

	/**
	 * Only logs the origin code.
	 */
	public void onTaskFinished(String temp) {
		Log.d(TAG, "Origin : " + opa.getOriginFrom());

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach ");

	}

	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		Log.i(TAG, "onCreate");
	}

	/**
	 * Reports a screen view to the analytics tracker on each start.
	 */
	public void onStart() {
		super.onStart();

		Log.i(TAG, "onStart");

		// Get tracker.
		Tracker tracker = ThreesixtyusApp.getGaTracker();
		// Sends a screen view with the screen name.
		tracker.send(MapBuilder.createAppView()
				.set(Fields.SCREEN_NAME, "Place Details Fragment v2").build());

	}

	/**
	 * Renders from the cached place when there is one; otherwise it starts loading, and
	 * processFinish reveals the content when the place arrives.
	 */
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		if (opa.getPlace() != null) {
			pb.setVisibility(View.GONE);
			rlPlaceDetails.setVisibility(View.VISIBLE);
			llFooterBar.setVisibility(View.VISIBLE);

			generateMap();
			displayBizHour();

			setOpenNow();	
			setPromotion();

			if (opa.getPlace().getLikeStatus() != null) {
				selectLikeButton(opa.getPlace().getLikeStatus(), false);
			}
			if ((opa.getPlace().getFavStatus() != null && !opa
					.getPlace().getFavStatus().isEmpty())) {
				String favStatus = opa.getPlace().getFavStatus();
				selectFav(favStatus, false);
			}
			if (opa.getPlace().getAverageRating() != null) {
				displayRating(opa.getPlace().getAverageRating());
			}
		} else {
			triggerPlaceDetailsTask();
		}

	}

	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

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
	 * Office number first, then the other number; when both are blank the phone area is hidden and
	 * placeholder text is set. Both getters must return non-null strings.
	 */
	private void setPhoneNumbers() {
		if (!p.getPhoneOffice().trim().equals("")) {
			txtPlacePhone.setText(p.getPhoneOffice());
		} else if (!p.getPhone().trim().equals("")) {
			txtPlacePhone.setText(p.getPhone());
		} else {
			relativePhone.setVisibility(View.GONE);
			txtPlacePhone.setText("No contact information");
		}
	}

	/**
	 * The promotion section shows only with a non-empty title, and the description is set only
	 * when non-empty; a show flag of "1" reveals the extra promotion text.
	 */
	private void setPromotion() {
		if (p.getPromoTitle() == null || p.getPromoTitle().equals("")) {
			linePromo.setVisibility(View.GONE);
			rlPromo.setVisibility(View.GONE);
		} else {
			txtPromoTitle.setText(p.getPromoTitle());
			rlPromo.setVisibility(View.VISIBLE);
			linePromo.setVisibility(View.VISIBLE);

			if (p.getPromoDesc() != null && !p.getPromoDesc().equals("")) {
				txtPromoDesc.setText(p.getPromoDesc());
			}
		}

		if (p.getPromoShow() != null && p.getPromoShow().equals("1")) {
			txtPromoShow.setVisibility(View.VISIBLE);
		} else {
			txtPromoShow.setVisibility(View.GONE);
		}

		// The listener reads p when clicked, so the dialog shows the terms of the most recently
		// loaded place.
		txtPromoTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());
				alert.setTitle("Terms & Conditions");

				WebView wv = new WebView(getActivity());
				wv.loadData(p.getPromoTerms(), "text/html; charset=UTF-8", null);
				// Links in the terms load inside the same WebView instead of being passed to
				// another app.
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});

				alert.setView(wv);

				alert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

				alert.show();
			}
		});

	}

}
