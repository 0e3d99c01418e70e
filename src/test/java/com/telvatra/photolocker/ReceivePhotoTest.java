/*
 * Drives the share receiver with single and multiple image shares, resolved through the manifest
 * as a real share would be. The tests check that the grid lists one entry per shared URI, and that
 * hiding all moves each photo into a PhotoLocker folder named after its source folder. They also
 * check that viewing hidden photos starts the splash screen and closes the receiver.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.GridView;

import com.telvatra.photolocker.receiver.ReceivePhoto;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class ReceivePhotoTest extends AppTestBase {

	/** Hands the share to the activity that the manifest routes it to. */
	private ReceivePhoto share(Intent intent) {
		// Resolution matches the intent's action and MIME type against the manifest filters, so a
		// wrong filter fails at the next assertion.
		ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertEquals(ReceivePhoto.class.getName(), info.name);
		return start(intent.setClassName(info.packageName, info.name));
	}

	@Test
	public void sharedPhotosAreLockedAndViewLockedOpensLockScreen() throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(insertPhoto("DCIM/Camera", "a.png"));
		uris.add(insertPhoto("DCIM/Camera", "b.png"));
		ReceivePhoto receive = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		GridView grid = (GridView) receive.findViewById(R.id.receive_gridview);
		assertEquals(2, grid.getAdapter().getCount());

		click(receive, R.id.receive_hideall);
		// The source folder DCIM/Camera maps to PhotoLocker/Camera, which keeps only the last
		// folder name.
		File locker = new File(sdcard, "PhotoLocker/Camera");
		// The suffix filter counts only the locked photos and leaves out originalpath.plf.
		assertEquals(2, locker.list((d, n) -> n.endsWith(".plp")).length);
		assertTrue(new File(locker, "originalpath.plf").exists());
		assertEquals(0, new File(sdcard, "DCIM/Camera").list().length);
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("Action Complete", lastToast());

		click(receive, R.id.receive_viewhided);
		assertEquals(SplashScreen.class.getName(), shadowOf(receive).getNextStartedActivity().getComponent().getClassName());
		assertTrue(receive.isFinishing());
	}

	@Test
	public void singleSharedPhotoIsShown() throws Exception {
		// Resolution matches the declared type image/jpeg even though the shared file is a PNG.
		ReceivePhoto receive = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, insertPhoto("Pictures", "p.png")));
		assertEquals(1, ((GridView) receive.findViewById(R.id.receive_gridview)).getAdapter().getCount());
	}

	@Test
	public void fileUriIsSharedWithTheOthers() throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// A file URI is mixed with a content URI, and both must be locked, this one into
		// PhotoLocker/Download.
		uris.add(Uri.fromFile(writeImage(new File(sdcard, "Download/f.png"))));
		uris.add(insertPhoto("DCIM/Camera", "a.png"));
		ReceivePhoto receive = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		click(receive, R.id.receive_hideall);
		assertEquals(2, new File(sdcard, "PhotoLocker/Download").list((d, n) -> n.endsWith(".plp")).length);
	}
}
