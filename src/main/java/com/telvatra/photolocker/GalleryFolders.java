/*
 * Builds the list of device image folders from MediaStore, using the SQLite handler as a scratch
 * table. Every image path is first written under a folder key, then folders are taken out one at a
 * time and turned into FolderPojo entries. Loading runs in an AsyncTask once storage permission is
 * granted, behind a non-cancelable progress dialog whose frame animation is restarted by a
 * Handler. onPostExecute hands the finished list to the FolderAdapter. It puts FolderFiles into
 * gallery mode (isfromgallery true, hiddenfile false), and it reloads on resume when the static
 * changed flag is set.
 */
package com.telvatra.photolocker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvatra.photolocker.adapter.FolderAdapter;
import com.telvatra.photolocker.db.MySQLiteHandler;
import com.telvatra.photolocker.support.FolderPojo;

import java.io.File;
import java.util.ArrayList;

public class GalleryFolders extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback {
	private FolderAdapter adapter;
	private GridView gridview;
	private Dialog dialog;
	private ImageView progress_indicator;
	private AnimationDrawable frameAnimation;
	private Handler handler;
	private Runnable frameRunnable,startRunnable;
	/**
	 * Filled on the background thread and given to the adapter only in TaskCompleted, on the UI
	 * thread.
	 */
	private ArrayList<FolderPojo> toshow = new ArrayList<FolderPojo>();
	private File photofile,localCheck;
	private String photostring = "";
	private MySQLiteHandler database;
	private FolderPojo folderpojo;
	/**
	 * Read only in onResume. LandingScreen resets it to false before opening this screen.
	 */
	public static boolean changed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.folderview);
		adapter = new FolderAdapter(this);
		// The grid starts empty until loading finishes.
		adapter.SetData(null);
		
		FolderFiles.isfromgallery = true;
		
		gridview = (GridView) findViewById(R.id.fold_gridview);
		gridview.setAdapter(adapter);
		
		try{
			toshow.clear();
		}catch(Exception | Error ex){}
		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progresslayout);
		dialog.setCancelable(false);

		progress_indicator = (ImageView) dialog
				.findViewById(R.id.progressindicator);
		progress_indicator.setBackgroundResource(R.drawable.myanimation);
		
		frameAnimation = (AnimationDrawable) progress_indicator.getBackground();
		// Loops the frames instead of stopping after one pass.
		frameAnimation.setOneShot(false);
		handler = new Handler();
		// Stopping and then starting restarts the animation from its first frame each time this
		// runs.
		frameRunnable = new Runnable() {
		    @Override
		    public void run() {
		        frameAnimation.stop();
		        frameAnimation.start();
		    }
		};
		// Used by startAnimation to poll until the dialog is actually showing.
		startRunnable = new Runnable() {
			@Override
			public void run() {
				startAnimation();
			}
		};
		// Gallery photos are not locked, so FolderFiles shows the hide icon rather than restore.
		FolderFiles.hiddenfile = false;
		database = MySQLiteHandler.getInstance(this);
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Marshmallow+
				int hasReadStoragePermission = ContextCompat
						.checkSelfPermission(this,
								Manifest.permission.READ_EXTERNAL_STORAGE);
				int hasWriteStoragePermission = ContextCompat
						.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

				// Loading starts only if both permissions are held. Otherwise a request is made
				// with code 1, and loading continues in onRequestPermissionsResult.
				if (hasReadStoragePermission == PackageManager.PERMISSION_GRANTED
						&& hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
					startLoading();
				} else {
					ActivityCompat
							.requestPermissions(
									this,
									new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE },
									1);
				}
			} else {
				// Pre-Marshmallow
				startLoading();
			}
		} catch (Exception | Error ex) {
			// If the permission check itself throws, loading is attempted anyway.
			startLoading();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only the first result, the read permission, is inspected. An empty or denied result
		// closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startLoading();
		else
			finish();
	}

	private void startLoading() {
		dialog.show();
		startAnimation();
		new LoadinBackground().execute("");
	}

	private void getGalleryPhotos() {
		
		try{
			// The scratch table is wiped so each load rebuilds it from the current MediaStore
			// contents.
			database.DeleteAll();
			File sdcard = Environment.getExternalStorageDirectory();
			String[] projection = { MediaStore.Images.Media.DATA,MediaStore.MediaColumns._ID };
			// Rows come back ordered by _ID and carry only the file path and the id.
			Cursor cursor = managedQuery(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, MediaStore.Images.Media._ID);
	
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					photostring = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.MediaColumns.DATA));
					photofile = new File(photostring);
					
					// Photos outside primary storage are grouped under "parent/folder"
					if(photofile.getAbsolutePath().startsWith(sdcard.getAbsolutePath()))
						database.WritePhoto(photofile.getParentFile().getName(), photostring);
					else
						database.WritePhoto(
							photofile.getParentFile().getParentFile().getName()+"/"+photofile.getParentFile().getName(), photostring);
					
					photofile = null;
					photostring = "";
				}
			}
			// Folders are built only after every row has been written.
			ArrangeFolders();
		}catch(Exception | Error ex){}
	}

	/**
	 * Works together with LoadFolderFiles as mutual recursion. Each round takes the first
	 * remaining folder name, builds its entry, deletes that folder's rows and calls back here. It
	 * stops when the count reaches zero or the name is empty, and depth grows by one per folder,
	 * so three folders means three nested calls.
	 */
	private void ArrangeFolders() {
		try{
			if(database.getPhotoCount() != 0){
				String foldername = database.GetFirstFolder();
				if (!foldername.equals("")){
					Log.e("Folder Name",foldername);
					LoadFolderFiles(foldername);
				}
			}
		}catch(Exception | Error ex){}
		
	}

	private void LoadFolderFiles(String foldername) {

		folderpojo = new FolderPojo();
		folderpojo.foldername = foldername;
		folderpojo.photos =  database.GetFolderPhotos(foldername);
		
		File basedir = Environment.getExternalStorageDirectory();
		if(folderpojo.photos != null && folderpojo.photos.size() >= 1){
			localCheck = new File(folderpojo.photos.get(0));
			// The folder's path is taken from the parent directory of its first photo.
			folderpojo.Originalpath = localCheck.getParent();
			toshow.add(folderpojo);
			localCheck = null;
			// Deleting this folder's rows is what moves the loop forward; without it
			// GetFirstFolder would return the same name forever. If a folder yields no photos,
			// this block is skipped and the loop ends there.
			database.DeleteFolder(foldername);
			Log.e("Folder name",""+folderpojo.Originalpath);
			FolderCheck(basedir);
			ArrangeFolders();
		}
	}

	/**
	 * On KitKat and later, any folder whose path is outside primary external storage is marked
	 * disabled. Below KitKat, enabled is not changed here.
	 */
	private void FolderCheck(File basedir) {
		
		try{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
				Log.e("basedir ",""+basedir.getAbsolutePath());
				if(this.folderpojo.Originalpath.startsWith(basedir.getAbsolutePath())){
					Log.e("Folder Enabled","true");
				}else{
					this.folderpojo.setEnabled(false);
					Log.e("Folder Enabled","false");
				}		
			}		
		}catch(Exception | Error ex){
			
		}
	}

	/**
	 * Runs on the UI thread after the background load. An empty result leaves the grid empty but
	 * still dismisses the dialog.
	 */
	private void TaskCompleted() {
		frameAnimation.stop();
		dialog.dismiss();
		if (toshow != null && toshow.size() >= 1) {
			adapter.SetData(toshow);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		System.gc();
		
		try{
			// Reload happens only when a list is already shown and changed is set. The cached
			// fields are cleared first so the rebuild starts from nothing.
			if (toshow != null && !toshow.isEmpty() && toshow.size() >= 1 && changed) {
				dialog.show();
				startAnimation();
				toshow.clear();
				adapter.SetData(null);
				adapter.notifyDataSetChanged();
				folderpojo = null;
				photofile = null;
				photostring = "";
				localCheck = null;
				database = MySQLiteHandler.getInstance(this);
				new LoadinBackground().execute("");
			}	
		}catch(Exception | Error ex){}
	}

	/**
	 * If the dialog is showing, it starts the animation and queues eight restarts at 250 ms steps,
	 * from 250 to 2000 ms. If not, it re-posts itself every 250 ms until the dialog shows.
	 */
	private void startAnimation() {
		try{
			if (dialog.isShowing()) {
	
				frameAnimation.start();
				handler.postDelayed(frameRunnable, 250);
				handler.postDelayed(frameRunnable, 500);
				handler.postDelayed(frameRunnable, 750);
				handler.postDelayed(frameRunnable, 1000);
				handler.postDelayed(frameRunnable, 1250);
				handler.postDelayed(frameRunnable, 1500);
				handler.postDelayed(frameRunnable, 1750);
				handler.postDelayed(frameRunnable, 2000);
			}else{
				// Retry once the dialog is showing
				handler.postDelayed(startRunnable, 250);
			}	
		}catch(Exception | Error ex){}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter.Clear();
	}

	/**
	 * Scans MediaStore off the main thread, then calls TaskCompleted on the UI thread.
	 */
	class LoadinBackground extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			getGalleryPhotos();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			TaskCompleted();
		}

	}
}
