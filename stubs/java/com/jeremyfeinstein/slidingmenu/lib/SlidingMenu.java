// A small replacement for the sliding-menu library (not served by any registry here), with only
// the members this app calls. It holds the content and a left and a right menu, and shows one of
// them at a time: no sliding animation, no touch gestures.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** Only the left menu can be opened. */
	public static final int LEFT = 0;
	/** Only the right (secondary) menu can be opened. */
	public static final int RIGHT = 1;
	/** Both menus can be opened. */
	public static final int LEFT_RIGHT = 2;

	private View content, menu, secondaryMenu;
	private int mode = LEFT;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		content = view;
		addView(view);
		showContent();
	}

	public void setMenu(View view) {
		menu = view;
		addView(view);
		view.setVisibility(GONE);
	}

	public void setSecondaryMenu(View view) {
		secondaryMenu = view;
		addView(view);
		view.setVisibility(GONE);
	}

	/** Closes a menu that the new mode no longer allows. */
	public void setMode(int mode) {
		this.mode = mode;
		if ((mode == LEFT && isSecondaryMenuShowing()) || (mode == RIGHT && isMenuShowing())) {
			showContent();
		}
	}

	public int getMode() {
		return mode;
	}

	/** The shadow is drawn as the right menu's background. */
	public void setSecondaryShadowDrawable(int resId) {
		// With no right menu yet the shadow is dropped here, whereas the library stores it and
		// draws it beside the content.
		if (secondaryMenu != null) {
			secondaryMenu.setBackgroundResource(resId);
		}
	}

	public void showContent() {
		show(content);
	}

	public void showMenu() {
		if (mode != RIGHT) {
			show(menu);
		}
	}

	public void showSecondaryMenu() {
		if (mode != LEFT) {
			show(secondaryMenu);
		}
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu != null && secondaryMenu.getVisibility() == VISIBLE;
	}

	/** Closes an open menu, or else opens the one on the side the mode allows, the left first. */
	public void toggle() {
		if (isMenuShowing() || isSecondaryMenuShowing()) {
			showContent();
		} else if (mode == RIGHT) {
			showSecondaryMenu();
		} else {
			showMenu();
		}
	}

	private void show(View shown) {
		for (View view : new View[] { content, menu, secondaryMenu }) {
			if (view != null) {
				view.setVisibility(view == shown ? VISIBLE : GONE);
			}
		}
	}
}
