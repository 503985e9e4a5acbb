/*
 * Gives the app's display name: a given string resource when there is one, else the label the
 * package manager reports for the application.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.content.Context;

/**
 * The app's name as the manifest's label gives it.
 */
public final class AppInfo {

	/** The string of nameRes, or the application's label when nameRes is not a resource (-1 or 0). */
	public static String getName(Context context, int nameRes) {
		// Resource ids are positive, so -1 and 0 both fall through to the label.
		if (nameRes > 0) {
			return context.getString(nameRes);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/** The string resource of the application's label, 0 when the label is not a resource. */
	public static int getNameResId(Context context) {
		// labelRes is 0 when the manifest's label is a plain string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}
}
