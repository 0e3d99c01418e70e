/*
 * Shows the photos of one folder in a grid, with toolbar buttons to select all, unselect all,
 * toggle multi-select, and hide or restore the selected photos. The calling screen sets the static
 * fields pojo, hiddenfile and isfromgallery before this activity starts. The grid and title are
 * filled only when pojo holds at least one photo. On resume, the PhotoView.filechanged flag makes
 * the adapter drop a photo, and the flag is then cleared.
 */
package com.telvatra.photolocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatra.photolocker.adapter.PhotoAdapter;
import com.telvatra.photolocker.support.FolderPojo;

import java.util.ArrayList;

public class FolderFiles extends Activity implements OnClickListener {

	private TextView title;
	private GridView gridview;
	private PhotoAdapter adapter;
	private ArrayList<String> photos = new ArrayList<String>();
	private ImageView hide_all, unselect_all, select_all,multiselect;
	/**
	 * Mirrors adapter.multiselect. It is flipped only by MultiSelectClicked, so the icon, this
	 * field and the adapter flag stay in step.
	 */
	private boolean multisel = false;
	/**
	 * Must be assigned before launch. If it is null, the grid stays empty and the title blank.
	 */
	public static FolderPojo pojo;
	/**
	 * When hiddenfile is true the folder comes from the locked set, so the action button shows the
	 * restore icon. isfromgallery is passed straight to the adapter.
	 */
	public static boolean hiddenfile = false,isfromgallery = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.photos);

		title = (TextView) findViewById(R.id.photo_foldername);
		// Stays blank unless a folder with photos is loaded below.
		title.setText("");

		gridview = (GridView) findViewById(R.id.photo_gridview);

		select_all = (ImageView) findViewById(R.id.photo_selectall);
		select_all.setOnClickListener(this);

		unselect_all = (ImageView) findViewById(R.id.photo_unselectall);
		unselect_all.setOnClickListener(this);

		hide_all = (ImageView) findViewById(R.id.photo_unhideall);
		hide_all.setOnClickListener(this);
		
		multiselect = (ImageView) findViewById(R.id.photo_multiselect);
		multiselect.setOnClickListener(this);
		multiselect.setImageResource(R.drawable.unselected);
		
		if (FolderFiles.hiddenfile)
			hide_all.setImageResource(R.drawable.restore_photos);
		else
			hide_all.setImageResource(R.drawable.hide_photos);

		// Any failure while building the adapter is swallowed, which leaves adapter null. Every
		// later handler therefore checks for null.
		try {
			if (pojo != null) {
				photos  = pojo.getPhotos();
				
				if (photos != null && photos.size() >= 1) {
					adapter = new PhotoAdapter(this, pojo,FolderFiles.isfromgallery);
					gridview.setAdapter(adapter);
					title.setText(pojo.getFoldername());
				}
			}
		} catch (Exception | Error ex) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adapter != null)
			adapter.Clear();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The flag is reset after one removal so a later resume does not remove another photo.
			if (PhotoView.filechanged && adapter != null) {
				adapter.RemovePhoto();
				PhotoView.filechanged = false;
			}
		} catch (Exception | Error ex) {

		}
	}

	@Override
	public void onClick(View view) {
		if (view == hide_all) {
			if (adapter != null)
				adapter.UnHideSelected(FolderFiles.hiddenfile);

		} else if (view == select_all) {
			if (adapter != null) {
				// Select all first switches multi-select on so the selection is visible. For
				// example, with multisel false, MultiSelectClicked sets it true and then
				// SelectAll(true) marks every cell.
				if (!multisel)
					MultiSelectClicked();
				adapter.SelectAll(true);
			}

		} else if (view == unselect_all) {
			// Unselect leaves the multi-select mode as it is.
			if (adapter != null)
				adapter.SelectAll(false);

		} else if (view == multiselect)
			if (adapter != null)
				MultiSelectClicked();
	}

	/**
	 * Toggles the mode, swaps the icon, and calls notifyDataSetChanged so every grid cell redraws
	 * in the new mode.
	 */
	private void MultiSelectClicked() {
		if (multisel) {
			multisel = false;
			multiselect.setImageResource(R.drawable.unselected);
			if (adapter != null) {
				adapter.multiselect = multisel;
				adapter.notifyDataSetChanged();
			}
		} else {
			multisel = true;
			multiselect.setImageResource(R.drawable.selected);
			if (adapter != null) {
				adapter.multiselect = multisel;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
