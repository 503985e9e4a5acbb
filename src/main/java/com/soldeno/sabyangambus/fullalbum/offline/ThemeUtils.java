/*
 * Looks up attribute values in a theme through a one-entry TypedArray, recycling it after the
 * read.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {

	/** The colour the context's theme gives the attribute, or -1 when it gives none. */
	public static int resolveColor(Context context, int attr) {
		// As an int, -1 is 0xffffffff, opaque white, so a theme that gives white looks the same as
		// one that gives nothing.
		return color(context.getTheme(), attr, -1);
	}

	/** The resource (such as a style) the context's theme gives the attribute, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		// Resolved against the context's own theme; 0 is not a valid resource id.
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	/** A theme made of the style alone. */
	public static Resources.Theme getStyle(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Starting from a new theme leaves the context's own theme unchanged.
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** The style's primary text colour; white when it has none. */
	public static int getTextColor(Resources.Theme style) {
		return color(style, android.R.attr.textColorPrimary, 0xffffffff);
	}

	/** The style's secondary text colour, or the fallback when it has none. */
	public static int getSecondaryTextColor(Resources.Theme style, int fallback) {
		return color(style, android.R.attr.textColorSecondary, fallback);
	}

	private static int color(Resources.Theme style, int attr, int fallback) {
		TypedArray values = style.obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, fallback);
		// Recycling comes only after the read, since a recycled TypedArray must not be used again.
		values.recycle();
		return color;
	}
}
