/*
 * Checks from the landing screen that each control starts the expected screen. One opens a store
 * page with ACTION_VIEW, one shows a dialog, and back finishes the screen.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LandingScreenTest extends AppTestBase {

	private String opened(LandingScreen landing, int id) {
		click(landing, id);
		// Robolectric pops the intent it returns, so each call sees only the latest click's start.
		return shadowOf(landing).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachControlOpensItsScreenAndBackCloses() {
		LandingScreen landing = landing();
		assertEquals(HiddenFolders.class.getName(), opened(landing, R.id.land_lockedfiles));
		assertEquals(GalleryFolders.class.getName(), opened(landing, R.id.land_gallery));
		assertEquals(RecoveryActivity.class.getName(), opened(landing, R.id.app_1));

		click(landing, R.id.land_lockgallery);
		Intent store = shadowOf(landing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store intent carries a market details URI for the given package.
		assertEquals("market://details?id=com.telvatra.applocker", store.getDataString());

		click(landing, R.id.app_5);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		landing.onBackPressed();
		assertTrue(landing.isFinishing());
	}
}
