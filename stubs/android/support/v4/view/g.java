// Stand-in for android.support.v4.view.g, the support library's MenuItemCompat under its obfuscated
// name, which no package serves. It hands on to the framework MenuItem: b expands the item's
// collapsible action view (the refresh item's progress bar), a collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
