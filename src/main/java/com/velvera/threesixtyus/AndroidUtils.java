/*
 * Static helpers the screens call, none of them keeping state. One writes a string into the
 * private "MyPref" preferences, one tests for blank text, and one hides the soft keyboard. Two
 * build confirmation dialogs whose positive button opens another screen. The dialogs come back
 * unshown, so the caller decides when to call show().
 */
package com.velvera.threesixtyus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Small helpers the screens share: MyPref writes, blank checks, the keyboard and two prompts.
 */
public class AndroidUtils {

	/**
	 * commit() writes synchronously and returns only after the value is stored, so a screen
	 * started right after this call reads the new value.
	 */
	public static void setSharedPreference(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * True for null or for text that is only blanks.
	 */
	public static boolean checkStringEmpty(String value) {
		// trim() drops leading and trailing blanks first, so "  " has length 0 and counts as
		// empty, while " a " does not.
		return value == null || value.trim().length() == 0;
	}

	public static void hideKeyboard(Activity activity, EditText editText) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The EditText's window token tells the input manager which window's keyboard to close;
		// flags 0 asks for no special hide behavior.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Asks the user to log in to do the given action, e.g. "rate this place."; the positive button
	 * opens LoginActivity.
	 */
	public static AlertDialog showConfirmLogin(final Activity activity, String action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Login required");
		builder.setMessage("Please log in with Facebook to " + action);
		builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(activity, LoginActivity.class));
			}
		});
		// A null listener means Cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/**
	 * Asks the user to turn on location access; the positive button opens the system location
	 * settings.
	 */
	public static AlertDialog showLocationPopUp(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Location access is off");
		builder.setMessage("Turn on location access to find the places around you.");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}
}
