/*
 * Binds a list of PlaceHolder records to the rows of the promotions list, filling only the place
 * name and the thumbnail. getView reuses a recycled row when given one, or otherwise inflates the
 * promotion row layout, and then reads the record at that position. Images load through the
 * ImageLoader singleton.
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

public class PlaceHolderPromotionAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<PlaceHolder> data;
	/**
	 * Static, so every instance of this class shares it, and the latest constructor call sets it.
	 */
	private static LayoutInflater inflater = null;
	private ImageView ivImage;

	public PlaceHolderPromotionAdapter(Activity a, ArrayList<PlaceHolder> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Yields the position, boxed, not the PlaceHolder record, the same value getItemId returns.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		final DecimalFormat df = new DecimalFormat("0.00");

		if (convertView == null) {

			vi = inflater.inflate(R.layout.list_place_holder_promotion, null);

		}

		ImageView placePic = (ImageView) vi
				.findViewById(R.id.list_place_holder_image); // thumb image
		TextView placeName = (TextView) vi
				.findViewById(R.id.txtListPlaceName); // place name

		PlaceHolder placeHolder = data.get(position);

		// Setting all values in listview
		placeName.setText(placeHolder.getPlaceName());

		// With a null image URL no load starts: displayImage(null) cancels the row's pending load
		// and clears the thumbnail.
		if (placeHolder.getImgurl() != null) {
			String imgUrl = placeHolder.getImgurl();

			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(imgUrl, placePic);
		} else {
			ImageLoader.getInstance().displayImage(null, placePic);
		}

		return vi;
	}

	
}
