/*
 * Holds one favourited place as plain strings: the place id, a created value, a Facebook id, an
 * image URL, the name and the three category texts for cuisine, dining and features. Each field
 * has a matching getter and setter with no checks, so any of them may be null.
 */
package com.velvera.threesixtyus.classes;

public class Favourite {
	/**
	 * These fields have package access, so classes in this package can read or set them directly
	 * without the accessors.
	 */
	String placeId;
	String created;
	String facebookId;
	String imgurl;
	String placeName;
	String cuisine;
	String dining;
	String features;
	
	public String getPlaceId() {
		return placeId;
	}
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
	public String getCreated() {
		return created;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getPlaceName() {
		return placeName;
	}
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}
	public String getCuisine() {
		return cuisine;
	}
	public void setCuisine(String cuisine) {
		this.cuisine = cuisine;
	}
	public String getDining() {
		return dining;
	}
	public void setDining(String dining) {
		this.dining = dining;
	}
	public String getFeatures() {
		return features;
	}
	public void setFeatures(String features) {
		this.features = features;
	}
	
	
	
}
