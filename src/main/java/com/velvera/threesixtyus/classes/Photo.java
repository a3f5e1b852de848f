/*
 * Holds one photo's image URL and a primaryPic string, each read and set through a plain getter
 * and setter.
 */
package com.velvera.threesixtyus.classes;

public class Photo {
	private String imgUrl;
	private String primaryPic;

	public String getPrimaryPic() {
		return primaryPic;
	}

	public void setPrimaryPic(String primaryPic) {
		this.primaryPic = primaryPic;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
