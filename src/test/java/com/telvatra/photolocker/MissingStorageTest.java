/*
 * Checks that the locked list, recovery, gallery hide and share receiver each show a toast instead
 * of acting when external storage is reported removed. Each test builds its screen first and only
 * then unmounts, so the storage check being tested is the one made when the action runs.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;

import com.telvatra.photolocker.receiver.ReceivePhoto;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class MissingStorageTest extends AppTestBase {

	private void unmount() {
		// Robolectric then makes Environment.getExternalStorageState report MEDIA_REMOVED for the
		// rest of the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
	}

	@Test
	public void lockedListSaysSdCardNotFound() {
		LandingScreen landing = landing();
		unmount();
		click(landing, R.id.land_lockedfiles);
		next(landing);
		// Each screen uses its own wording, so the expected texts differ in capitalisation and
		// must match exactly.
		assertEquals("SdCard not found", lastToast());
	}

	@Test
	public void recoverySaysSdCardNotFound() {
		LandingScreen landing = landing();
		unmount();
		click(landing, R.id.app_1);
		next(landing);
		assertEquals("SdCard Not Found", lastToast());
	}

	@Test
	public void galleryHideSaysNoStorageAndMovesNothing() throws Exception {
		insertPhoto("DCIM/Camera", "a.png");
		LandingScreen landing = landing();
		click(landing, R.id.land_gallery);
		GalleryFolders gallery = next(landing);
		FolderFiles folder = openFirstFolder(gallery);
		unmount();
		click(folder, R.id.photo_selectall);
		click(folder, R.id.photo_unhideall);
		assertEquals("No Storage Found", lastToast());
		// The one photo still in its source folder shows that the failed hide moved nothing.
		assertEquals(1, new File(sdcard, "DCIM/Camera").list().length);
	}

	@Test
	public void shareSaysSdCardNotFound() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, insertPhoto("DCIM/Camera", "a.png"));
		unmount();
		start(send.setClass(app, ReceivePhoto.class));
		assertEquals("SdCard not found", lastToast());
	}
}
