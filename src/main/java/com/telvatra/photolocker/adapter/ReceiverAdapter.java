/*
 * Fills a grid with one cell per shared photo and reads the caller's list on every call, so
 * removals by the owner show only after a notify. Each cell shows the launcher icon first, then
 * asks ImageLoader for a thumbnail keyed by the photo's parent folder name and file name.
 */
package com.telvatra.photolocker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telvatra.photolocker.R;
import com.telvatra.photolocker.imageloader.ImageLoader;
import com.telvatra.photolocker.support.ReceiverPojo;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the photos shared into the app. It holds the very list of ReceivePhoto, which removes the
 * moved photos from it and then notifies.
 */
public class ReceiverAdapter extends BaseAdapter {
	/**
	 * getCount and getView index this list live, so positions stay valid only if the owner
	 * notifies after each change.
	 */
	private ArrayList<ReceiverPojo> photos;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;

	public ReceiverAdapter(Activity activity, ArrayList<ReceiverPojo> photos) {
		this.photos = photos;
		// One loader per adapter, so its in-memory thumbnails last as long as the adapter.
		imageLoader = new ImageLoader(activity);
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return photos.size();
	}

	public Object getItem(int position) {
		return photos.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as is; only a new one is inflated.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.photolistitem, null);
		ImageView photo = (ImageView) convertView.findViewById(R.id.photo_item);
		// Resets a recycled cell so it does not keep the previous photo while the new thumbnail
		// loads off the UI thread.
		photo.setImageResource(R.drawable.ic_launcher);
		File file = new File(photos.get(position).getPath());
		// For /sdcard/DCIM/Camera/a.png the loader key is "Camera/a.png" and the thumbnail goes to
		// PhotoLocker/Camera/thumb/a.png; the path must have a parent folder.
		imageLoader.DisplayImage(file.getPath(), photo, file.getName(), file.getParentFile().getName());
		return convertView;
	}
}
