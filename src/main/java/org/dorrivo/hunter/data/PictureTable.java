/*
 * Stores Picture records in the pic table through BaseDao, with readPicture and toValues mapping
 * between cursor rows, ContentValues and Picture. Each query or write opens the database, runs,
 * closes any cursor and then closes the database. Besides lookups by id, marker, path and newest
 * creation time, it reconciles files with rows: refactorPaths moves files into the account's
 * pictures folder and deletes rows whose file is gone, and deleteOrphanFiles removes files that no
 * row points at.
 */
package org.dorrivo.hunter.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import app.db.BaseDao;
import app.util.FileUtils;
import app.util.FormatUtils;
import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.storage.StoragePaths;

public class PictureTable extends BaseDao {

	private static String TAG = PictureTable.class.getSimpleName();

	public static String tableName = "pic";

	private Picture readPicture(Cursor c) {
		Picture record = new Picture();

		record.setId(c.getInt(c.getColumnIndex("id")));
		record.setMarkerId(c.getLong(c.getColumnIndex("markerId")));
		record.setName(c.getString(c.getColumnIndex("name")));
		record.setPath(c.getString(c.getColumnIndex("path")));
		// toValues writes "1" or "0", so any stored value other than 1 reads back as false.
		record.setSaved(c.getInt(c.getColumnIndex("saved")) == 1 ? true : false);
		// Stored as the text from FormatUtils.formatDate, which the getLatest queries order by, so
		// formatDate and parseDate must stay paired.
		record.setCreated(FormatUtils.parseDate(c.getString(c.getColumnIndex("created"))));

		return record;
	}

	private ContentValues toValues(Picture record) {
		ContentValues values = new ContentValues();

		// id is left out, so insert lets SQLite assign the key and update never changes it.
		values.put("markerId", record.getMarkerId());
		values.put("name", record.getName());
		values.put("path", record.getPath());
		values.put("saved", record.isSaved() ? "1" : "0");
		values.put("created", FormatUtils.formatDate(record.getCreated()));

		return values;
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		Log.i(TAG, "** Creating " + getTableName() + " Table");
		db.execSQL("CREATE TABLE " + tableName + " (" + "id INTEGER PRIMARY KEY," // 0, int, Record Id
				+ "markerId INTEGER," // 1, int
				+ "name TEXT," // 2, varchar, name
				+ "path TEXT," // 3, varchar, path
				+ "saved INTEGER," // 4, boolean, 1=Saved, 0=New
				+ "created DATETIME" // 5, datetime, Created timestamp
				+ ")");
	}

	/**
	 * Moves each picture file into the current account's pictures folder and saves the new
	 * absolute path; a row whose path is not an existing file is deleted instead.
	 */
	public void refactorPaths(MainActivity a) {

		File picDir = StoragePaths.peekInstance().getPicturesDir(a.getUserData().getId());
		boolean allMoved = true;

		for (Picture p : getAll()) {

			File src = p.getFile();
			if (src.isFile()) {
				Log.d(TAG, "Src: " + src.toString());
				File dst = new File(picDir, File.separatorChar + src.getName());
				Log.d(TAG, "Dest: " + dst.toString());

				// Files already at the target are left alone; a failed rename keeps the row on its
				// old path and blocks the legacy folder deletion below.
				if (!src.getAbsolutePath().equals(dst.getAbsolutePath())) {
					Log.i(TAG, "refactoring Image Path of Pic: " + p.getName());
					if (src.renameTo(dst)) {

						p.setPath(dst.getAbsolutePath());
						save(p);
					} else {
						allMoved = false;
					}
				}
			} else {
				Log.d(TAG, "Delete Pic: " + p.getFile().toString());
				deleteById(p.getId());
			}
		}

		//check for legacy pic dir and delete it
		File legacyPicDir = new File(StoragePaths.getExternalDir());
		// This runs after the loop, and only when every move succeeded, so no picture file that
		// a row still points at is deleted with it.
		if (allMoved && legacyPicDir.isDirectory()) {
			FileUtils.deleteRecursively(legacyPicDir);
		}
	}

