/*
 * Binds PlaceHolder places into list rows that show name, address, rating, open state, promo,
 * sponsor label, and like, dislike and favourite buttons. A tap on a button finds the row's
 * position through the ListView and needs an open Facebook session. It then updates the
 * PlaceHolder in memory at once (vote count, average, status and a one-shot animation flag),
 * redraws with invalidateViews, and starts a LikeTask or FavouriteTask. The redraw runs getView
 * again, which reads those fields, plays the bounce once and clears the flag. The view fields are
 * overwritten on every getView call and point at the row bound last.
 */
package com.velvera.threesixtyus.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.velvera.threesixtyus.AndroidUtils;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.ThreesixtyusApp;
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.velvera.threesixtyus.tasks.FavouriteTask;
import com.velvera.threesixtyus.tasks.LikeTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class PlaceHolderAdapter extends BaseAdapter {

	/**
	 * Static and shared across instances; each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;
	protected ListView mListView;
	private Activity activity;
	private ArrayList<PlaceHolder> data;

	/**
	 * These views belong to no single row: getView reassigns them for the row it is binding.
	 * displayRating writes through ratingBar and txtRating, so it works only right after they are
	 * set.
	 */
	ImageView ivStar1, ivStar2, ivStar3, ivStar4, ivStar5, ivLike, ivDislike, ivFav;
	RatingBar ratingBar;
	TextView txtSponsor, txtOpenClose, txtRating, txtHeadsRate, txtLike, txtDislike, txtFav;
	RelativeLayout rlLike, rlDislike, rlFav, rlPromo;
	TextView txtPromo, txtPromoTitle, txtShowEntitle;
	ThreesixtyusApp opa;
	Animation animBounce;

	private Bitmap mIcon1;

	String mFacebookId;

	public PlaceHolderAdapter(Activity activity, ArrayList<PlaceHolder> data, ListView mListView) {
		super();
		this.activity = activity;
		this.data = data;
		this.mListView = mListView;
		// The application context must be a ThreesixtyusApp, which supplies the Facebook id and
		// the favRefresh flag.
		opa = (ThreesixtyusApp) activity.getApplicationContext();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One Animation object, loaded once and shared by every bounce effect in every row.
		animBounce = AnimationUtils.loadAnimation(activity, R.anim.bounce);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null)
			vi = inflater.inflate(R.layout.list_place_holder, null);

		final PlaceHolder placeHolder = data.get(pos);

		final ImageView placePic = (ImageView) vi.findViewById(R.id.place_holder_image);
		TextView placeName = (TextView) vi.findViewById(R.id.tv_place_name);
		TextView placeAddress = (TextView) vi.findViewById(R.id.tv_place_address);

		txtSponsor = (TextView) vi.findViewById(R.id.txtSponsor);
		txtOpenClose = (TextView) vi.findViewById(R.id.txtOpenClose);

		txtRating = (TextView) vi.findViewById(R.id.txtRating);
		txtHeadsRate = (TextView) vi.findViewById(R.id.txtHeadsRate);
		txtLike = (TextView) vi.findViewById(R.id.txtLike);
		txtDislike = (TextView) vi.findViewById(R.id.txtDislike);
		txtFav = (TextView) vi.findViewById(R.id.txtFav);
		ivLike = (ImageView) vi.findViewById(R.id.ivLike);
		ivDislike = (ImageView) vi.findViewById(R.id.ivDislike);
		ivFav = (ImageView) vi.findViewById(R.id.ivFav);

		rlLike = (RelativeLayout) vi.findViewById(R.id.rlLike);
		rlDislike = (RelativeLayout) vi.findViewById(R.id.rlDislike);
		rlFav = (RelativeLayout) vi.findViewById(R.id.rlFav);
		ratingBar = (RatingBar) vi.findViewById(R.id.ratingbar);

		rlPromo = (RelativeLayout) vi.findViewById(R.id.rl_promo);
		txtPromo = (TextView) vi.findViewById(R.id.tv_place_promo);
		txtPromoTitle = (TextView) vi.findViewById(R.id.tv_place_promo_title);
		txtShowEntitle = (TextView) vi.findViewById(R.id.tv_place_promo_show);

		// A new listener is set on each bind, so a recycled row never keeps the one set for an
		// earlier place.
		rlLike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position is read from the list at click time rather than captured from pos.
				// INVALID_POSITION, returned when the view is no longer in the list, makes the tap
				// do nothing.
				int position = mListView.getPositionForView(v);
				if (position != ListView.INVALID_POSITION) {
					Session session = Session.getActiveSession();
					if (session.isOpened()) {
						PlaceHolder mPh = data.get(position);
						String votedCount = mPh.getVotedCount();

						// One-shot flag: the next getView bounces the like views and then clears
						// it.
						mPh.setAnimationLike(true);

						// not rated yet: count a new vote of 5
						if (mPh.getLikeStatus().equals("-1")) {
							// Adds one vote: 3 votes averaging 4.0 become 4 votes and (4.0*3+5)/4
							// = 4.25. votedCount must parse as an integer, or parseInt throws.
							String newCount = String.valueOf(Integer.parseInt(votedCount) + 1);
							mPh.setVotedCount(newCount);
							Double avgRating = mPh.getAverageRating();
							avgRating = (avgRating * Integer.parseInt(votedCount) + 5) / Integer.parseInt(newCount);

							DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
							// Rounds to two decimals, e.g. 10/3 becomes "3.33" and then 3.33, written
							// with a decimal point in any locale, as parseDouble reads it.
							avgRating = Double.parseDouble(df.format(avgRating));
							mPh.setAverageRating(avgRating);
						}

						// previously disliked (0): turn that vote into a 5
						if (mPh.getLikeStatus().equals("0")) {
							Double avgRating = mPh.getAverageRating();
							// The count stays the same and the old 0 becomes a 5: 4 votes at 3.0
							// give (3.0*4+5)/4 = 4.25.
							avgRating = (avgRating * Integer.parseInt(votedCount) + 5) / Integer.parseInt(votedCount);

							DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
							avgRating = Double.parseDouble(df.format(avgRating));
							mPh.setAverageRating(avgRating);
						}
						// The status is set only after both checks above have read the old one.
						// Tapping Like when it is already "5" changes neither the count nor the
						// average.
						data.get(position).setLikeStatus("5");
						mListView.invalidateViews();
						// A like sends "1" to the task, while a dislike sends "-1".
						triggerLikeTask("1", position);
						
					} else {
						AlertDialog alert = AndroidUtils.showConfirmLogin(activity, "rate this place.");
						alert.show();
					}
				}
			}
		});

		rlDislike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = mListView.getPositionForView(v);
				if (position != ListView.INVALID_POSITION) {
					Session session = Session.getActiveSession();
					if (session.isOpened()) {
						PlaceHolder mPh = data.get(position);
						String votedCount = mPh.getVotedCount();

						mPh.setAnimationDislike(true);

						// not rated yet: count a new vote of 0
						if (mPh.getLikeStatus().equals("-1")) {
							String newCount = String.valueOf(Integer.parseInt(votedCount) + 1);
							mPh.setVotedCount(newCount);
							Double avgRating = mPh.getAverageRating();
							// Adds a vote of 0: 3 votes at 4.0 give (4.0*3)/4 = 3.0, parsed back
							// from "3.00".
							avgRating = (avgRating * Integer.parseInt(votedCount)) / Integer.parseInt(newCount);

							DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
							avgRating = Double.parseDouble(df.format(avgRating));
							mPh.setAverageRating(avgRating);
						}

						// previously liked (5): turn that vote into a 0
						if (mPh.getLikeStatus().equals("5")) {
							Double avgRating = mPh.getAverageRating();
							// Takes the old 5 out and counts a 0 in its place: 4 votes at 4.25
							// give (4.25*4-5)/4 = 3.0.
							avgRating = (avgRating * Integer.parseInt(votedCount) - 5) / Integer.parseInt(votedCount);

							DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
							avgRating = Double.parseDouble(df.format(avgRating));
							mPh.setAverageRating(avgRating);
						}
						data.get(position).setLikeStatus("0");
						mListView.invalidateViews();
						triggerLikeTask("-1", position);
					} else {
						AlertDialog alert = AndroidUtils.showConfirmLogin(activity, "rate this place.");
						alert.show();
					}
				}
			}
		});

		rlFav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = mListView.getPositionForView(v);
				if (position != ListView.INVALID_POSITION) {
					Session session = Session.getActiveSession();
					if (session.isOpened()) {
						PlaceHolder mPh = data.get(position);

						// Toggle: "Y" becomes "N" and sends "0" to the task, while any other value
						// becomes "Y" and sends "1".
						if (data.get(position).getFavStatus().equals("Y")) {
							data.get(position).setFavStatus("N");

							triggerFavTask(position, "0");
						} else {
							data.get(position).setFavStatus("Y");

							triggerFavTask(position, "1");
						}
						// Sets the favRefresh flag on the shared application object.
						opa.setFavRefresh(true);
						mPh.setAnimationFav(true);

						mListView.invalidateViews();
					} else {
						AlertDialog alert = AndroidUtils.showConfirmLogin(activity, "add this place as favourite.");
						alert.show();
					}
				}
			}
		});

		final ProgressBar pb = (ProgressBar) vi.findViewById(R.id.progress);

		// Must come after ratingBar and txtRating are looked up above for this row.
		displayRating(placeHolder.getAverageRating());

		placeName.setText(placeHolder.getPlaceName());

		placeAddress.setText(placeHolder.getPlaceAddress());

		txtHeadsRate.setText(placeHolder.getVotedCount());

		if (placeHolder.getPromoTitle() != null && !placeHolder.getPromoTitle().equals("")) {
			txtPromoTitle.setText(placeHolder.getPromoTitle());
			rlPromo.setVisibility(View.VISIBLE);
		} else {
			rlPromo.setVisibility(View.GONE);
		}

		// Any value other than "Y" is shown as closed.
		if (placeHolder.getOpenNow().equals("Y")) {
			txtOpenClose.setText("Open now!");
		} else {
			txtOpenClose.setText("Close now");
		}

		if (placeHolder.getShowEntitle().equals("1")) {
			txtShowEntitle.setVisibility(View.VISIBLE);
		} else {
			txtShowEntitle.setVisibility(View.GONE);
		}

		// "5" highlights like and "0" highlights dislike. Any other value, such as "-1", resets
		// both to neutral text, colour and icons.
		if (placeHolder.getLikeStatus().equals("5")) {

			if (placeHolder.isAnimationLike()) {
				// The bounce runs only when a click has set the flag, and clearing the flag keeps
				// a later redraw or scroll from replaying it.
				txtLike.startAnimation(animBounce);
				ivLike.startAnimation(animBounce);
				placeHolder.setAnimationLike(false);
			}
			txtLike.setTextColor(Color.parseColor("#AAD315"));
			txtLike.setShadowLayer(1, 1, 1, Color.BLACK);
			ivLike.setBackgroundResource(R.drawable.like_green);

			txtDislike.setTextColor(Color.BLACK);
			txtDislike.setShadowLayer(0, 0, 0, 0);
			ivDislike.setBackgroundResource(R.drawable.dislike);
		} else if (placeHolder.getLikeStatus().equals("0")) {

			if (placeHolder.isAnimationDislike()) {
				txtDislike.startAnimation(animBounce);
				ivDislike.startAnimation(animBounce);
				placeHolder.setAnimationDislike(false);
			}
			txtDislike.setTextColor(Color.parseColor("#AAD315"));
			txtDislike.setShadowLayer(1, 1, 1, Color.BLACK);
			ivDislike.setBackgroundResource(R.drawable.dislike_green);

			txtLike.setTextColor(Color.BLACK);
			txtLike.setShadowLayer(0, 0, 0, 0);
			ivLike.setBackgroundResource(R.drawable.like);
		} else {
			txtLike.setText("Like");
			txtLike.setTextColor(Color.BLACK);
			txtLike.setShadowLayer(0, 0, 0, 0);

			txtDislike.setText("Dislike");
			txtDislike.setTextColor(Color.BLACK);
			txtDislike.setShadowLayer(0, 0, 0, 0);

			ivLike.setBackgroundResource(R.drawable.like);
			ivDislike.setBackgroundResource(R.drawable.dislike);
		}

		if (placeHolder.getFavStatus().trim().equals("Y")) {
			if (placeHolder.isAnimationFav()) {
				txtFav.startAnimation(animBounce);
				ivFav.startAnimation(animBounce);
				placeHolder.setAnimationFav(false);
			}
			txtFav.setTextColor(Color.parseColor("#AAD315"));
			txtFav.setShadowLayer(1, 1, 1, Color.BLACK);
			ivFav.setBackgroundResource(R.drawable.pin_green);
		} else {
			// Unfavouriting also bounces, since the click sets the flag either way.
			if (placeHolder.isAnimationFav()) {
				txtFav.startAnimation(animBounce);
				ivFav.startAnimation(animBounce);
				placeHolder.setAnimationFav(false);
			}
			txtFav.setTextColor(Color.BLACK);
			txtFav.setShadowLayer(0, 0, 0, 0);
			ivFav.setBackgroundResource(R.drawable.pin);
		}

		// The spinner shows and the picture stays hidden until the load listener swaps them.
		pb.setVisibility(View.VISIBLE);
		placePic.setVisibility(View.INVISIBLE);

		String imgUrl = placeHolder.getImgurl();
		ImageLoader imageLoader = ImageLoader.getInstance();

		// The tag marks the place the row shows, so a picture that comes after the row was bound
		// to another place is dropped.
		placePic.setTag(placeHolder);
		// loadImage fetches the bitmap without binding it to placePic. The listener therefore sets
		// the bitmap itself, and the tag check decides whether it still belongs to this row.
		imageLoader.loadImage(imgUrl, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (placePic.getTag() != placeHolder)
					return;
				pb.setVisibility(View.INVISIBLE);
				placePic.setVisibility(View.VISIBLE);
				placePic.setImageBitmap(loadedImage);
			}
		});

		if (placeHolder.isSponsored()) {
			txtSponsor.setVisibility(View.VISIBLE);
		} else {
			txtSponsor.setVisibility(View.GONE);
		}

		return vi;
	}

	/**
	 * Checks the session again, so a direct call without login shows the prompt instead. LikeTask
	 * gets six positional arguments: null, token, status, Facebook id, place id, null.
	 */
	public void triggerLikeTask(String status, int pos) {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			String token = session.getAccessToken();
			String facebookId = opa.getFacebookId();
			String placeId = data.get(pos).getPlaceID();
			LikeTask lt = new LikeTask(activity.getApplicationContext());
			lt.execute(null, token, status, facebookId, placeId, null);
		} else {
			AlertDialog alert = AndroidUtils.showConfirmLogin(activity, "rate this place");
			alert.show();
		}

	}

	/**
	 * FavouriteTask gets the token, Facebook id, place id, and "1" to add or "0" to remove, in
	 * that order.
	 */
	public void triggerFavTask(int pos, String insertOrRemove) {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			String token = session.getAccessToken();
			String facebookId = opa.getFacebookId();
			String placeId = data.get(pos).getPlaceID();

			FavouriteTask ft = new FavouriteTask(activity.getApplicationContext());
			ft.execute(token, facebookId, placeId, insertOrRemove);
		} else {
			AlertDialog alert = AndroidUtils.showConfirmLogin(activity, "add this place as favourite.");
			alert.show();
		}

	}

	public void displayRating(Double rating) {
		// "#.#" keeps at most one decimal, with the default locale's separator and half-even
		// rounding. So 4.25 shows "4.2" and 3.0 shows "3", while the bar gets the full value.
		DecimalFormat df = new DecimalFormat("#.#");
		String formattedRating = df.format(rating);

		ratingBar.setRating(rating.floatValue());
		txtRating.setText(formattedRating);
	}
}
