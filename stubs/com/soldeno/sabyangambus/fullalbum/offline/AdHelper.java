// Stand-in for the app's ad helper, which loads banner ads through an ad network's SDK. Ad services
// are not part of this build: nothing is loaded and the screen's ad area stays empty.
package com.soldeno.sabyangambus.fullalbum.offline;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	public static void reset() {
	}
}
