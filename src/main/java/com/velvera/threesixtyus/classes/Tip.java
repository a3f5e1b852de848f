/*
 * Plain strings, set one at a time with no checks, plus a boxed newAdded flag.
 */
package com.velvera.threesixtyus.classes;

/**
 * Data holder for one tip (comment) on a place. newAdded marks a tip posted on this device whose
 * upload has not finished yet.
 */
public class Tip {
	private String content;
	private String created;
	private String placeId;
	private String userName;
	private String facebookId;
	/**
	 * Boxed Boolean, null until set; unboxing null throws NullPointerException, so a tip built
	 * without setNewAdded must not be read as a plain boolean.
	 */
	private Boolean newAdded;
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setCreated(String created) {
		this.created = created;
	}
	public String getPlaceId() {
		return placeId;
	}
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public Boolean getNewAdded() {
		return newAdded;
	}
	public void setNewAdded(Boolean newAdded) {
		this.newAdded = newAdded;
	}
}
