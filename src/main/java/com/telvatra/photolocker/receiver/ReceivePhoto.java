/*
 * Lets the user hide images shared to the app by moving them into a PhotoLocker subfolder of
 * external storage. onCreate turns each shared Uri into a file path with getPath, marks each item
 * enabled or not by where the file lives, and binds the list to a grid through ReceiverAdapter.
 * Tapping the hide button shows an animated progress dialog and starts BackgroundExecuter. Its
 * RenameFiles moves the enabled files, notes their source folder, has both paths scanned and drops
 * processed items from the shared list. TaskCompleted then refreshes the grid on the UI thread.
 */
package com.telvatra.photolocker.receiver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telvatra.photolocker.R;
import com.telvatra.photolocker.SplashScreen;
import com.telvatra.photolocker.adapter.ReceiverAdapter;
import com.telvatra.photolocker.support.FileRenamer;
import com.telvatra.photolocker.support.ReceiverPojo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Receives images shared through ACTION_SEND or ACTION_SEND_MULTIPLE and moves the enabled ones
 * into a PhotoLocker folder under external storage, renamed by FileRenamer.RenameToHide.
 */
public class ReceivePhoto extends Activity implements View.OnClickListener {
	private GridView						gridview;
	/**
	 * Scratch fields overwritten for every Uri; getPath returns resolvedpath, so neither value
	 * matters once that call returns.
	 */
	private String							sourcepath, resolvedpath;
	private Cursor							cursor;
	private File							Homedir;
	/**
	 * Shared by the grid adapter and the background task: RenameFiles removes processed items from
	 * this same list, and TaskCompleted tells the adapter afterwards.
	 */
	private ArrayList<ReceiverPojo>			photos	= new ArrayList<ReceiverPojo>();
	private ReceiverAdapter					adapter;

	private ImageView						hideall, viewhided;
	private Dialog							dialog;
	private ImageView						progress_indicator;

