/*
 * Keeps one SQLite table of (folder, path) rows behind a single process-wide helper; each insert
 * gets a higher id, so reading in id order returns rows in the order they were written. A caller
 * writes rows with WritePhoto, takes the oldest row's folder from GetFirstFolder, reads that
 * folder's paths with GetFolderPhotos and removes them with DeleteFolder. It repeats until
 * GetFirstFolder returns "". DeleteAll empties the table before a new pass.
 */
package com.telvatra.photolocker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Stages gallery photos as (folder, path) rows in the order they are written, so GalleryFolders
 * can drain them one folder at a time.
 */
public class MySQLiteHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "photolocker.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_PHOTOS = "photos";
	private static final String KEY_ID = "id";
	private static final String KEY_FOLDER = "folder";
	private static final String KEY_PATH = "path";

	/**
	 * Created once, lazily, under the class lock in getInstance.
	 */
	private static MySQLiteHandler instance;

	public static synchronized MySQLiteHandler getInstance(Context context) {
		if (instance == null)
			instance = new MySQLiteHandler(context.getApplicationContext());
		return instance;
	}

	private MySQLiteHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT ids only grow, so ordering by id is ordering by write time.
		db.execSQL("CREATE TABLE " + TABLE_PHOTOS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_FOLDER + " TEXT, " + KEY_PATH + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every staged row and starts with an empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTOS);
		onCreate(db);
	}

	public void WritePhoto(String folder, String path) {
		ContentValues values = new ContentValues();
		values.put(KEY_FOLDER, folder);
		values.put(KEY_PATH, path);
		getWritableDatabase().insert(TABLE_PHOTOS, null, values);
	}

	public void DeleteAll() {
		getWritableDatabase().delete(TABLE_PHOTOS, null, null);
	}

	public int getPhotoCount() {
		// queryNumEntries returns a long, narrowed here to int.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_PHOTOS);
	}

	/**
	 * The folder of the first row written, or "" when there is none.
	 */
	public String GetFirstFolder() {
		// Ordered by id with limit "1": rows (1, Camera), (2, Trips), (3, Camera) give "Camera".
		Cursor cursor = getReadableDatabase().query(TABLE_PHOTOS, new String[] { KEY_FOLDER }, null, null,
				null, null, KEY_ID, "1");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	public ArrayList<String> GetFolderPhotos(String folder) {
		ArrayList<String> photos = new ArrayList<String>();
		// Binds the folder as an argument, so a name with quotes matches exactly; paths come back
		// in write order.
		Cursor cursor = getReadableDatabase().query(TABLE_PHOTOS, new String[] { KEY_PATH }, KEY_FOLDER + " = ?",
				new String[] { folder }, null, null, KEY_ID);
		try {
			while (cursor.moveToNext())
				photos.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		return photos;
	}

	public void DeleteFolder(String folder) {
		// Removes every row of that folder, so the next GetFirstFolder moves on to the following
		// folder.
		getWritableDatabase().delete(TABLE_PHOTOS, KEY_FOLDER + " = ?", new String[] { folder });
	}
}
