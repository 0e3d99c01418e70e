/*
 * Exercises the lock screen through its keypad buttons and the "applocker" preferences. Cases are
 * the one-time privacy dialog, stored as "policy" 1; setting a first password; refusing a
 * one-digit one; the nine-digit cap; and checking a saved password, where a wrong entry stays on
 * the lock screen.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LockScreenTest extends AppTestBase {

	/**
	 * The same preferences file the app writes.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("applocker", Activity.MODE_PRIVATE);
	}

	private void type(Activity lock, int... ids) {
		for (int id : ids)
			click(lock, id);
	}

	@Test
	public void privacyDialogShowsOnceAndDismissRemembers() {
		launchApp();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_dismiss).performClick();
		assertFalse(dialog.isShowing());
		// Dismissing stores policy 1; after ShadowDialog.reset, a null latest dialog on the second
		// launch means none was shown.
		assertEquals(1, prefs().getInt("policy", 0));

		ShadowDialog.reset();
		launchApp();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void privacyLinkOpensPolicyPageAndRemembers() {
		Activity lock = launchApp();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_link).performClick();
		Intent page = shadowOf(lock).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https", page.getData().getScheme());
		// Following the link also stores policy 1.
		assertEquals(1, prefs().getInt("policy", 0));
	}

	@Test
	public void newPasswordIsSavedAndOpensLanding() {
		Activity lock = launchApp();
		// 1, 2, 3, 4, then delete removes the 4, then 5 gives "1235"; but_l confirms it.
		type(lock, R.id.but_1, R.id.but_2, R.id.but_3, R.id.but_4, R.id.but_c, R.id.but_5, R.id.but_l);
		assertEquals("1235", prefs().getString("password", ""));
		assertEquals("Password set : 1235", lastToast());
		assertEquals(LandingScreen.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		assertTrue(lock.isFinishing());
	}

	@Test
	public void shortPasswordIsRefused() {
		Activity lock = launchApp();
		// A single digit is refused: nothing saved and no screen started.
		type(lock, R.id.but_7, R.id.but_l);
		assertEquals("Too Short", lastToast());
		assertFalse(prefs().contains("password"));
		assertNull(shadowOf(lock).getNextStartedActivity());
	}

	@Test
	public void keypadLocksAfterNineDigitsAndDeleteUnlocksIt() {
		Activity lock = launchApp();
		// After eight digits 9 is still enabled; the ninth disables the keypad, and one delete
		// enables it again.
		type(lock, R.id.but_1, R.id.but_2, R.id.but_3, R.id.but_4, R.id.but_5, R.id.but_6, R.id.but_7, R.id.but_8);
		assertTrue(lock.findViewById(R.id.but_9).isEnabled());
		click(lock, R.id.but_9);
		assertFalse(lock.findViewById(R.id.but_0).isEnabled());
		click(lock, R.id.but_c);
		assertTrue(lock.findViewById(R.id.but_0).isEnabled());
	}

	@Test
	public void savedPasswordOpensLandingAndWrongOneStays() {
		// A preset policy keeps the privacy dialog away from the keypad.
		prefs().edit().putString("password", "4321").putInt("policy", 1).commit();
		Activity lock = launchApp();
		// 4322 is wrong; one delete and a 1 turn the kept entry into 4321.
		type(lock, R.id.but_4, R.id.but_3, R.id.but_2, R.id.but_2, R.id.but_l);
		assertEquals("Incorrect Paccword", lastToast());
		assertNull(shadowOf(lock).getNextStartedActivity());
		assertFalse(lock.isFinishing());

		type(lock, R.id.but_c, R.id.but_1, R.id.but_l);
		assertEquals(LandingScreen.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leadingZerosOfPasswordCount() {
		// Saves "0012". Typing 12 then fails, and two deletes clear it before 0012 is accepted, so
		// leading zeros count.
		type(launchApp(), R.id.but_0, R.id.but_0, R.id.but_1, R.id.but_2, R.id.but_l);
		Activity lock = launchApp();
		type(lock, R.id.but_1, R.id.but_2, R.id.but_l);
		assertEquals("Incorrect Paccword", lastToast());
		type(lock, R.id.but_c, R.id.but_c, R.id.but_0, R.id.but_0, R.id.but_1, R.id.but_2, R.id.but_l);
		assertEquals(LandingScreen.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}
}