	private AnimationDrawable				frameAnimation;
	private Handler							handler;
	/**
	 * animationTicker restarts the frame animation, and startAnimationTask retries startAnimation
	 * until the dialog is showing.
	 */
	private Runnable						animationTicker, startAnimationTask;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receivephotos);
		Homedir = Environment.getExternalStorageDirectory();

		gridview = (GridView) findViewById(R.id.receive_gridview);
		hideall = (ImageView) findViewById(R.id.receive_hideall);
		hideall.setOnClickListener(this);
		viewhided = (ImageView) findViewById(R.id.receive_viewhided);
		viewhided.setOnClickListener(this);
		hideall.setVisibility(View.VISIBLE);

		// Only warns; the shared items are still read and listed when storage is not mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(ReceivePhoto.this, "SdCard not found", Toast.LENGTH_SHORT).show();
		}

		// A failure at any point, such as a Parcelable that is not a Uri, is caught below and ends
		// reading; items already added stay listed.
		try {
			if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())
					&& getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				ArrayList<Parcelable> list = getIntent().getParcelableArrayListExtra(
						Intent.EXTRA_STREAM);
				Iterator<Parcelable> iterator = list.iterator();
				while (iterator.hasNext()) {
					Uri uri = (Uri) iterator.next();
					sourcepath = getPath(uri);
					ReceiverPojo item = new ReceiverPojo();
					item.setPath(sourcepath);
					// From KitKat on, only files inside external storage are enabled. On older
					// versions only files inside the app's own data directory are disabled, and
					// others keep ReceiverPojo's default.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (isInsideDir(Homedir, sourcepath))
							item.setEnabled(true);
						else
							item.setEnabled(false);
					} else if (isInsideDir(new File(getApplicationInfo().dataDir), sourcepath)) {
						item.setEnabled(false);
					}
					photos.add(item);
				}
			} else if (Intent.ACTION_SEND.equals(getIntent().getAction())
					&& getIntent().hasExtra(Intent.EXTRA_STREAM)) {
				// Same enabling rule as the multiple-item branch, for a single Uri.
				Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
				sourcepath = getPath(uri);
				ReceiverPojo item = new ReceiverPojo();
				item.setPath(sourcepath);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (isInsideDir(Homedir, sourcepath))
						item.setEnabled(true);
					else
						item.setEnabled(false);
				} else if (isInsideDir(new File(getApplicationInfo().dataDir), sourcepath)) {
					item.setEnabled(false);
				}
				photos.add(item);
			}
		} catch (Exception e) {
		} catch (Error e) {
		}

		// Binds the grid to the photos list filled above, so it has to run after the intent is
		// read.
		initImageLoader();

		// Built here but only shown from onClick.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.progresslayout);
		dialog.setCancelable(true);

		progress_indicator = (ImageView) dialog.findViewById(R.id.progressindicator);
		// Loads the animation defined in "myanimation"
		progress_indicator.setBackgroundResource(R.drawable.myanimation);

		// Initiating the FrameAnimation
		frameAnimation = (AnimationDrawable) progress_indicator.getBackground();
		// Loops the frames; startAnimation also restarts them on a timer while the dialog shows.
		frameAnimation.setOneShot(false);

		handler = new Handler();
		animationTicker = new Runnable() {
			@Override
			public void run() {
				frameAnimation.stop();
				frameAnimation.start();
			}
		};
		startAnimationTask = new Runnable() {

			@Override
			public void run() {
				startAnimation();
			}
		};

	}

	/**
	 * Compares canonical paths, so links and ".." segments are resolved first. The separator added
	 * to the base keeps sibling names apart: with base /sdcard, /sdcard/a.jpg matches but
	 * /sdcard2/a.jpg does not. An IOException counts as outside.
	 */
	private boolean isInsideDir(File base, String path) {
		try {
			String basePath = base.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.equals(basePath) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void initImageLoader() {

		adapter = new ReceiverAdapter(this, photos);
		gridview.setAdapter(adapter);
	}

	/**
	 * Resolves a content Uri to its file path through the DATA column, reading only the first row.
	 * A Uri that gives no cursor or no path, such as a file Uri, keeps its own path.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaColumns.DATA };
		cursor = managedQuery(uri, projection, null, null, null);
		resolvedpath = uri.getPath();
		if (cursor == null)
			return resolvedpath;
		// The cursor is closed here, so the activity must not requery it on restart.
		stopManagingCursor(cursor);
		int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
		if (cursor.moveToFirst() && !cursor.isNull(column_index))
			resolvedpath = cursor.getString(column_index);
		cursor.close();
		return resolvedpath;
	}

	@Override
	public void onClick(View v) {
		// The dialog is shown before startAnimation, which would otherwise keep polling every 250
		// ms until it is showing.
		if (v == hideall) {
			dialog.show();
			startAnimation();
			new BackgroundExecuter().execute("");
		} else if (v == viewhided) {
			// Opens SplashScreen and closes this activity.
			startActivity(new Intent(this, SplashScreen.class));
			finish();
		}

	}

	/**
	 * Runs on the UI thread from onPostExecute. Before KitKat, ScanFile does nothing, so the whole
	 * external storage is announced as mounted instead. The adapter is then told that RenameFiles
	 * changed the list.
	 */
	private void TaskCompleted() {
		frameAnimation.stop();
		dialog.dismiss();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
					+ Environment.getExternalStorageDirectory())));

		adapter.notifyDataSetChanged();
		Toast.makeText(ReceivePhoto.this, "Action Complete", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on the background thread. Creates PhotoLocker, then one subfolder named after the first
	 * photo's parent folder, which receives every enabled photo.
	 */
	private void RenameFiles() {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dir = new File(Environment.getExternalStorageDirectory(), "/PhotoLocker");
				if (!dir.exists()) {
					dir.mkdir();
				}
				if (photos != null && photos.size() >= 1) {
					File first = new File(photos.get(0).getPath());
					// Strips the grandparent path from the parent path, leaving the last folder
					// with its leading separator: for /storage/emulated/0/DCIM/Camera/a.jpg, the
					// parent /storage/emulated/0/DCIM/Camera minus /storage/emulated/0/DCIM gives
					// /Camera.
					String foldername = first.getParent().replace(first.getParentFile().getParent(), "");

					File our_dir = new File(dir, foldername);
					if (!our_dir.exists()) {
						our_dir.mkdir();
					}

					for (int i = 0; i < photos.size(); i++) {
						// Each item has its own try, so a failure leaves that item unprocessed and
						// the loop goes on to the next.
						try {
							if (photos.get(i).isEnabled()) {
								File src = new File(photos.get(i).getPath());
								// The new name comes from RenameToHide, so a.jpg becomes a.plp in
								// the subfolder.
								File dst = new File(our_dir, FileRenamer.RenameToHide(src.getName()));
								// Rewrites the subfolder's originalpath.plf before each move, so
								// it ends up holding the parent folder of the last enabled photo.
								ParentFileCheck(our_dir, photos.get(i).getPath());
								// renameTo can fail, for example across file systems. The fallback
								// copies the file and then deletes the source, and the item is
								// marked processed only when the copy succeeds.
								if (src.renameTo(dst)) {
									Log.e("Receive Photo 2", "2");
									Log.e("Receive Photo 2", "" + dst.getAbsolutePath());
									// Both paths are scanned so the media store is told of the
									// removed source and the new file.
									ScanFile(src);
									ScanFile(dst);
									photos.get(i).setProcessed(true);
								} else {
									if (FileRenamer.copyFile(src, dst)) {
										Log.e("Receive Photo delete", "" + src.delete());
										ScanFile(src);
										ScanFile(dst);
										Log.e("Receive Photo 1", "1");
										Log.e("Receive Photo 1", "" + dst.getAbsolutePath());
										photos.get(i).setProcessed(true);
									}
								}
							}

						} catch (Exception e) {
						} catch (Error e) {
						}
					}
					// Removing while iterating skips items, so the pass is repeated
					int size = photos.size();
					// With processed items at indexes 0 and 1, one inner pass removes index 0 and
					// then checks index 1, which now holds the old index 2. The old index 1 is
					// left for the next pass, and size passes cover any run of processed items.
					for (int i = 0; i < size; i++) {
						try {
							for (int j = 0; j < photos.size(); j++) {
								if (photos.get(j).isProcessed()) {
									photos.remove(j);
								}
							}
						} catch (Exception e) {
						} catch (Error e) {
						}
					}

				}

			}
			if (photos != null && photos.size() >= 1) {
				// The button is hidden whenever items remain after the pass;
				// this runs in the background task, so the view is changed on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideall.setVisibility(View.INVISIBLE);
					}
				});
			}

		} catch (Exception e) {
		} catch (Error e) {
		}

	}

	/**
	 * onPostExecute runs on the UI thread after doInBackground, which lets TaskCompleted touch
	 * views and the adapter.
	 */
	class BackgroundExecuter extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			RenameFiles();
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			TaskCompleted();
		}

	}

	/**
	 * Does nothing below KitKat; TaskCompleted's broadcast covers those versions.
	 */
	public void ScanFile(File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			new SingleMediaScanner(ReceivePhoto.this, file);
		}
	}

	/**
	 * Each instance scans one file: it connects on construction, scans once connected and
	 * disconnects when the scan completes.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection	mMs;
		private File					mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			Log.e("Scanner", "connected");
			mMs.scanFile(mFile.getPath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			Log.e("ScanComplete", "scanned");
			mMs.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/**
	 * Writes the absolute parent folder of src into originalpath.plf inside dir, replacing earlier
	 * contents. Failures are ignored, so the move goes ahead without the record.
	 */
	public void ParentFileCheck(File dir, String src) {
		try {
			String parentpath = (new File(src)).getParentFile().getAbsolutePath();

			File file = new File(dir, "originalpath.plf");
			if (!file.exists())
				file.createNewFile();

			try (FileOutputStream fos = new FileOutputStream(file)) {
				fos.write(parentpath.getBytes());
			}

		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * With the dialog showing, it starts the frames and restarts them every 250 ms up to 2 s,
	 * eight restarts in all. Otherwise it checks again in 250 ms until the dialog shows.
	 */
	private void startAnimation() {
		try {
			if (dialog.isShowing()) {
				frameAnimation.start();
				handler.postDelayed(animationTicker, 250);

				handler.postDelayed(animationTicker, 500);

				handler.postDelayed(animationTicker, 750);

				handler.postDelayed(animationTicker, 1000);
				handler.postDelayed(animationTicker, 1250);

				handler.postDelayed(animationTicker, 1500);
				handler.postDelayed(animationTicker, 1750);

				handler.postDelayed(animationTicker, 2000);
			} else {
				handler.postDelayed(startAnimationTask, 250);
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

}
