/*
 * Maps each ImageView to the key of the photo it last asked for and serves that key from memory
 * when it can. Otherwise it decodes on a shared pool, stores the bitmap and posts it to the main
 * thread. The post applies only if the view still waits for the same key, so a recycled view never
 * shows an older request. Decoding tries the saved thumbnail file first, then the photo scaled
 * down by a power of two, and writes a new thumbnail.
 */
package com.telvatra.photolocker.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows small thumbnails of photos. Thumbnails are decoded off the UI thread, kept in memory and
 * as files in PhotoLocker/<foldername>/thumb/, and a kept one is reused.
 */
public class ImageLoader {

	private static final int THUMB_SIZE = 120;
	/**
	 * Static, so every loader shares it; at most three decodes run at once.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Keyed by "folder/name"; entries stay until Clear.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The photo each view waits for; a recycled cell waits for its newest photo only.
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Posts to the main looper so setImageBitmap runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	/**
	 * path is a file's path or, for a locked photo, its listed name "X.png", whose file is
	 * PhotoLocker/<foldername>/X.plp.
	 */
	public void DisplayImage(final String path, final ImageView imageView, final String name,
			final String foldername) {
		// The folder in the key keeps two photos with the same name in different folders apart.
		final String key = foldername + "/" + name;
		// Recorded before the cache check, so a slower load for an earlier key that finishes later
		// is not shown.
		views.put(imageView, key);
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = LoadThumb(path, name, foldername);
				// On failure nothing is cached and the view keeps its current image; a later call
				// tries again.
				if (thumb == null)
					return;
				cache.put(key, thumb);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(views.get(imageView)))
							imageView.setImageBitmap(thumb);
					}
				});
			}
		});
	}

	private Bitmap LoadThumb(String path, String name, String foldername) {
		File folder = new File(Environment.getExternalStorageDirectory(), "/PhotoLocker/" + foldername);
		File thumbdir = new File(folder, "thumb");
		File thumbfile = new File(thumbdir, name);
		Bitmap bitmap = null;
		if (thumbfile.exists())
			bitmap = decodeFile(thumbfile);
		if (bitmap == null) {
			File photo = new File(path);
			// A relative path is a listed locked name: "a.png" in folder Camera becomes
			// PhotoLocker/Camera/a.plp.
			if (!photo.isAbsolute())
				photo = new File(folder, path.replace(".png", ".plp"));
			bitmap = decodeFile(photo);
			if (bitmap != null)
				SaveThumb(bitmap, thumbdir, thumbfile);
		}
		return bitmap;
	}

	private Bitmap decodeFile(File file) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
			int scale = 1;
			// Doubles the scale while both halved sides stay at least 120. For 1000 x 600: 500x300
			// gives 2, 250x150 gives 4, then 125x75 stops, so it decodes at about 250 x 150. A 30
			// x 20 photo keeps scale 1.
			while (bounds.outWidth / (scale * 2) >= THUMB_SIZE && bounds.outHeight / (scale * 2) >= THUMB_SIZE)
				scale *= 2;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} catch (Exception | Error e) {
			Log.e("ImageLoader", "decode " + file);
			return null;
		}
	}

	private void SaveThumb(Bitmap bitmap, File thumbdir, File thumbfile) {
		try {
			// The thumb folder is created on first save; a failed write is only logged, and the
			// decoded bitmap is still returned.
			thumbdir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(thumbfile)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} catch (Exception e) {
			Log.e("ImageLoader", "thumb " + thumbfile);
		}
	}

	public void Clear() {
		// Loads already running still add their result when they finish.
		cache.clear();
		views.clear();
	}
}
