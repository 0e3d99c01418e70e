/*
 * Shows one folder's photos as thumbnails with selection ticks, opens a tapped photo in PhotoView,
 * and moves selected files into or out of the PhotoLocker folder on external storage. The
 * constructor wraps each path from the FolderPojo in a PhotoMultiSelectPojo, which carries its
 * selected and removed flags. UnHideSelected calls HidePhotos or RestorePhotos. Each one marks the
 * photos it moved as removed, asks the media scanner to rescan them, and then calls
 * RemoveFromArray to drop them from the list and refresh. Both also set the static changed flags
 * on GalleryFolders and HiddenFolders.
 */
package com.telvatra.photolocker.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvatra.photolocker.GalleryFolders;
import com.telvatra.photolocker.HiddenFolders;
import com.telvatra.photolocker.PhotoView;
import com.telvatra.photolocker.R;
import com.telvatra.photolocker.imageloader.ImageLoader;
import com.telvatra.photolocker.support.FileRenamer;
import com.telvatra.photolocker.support.FolderPojo;
import com.telvatra.photolocker.support.PhotoMultiSelectPojo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {
	private Activity activity;
	private File photo;

	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private ArrayList<PhotoMultiSelectPojo> photos;

	private int screen_width = 100;
	private int screen_width_small = 80;
	private Display display;
	private int padding = 2;

	private LinearLayout.LayoutParams params;
	private FrameLayout.LayoutParams parameters;
	private FrameLayout.LayoutParams delparameters;

	/**
	 * The count field is written both by getCount and by the error paths in getView.
	 */
	int count = 0;
	private FolderPojo pojo = null;
	/**
	 * When multiselect is true, a tap toggles selection instead of opening the photo, and the
	 * ticks are shown. getView reads this flag again on each bind.
	 */
	public boolean multiselect = false;

	/**
	 * Holds the index of the photo last opened in PhotoView, or -1 when there is none. RemovePhoto
	 * uses it.
	 */
	private int currentclick = -1;
	public boolean gallery = false;

	public PhotoAdapter(Activity activity, FolderPojo pojo, boolean gallery) {
		this.activity = activity;
		this.gallery = gallery;
		this.pojo = pojo;

		this.photos = new ArrayList<PhotoMultiSelectPojo>();
		// pojo.getPhotos() must be non-null here, because its size is read without a check.
		ArrayList<String> list = pojo.getPhotos();
		for (int i = 0; i < list.size(); i++) {
			PhotoMultiSelectPojo child = new PhotoMultiSelectPojo();
			child.setPhotopath(list.get(i));
			this.photos.add(child);
		}
		imageLoader = new ImageLoader(activity);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			display = activity.getWindowManager().getDefaultDisplay();
			// On a 1080-pixel-wide display the tile is 360 pixels, the thumbnail 270, and the
			// padding 27.
			screen_width = display.getWidth() / 3;
			screen_width_small = display.getWidth() / 4;
			padding = screen_width_small / 10;
		} catch (Exception e) {
		} catch (Error e) {
		}

		params = new LinearLayout.LayoutParams(screen_width, screen_width);
		parameters = new FrameLayout.LayoutParams(screen_width_small,
				screen_width_small);
		// The tick is a quarter of the thumbnail (270 / 4 = 67 pixels) and sits at the right edge.
		// The thumbnail itself is centred.
		delparameters = new FrameLayout.LayoutParams(screen_width_small / 4,
				screen_width_small / 4);
		delparameters.gravity = Gravity.RIGHT;
		parameters.gravity = Gravity.CENTER;
	}

	public int getCount() {
		try {
			count = photos.size();
		} catch (Exception e) {
			count = 0;
		} catch (Error e) {

			count = 0;
		}
		return count;
	}

	public Object getItem(int position) {

		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photolistitem, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.photo_item);
			holder.bg = (ImageView) convertView.findViewById(R.id.photo_bg);
			holder.photolayout = (LinearLayout) convertView
					.findViewById(R.id.photo_layout);
			holder.delete = (ImageView) convertView
					.findViewById(R.id.photo_delete);

			holder.photolayout.setLayoutParams(params);
			holder.thumb.setLayoutParams(parameters);
			holder.thumb.setPadding(padding, padding, padding, padding);
			holder.bg.setLayoutParams(parameters);
			holder.delete.setLayoutParams(delparameters);

			holder.delete.setImageResource(R.drawable.photo_tick_n);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			if (!photos.get(position).isRemoved) {

				// The tick image is set again on every bind because the ViewHolder and its views
				// are reused.
				if (photos.get(position).isIsselected())
					holder.delete.setImageResource(R.drawable.photo_tick_s);
				else
					holder.delete.setImageResource(R.drawable.photo_tick_n);
				String path = photos.get(position).getPhotopath();

				holder.photolayout.setVisibility(View.VISIBLE);
				// The tick and the tile share the same click behaviour, so either one toggles
				// selection or opens the photo.
				holder.delete
						.setOnClickListener(clicklistener(position,
								holder.delete));
				holder.photolayout.setOnClickListener(clicklistener(position,
						holder.delete));

				holder.thumb.setImageResource(R.drawable.ic_launcher);
				photo = new File(photos.get(position).getPhotopath());

				imageLoader.DisplayImage(
						photos.get(position).getPhotopath(), holder.thumb,
						photo.getName(), pojo.getFoldername());

				if (multiselect)
					holder.delete.setVisibility(View.VISIBLE);
				else
					holder.delete.setVisibility(View.INVISIBLE);
			} else {
				// An entry flagged as removed is taken out of the list during binding, its row is
				// hidden, and a refresh is requested so the remaining entries shift up.
				photos.remove(position);
				holder.delete.setVisibility(View.INVISIBLE);
				holder.photolayout.setVisibility(View.INVISIBLE);
				count = 0;
				notifyDataSetChanged();
			}

		} catch (Exception e) {
			// Any failure while binding resets count and requests a redraw. The row is still
			// returned.
			count = 0;
			notifyDataSetChanged();
		} catch (Error e) {
			count = 0;
			notifyDataSetChanged();
		}

		return convertView;
	}

	private OnClickListener clicklistener(final int position,
			final ImageView tick) {

		return new OnClickListener() {

			public void onClick(View v) {
				try {
					if (multiselect) {
						// In multiselect mode the flag and the tick view captured at bind time are
						// flipped together, with no full refresh.
						if (photos.get(position).isIsselected()) {
							photos.get(position).setIsselected(false);
							tick.setImageResource(R.drawable.photo_tick_n);
						} else {
							photos.get(position).setIsselected(true);
							tick.setImageResource(R.drawable.photo_tick_s);
						}
					} else {

						// Otherwise the static PhotoView fields are filled before the activity
						// starts. The folder name gets a trailing slash.
						currentclick = position;
						PhotoView.path = photos.get(position).getPhotopath();
						PhotoView.foldername = pojo.getFoldername() + "/";
						PhotoView.pojo = pojo;
						PhotoView.gallery = gallery;
						Intent intent = new Intent(activity, PhotoView.class);
						activity.startActivity(intent);

					}
				} catch (Exception e) {
					Toast.makeText(activity, "e" + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				} catch (Error e) {
					Toast.makeText(activity, "er" + e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

	}

	/**
	 * Removes the photo last opened. It then resets the index, so a second call does nothing.
	 */
	public void RemovePhoto() {
		if (currentclick >= 0) {
			photos.remove(currentclick);
			notifyDataSetChanged();
			currentclick = -1;
		}
	}

	/**
	 * When hiddenfile is true, the selected photos are restored. Otherwise they are hidden.
	 */
	public void UnHideSelected(boolean hiddenfile) {
		if (hiddenfile) {
			RestorePhotos();
		} else {
			HidePhotos();

		}
	}

	/**
	 * Sets every entry to the same selection state and redraws all the ticks.
	 */
	public void SelectAll(boolean selected) {
		for (int i = 0; i < photos.size(); i++) {
			photos.get(i).setIsselected(selected);
		}
		notifyDataSetChanged();
	}

	private void HidePhotos() {
		// The changed flags are set before any file work, even when storage turns out to be
		// missing.
		GalleryFolders.changed = true;
		HiddenFolders.changed = true;

		try {
			String path = null;
			File from = null;
			File to = null;

			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast.makeText(activity, "No Storage Found", Toast.LENGTH_SHORT)
						.show();
			} else {

				// Hidden files go to PhotoLocker/<foldername> on external storage, under a name
				// produced by FileRenamer.RenameToHide.
				File main = new File(Environment.getExternalStorageDirectory(),
						"/PhotoLocker");
				if (!main.exists()) {
					main.mkdir(); // Creating Folders
				}

				if (photos != null && photos.size() >= 1) {

					// The target is PhotoLocker/<foldername>. It is created with mkdir, which
					// relies on main existing by this point.
					File folder = new File(main, pojo.getFoldername());

					if (!folder.exists()) {
						folder.mkdir();
					}

					for (int i = 0; i < photos.size(); i++) {
						// Each photo has its own try, so one failing file shows a toast and the
						// loop goes on with the rest.
						try {
							if (photos.get(i).isIsselected()) {

								path = photos.get(i).getPhotopath();
								from = new File(path);
								if (from.exists()) {

									to = new File(folder,
											FileRenamer.RenameToHide(from.getName()));

									// This overwrites originalpath.plf for each photo hidden, so
									// the file ends up holding the parent directory of the last
									// photo processed.
									ParentFileCheck(folder, photos.get(i)
											.getPhotopath());

									// If the rename fails, the file is copied and the source
									// deleted. The photo is marked removed only when the rename or
									// the copy succeeds. Otherwise it stays in the list.
									if (!from.renameTo(to)) {
										if (FileRenamer.copyFile(from, to)) {
											photos.get(i).setRemoved(true);
											from.delete();
											ScanFile(from);
											ScanFile(to);
										}
									} else {
										ScanFile(from);
										photos.get(i).setRemoved(true);
										ScanFile(to);
									}

								}

							}
						} catch (Exception e) {
							Toast.makeText(activity, "Process Failed",
									Toast.LENGTH_SHORT).show();
							Log.e("Exception 1 ", e.getMessage() + "");
						} catch (Error e) {
							Toast.makeText(activity, "Process Failed",
									Toast.LENGTH_SHORT).show();
							Log.e("Error 1 ", e.getMessage() + "");
						}
					}
				}

				try {
					activity.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				} catch (Exception e) {
				} catch (Error e) {
				}
			}
		} catch (Exception e) {

			Toast.makeText(activity, "Process Failed", Toast.LENGTH_SHORT)
					.show();
			Log.e("Exception ", e.getMessage() + "");
		} catch (Error e) {

			Toast.makeText(activity, "Process Failed", Toast.LENGTH_SHORT)
					.show();
			Log.e("Error ", e.getMessage() + "");
		}
		// This runs even after a failure, so entries already marked removed are still dropped.
		RemoveFromArray();
	}

	/**
	 * Writes the absolute parent directory of photo into originalpath.plf inside folder, creating
	 * the file if needed and replacing its contents. Failures are swallowed.
	 */
	public void ParentFileCheck(File folder, String photo) {
		try {
			File file = new File(photo);
			String parent = file.getParentFile().getAbsolutePath();
			File pathfile = new File(folder, "originalpath.plf");
			if (!pathfile.exists()) {
				pathfile.createNewFile();
			}
			try (FileOutputStream out = new FileOutputStream(pathfile)) {
				out.write(parent.getBytes());
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	// Restoring photos

	private void RestorePhotos() {
		GalleryFolders.changed = true;
		HiddenFolders.changed = true;

		File main = new File(Environment.getExternalStorageDirectory(),
				"/PhotoLocker");
		File photosdir = new File(Environment.getExternalStorageDirectory(),
				"/Photos");
		File folder = new File(main, pojo.getFoldername());
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// Here each photo path is joined onto both the hidden folder and the original path, so it
		// acts as a name relative to both.
		for (int i = 0; i < photos.size(); i++) {
			try {
				if (photos.get(i).isIsselected()) {
					String path = photos.get(i).getPhotopath();

					File file = new File(pojo.getOriginalpath());
					if (!file.exists()) {
						file.mkdirs();
					}
					Log.e("OriginalPAth", pojo.getOriginalpath());
					File to = null;
					// This is a plain string suffix check. With original path /sdcard/DCIM/Camera
					// and folder Camera, the target is /sdcard/DCIM/Camera/<path>. With
					// /sdcard/DCIM, a Camera subfolder is created and used.
					if (pojo.getOriginalpath().endsWith(pojo.foldername)) {
						to = new File(pojo.getOriginalpath() + "/" + path);
					} else {
						File originalfolder = new File(pojo.getOriginalpath() + "/"
								+ pojo.foldername);
						if (!originalfolder.exists()) {
							originalfolder.mkdirs();
						}
						to = new File(pojo.getOriginalpath() + "/"
								+ pojo.foldername + "/" + path);
					}

					File from = null;
					// A name that contains .png is looked up in the hidden folder with .plp in its
					// place. Any other name is looked up unchanged.
					if (path.contains(".png")) {
						from = new File(folder, path.replace(".png", ".plp"));

					} else {
						from = new File(folder, path);
					}

					if (from.exists()) {

						// The fallback order is rename, then copy to the original location, then
						// copy into Photos on external storage with .plp turned back into .png.
						// Only a successful step marks the photo as removed.
						if (!from.renameTo(to)) {
							if (FileRenamer.copyFile(from, to)) {
								from.delete();
								ScanFile(to);

								photos.get(i).setRemoved(true);
								ScanFile(from);
								Log.e("restored place 1", to.getAbsolutePath());
							} else {
								if (!photosdir.exists()) {
									photosdir.mkdirs();
								}

								String copypath = photosdir.getAbsolutePath()
										+ "/"
										+ from.getName().replace(".plp", ".png");

								File newfile = new File(copypath);
								if (!newfile.getParentFile().exists()) {
									newfile.getParentFile().mkdirs();
								}
								if (FileRenamer.copyFile(from, newfile)) {
									photos.get(i).setRemoved(true);
									from.delete();

									Log.e("restored place 2",
											newfile.getAbsolutePath());
									ScanFile(newfile);
									ScanFile(from);
								}
							}
						} else {
							ScanFile(to);
							Log.e("restored place 3", to.getAbsolutePath());
							photos.get(i).setRemoved(true);
							ScanFile(from);
						}
					}
				}
			} catch (Exception e) {
			} catch (Error e) {

			}
		}
		RemoveFromArray();
		try {
			activity.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * Removes the first entry marked removed and then calls itself to scan again from the start.
	 * Each level removes one entry, so the recursion depth equals the number of removed entries,
	 * and every level calls notifyDataSetChanged.
	 */
	private void RemoveFromArray() {

		try {
			for (int i = 0; i < photos.size(); i++) {
				if (photos.get(i).isRemoved) {
					photos.remove(i);
					RemoveFromArray();
					break;
				}
			}
		} catch (Exception e) {
		} catch (Error e) {

		}

		notifyDataSetChanged();
	}

	public class ViewHolder {
		ImageView thumb;
		ImageView bg;
		ImageView delete;
		LinearLayout photolayout;
	}

	public void Clear() {
		imageLoader.Clear();
	}

	/**
	 * From KitKat on, each file gets its own MediaScannerConnection. Earlier versions broadcast a
	 * scan request for the file's URI.
	 */
	public void ScanFile(File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			new SingleMediaScanner(activity, file);

		} else {

			try {
				Uri uri = Uri.fromFile(file);
				activity.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			} catch (Exception e) {
			} catch (Error e) {
			}
		}
	}

	private void DeleteFile(File file) {
		try {
			file.delete();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}

	/**
	 * Scans one file: it connects in the constructor, starts the scan once the connection is up,
	 * and disconnects when the scan reports completion.
	 */
	public class SingleMediaScanner implements
			MediaScannerConnectionClient {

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
