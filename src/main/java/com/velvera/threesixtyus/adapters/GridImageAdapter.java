/*
 * Shows a grid of photos, one ImageView per Photo, whose picture is fetched by URL through the
 * shared ImageLoader. getView reuses a recycled ImageView when given one and otherwise inflates a
 * new one.
 */
package com.velvera.threesixtyus.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.classes.Photo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class GridImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Photo> alPhotos;

	public GridImageAdapter(Context c, ArrayList<Photo> photos) {
		super();
		mContext = c;
		alPhotos = photos;
	}

	public int getCount() {
		return alPhotos.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;

		if (convertView == null) {
			// if it's not recycled, inflate a new one
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false applies the grid's layout params without attaching the
			// view, since the grid attaches it itself. The cast below needs the layout's root to
			// be an ImageView.
			View view = inflater.inflate(
					R.layout.item_grid_image, parent, false);
			imageView = (ImageView) view;

		} else {
			imageView = (ImageView) convertView;
		}

		
		String imgUrl = alPhotos.get(position).getImgUrl();
		Log.d("GRID IMAGE", imgUrl);
		ImageLoader imageLoader = ImageLoader.getInstance();
		// On a reused cell displayImage replaces the earlier load for that view, so the cell ends
		// up with this position's photo.
		imageLoader.displayImage(imgUrl, imageView);

		return imageView;
	}
}
