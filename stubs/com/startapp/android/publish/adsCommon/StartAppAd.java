/*
 * Stand-in for the StartApp ad library, which no registry serves: just the member the app calls,
 * doing nothing, so the app builds and runs without ads.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

	public static void onBackPressed(Context context) {
	}
}
