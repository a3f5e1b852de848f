/*
 * Callback for a list selection, given its view, position and highlight string.
 */
package com.velvera.threesixtyus;

import android.view.View;

public interface OnListSelectedListener {
	void onItemSelected(View v, int position, String highlight);
}
