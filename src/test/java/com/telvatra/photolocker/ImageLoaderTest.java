/*
 * Runs the loader against real files on the emulated storage and waits for its background pool by
 * polling and idling the main looper.
 */
package com.telvatra.photolocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.telvatra.photolocker.imageloader.ImageLoader;

import org.junit.Test;

import java.io.File;

public class ImageLoaderTest extends AppTestBase {

	/** Waits for the loader's thread, then runs what it posted to the UI thread. */
	private Bitmap shown(ImageView view) throws InterruptedException {
		// Up to 500 polls of 10 ms, about five seconds; if no bitmap appears by then the test
		// fails.
		for (int i = 0; i < 500 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
			Thread.sleep(10);
			idle();
		}
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void lockedPhotoThumbnailIsShownAndKeptInThumbFolder() throws Exception {
		// Writes PhotoLocker/Camera/a.plp; the relative name "a.png" makes the loader read that
		// .plp.
		lockedPhoto("Camera", "a", "/nowhere");
		ImageView view = new ImageView(app);
		new ImageLoader(app).DisplayImage("a.png", view, "a.png", "Camera");
		assertEquals(30, shown(view).getWidth());
		assertTrue(new File(sdcard, "PhotoLocker/Camera/thumb/a.png").exists());
	}

	@Test
	public void recycledViewShowsOnlyItsNewestPhoto() throws Exception {
		// Widths 12 and 14 tell the two photos apart.
		File first = writeImage(new File(sdcard, "DCIM/big/first.png"), 12);
		File second = writeImage(new File(sdcard, "DCIM/big/second.png"), 14);
		ImageLoader loader = new ImageLoader(app);
		ImageView other = new ImageView(app);
		// Caches "big/second.png" first, so later the view gets it from memory at once while first
		// is still decoding.
		loader.DisplayImage(second.getPath(), other, second.getName(), "big");
		shown(other);

		ImageView view = new ImageView(app);
		loader.DisplayImage(first.getPath(), view, first.getName(), "big");
		loader.DisplayImage(second.getPath(), view, second.getName(), "big");
		File firstThumb = new File(sdcard, "PhotoLocker/big/thumb/first.png");
		// First's thumbnail file marks its decode as done; the extra wait and idle run its post,
		// which must be ignored because the view now waits for second.
		for (int i = 0; i < 500 && !firstThumb.exists(); i++)
			Thread.sleep(10);
		Thread.sleep(100);
		idle();
		assertEquals(14, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}
}
