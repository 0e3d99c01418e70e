/*
 * Stand-in for the StartApp ad library, which no registry serves: just the members the app calls,
 * doing nothing, so the app builds and runs without ads.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

	public static void init(Context context, String appId, boolean returnAds) {
	}

	public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
	}
}
