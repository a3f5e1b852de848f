/*
 * Holds what the place lists show about one place: name, address, image, rating, distance, like
 * and favourite status, flags for animations and sponsorship, category texts and promotion
 * details. It is a plain mutable record. The adapters read the name, image URL, distance, category
 * texts and sponsored flag to fill each row. Fields are either set one by one through setters
 * after the no-argument constructor, or four at a time through the package-level constructor.
 */
package com.velvera.threesixtyus.classes;

import android.graphics.Bitmap;

public class PlaceHolder {

	private String placeName; 
	/**
	 * This field is public as well as exposed through its getter and setter, so it can be changed
	 * from anywhere without calling setAverageRating.
	 */
	public Double averageRating;
	private String placeAddress;
	private String imgurl;
	private String openNow;
	private String votedCount;
	private String tips;
	/**
	 * Only stored and returned here; this class neither loads nor decodes the bitmap.
	 */
	private Bitmap thumb;
	
	String placeID;
	String likeStatus;
	String favStatus;
	/**
	 * Primitive booleans default to false, so all four flags are false on a new place until they
	 * are set.
	 */
	boolean sponsored,
			animationLike, 
			animationDislike,
			animationFav;
	
	// Values of Placeholder category info
	String cuisine;
	String dining;
	String features;
	/**
	 * Boxed, so it stays null until setDistance is called, and the nearby adapter then shows an
	 * empty distance text.
	 */
	Double distance;
	
	//Promotions info of the place
	String promoTitle;
	String promoDesc;
	String showEntitle;
	String termsConditions ;
	
	/**
	 * Package-private, so only classes in this package can call it. It fills the image URL, name,
	 * address and tips through their setters and leaves every other field at its default.
	 */
	PlaceHolder(String _imgurl, String _placeName, String _placeAddress, String _tips) {
		setImgurl(_imgurl);
		setPlaceName(_placeName);
		setPlaceAddress(_placeAddress);
		setTips(_tips);
	}
	
	public PlaceHolder() {
	}
	
	/**
	 * An alias of setImgurl that differs only in the case of Url; both write the same imgurl
	 * field.
	 */
	public void setImgUrl(String _imgurl) {
		this.setImgurl(_imgurl);
	}
	
	public void setPlaceName(String _placeName) {
		this.placeName = _placeName;
	}
	
	public void setPlaceAddress(String _placeAddress) {
		this.placeAddress = _placeAddress;
	}
	
	public void setTips(String _tips) {
		this.tips = _tips;
	}

	public String getPlaceID() {
		return placeID;
	}

	public void setPlaceID(String placeID) {
		this.placeID = placeID;
	}

	public Double getAverageRating() {
		return averageRating;
	}

	public void setAverageRating(Double averageRating) {
		this.averageRating = averageRating;
	}
	
	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public String getPlaceName() {
		return placeName;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getPlaceAddress() {
		return placeAddress;
	}

	public String getTips() {
		return tips;
	}

	public Bitmap getThumb() {
		return thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	public String getVotedCount() {
		return votedCount;
	}

	public void setVotedCount(String votedCount) {
		this.votedCount = votedCount;
	}

	public String getOpenNow() {
		return openNow;
	}

	public void setOpenNow(String openNow) {
		this.openNow = openNow;
	}

	public String getLikeStatus() {
		return likeStatus;
	}

	public void setLikeStatus(String likeStatus) {
		this.likeStatus = likeStatus;
	}

	public String getFavStatus() {
		return favStatus;
	}

	public void setFavStatus(String favStatus) {
		this.favStatus = favStatus;
	}

	public boolean isAnimationLike() {
		return animationLike;
	}

	public void setAnimationLike(boolean animationLike) {
		this.animationLike = animationLike;
	}

	public boolean isAnimationDislike() {
		return animationDislike;
	}

	public void setAnimationDislike(boolean animationDislike) {
		this.animationDislike = animationDislike;
	}

	public boolean isAnimationFav() {
		return animationFav;
	}

	public void setAnimationFav(boolean animationFav) {
		this.animationFav = animationFav;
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

	public String getPromoTitle() {
		return promoTitle;
	}

	public void setPromoTitle(String promoTitle) {
		this.promoTitle = promoTitle;
	}

	public String getPromoDesc() {
		return promoDesc;
	}

	public void setPromoDesc(String promoDesc) {
		this.promoDesc = promoDesc;
	}

	public String getShowEntitle() {
		return showEntitle;
	}

	public void setShowEntitle(String showEntitle) {
		this.showEntitle = showEntitle;
	}

	public String getTermsConditions() {
		return termsConditions;
	}

	public void setTermsConditions(String termsConditions) {
		this.termsConditions = termsConditions;
	}

	/**
	 * The nearby adapter reads this to show or hide the sponsor label and its line.
	 */
	public boolean isSponsored() {
		return sponsored;
	}

	public void setSponsored(boolean sponsored) {
		this.sponsored = sponsored;
	}
	
}
