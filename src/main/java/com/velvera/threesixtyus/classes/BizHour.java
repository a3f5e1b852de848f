/*
 * Stores each value as given, with no parsing or checks, so readers compare times and codes as
 * strings.
 */
package com.velvera.threesixtyus.classes;

/**
 * Data holder for one business-hours period: the day code ("0" Sunday to "6" Saturday, a longer code
 * for a second period that day), the opening and closing times and the open-all-day flag "Y".
 */
public class BizHour {
	/**
	 * Held as text, so sorting by day compares strings, not numbers.
	 */
	private String day;
	private String openTime;
	private String closeTime;
	private String open24;
	
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getOpenTime() {
		return openTime;
	}
	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}
	public String getCloseTime() {
		return closeTime;
	}
	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}
	public String getOpen24() {
		return open24;
	}
	public void setOpen24(String open24) {
		this.open24 = open24;
	}
}
