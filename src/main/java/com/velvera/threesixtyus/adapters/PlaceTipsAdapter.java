package com.velvera.threesixtyus.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvera.threesixtyus.R;
import com.velvera.threesixtyus.classes.Tip;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Backs the tips list: each row shows the author's name in bold before the tip text, the author's
 * profile picture and a progress bar for newly added tips.
 */
public class PlaceTipsAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Tip> data;
	private static LayoutInflater inflater = null;

	public PlaceTipsAdapter(Activity a, ArrayList<Tip> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null)
			vi = inflater.inflate(R.layout.list_place_holder_tips, null);

		ImageView userPhoto = (ImageView) vi.findViewById(R.id.ivUserPhoto);
		TextView txtTips = (TextView) vi.findViewById(R.id.txtTips);
		ProgressBar pb = (ProgressBar) vi.findViewById(R.id.pbTip);

		Tip tip = data.get(position);

		String userName = tip.getUserName();
		// userName must not be null, since its length sets the bold span. E.g. name "abc" and
		// content "ok" give "abc: ok", with indices 0 to 3 bold.
		SpannableStringBuilder sb = new SpannableStringBuilder(userName
				+ ": " + tip.getContent());
		// Span to make text bold
		final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
		// make the user name bold
		sb.setSpan(bss, 0, userName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		txtTips.setText(sb);

		// loading user Photo
		String imgUrl = "http://graph.facebook.com/" + tip.getFacebookId()
				+ "/picture?type=small";
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.displayImage(imgUrl, userPhoto);

		// getNewAdded is a Boolean, so the null check keeps it from being unboxed when unset. The
		// bar is hidden first, so a recycled row of a new tip shows it only for another new one.
		pb.setVisibility(View.GONE);
		if (tip.getNewAdded() != null)
			if (tip.getNewAdded() == true) {
				pb.setVisibility(View.VISIBLE);
			}

		return vi;
	}
}
