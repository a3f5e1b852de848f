/*
 * Binds a list of Favourite entries into list rows, reusing a recycled row when the list hands one
 * in. Each getView call looks up the entry at the position and writes its name. It shows cuisine,
 * dining and features only when they hold text, and passes the picture URL to the shared
 * ImageLoader. The adapter keeps the caller's list itself, so clear and addAll change that list
 * too.
 */
package com.velvera.threesixtyus.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.classes.Favourite;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FavouriteAdapter extends BaseAdapter {

	/**
	 * Static, so every instance shares one inflater and each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;
	private Activity activity;
	private ArrayList<Favourite> data;

	private ImageView ivImage;

	public FavouriteAdapter(Activity activity, ArrayList<Favourite> data) {
		super();
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Neither clear nor addAll calls notifyDataSetChanged, so the caller does that after changing
	 * the data for the list to redraw.
	 */
	public void clear() {
		data.clear();
	}

	public void addAll(ArrayList<Favourite> fav) {
		data.addAll(fav);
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
	public View getView(int pos, View view, ViewGroup parent) {

		// A recycled row still holds the previous place's texts and visibility. That is why every
		// branch below sets visibility, not only the ones where a value is present.
		View vi = view;
		if (view == null)
			vi = inflater.inflate(R.layout.list_place_holder_nearby, null);

		ImageView placePic = (ImageView) vi.findViewById(R.id.list_place_holder_image);
		TextView placeName = (TextView) vi.findViewById(R.id.txtListPlaceName);
		TextView cuisine = (TextView) vi.findViewById(R.id.txtCuisine);
		TextView dining = (TextView) vi.findViewById(R.id.txtDining);
		TextView features = (TextView) vi.findViewById(R.id.txtFeatures);
		TextView sponsor = (TextView) vi.findViewById(R.id.txtSponsor);
		View lineSponsor = vi.findViewById(R.id.LineSponsor);

		Favourite fav = data.get(pos);
		placeName.setText(fav.getPlaceName());
		// A null or empty cuisine, dining or features hides its view.
		if (fav.getCuisine() != null) {
			if (fav.getCuisine().equals("")) {
				cuisine.setVisibility(View.GONE);
			} else {
				cuisine.setVisibility(View.VISIBLE);
				cuisine.setText(fav.getCuisine());
			}
		} else {
			cuisine.setVisibility(View.GONE);
		}
		if (fav.getDining() != null) {
			if (fav.getDining().equals("")) {
				dining.setVisibility(View.GONE);
			} else {
				dining.setVisibility(View.VISIBLE);
				// Dining and features get a "| " prefix, so a dining value "Casual" is shown as "|
				// Casual".
				dining.setText("| " + fav.getDining());
			}
		} else {
			dining.setVisibility(View.GONE);
		}
		if (fav.getFeatures() != null) {
			if (fav.getFeatures().equals("")) {
				features.setVisibility(View.GONE);
			} else {
				features.setVisibility(View.VISIBLE);
				features.setText("| " + fav.getFeatures());
			}
		} else {
			features.setVisibility(View.GONE);
		}

		if (fav.getImgurl() != null) {
			String imgUrl = fav.getImgurl();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(imgUrl, placePic);
		} else {
			// cancels the row's pending load and clears the picture
			ImageLoader.getInstance().displayImage(null, placePic);
		}

		// The sponsor label and its line are hidden in every row of this list, whatever the entry
		// holds.
		sponsor.setVisibility(View.GONE);
		lineSponsor.setVisibility(View.GONE);
		return vi;
	}
}