	/**
	 * Deletes each file in the account's pictures folder that no row points at, matching by exact
	 * absolute path, which is the form refactorPaths saves.
	 */
	public void deleteOrphanFiles(MainActivity a) {

		File picDir = StoragePaths.peekInstance().getPicturesDir(a.getUserData().getId());

		// listFiles gives null when the folder is missing or unreadable, which skips the loop.
		if (picDir.listFiles() != null) {
			for (File f : picDir.listFiles()) {
				Picture picture = getByPath(f.getAbsolutePath());
				if (picture == null) {
					//no Pic, delete file
					f.delete();
				}
			}
		}
	}

	public long deleteById(long id) {

		// Returns the number of rows removed, 0 for an unknown id.
		long result = openDatabase().delete(getTableName(), "id = ?", new String[] { String.valueOf(id) });

		closeDatabase();

		return result;
	}

	public ArrayList<Picture> getAll() {
		ArrayList<Picture> returnVal = new ArrayList<Picture>();

		String selectQuery = "SELECT  * FROM " + getTableName() + " ";

		Cursor c = openDatabase().rawQuery(selectQuery, new String[] {});

		// An empty table gives an empty list.
		if (c.moveToFirst()) {
			do {
				returnVal.add(readPicture(c));
			} while (c.moveToNext());
		}
		c.close();
		closeDatabase();

		return returnVal;
	}

	public ArrayList<Picture> getByMarkerId(long markerId) {
		ArrayList<Picture> returnVal = new ArrayList<Picture>();

		String selectQuery = "SELECT  * FROM " + getTableName() + " WHERE markerId = ? ";

		Cursor c = openDatabase().rawQuery(selectQuery, new String[] { Long.toString(markerId) });

		if (c.moveToFirst()) {
			do {
				returnVal.add(readPicture(c));
			} while (c.moveToNext());
		}
		c.close();
		closeDatabase();

		return returnVal;
	}

	public Picture getByPath(String path) {

		String selectQuery = "SELECT  * FROM " + getTableName() + " WHERE path = ? ";

		Cursor c = openDatabase().rawQuery(selectQuery, new String[] { path });

		Picture returnVal = null;
		// No match gives null; if several rows share a path, the first one the cursor returns is
		// used.
		if (c.moveToFirst()) {

			returnVal = readPicture(c);
		}
		c.close();
		closeDatabase();

		return returnVal;
	}

	public Picture getLatestByMarkerId(long markerId) {

		// Newest row by created for the marker, or null when it has none.
		String selectQuery = "SELECT  * FROM " + getTableName() + " WHERE markerId = ? ORDER BY created DESC LIMIT 1";

		Cursor c = openDatabase().rawQuery(selectQuery, new String[] { Long.toString(markerId) });

		Picture returnVal = null;
		if (c.moveToFirst()) {

			returnVal = readPicture(c);
		}
		c.close();
		closeDatabase();

		return returnVal;
	}

	public Picture getLatestSavedByMarkerId(long markerId) {

		// Same as getLatestByMarkerId, but only rows with saved = 1 count.
		String selectQuery = "SELECT  * FROM " + getTableName() + " WHERE markerId = ? AND saved = 1 ORDER BY created DESC LIMIT 1";

		Cursor c = openDatabase().rawQuery(selectQuery, new String[] { Long.toString(markerId) });

		Picture returnVal = null;
		if (c.moveToFirst()) {

			returnVal = readPicture(c);
		}
		c.close();
		closeDatabase();

		return returnVal;
	}

	public String getTableName() {
		return tableName;
	}

	public long insert(Picture pic) {

		ContentValues values = toValues(pic);

		long result = openDatabase().insert(getTableName(), null, values);
		// The new row id is stored on pic, so a later save takes the update path.
		pic.setId(result);

		closeDatabase();

		return result;
	}

	/**
	 * An id of 0 means not yet inserted. insert stores the new row id on pic, and
	 * SQLiteDatabase.insert gives -1 on failure.
	 */
	public long save(Picture pic) {
		if (pic.getId() == 0) {
			//INSERT
			return insert(pic);
		} else {
			//UPDATE
			return update(pic);
		}
	}

	public long update(Picture pic) {
		ContentValues values = toValues(pic);

		// Returns the number of rows changed; an id with no row gives 0.
		long result = openDatabase().update(getTableName(), values, "id = ?", new String[] { String.valueOf(pic.getId()) });

		closeDatabase();

		return result;
	}
}
