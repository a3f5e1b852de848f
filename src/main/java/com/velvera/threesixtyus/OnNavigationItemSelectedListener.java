/*
 * Callback for a navigation selection by position and id, returning a boolean.
 */
package com.velvera.threesixtyus;

public interface OnNavigationItemSelectedListener {
	boolean onNavigationItemSelected(int itemPosition, long itemId);
}
