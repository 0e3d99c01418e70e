/*
 * Covers photos locked as PhotoLocker/<folder>/<name>.plp with originalpath.plf. Tests cover the
 * locked-folder list and the empty locker, and a stray .plp at the top level that starts recovery.
 * They also cover restoring to the recorded folder, or to Photos when that folder cannot be made,
 * the viewer, and the recovery screen copying into PhotoRecovery.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LockedTest extends AppTestBase {

	private HiddenFolders lockedList() {
		LandingScreen landing = landing();
		click(landing, R.id.land_lockedfiles);
		return next(landing);
	}

	/** Two photos locked from DCIM/Camera; returns that folder. */
	private File lockTwo() throws Exception {
		File camera = new File(sdcard, "DCIM/Camera");
		// Both photos record DCIM/Camera, which does not exist yet; the restore tests expect it to
		// be created.
		lockedPhoto("Camera", "a", camera.getAbsolutePath());
		lockedPhoto("Camera", "b", camera.getAbsolutePath());
		return camera;
	}

	private String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void lockedListShowsFoldersHoldingLockedPhotos() throws Exception {
		lockTwo();
		GridView grid = (GridView) lockedList().findViewById(R.id.fold_gridview);
		// One folder holding two photos: the second preview shows, the third is hidden.
		assertEquals(1, grid.getAdapter().getCount());
		View cell = cell(grid, 0);
		assertEquals("Camera", ((TextView) cell.findViewById(R.id.fold_title)).getText().toString());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.fold_photo_2).getVisibility());
		assertEquals(View.INVISIBLE, cell.findViewById(R.id.fold_photo_3).getVisibility());
	}

	@Test
	public void emptyLockerSaysSoAndCloses() {
		HiddenFolders list = lockedList();
		// With nothing locked, a toast is shown and the list closes.
		assertEquals("no files locked", lastToast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void strayLockedPhotoStartsAutoRecovery() throws Exception {
		// A .plp directly under PhotoLocker belongs to no folder; the list hands it to
		// RecoveryActivity through the static recoverylist.
		File stray = writeImage(new File(sdcard, "PhotoLocker/x.plp"));
		HiddenFolders list = lockedList();
		assertEquals(RecoveryActivity.class.getName(), started(list));
		assertEquals(stray, RecoveryActivity.recoverylist.get(0));
	}

	@Test
	public void autoRecoveryRunsOnceWhenTheScreenTurns() throws Exception {
		writeImage(new File(sdcard, "PhotoLocker/x.plp"));
		HiddenFolders list = lockedList();
		List<Runnable> running = new ArrayList<Runnable>();
		// From here, AsyncTasks queue instead of running in line, so work started before and after
		// the turn is gathered. The index loop also runs tasks queued by earlier ones; the message
		// must still count one photo.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		RecoveryActivity recovery = turn(next(list));
		for (int i = 0; i < running.size(); i++)
			running.get(i).run();
		idle();
		TextView text = (TextView) recovery.findViewById(R.id.run_text);
		assertTrue(text.getText().toString().startsWith("Restored 1 photos"));
	}

	@Test
	public void restoringSelectedPhotosPutsThemBack() throws Exception {
		File camera = lockTwo();
		FolderFiles folder = openFirstFolder(lockedList());
		// With all selected, both photos return to Camera, no .plp is left and the grid empties.
		click(folder, R.id.photo_selectall);
		click(folder, R.id.photo_unhideall);
		assertTrue(new File(camera, "a.png").exists() && new File(camera, "b.png").exists());
		assertEquals(0, new File(sdcard, "PhotoLocker/Camera").list((d, n) -> n.endsWith(".plp")).length);
		assertEquals(0, grid(folder).getAdapter().getCount());
	}

	@Test
	public void restoreFallsBackToPhotosWhenOriginalFolderFails() throws Exception {
		// "blocker" is a plain file, so no folder can be made under it; the photo goes to Photos
		// instead and its .plp is removed.
		File blocker = writeImage(new File(sdcard, "blocker"));
		lockedPhoto("Camera", "a", new File(blocker, "Camera").getAbsolutePath());
		FolderFiles folder = openFirstFolder(lockedList());
		click(folder, R.id.photo_selectall);
		click(folder, R.id.photo_unhideall);
		assertTrue(new File(sdcard, "Photos/a.png").exists());
		assertFalse(new File(sdcard, "PhotoLocker/Camera/a.plp").exists());
	}

	@Test
	public void viewerShowsLockedPhotoRestoresItAndOpensHelp() throws Exception {
		File camera = lockTwo();
		FolderFiles folder = openFirstFolder(lockedList());
		// A tap outside multi-select opens the viewer on the first locked photo.
		cell(grid(folder), 0).findViewById(R.id.photo_layout).performClick();
		PhotoView view = next(folder);
		ImageView photo = (ImageView) view.findViewById(R.id.photoview_photo);
		assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		click(view, R.id.photoview_help);
		// Help starts HelpActivity while the viewer stays open for the restore below.
		assertTrue(next(view) instanceof HelpActivity);

		click(view, R.id.photoview_restore);
		assertTrue(view.isFinishing());
		// One photo is back in Camera; the folder shows 1 cell only after it is resumed.
		assertEquals(1, camera.list().length);
		resume(folder);
		assertEquals(1, grid(folder).getAdapter().getCount());
	}

	@Test
	public void recoveryCopiesEveryLockedPhotoAndSaysWhenThereIsNone() throws Exception {
		LandingScreen landing = landing();
		click(landing, R.id.app_1);
		RecoveryActivity recovery = next(landing);
		// With nothing locked, recovery reports nothing to restore.
		click(recovery, R.id.run_recovery);
		TextView text = (TextView) recovery.findViewById(R.id.run_text);
		assertEquals("Everything Fine , Nothing to Restore", text.getText().toString());

		// Two folders whose recorded paths do not exist; recovery copies both into PhotoRecovery
		// under .png names. The landing screen starts a second recovery screen.
		lockedPhoto("Camera", "a", "/nowhere");
		lockedPhoto("Trips", "t", "/nowhere");
		click(landing, R.id.app_1);
		recovery = next(landing);
		click(recovery, R.id.run_recovery);
		text = (TextView) recovery.findViewById(R.id.run_text);
		assertTrue(text.getText().toString().startsWith("Restored 2 photos"));
		File recovered = new File(sdcard, "PhotoRecovery");
		assertTrue(new File(recovered, "a.png").exists() && new File(recovered, "t.png").exists());
	}
}
