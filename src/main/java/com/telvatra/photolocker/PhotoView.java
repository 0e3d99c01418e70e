/*
 * Shows one photo and moves it between a visible folder and the app's PhotoLocker folder on
 * external storage. The caller must set the static fields path, foldername, pojo and gallery
 * before the activity starts. onCreate turns them into pathf, and LoadPhoto decodes that file in
 * the background. The single action button either restores the file under pojo's original path or
 * hides it into PhotoLocker/<folder>. Both actions try a rename first and fall back to
 * copy-and-delete, then rescan media and set the changed flags of GalleryFolders and
 * HiddenFolders.
 */
package com.telvatra.photolocker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvatra.photolocker.support.FileRenamer;
import com.telvatra.photolocker.support.FolderPojo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PhotoView extends Activity implements View.OnClickListener {

	/**
	 * name is copied from path in onCreate, and RestorePhoto appends it to the target folder as
	 * the restored file's name.
	 */
	public static String name = "", foldername, path;
	private ImageView photoview, restore, help;
	/**
	 * filechanged is set true after any successful move; gallery selects the button's action: true
	 * hides, false restores.
	 */
	public static boolean filechanged, gallery;
	private Bitmap photo = null;
	public static FolderPojo pojo;
	/**
	 * The file actually on disk for this photo, resolved once in onCreate and shared by loading,
	 * restoring and hiding.
	 */
	private File pathf = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoview);
		photoview = (ImageView) findViewById(R.id.photoview_photo);
		restore = (ImageView) findViewById(R.id.photoview_restore);
		restore.setOnClickListener(this);
		help = (ImageView) findViewById(R.id.photoview_help);
		help.setOnClickListener(this);
		name = path;
		// Example: path "a.png" outside the gallery flow resolves to
		// <external>/PhotoLocker/<foldername>/a.plp; any other path is used as a full file path as
		// is.
		if (path.endsWith(".png") && FolderFiles.isfromgallery == false) {
			File sdcard = new File(Environment.getExternalStorageDirectory(), "/PhotoLocker");
			File folderfile = new File(sdcard, foldername);
			pathf = new File(folderfile, path.replace(".png", ".plp"));

		} else {
			pathf = new File(path);
		}

		if (gallery) {
			restore.setImageResource(R.drawable.hide_photos);
			help.setVisibility(View.INVISIBLE);
		} else {
			restore.setImageResource(R.drawable.restore_photos);
			help.setVisibility(View.VISIBLE);
		}
		// pojo must already be non-null here, since these logs dereference it.
		Log.e("Original Path", "" + pojo.getOriginalpath());
		Log.e("FolderName", "" + pojo.getFoldername());
		Log.e("PhotoPath", path);
		// A missing file closes the screen at once without decoding anything.
		if (pathf.exists()) {
			new LoadPhoto().execute("");
		} else
			finish();

	}

	/**
	 * Sample size is the file length in whole megabytes, at least 1. A 5.7 MB file gives 5 through
	 * integer division, a 900 KB file gives 1, and any failure keeps 1.
	 */
	private int getScale() {
		int scale = 1;
		try {
			if (pathf.exists()) {
				long filesize = (pathf.length() / (1024 * 1024));
				if (filesize >= 1) {
					scale = (int) filesize;
				}
			}
		} catch (Error | Exception e) {
		}
		return scale;
	}

	/**
	 * Decodes into the photo field. On OutOfMemoryError it recurses with the sample size raised by
	 * 2 (1, 3, 5…) until a decode ends without that error. Any other failure is swallowed and
	 * leaves photo unchanged.
	 */
	private void decodeFile(File f, int Scale) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = Scale;
			try (FileInputStream in = new FileInputStream(f)) {
				photo = BitmapFactory.decodeStream(in, null, o);
			}
		} catch (OutOfMemoryError e) {
			photo = null;
			decodeFile(f, (Scale + 2));
		} catch (Error | Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's pixels when the screen closes; photo is still null if decoding never
		// succeeded.
		try {
			if (photo != null)
				photo.recycle();
		} catch (Error | Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		// Either action is followed by a storage-wide media-mounted broadcast, and exceptions from
		// both branches are swallowed.
		if (view == restore) {
			try {
				if (gallery == false) {
					Log.e("RestorePhoto", "RestorePhoto");
					RestorePhoto();
					sendBroadcast();
				} else {
					Log.e("HidePhoto", "HidePhoto");
					HidePhotos();
					sendBroadcast();
				}
			} catch (Error | Exception e) {
			}
		} else if (view == help) {
			startActivity(new Intent(PhotoView.this, HelpActivity.class));
		}
	}

	/**
	 * The target is originalpath/name when originalpath already ends with the folder name,
	 * otherwise originalpath/foldername/name. For example, originalpath "/sdcard/DCIM/Trip" with
	 * foldername "Trip" gives /sdcard/DCIM/Trip/<name>. If both the rename and the copy fail, a
	 * second copy goes to <external>/Photos with ".plp" replaced by ".png". The screen finishes
	 * only when one route succeeds.
	 */
	private void RestorePhoto() {
		File file = new File(pojo.getOriginalpath());
		if (!file.exists()) {
			file.mkdirs();
		}
		File newFile;
		if (pojo.getOriginalpath().endsWith(pojo.foldername)) {
			newFile = new File(pojo.getOriginalpath() + "/" + name);
		} else {

			File folder = new File(pojo.getOriginalpath() + "/" + pojo.foldername);
			if (!folder.exists())
				folder.mkdirs();
			newFile = new File(pojo.getOriginalpath() + "/" + pojo.foldername + "/" + name);

		}
		boolean succ = pathf.renameTo(newFile);
		if (!succ) {
			boolean done = FileRenamer.copyFile(pathf, newFile);
			if (done) {
				Log.e("restored place 1", newFile.getAbsolutePath());
				pathf.delete();
				Toast.makeText(PhotoView.this, "Photo Restored", Toast.LENGTH_SHORT).show();
				Log.e("restored", "true");
				PhotoView.filechanged = true;

				GalleryFolders.changed = true;
				HiddenFolders.changed = true;
				// Both paths are scanned so the media index sees the new file and drops the old
				// one.
				scanFile(newFile);
				scanFile(pathf);
				finish();
			} else {
				File sdcard = new File(Environment.getExternalStorageDirectory(), "/Photos");
				if (!sdcard.exists()) {
					sdcard.mkdirs();
				}
				String filepath = sdcard.getAbsolutePath() + "/" + pathf.getName().replace(".plp", ".png");
				File fnewFile1 = new File(filepath);
				if (!fnewFile1.getParentFile().exists())
					fnewFile1.getParentFile().mkdirs();
				done = FileRenamer.copyFile(pathf, fnewFile1);
				if (done) {
					scanFile(fnewFile1);
					PhotoView.filechanged = true;

					GalleryFolders.changed = true;
					HiddenFolders.changed = true;
					pathf.delete();
					scanFile(pathf);
					Log.e("restored place 2", fnewFile1.getAbsolutePath());
					Toast.makeText(PhotoView.this, "Photo Restored", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} else {
			Log.e("restored place 3", newFile.getAbsolutePath());
			PhotoView.filechanged = true;
			GalleryFolders.changed = true;
			HiddenFolders.changed = true;
			Log.e("restored", "true");
			Toast.makeText(PhotoView.this, "Photo Restored", Toast.LENGTH_SHORT).show();
			scanFile(newFile);
			scanFile(pathf);
			finish();
		}

	}

	/**
	 * From KitKat on, a SingleMediaScanner scans just this path; older versions broadcast a
	 * media-mounted intent for the whole storage and a scan request for the file.
	 */
	private void scanFile(File file) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				new SingleMediaScanner(PhotoView.this, file);
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
						+ Environment.getExternalStorageDirectory())));

				Uri contentUri = Uri.fromFile(file);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
				sendBroadcast(mediaScanIntent);
			}
		} catch (Error | Exception e) {
		}
	}

	private void sendBroadcast() {
		try {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
					+ Environment.getExternalStorageDirectory())));
		} catch (Error | Exception e) {
		}
	}

	/**
	 * Needs mounted external storage and creates PhotoLocker/<foldername> on demand. The new name
	 * comes from FileRenamer.RenameToHide. It uses the same rename, then copy-and-delete order as
	 * restoring, and a failed copy is only logged.
	 */
	private void HidePhotos() {
		// These flags are set before anything is tried, so other screens see a change even when
		// hiding fails.
		GalleryFolders.changed = true;
		HiddenFolders.changed = true;

		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File sdcard = new File(Environment.getExternalStorageDirectory(), "/PhotoLocker");
				if (!sdcard.exists()) {
					sdcard.mkdir();
				}
				File folderfile = new File(sdcard, pojo.getFoldername());
				if (!folderfile.exists()) {
					folderfile.mkdir();
				}
				try {
					File newFile1 = new File(folderfile, FileRenamer.RenameToHide(pathf.getName()));
					// Runs before the move, while pathf still points at the photo's current
					// location, so that its parent directory can be recorded.
					ParentFileCheck(folderfile, pathf.getAbsolutePath());
					boolean succ = pathf.renameTo(newFile1);
					if (!succ) {
						boolean done = FileRenamer.copyFile(pathf, newFile1);
						if (done) {
							Log.e("Hide place 1", newFile1.getAbsolutePath());
							Log.e("delete", pathf.delete() + "");
							PhotoView.filechanged = true;
							Log.e("Hided", "true");

							GalleryFolders.changed = true;
							HiddenFolders.changed = true;
							scanFile(pathf);
							Toast.makeText(PhotoView.this, "Photo Locked", Toast.LENGTH_SHORT).show();
							scanFile(newFile1);
							finish();
						} else {
							Log.e("Hided", "false");
						}
					} else {
						Log.e("Hide place 2", newFile1.getAbsolutePath());
						PhotoView.filechanged = true;
						Toast.makeText(PhotoView.this, "Photo Locked", Toast.LENGTH_SHORT).show();
						GalleryFolders.changed = true;
						HiddenFolders.changed = true;
						Log.e("Hided", "true");
						scanFile(pathf);
						scanFile(newFile1);
						finish();
					}

				} catch (Error | Exception e) {
					Toast.makeText(PhotoView.this, "Process Failed", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(PhotoView.this, "No Storage Found", Toast.LENGTH_SHORT).show();
			}
		} catch (Error | Exception e) {
			Toast.makeText(PhotoView.this, "Process Failed", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Any failure of the delete is ignored.
	 */
	private void DeleteFile(File f) {
		try {
			f.delete();
		} catch (Error | Exception e) {
		}
	}

	/**
	 * Overwrites originalpath.plf in folder with the parent directory of path, in the platform
	 * default charset. For example, /sdcard/DCIM/Trip/a.jpg writes "/sdcard/DCIM/Trip", and each
	 * call replaces the previous value. Errors are only logged.
	 */
	public void ParentFileCheck(File folder, String path) {
		try {
			File orifile = new File(path);
			String original = orifile.getParentFile().getAbsolutePath();
			File pathfile = new File(folder, "originalpath.plf");
			if (!pathfile.exists())
				pathfile.createNewFile();
			try (FileOutputStream out = new FileOutputStream(pathfile)) {
				out.write(original.getBytes());
			}
		} catch (Exception e) {
			Log.e("ParentFileCheck exce", e.getMessage());
		} catch (Error e) {
			Log.e("ParentFileCheck Error", e.getMessage());
		}
	}

	/**
	 * Shows a cancelable progress dialog, decodes pathf off the main thread, then puts the result
	 * into the view. A null photo leaves the view empty.
	 */
	private class LoadPhoto extends AsyncTask<String, String, String> {
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(PhotoView.this);
			pDialog.setMessage("");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			// getScale reads the file length, so a larger file starts decoding at a coarser sample
			// size.
			decodeFile(pathf, getScale());
			return "";
		}

		protected void onPostExecute(String result) {
			pDialog.dismiss();
			try {
				photoview.setImageBitmap(photo);
			} catch (Error | Exception e) {
			}
		}
	}

	/**
	 * Connects on construction, requests the scan only once connected, and disconnects when it
	 * completes, so each instance scans one file.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		@Override
		public void onMediaScannerConnected() {

			Log.e("Scanner", "connected");
			mMs.scanFile(mFile.getPath(), null);

		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.e("ScanComplete", "scanned");
			mMs.disconnect();
		}

	}
}
