/*
 * Base for the app's screens: onCreate sets the subclass's layout, then shows or hides the theme's
 * framework action bar and offers an up arrow only when getParentActivityIntent finds a parent.
 * onPostCreate then hands the toolbar colours to the subclass. Up navigation resolves to the first
 * class name of getParentClassNamesArray(), in this app's package.
 * onRetainNonConfigurationInstance is sealed, so subclasses retain state through
 * onRetainCustomNonConfigurationInstance. StyleChecker matches a word against the name of the
 * theme an activity or the application runs with.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens. The framework action bar given by the theme is the toolbar; its
 * colours come from the theme's colorPrimary and toolbar_theme attributes.
 */
public abstract class AndromoActivity extends Activity {

	/** Sets the screen's layout; called from onCreate, before it returns. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/** Whether up navigation to the first class of getParentClassNamesArray() is offered. */
	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Called once the toolbar's colours are known. A foreground of -1 means the text colour of
	 * the toolbar_theme style.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before getActionBar(), so the window decor, and with it the theme's
		// action bar, exists by the time it is asked for.
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// Follows getParentActivityIntent(): the arrow shows only when the parent is reachable
			// and the class list is non-empty.
			actionBar.setDisplayHomeAsUpEnabled(getParentActivityIntent() != null);
		}
	}

	/**
	 * The swatch is handed over only after the subclass's onCreate, which builds views (such as
	 * the inflated controls) that onToolbarSwatchReady colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only the theme's primary colour is resolved; -1 tells the subclass to use the
		// toolbar_theme text colour.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Up navigation (Activity.onNavigateUp) goes to the first parent class, when reachable. */
	@Override
	public Intent getParentActivityIntent() {
		String[] parents = getParentClassNamesArray();
		if (!isParentReachable() || parents == null || parents.length == 0) {
			return null;
		}
		// setClassName(Context, String) takes the package from this context, so the parent must be
		// a class of this app.
		return new Intent().setClassName(this, parents[0]);
	}

	/** The subclass has inflated its items with the inflater; the base has no default items to add. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		// addDefaultItems is ignored, and Activity's own implementation returns true, so the menu
		// is always shown.
		return super.onCreateOptionsMenu(menu);
	}

	/** Ads are not part of this build (see AdHelper), so there is nothing to load here. */
	public void onDelayedAdLoad() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Final, so subclasses cannot bypass the custom hook; the default hook returns null, and
	 * nothing is retained.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public static class StyleChecker {

		/** True when the name of the theme the context runs with contains the word, in any case. */
		public boolean isStyle(Context context, String word) {
			// The application's theme is the fallback, used for non-activity contexts and for
			// activities whose lookup fails.
			int theme = context.getApplicationInfo().theme;
			if (context instanceof Activity) {
				try {
					theme = context.getPackageManager()
						.getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: the application's theme applies
				}
			}
			// A theme of 0 means none is set, so the result is false. Locale.ROOT keeps the case
			// folding the same on every device locale. For example, a theme named "AppTheme.Dark"
			// matches the word "DARK".
			return theme != 0 && context.getResources().getResourceEntryName(theme)
				.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
		}
	}
}
