/*
 * Drives the gallery through real screens. Photos are put in the media store, the gallery lists
 * their folders, and a folder screen hides selected photos into PhotoLocker/<folder> with
 * originalpath.plf holding the source folder. Other tests cover the viewer's hide button and a
 * disabled folder card that opens a dialog instead of a screen.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatra.photolocker.adapter.FolderAdapter;
import com.telvatra.photolocker.support.FolderPojo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class GalleryTest extends AppTestBase {

	/**
	 * Sets a new password on the lock screen first, so the gallery is reached as a user would
	 * reach it.
	 */
	private GalleryFolders gallery() {
		LandingScreen landing = landing();
		click(landing, R.id.land_gallery);
		return next(landing);
	}

	private void tapPhoto(FolderFiles folder, int position) {
		// Idling runs the work the click posted.
		cell(grid(folder), position).findViewById(R.id.photo_layout).performClick();
		idle();
	}

	private File camera() throws Exception {
		// Three 30 x 20 photos in one camera folder.
		for (String name : new String[] { "a.png", "b.png", "c.png" })
			insertPhoto("DCIM/Camera", name);
		return new File(sdcard, "DCIM/Camera");
	}

	@Test
	public void galleryListsMediaStoreFoldersWithTheirPhotos() throws Exception {
		camera();
		insertPhoto("Pictures/Trips", "t.png");
		GridView grid = (GridView) gallery().findViewById(R.id.fold_gridview);
		// Camera and Trips; two folders.
		assertEquals(2, grid.getAdapter().getCount());
		View first = cell(grid, 0), second = cell(grid, 1);
		assertEquals("Camera", ((TextView) first.findViewById(R.id.fold_title)).getText().toString());
		// Camera has three photos, so its third preview slot shows and its fourth is hidden;
		// Trips, with one, hides its second.
		assertEquals(View.VISIBLE, first.findViewById(R.id.fold_photo_3).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.fold_photo_4).getVisibility());
		assertEquals("Trips", ((TextView) second.findViewById(R.id.fold_title)).getText().toString());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.fold_photo_2).getVisibility());
	}

	@Test
	public void folderOutsidePrimaryStorageOpensMoveDialog() throws Exception {
		GalleryFolders gallery = gallery();
		// Builds a disabled folder off primary storage by hand and feeds it to the adapter
		// directly, bypassing the media store.
		FolderPojo card = new FolderPojo();
		card.foldername = "DCIM/Camera";
		card.photos.add("/storage/card/DCIM/Camera/a.jpg");
		card.setEnabled(false);
		ArrayList<FolderPojo> list = new ArrayList<FolderPojo>();
		list.add(card);
		FolderAdapter adapter = new FolderAdapter(gallery);
		adapter.SetData(list);
		adapter.getView(0, null, null).findViewById(R.id.fold_fold).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// No screen may start; button2 closes the dialog.
		assertNull(shadowOf(gallery).getNextStartedActivity());
		dialog.findViewById(R.id.button2).performClick();
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void hidingSelectedPhotosMovesThemToPhotoLocker() throws Exception {
		File camera = camera();
		FolderFiles folder = openFirstFolder(gallery());
		// Multi-select must be on before taps select; two of the three photos are picked.
		click(folder, R.id.photo_multiselect);
		tapPhoto(folder, 0);
		tapPhoto(folder, 1);
		click(folder, R.id.photo_unhideall);

		File locker = new File(sdcard, "PhotoLocker/Camera");
		// Two .plp files, the source folder's absolute path recorded, one photo left behind and
		// one cell left.
		assertEquals(2, locker.list((d, n) -> n.endsWith(".plp")).length);
		assertEquals(camera.getAbsolutePath(), new String(Files.readAllBytes(new File(locker, "originalpath.plf").toPath())));
		assertEquals(1, camera.list().length);
		assertEquals(1, grid(folder).getAdapter().getCount());
		// Both static changed flags are raised.
		assertTrue(GalleryFolders.changed && HiddenFolders.changed);
	}

	@Test
	public void selectAllAndUnselectAllDecideWhatIsHidden() throws Exception {
		File camera = camera();
		FolderFiles folder = openFirstFolder(gallery());
		// Selecting and then unselecting all leaves nothing selected, so all three photos stay.
		click(folder, R.id.photo_selectall);
		click(folder, R.id.photo_unselectall);
		click(folder, R.id.photo_unhideall);
		assertEquals(3, camera.list().length);

		click(folder, R.id.photo_selectall);
		// With everything selected, all three are hidden and the grid empties.
		click(folder, R.id.photo_unhideall);
		assertEquals(0, camera.list().length);
		assertEquals(0, grid(folder).getAdapter().getCount());
	}

	@Test
	public void viewerShowsPhotoAndItsButtonHidesIt() throws Exception {
		File camera = camera();
		FolderFiles folder = openFirstFolder(gallery());
		// A tap outside multi-select opens the viewer; width 30 matches the photo as written.
		tapPhoto(folder, 2);
		PhotoView view = next(folder);
		ImageView photo = (ImageView) view.findViewById(R.id.photoview_photo);
		assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		click(view, R.id.photoview_restore);
		// The viewer closes after hiding; the folder screen shows 2 cells only after it is
		// resumed.
		assertTrue(view.isFinishing());
		File locker = new File(sdcard, "PhotoLocker/Camera");
		assertEquals(camera.getAbsolutePath(), new String(Files.readAllBytes(new File(locker, "originalpath.plf").toPath())));
		assertEquals(1, locker.list((d, n) -> n.endsWith(".plp")).length);
		assertEquals(2, camera.list().length);
		resume(folder);
		assertEquals(2, grid(folder).getAdapter().getCount());
	}
}
