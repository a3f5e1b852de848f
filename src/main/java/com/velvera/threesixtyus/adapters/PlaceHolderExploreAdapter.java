/*
 * Binds PlaceHolder places into explore list rows that show each place's name and picture, reusing
 * a recycled row when the list hands one in. The picture is fetched by URL through the shared
 * ImageLoader. The adapter keeps a reference to the caller's list rather than a copy.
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
import com.velvera.threesixtyus.classes.PlaceHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PlaceHolderExploreAdapter extends BaseAdapter {

	/**
	 * Static, so all instances share one inflater and the latest constructor sets it.
	 */
	private static LayoutInflater inflater = null;
	private Activity activity;
	private ArrayList<PlaceHolder> data;

	private ImageView ivImage;

	public PlaceHolderExploreAdapter(Activity activity, ArrayList<PlaceHolder> data) {
		super();
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		View vi = view;
		final DecimalFormat df = new DecimalFormat("0.00");

		if (view == null)
			vi = inflater.inflate(R.layout.list_place_holder_explore, null);

		final ImageView placePic = (ImageView) vi.findViewById(R.id.list_place_holder_image);
		TextView placeName = (TextView) vi.findViewById(R.id.txtListPlaceName);
		TextView cuisine = (TextView) vi.findViewById(R.id.txtCuisine);
		TextView dining = (TextView) vi.findViewById(R.id.txtDining);
		TextView features = (TextView) vi.findViewById(R.id.txtFeatures);

		PlaceHolder placeHolder = data.get(pos);
		placeName.setText(placeHolder.getPlaceName());

		// With a null URL no load starts: displayImage(null) cancels the row's pending load and
		// clears the image.
		if (placeHolder.getImgurl() != null) {
			String imgUrl = placeHolder.getImgurl();
			ImageLoader imageLoader = ImageLoader.getInstance();
			// displayImage ties the load to placePic. When a recycled row is rebound, the earlier
			// load for that view is replaced, so a late picture doesn't land in the wrong row.
			imageLoader.displayImage(imgUrl, placePic);
		} else {
			ImageLoader.getInstance().displayImage(null, placePic);
		}

		return vi;
	}
}
