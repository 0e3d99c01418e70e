/*
 * Lists locked folders kept under a PhotoLocker directory on external storage. A background task
 * walks each subdirectory, reads a .plf file for the folder's original path, and turns each .plp
 * name into a .png entry of a FolderPojo. Folders with at least one photo are shown in the grid.
 * When none are found, it deletes thumbnail files and collects stray .plp files. If any exist it
 * hands them to RecoveryActivity through a static field; otherwise it deletes the remaining files
 * and closes. It puts FolderFiles into restore mode (hiddenfile true, isfromgallery false) and
 * uses the same permission and animated progress-dialog flow as GalleryFolders.
 */
package com.telvatra.photolocker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvatra.photolocker.adapter.FolderAdapter;
import com.telvatra.photolocker.support.FolderPojo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class HiddenFolders extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private FolderAdapter adapter;
	private GridView gridview;
	private Dialog dialog;
	private ImageView progress_indicator;
	private AnimationDrawable frameAnimation;
	private Handler handler;
	private Runnable frameRunnable,startRunnable;
	/**
	 * Set by LoadFiles on the background thread. TaskCompleted later deletes under it.
	 */
	private File base;
	private ArrayList<FolderPojo> toshow = new ArrayList<FolderPojo>();
	private FolderPojo folderpojo;
	public static boolean changed = false;
	/**
	 * Filled by DeleteFolder only on the path where no locked folder was found.
	 */
	private ArrayList<File> recoverylist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.folderview);
		recoverylist = new ArrayList<File>();
		adapter = new FolderAdapter(this);
		gridview = (GridView) findViewById(R.id.fold_gridview);
		adapter.SetData(null);
		gridview.setAdapter(adapter);
		FolderFiles.isfromgallery = false;
		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progresslayout);
		dialog.setCancelable(false);

		progress_indicator = (ImageView) dialog
				.findViewById(R.id.progressindicator);
		progress_indicator.setBackgroundResource(R.drawable.myanimation);

		frameAnimation = (AnimationDrawable) progress_indicator.getBackground();
		frameAnimation.setOneShot(false);
		handler = new Handler();
		frameRunnable = new Runnable() {
			@Override
			public void run() {
				frameAnimation.stop();
				frameAnimation.start();
			}
		};
		startRunnable = new Runnable() {
			@Override
			public void run() {
				startAnimation();
			}
		};
		try{
			toshow.clear();
		}catch(Exception | Error ex){}
		
		FolderFiles.hiddenfile = true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Marshmallow+
				int hasReadStoragePermission = ContextCompat
						.checkSelfPermission(this,
								Manifest.permission.READ_EXTERNAL_STORAGE);
				int hasWriteStoragePermission = ContextCompat
						.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);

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
			startLoading();
		}
	}

	/**
	 * Loading runs only when external storage is mounted. Otherwise a toast is shown and the
	 * dialog never appears.
	 */
	private void startLoading() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dialog.show();
			startAnimation();
			new DoinBackground().execute("");
		} else
			Toast.makeText(this, "SdCard not found", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		// Only the first grant result is checked. An empty or denied result closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startLoading();
		else
			finish();
	}

	/**
	 * On first run the directory is created and nothing is listed, so TaskCompleted takes the
	 * empty path.
	 */
	private void LoadFiles() {
		base = new File(Environment.getExternalStorageDirectory(),
				"/PhotoLocker");
		if (base.exists()) {
			LoadFolders(base);
		} else
			base.mkdir();
	}

	/**
	 * Only direct subdirectories become folders. Plain files at the top level are ignored.
	 */
	private void LoadFolders(File base) {
		try{
			File[] folders = base.listFiles();
	
			if (folders != null) {
				for (int i = 0; i < folders.length; i++) {
					if (folders[i].isDirectory())
						LoadFolderFiles(folders[i]);
				}
			}	
		}catch(Exception | Error ex){}
	}

	/**
	 * Each call makes a new entry named after the directory. Photo entries are bare file names,
	 * such as img1.plp becoming img1.png, not full paths.
	 */
	private void LoadFolderFiles(File folder) {
		String photo;
		int i;
		
		try{
			String[] files = folder.list();
			if (files != null) {
				folderpojo = new FolderPojo();
				folderpojo.foldername = folder.getName();
				int length = files.length;
				File file,file1;
				
				for (i=0;i < length; i++) {
					file = new File(files[i]);
					
					// Entries named thumb, or ending in .plf or .plp, are never recursed into.
					// Those ending in .plf or .plp are read as data files.
					if(file.isDirectory() && !file.getName().equals("thumb") && !files[i].endsWith(".plf") && !files[i].endsWith(".plp") )
					{
						LoadFolderFiles(file);
					}else{
						try{
							// A .plf file holds the folder's original path
							if(files[i].endsWith(".plf")){
								// folder.list() returns bare names, so the full path is rebuilt
								// from the folder.
								file1 = new File(folder.getAbsolutePath()+"/"+files[i]);
								FileReader fileReader = new FileReader(file1);
							    BufferedReader bufferedReader = new BufferedReader(fileReader);
							    StringBuilder stringBuilder = new StringBuilder();
							         String line;
							         // Lines are joined with no separator, so a multi-line file
							         // yields one concatenated path.
							         while (( line = bufferedReader.readLine()) != null ) {
							     stringBuilder.append( line );
							   }
							   bufferedReader.close();
							   folderpojo.Originalpath = stringBuilder.toString();
							}else if(files[i].endsWith(".plp")){
								photo = files[i].replace(".plp", ".png");
								folderpojo.photos.add(photo);
							}
						}catch(Exception | Error ex){}
					}
				}
			}
			// A folder holding only a .plf file and no .plp files is dropped.
			if (folderpojo.photos != null && folderpojo.photos.size() >= 1) {
				toshow.add(folderpojo);
			}
		}catch(Exception | Error ex){
		}
	}

	/**
	 * A non-empty result fills the grid. An empty one triggers cleanup, then either the hand-off
	 * to recovery or closing. The dialog is stopped and dismissed on every path.
	 */
	private void TaskCompleted() {
		try{
			if (toshow != null && toshow.size() >= 1) {
				adapter.SetData(toshow);
				adapter.notifyDataSetChanged();
			}else{
				ClearThumb();
				if (recoverylist != null && recoverylist.size() > 0) {
					Toast.makeText(this,
							"Running AutoRecovery please Wait ",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(this,
							RecoveryActivity.class);
					// The static list must be set before startActivity so RecoveryActivity sees
					// it.
					RecoveryActivity.recoverylist = recoverylist;
					startActivity(intent);
					finish();
				} else {
					// Reached only when no folder had photos and no stray .plp files were found.
					DeleteAllFolder(base);
					Toast.makeText(this,
							"no files locked",
							Toast.LENGTH_SHORT).show();
					
					finish();
				}
			}
		}catch(Exception | Error ex){}
		frameAnimation.stop();
		dialog.dismiss();
	}
	
	/**
	 * Deletes files at every depth but never the directories themselves. A null listing throws,
	 * and the exception is caught and logged.
	 */
	private void DeleteAllFolder(File file){
		try{
			File[] folders = file.listFiles();
			for(int i=0;i<folders.length;i++){
				if(folders[i].exists() && folders[i].isFile())
					folders[i].delete();
				else{
					if(folders[i].exists() && folders[i].isDirectory())
						DeleteAllFolder(folders[i]);
				}
			}
		}catch(Exception ex){
			Log.e("DeleteAllFolder","Exception");
		}catch(Error ex){
			Log.e("DeleteAllFolder","Error");
		}
	}

	/**
	 * Runs only on the empty-result path. It deletes thumbnails and, as a side effect, fills
	 * recoverylist.
	 */
	private void ClearThumb() {
		
		try{
			File base = new File(Environment.getExternalStorageDirectory(),
					"/PhotoLocker");
			
			if (base.exists()) {
				DeleteFolder(base.listFiles());
			}	
		}catch(Exception ex){
			Log.e("ClearThumb","Exception");
		}catch(Error ex){
			Log.e("ClearThumb","Error");
		}
		
	}

	// Clears thumb folders and collects leftover .plp files for recovery
	private void DeleteFolder(File[] folders){
		
		File file;
		int i;
		try{
			for (i = 0; i < folders.length; i++) {
				
				file = folders[i];
				if (file.exists() && file.isDirectory()) {
					// Any directory whose path ends in "thumb" has its files removed. Any other
					// directory is searched recursively.
					if (file.getAbsolutePath().endsWith("thumb"))
						DeleteThumbFolder(file);
					else
						DeleteFolder(file.listFiles());
				}else{
					// Every .plp file found outside thumb directories is queued for recovery.
					if(file.getAbsolutePath().endsWith(".plp"))
						recoverylist.add(file);
				}
			}
		}catch(Exception ex){
			Log.e("ClearThumb","Exception");
		}catch(Error ex){
			Log.e("ClearThumb","Error");
		}
	}

	/**
	 * Deletes only the plain files directly inside, leaving the folder and any subfolders in
	 * place.
	 */
	private void DeleteThumbFolder(File folder){
		try{
			File[] thumbs = folder.listFiles();
			
			for (int i = 0; i < thumbs.length; i++) {
				if (thumbs[i].exists() && thumbs[i].isFile())
					thumbs[i].delete();
			}
		}catch(Exception ex){
			Log.e("ClearThumb","Exception");
		}catch(Error ex){
			Log.e("ClearThumb","Error");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try{
			// Reload happens only when a list is already shown and changed is set. The list and
			// adapter are cleared first so the rescan starts empty.
			if (toshow != null && !toshow.isEmpty() && toshow.size() >= 1 && changed) {
				dialog.show();
				startAnimation();
				toshow.clear();
				adapter.SetData(null);
				adapter.notifyDataSetChanged();
				folderpojo = null;
				new DoinBackground().execute("");
			}	
		}catch(Exception | Error ex){}
	}

	/**
	 * If the dialog is showing, it starts the animation and queues eight restarts at 250 ms steps
	 * up to 2000 ms. If not, it re-posts itself every 250 ms until the dialog shows.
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
	 * Scans the locked directory off the main thread, then calls TaskCompleted on the UI thread.
	 */
	class DoinBackground extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			LoadFiles();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			TaskCompleted();
		}

	}
}
