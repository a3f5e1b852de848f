package com.velvera.threesixtyus.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.classes.PlaceHolder;

import java.util.ArrayList;

/**
 * Grid cell of a recommended place: its image and name.
 */
public class RecommendationGridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<PlaceHolder> data;

	public RecommendationGridAdapter(Activity activity, ArrayList<PlaceHolder> data) {
		super();
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int pos) {
		return data.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View vi = view;
		if (view == null)
			vi = inflater.inflate(R.layout.list_place_holder_explore, parent, false);

		ImageView placePic = (ImageView) vi.findViewById(R.id.list_place_holder_image);
		TextView placeName = (TextView) vi.findViewById(R.id.txtListPlaceName);

		PlaceHolder placeHolder = data.get(pos);
		placeName.setText(placeHolder.getPlaceName());
		if (placeHolder.getImgurl() != null) {
			ImageLoader.getInstance().displayImage(placeHolder.getImgurl(), placePic);
		}
		return vi;
	}
}
