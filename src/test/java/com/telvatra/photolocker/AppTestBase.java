package com.telvatra.photolocker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.telvatra.photolocker.db.MySQLiteHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app's activities as the manifest and the app join them, on mounted storage with the
 * storage permissions granted. AsyncTasks run in line, so each screen has loaded when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected File sdcard;
	private Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	@Before
	public void setUpDevice() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = Environment.getExternalStorageDirectory();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app hands screens their input through statics; each test starts from a fresh app.
		ReflectionHelpers.setStaticField(MySQLiteHandler.class, "instance", null);
		HiddenFolders.changed = GalleryFolders.changed = false;
		FolderFiles.pojo = null;
		PhotoView.filechanged = false;
		RecoveryActivity.recoverylist = null;
	}

	protected Activity launchApp() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates the activity the intent names, as the system would, and idles the UI thread. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			idle();
			return (T) controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the given one started last. */
	protected <T extends Activity> T next(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Brings a screen back to the front, as when the screen it started closes. */
	protected void resume(Activity activity) {
		controllers.get(activity).pause().stop().restart().start().resume();
		idle();
	}

	/** Turns the screen to landscape; returns the activity shown after the turn. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T turn(Activity activity) {
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		ActivityController<? extends Activity> controller = controllers.get(activity);
		controller.configurationChange(turned);
		idle();
		return (T) controller.get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** From the lock screen, with a new password, to the landing screen. */
	protected LandingScreen landing() {
		Activity lock = launchApp();
		click(lock, R.id.but_1);
		click(lock, R.id.but_2);
		click(lock, R.id.but_l);
		return next(lock);
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Lays out a grid and returns its cell at position. */
	protected View cell(GridView grid, int position) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	protected GridView grid(FolderFiles folder) {
		return (GridView) folder.findViewById(R.id.photo_gridview);
	}

	/** Opens the first folder of a folder list (gallery or locked). */
	protected FolderFiles openFirstFolder(Activity list) {
		cell((GridView) list.findViewById(R.id.fold_gridview), 0).findViewById(R.id.fold_fold).performClick();
		return next(list);
	}

	/** Puts a photo in the media store as a camera app would; returns the media store Uri. */
	protected Uri insertPhoto(String relativePath, String name) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		writeImage(new File(pathOf(uri)));
		return uri;
	}

	protected String pathOf(Uri uri) {
		try (Cursor cursor = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	/** Writes a 30 x 20 PNG image. */
	protected File writeImage(File file) throws Exception {
		return writeImage(file, 30);
	}

	protected File writeImage(File file, int width) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Locks a photo as the app leaves it: PhotoLocker/folder/name.plp and originalpath.plf. */
	protected File lockedPhoto(String folder, String name, String originalpath) throws Exception {
		File dir = new File(sdcard, "PhotoLocker/" + folder);
		writeImage(new File(dir, name + ".plp"));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "originalpath.plf"))) {
			out.write(originalpath.getBytes());
		}
		return dir;
	}
}
