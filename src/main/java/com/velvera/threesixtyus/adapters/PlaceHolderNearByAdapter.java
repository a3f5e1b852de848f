/*
 * Binds a list of PlaceHolder records to the rows of the nearby-places list, one record per row.
 * The constructor keeps the caller's list and gets a layout inflater. The hosting list view then
 * calls getCount and, for each visible row, getView. getView reuses a recycled row when one is
 * passed, looks up its child views and fills them from the record at that position. Each optional
 * field switches its view between shown and gone on every call, so a recycled row never keeps the
 * previous record's state. Thumbnails load through the shared ImageLoader singleton.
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

public class PlaceHolderNearByAdapter extends BaseAdapter{
    
    private Activity activity;
    private ArrayList<PlaceHolder> data;
    /**
     * Static, so one inflater is shared by every instance of this adapter, and each constructor
     * call replaces it with one from its own activity.
     */
    private static LayoutInflater inflater=null;
    private ImageView ivImage;
 
    /**
     * Stores a reference to the given list, not a copy, so later changes to that list show once
     * the rows are redrawn.
     */
    public PlaceHolderNearByAdapter(Activity a, ArrayList<PlaceHolder> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
    }
    
    public int getCount() {
        return data.size();
    }
 
    /**
     * Returns the position itself, boxed as an Integer, not the PlaceHolder; a caller that needs
     * the record must index the list it passed in.
     */
    public Object getItem(int position) {
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // Formats with exactly two decimals: 3.14159 becomes 3.14 and 12 becomes 12.00. A new
        // formatter is made on each getView call.
        final DecimalFormat df = new DecimalFormat("0.00");
        
        // A null convertView means there is no row to recycle, so the row layout is inflated;
        // otherwise the passed view is refilled.
        if (convertView == null) {

            vi = inflater.inflate(R.layout.list_place_holder_nearby, null);

        }

        ImageView placePic = (ImageView) vi.findViewById(R.id.list_place_holder_image); // thumb image
        TextView placeName = (TextView)vi.findViewById(R.id.txtListPlaceName); // place name
        TextView distance = (TextView)vi.findViewById(R.id.txtDistance); // place distance
        TextView cuisine = (TextView)vi.findViewById(R.id.txtCuisine); // place cuisine
        TextView dining = (TextView)vi.findViewById(R.id.txtDining); // place dining
        TextView features = (TextView)vi.findViewById(R.id.txtFeatures); // place features
        
        TextView sponsor = (TextView)vi.findViewById(R.id.txtSponsor); // place is sponsored
        View lineSponsor = vi.findViewById(R.id.LineSponsor); 
        
        PlaceHolder placeHolder = data.get(position);
        
        // Setting all values in listview
        placeName.setText(placeHolder.getPlaceName());
       
        // This is a boxed Double, so a place with no distance set arrives as null rather than 0.
        Double dDistance = placeHolder.getDistance();
        
        // Each category field hides its TextView when empty or null and shows it when set.
        if(placeHolder.getCuisine()!=null){
	        if(placeHolder.getCuisine().equals("")){
	        	cuisine.setVisibility(View.GONE);
	        }else{
	        	cuisine.setVisibility(View.VISIBLE);
	        	cuisine.setText(placeHolder.getCuisine());
	        }
        }else{
        	cuisine.setVisibility(View.GONE);
        }
        
        // Dining and features are prefixed with a bar to set them apart from the field before
        // them: cuisine Thai and dining Casual read as Thai, then | Casual.
        if(placeHolder.getDining()!=null){
	        if(placeHolder.getDining().equals("")){
	        	dining.setVisibility(View.GONE);
	        }else{
	        	dining.setVisibility(View.VISIBLE);
	        	dining.setText("| "+placeHolder.getDining());
	        }
        }else{
        	dining.setVisibility(View.GONE);
        }
        
        if(placeHolder.getFeatures()!=null){
	        if(placeHolder.getFeatures().equals("")){
	        	features.setVisibility(View.GONE);
	        }else{
	        	features.setVisibility(View.VISIBLE);
	        	features.setText("| "+placeHolder.getFeatures());
	        	
	        }
        }else{
        	features.setVisibility(View.GONE);
        }
              
        // Distance is shown in kilometres; a null distance empties the text.
        if(dDistance!=null)
        	distance.setText(df.format(dDistance) + " km");
        else
        	distance.setText("");
       
        // A null URL loads nothing: displayImage(null) cancels the row's pending load and clears
        // the thumbnail.
        if (placeHolder.getImgurl() != null) {
            String imgUrl = placeHolder.getImgurl();
         
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(imgUrl, placePic);
        } else {
            ImageLoader.getInstance().displayImage(null, placePic);
        }
        
        // The sponsor label and its divider line are toggled together, so both show only for
        // sponsored places.
        if(placeHolder.isSponsored()==true){
        	sponsor.setVisibility(View.VISIBLE);
        	lineSponsor.setVisibility(View.VISIBLE);
        }else{
        	sponsor.setVisibility(View.GONE);
        	lineSponsor.setVisibility(View.GONE);
        }
 
        return vi;
    }
}
