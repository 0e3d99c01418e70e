/*
 * Binds a list of FolderPojo entries to folder tiles that show up to four photo previews and the
 * folder name. Tapping a tile opens FolderFiles if the folder is enabled, and otherwise shows a
 * dialog. The constructor works out tile sizes once from the display width, and every row shares
 * the same LayoutParams objects. SetData swaps the list and refreshes it. getView and the click
 * listeners read folders by position when they run, and a click hands the chosen folder to
 * FolderFiles through its static pojo field before starting it.
 */
package com.telvatra.photolocker.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvatra.photolocker.FolderFiles;
import com.telvatra.photolocker.R;
import com.telvatra.photolocker.imageloader.ImageLoader;
import com.telvatra.photolocker.support.FolderPojo;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
	private Activity activity;
	private File photo;

	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private ArrayList<FolderPojo> folders;

	/**
	 * These defaults stay in place only if reading the display fails in the constructor.
	 */
	private int screen_width = 150;
	private int screen_width_small = 75;
	private Display display;
	private int padding = 2, margin = 1;

	private LinearLayout.LayoutParams params;
	private LinearLayout.LayoutParams parameters;

	private Dialog dialog;
	private LinearLayout ok;

	public FolderAdapter(Activity activity) {
		this.activity = activity;
		imageLoader = new ImageLoader(activity);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
			display = activity.getWindowManager().getDefaultDisplay();
			// On a 1080-pixel-wide display this gives a 480-pixel tile, and the small size is 480
			// / 2.25 = 213 after the int cast.
			screen_width = (int) (display.getWidth() / 2.25);
			screen_width_small = (int) (screen_width / 2.25);
		} catch (Exception e) {
		} catch (Error e) {
		}

		params = new LinearLayout.LayoutParams(screen_width, screen_width);
		parameters = new LinearLayout.LayoutParams(screen_width_small,
				screen_width_small);
		// Margin and padding are each a tenth of the size they go with: 480 gives a 48-pixel top
		// margin on the tile, and 213 gives 21 pixels of padding on each preview.
		margin = screen_width / 10;
		params.topMargin = margin;
		padding = screen_width_small / 10;
	}

	/**
	 * The old list is cleared before the new one is stored. Passing the list already held here
	 * would empty it. On the first call folders is null, and the clear throws and is ignored.
	 */
	public void SetData(ArrayList<FolderPojo> toshow) {
		try {
			folders.clear();
		} catch (Exception e) {
		} catch (Error e) {
		}
		folders = toshow;
		notifyDataSetChanged();
	}

	public int getCount() {

		// folders stays null until the first SetData, so the size call throws, the error is
		// swallowed, and the count stays 0.
		int count = 0;
		try {
			count = folders.size();
		} catch (Exception e) {
		} catch (Error e) {
		}
		return count;
	}

	/**
	 * Returns the index rather than the FolderPojo. Item data is read from folders directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// The views are looked up and sized only when a row is first inflated. Recycled rows get
		// them back from the ViewHolder in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folderlistitem, null);
			holder = new ViewHolder();

			holder.photo_1 = (ImageView) convertView
					.findViewById(R.id.fold_photo_1);
			holder.photo_2 = (ImageView) convertView
					.findViewById(R.id.fold_photo_2);
			holder.photo_3 = (ImageView) convertView
					.findViewById(R.id.fold_photo_3);
			holder.photo_4 = (ImageView) convertView
					.findViewById(R.id.fold_photo_4);

			holder.photolayout = (FrameLayout) convertView
					.findViewById(R.id.fold_fold);
			holder.photo_1.setLayoutParams(parameters);
			holder.photo_2.setLayoutParams(parameters);
			holder.photo_3.setLayoutParams(parameters);
			holder.photo_4.setLayoutParams(parameters);

			holder.photolayout.setLayoutParams(params);
			holder.photo_1.setPadding(padding, padding, padding, padding);
			holder.photo_2.setPadding(padding, padding, padding, padding);
			holder.photo_3.setPadding(padding, padding, padding, padding);
			holder.photo_4.setPadding(padding, padding, padding, padding);

			holder.title = (TextView) convertView.findViewById(R.id.fold_title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// The listener is set again on every bind, so a recycled tile opens the folder at its
			// current position and not the one it showed before.
			holder.photolayout.setOnClickListener(clicklistener(position));

			// When getPhotos() is null, the four preview images are left as they are and only the
			// title is set.
			if (folders.get(position).getPhotos() != null) {

				// Slot k is shown only when the list holds more than k photos. With two photos,
				// slots 1 and 2 load, and slots 3 and 4 become INVISIBLE, so they still take up
				// space. The launcher icon is set first so a reused view does not keep the old
				// folder's image while the new one loads.
				if (folders.get(position).getPhotos().size() > 0) {
					holder.photo_1.setImageResource(R.drawable.ic_launcher);
					holder.photo_1.setVisibility(View.VISIBLE);
					// photo is used only to get the file name, which is passed to the loader
					// together with the path and folder name.
					photo = new File(folders.get(position).getPhotos().get(0));

					imageLoader.DisplayImage(folders.get(position).getPhotos()
							.get(0), holder.photo_1, photo.getName(), folders
							.get(position).getFoldername());
				} else
					holder.photo_1.setVisibility(View.INVISIBLE);

				if (folders.get(position).getPhotos().size() > 1) {
					holder.photo_2.setImageResource(R.drawable.ic_launcher);
					holder.photo_2.setVisibility(View.VISIBLE);
					photo = new File(folders.get(position).getPhotos().get(1));
					imageLoader.DisplayImage(folders.get(position).getPhotos()
							.get(1), holder.photo_2, photo.getName(), folders
							.get(position).getFoldername());
				} else
					holder.photo_2.setVisibility(View.INVISIBLE);

				if (folders.get(position).getPhotos().size() > 2) {
					holder.photo_3.setImageResource(R.drawable.ic_launcher);
					holder.photo_3.setVisibility(View.VISIBLE);
					photo = new File(folders.get(position).getPhotos().get(2));
					imageLoader.DisplayImage(folders.get(position).getPhotos()
							.get(2), holder.photo_3, photo.getName(), folders
							.get(position).getFoldername());
				} else
					holder.photo_3.setVisibility(View.INVISIBLE);

				if (folders.get(position).getPhotos().size() > 3) {
					holder.photo_4.setImageResource(R.drawable.ic_launcher);
					holder.photo_4.setVisibility(View.VISIBLE);
					photo = new File(folders.get(position).getPhotos().get(3));
					imageLoader.DisplayImage(folders.get(position).getPhotos()
							.get(3), holder.photo_4, photo.getName(), folders
							.get(position).getFoldername());
				} else
					holder.photo_4.setVisibility(View.INVISIBLE);

			}

			holder.title.setText(folders.get(position).getFoldername());

		} catch (Exception e) {
		} catch (Error e) {

		}

		return convertView;
	}

	private OnClickListener clicklistener(final int position) {

		return new OnClickListener() {
			public void onClick(View view) {
				// The static field must be set before the activity starts so that FolderFiles can
				// read the selected folder.
				FolderFiles.pojo = folders.get(position);
				if (FolderFiles.pojo.isEnabled()) {
					Intent intent = new Intent(activity, FolderFiles.class);
					activity.startActivity(intent);
				} else {
					// The dialog is built on the first click on a disabled folder and reused after
					// that. Its button only dismisses it.
					if (dialog == null) {
						dialog = new Dialog(activity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.movephotos);
						dialog.setCancelable(true);

						ok = (LinearLayout) dialog.findViewById(R.id.button2);

						ok.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
					}
					dialog.show();
				}
			}
		};

	}

	public class ViewHolder {
		ImageView photo_1, photo_2, photo_3, photo_4;
		TextView title;
		FrameLayout photolayout;
	}

	/**
	 * Passes the clear request on to the shared ImageLoader.
	 */
	public void Clear() {
		imageLoader.Clear();
	}

}
