package com.briralin.presley.songsapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: it sets the screen's content, and uses the platform action bar as the
 * screen's toolbar, with an Up button when a parent screen is reachable.
 */
public abstract class AndromoActivity extends Activity {

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * Subclasses give their choices through the hooks below, and onCreate reads them only after
	 * setContentView has run. getActionBar can return null when the theme has no action bar, and
	 * then both the hide and the Up steps are skipped. Up is shown for detail screens, or when a
	 * parent is reachable and at least one parent class name exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else if (isDetailActivity() || (isParentReachable() && getParentClassNamesArray().length > 0)) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.getColor(this, android.R.attr.colorPrimaryDark));
		}
	}

	/** Hands the screen its toolbar swatch, from the theme, once its own onCreate has run. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A missing attribute gives -1, the default passed to getColor, and onToolbarSwatchReady
		// treats -1 as not found. The TypedArray is recycled only after both colors are read.
		TypedArray swatch = obtainStyledAttributes(new int[] { android.R.attr.colorPrimaryDark, android.R.attr.colorAccent });
		onToolbarSwatchReady(swatch.getColor(0, -1), swatch.getColor(1, -1));
		swatch.recycle();
	}

	/**
	 * Defaults: not a detail screen, toolbar shown, no parent reachable. Subclasses override
	 * these.
	 */
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when the screen colours the status bar from its theme. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called when a colour swatch for the toolbar is ready; -1 for a colour not found. */
	protected void onToolbarSwatchReady(int primary, int accent) {
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Class names of the screens Up leads to. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Called when an ad whose loading was put off may load now. */
	public void onDelayedAdLoad() {
	}

	/** The object to keep across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * The platform hook is forwarded to the overridable method, so subclasses override
	 * onRetainCustomNonConfigurationInstance instead of this one.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Completes a screen's options menu after it inflated its own items.
	 *
	 * @param menuEmpty true when the screen has no items to show, which hides the menu
	 * @return whether the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuEmpty) {
		return !menuEmpty;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes this screen rather than starting a parent, so the user returns to whatever
		// screen lies below it in the task.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Tells whether the screen's theme is of a given family, e.g. "material". */
	public static class ParentChecker {

		public boolean isReachable(Context context, String themeType) {
			TypedValue value = new TypedValue();
			// A theme with no actionBarStyle, or one that resolves to no resource, counts as not
			// reachable.
			if (!context.getTheme().resolveAttribute(android.R.attr.actionBarStyle, value, true) || value.resourceId == 0) {
				return false;
			}
			String style = context.getResources().getResourceEntryName(value.resourceId);
			// Case is ignored on both sides. For example, a style entry whose name contains
			// "Material" matches themeType "material".
			return style.toLowerCase().contains(themeType.toLowerCase());
		}
	}
}
