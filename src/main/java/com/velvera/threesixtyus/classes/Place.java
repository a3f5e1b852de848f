/*
 * Most values are kept as the strings received, the coordinates and the vote count included;
 * averageRating alone is numeric. The lists grow only through the setItem methods, which append.
 * The getters return the live lists, so whoever takes one shares it with this place.
 */
package com.velvera.threesixtyus.classes;

import java.util.ArrayList;

/**
 * Data holder for one place's details as PlaceDetailsTask and PhotoTask fill it. The business hours,
 * photos and tips lists start empty; the other fields stay null until set.
 */
public class Place {
	private String id;
	private String name;
	private String address;
	/**
	 * Boxed Double: null until set, and unboxing it then throws NullPointerException.
	 */
	private Double averageRating;
	/**
	 * Kept as text; a caller must parse it before using it as a coordinate, and parsing null or
	 * blank text throws.
	 */
	private String latitude;
	private String longitude;
	private String categoryList;
	private String phone;
	private String phoneOffice;
	private String openNow;
	private String penangLangUrl;
	private String votedCount;
	private String cuisine;
	private String dining;
	private String features;
	private String likeStatus;
	private String favStatus;
	private String promoTitle;
	private String promoDesc;
	private String promoShow;
	private String promoTerms;
	/**
	 * The lists keep insertion order; nothing here sorts them or removes duplicates.
	 */
	private ArrayList<BizHour> bizHour = new ArrayList<BizHour>();
	private ArrayList<Photo> photo = new ArrayList<Photo>();
	/**
	 * Tips for this place; ThreesixtyusApp keeps its own separate alPlaceTips list.
	 */
	private ArrayList<Tip> alTip = new ArrayList<Tip>();
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public Double getAverageRating() {
		return averageRating;
	}
	public void setAverageRating(Double averageRating) {
		this.averageRating = averageRating;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getCategoryList() {
		return categoryList;
	}
	public void setCategoryList(String categoryList) {
		this.categoryList = categoryList;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPhoneOffice() {
		return phoneOffice;
	}
	public void setPhoneOffice(String phoneOffice) {
		this.phoneOffice = phoneOffice;
	}
	public String getOpenNow() {
		return openNow;
	}
	public void setOpenNow(String openNow) {
		this.openNow = openNow;
	}
	public String getPenangLangUrl() {
		return penangLangUrl;
	}
	public void setPenangLangUrl(String penangLangUrl) {
		this.penangLangUrl = penangLangUrl;
	}
	public String getVotedCount() {
		return votedCount;
	}
	public void setVotedCount(String votedCount) {
		this.votedCount = votedCount;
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
	public String getPromoShow() {
		return promoShow;
	}
	public void setPromoShow(String promoShow) {
		this.promoShow = promoShow;
	}
	public String getPromoTerms() {
		return promoTerms;
	}
	public void setPromoTerms(String promoTerms) {
		this.promoTerms = promoTerms;
	}
	public ArrayList<BizHour> getBizHour() {
		return bizHour;
	}
	/**
	 * Appends rather than replaces, so filling the same place twice lists every period twice.
	 */
	public void setItemBizHour(BizHour item) {
		bizHour.add(item);
	}
	/**
	 * Returns the live list; ThreesixtyusApp.setAlPlacePhotos keeps this very list when
	 * PlacePhotosFragment stores it.
	 */
	public ArrayList<Photo> getPhoto() {
		return photo;
	}
	public void setItemPhoto(Photo item) {
		photo.add(item);
	}
	public ArrayList<Tip> getAlTip() {
		return alTip;
	}
	public void setItemTip(Tip item) {
		alTip.add(item);
	}
	/**
	 * Puts a newly posted tip in front of the ones already loaded.
	 */
	public void setFirstItemTip(Tip item) {
		// Inserting at index 0 shifts the others back: tips [A, B] become [N, A, B].
		alTip.add(0, item);
	}
}
