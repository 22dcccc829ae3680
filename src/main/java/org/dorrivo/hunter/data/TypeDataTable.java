/*
 * Keeps extra per-marker values as text rows of marker id, name and value in type_data. getValue
 * and hasValue look up one row by marker id and name, setValue updates that row or inserts it, and
 * deleteByMarkerId clears all of a marker's rows. For databases older than version 31,
 * upgradeTable creates the table, copies depth, weight, model and coil out of each marker row,
 * then rebuilds the marker table without those columns.
 */
package org.dorrivo.hunter.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.BaseDao;

public class TypeDataTable extends BaseDao {

	public static final String TAG = TypeDataTable.class.getSimpleName();

	public static String tableName = "type_data";

	@Override
	public void createTable(SQLiteDatabase db) {
		Log.i(TAG, "** Creating " + tableName + " Table");
		db.execSQL("CREATE TABLE " + tableName + " (" + "id INTEGER PRIMARY KEY," // 0, int, Record Id
				+ "markerId INTEGER," // 1, int
				+ "name TEXT KEY," // 2, varchar
				+ "value TEXT" // 3, varchar
				+ ")");

	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs the base upgrade first, then this table's migration.
		super.upgradeTable(db, oldVersion, newVersion);
		Log.i(TAG, "** Upgrading " + tableName + " Table");

		// Only databases older than version 31 migrate; they have no type_data table yet, so it is
		// created here.
		if (oldVersion < 31) {

			// type_data -> create 
			createTable(db);
			//migrate data from store to type_data
			Cursor c = db.rawQuery("SELECT  * FROM " + MarkerStore.TABLE_NAME + " ", null);

			// Each marker row yields four type_data rows named depth, weight, model and coil,
			// keyed by the marker's id; e.g. marker 7 with depth 12.5 gives markerId 7, name
			// depth, value "12.5".
			if (c.moveToFirst()) {
				do {

					ContentValues v1 = new ContentValues();
					v1.put("markerId", c.getInt(c.getColumnIndex("id")));
					v1.put("name", "depth");
					v1.put("value", "" + c.getFloat(c.getColumnIndex("depth")));
					db.insert(tableName, null, v1);

					ContentValues v2 = new ContentValues();
					v2.put("markerId", c.getInt(c.getColumnIndex("id")));
					v2.put("name", "weight");
					v2.put("value", "" + c.getFloat(c.getColumnIndex("weight")));
					db.insert(tableName, null, v2);

					ContentValues v3 = new ContentValues();
					v3.put("markerId", c.getInt(c.getColumnIndex("id")));
					v3.put("name", "model");
					// A null model or coil becomes the text "null" through the concatenation.
					v3.put("value", "" + c.getString(c.getColumnIndex("model")));
					db.insert(tableName, null, v3);

					ContentValues v4 = new ContentValues();
					v4.put("markerId", c.getInt(c.getColumnIndex("id")));
					v4.put("name", "coil");
					v4.put("value", "" + c.getString(c.getColumnIndex("coil")));
					db.insert(tableName, null, v4);

				} while (c.moveToNext());
			}
			c.close();

			Log.i(TAG, "** Removing info fields from Marker Table");

			// The type_data inserts above run outside this transaction, so a rollback here keeps
			// them while the marker table stays unchanged.
			db.beginTransaction();
			// Rebuilds the marker table without depth, weight, model and coil: copy the twelve
			// kept columns into a tmp table, change accountId 0 to 1, drop and recreate the marker
			// table, copy the rows back and drop tmp.
			try {
				// ALTER TABLES

				//create tmp table
				db.execSQL("CREATE TABLE tmp_" + MarkerStore.TABLE_NAME + " (" + "id INTEGER PRIMARY KEY," // 0, int, Record Id ** (Primary Key)
						+ "accountId INTEGER," // 1, int
						+ "title TEXT," // 2, varchar, Title
						+ "type TEXT," // 3, varchar, Type
						+ "notes TEXT," // 4, text, Notes
						+ "latitude REAL," // 5, real, Latitude
						+ "longitude REAL," // 6, real, Longitude
						+ "altitude REAL," // 7, real, Altitude (Gps providerd, metric)
						+ "bearing REAL," // 8, real, Bearing (Azimut in Degrees)
						+ "accuracy REAL," // 9, real, Accuracy (Gps provided, metric)
						+ "saved INTEGER," // 10, boolean, 1=Saved, 0=New
						+ "created DATETIME" // 11, datetime, Created timestamp
						+ ")");

				//copy data
				db.execSQL("INSERT INTO tmp_" + MarkerStore.TABLE_NAME + " SELECT " + "id, "//
						+ "accountId, "//
						+ "title, "//
						+ "type, "//
						+ "notes, "//
						+ "latitude, "//
						+ "longitude, "//
						+ "altitude, "//
						+ "bearing, "//
						+ "accuracy, "//
						+ "saved, "//
						+ "created " + " FROM " + MarkerStore.TABLE_NAME);

				//set all accountIds to "1"
				db.execSQL("UPDATE tmp_" + MarkerStore.TABLE_NAME + " SET accountId = 1 WHERE accountId = 0");

				//drop table
				db.execSQL("DROP TABLE " + MarkerStore.TABLE_NAME);

				//create table
				db.execSQL("CREATE TABLE " + MarkerStore.TABLE_NAME + " (" + "id INTEGER PRIMARY KEY," // 0, int, Record Id ** (Primary Key)
						+ "accountId INTEGER," // 1, int
						+ "title TEXT," // 2, varchar, Title
						+ "type TEXT," // 3, varchar, Type
						+ "notes TEXT," // 4, text, Notes
						+ "latitude REAL," // 5, real, Latitude
						+ "longitude REAL," // 6, real, Longitude
						+ "altitude REAL," // 7, real, Altitude (Gps providerd, metric)
						+ "bearing REAL," // 8, real, Bearing (Azimut in Degrees)
						+ "accuracy REAL," // 9, real, Accuracy (Gps provided, metric)
						+ "saved INTEGER," // 10, boolean, 1=Saved, 0=New
						+ "created DATETIME" // 11, datetime, Created timestamp
						+ ")");

				//re-copy data back in
				db.execSQL("INSERT INTO " + MarkerStore.TABLE_NAME + " SELECT " + "id, "//
						+ "accountId, "//
						+ "title, "//
						+ "type, "//
						+ "notes, "//
						+ "latitude, "//
						+ "longitude, "//
						+ "altitude, "//
						+ "bearing, "//
						+ "accuracy, "//
						+ "saved, "//
						+ "created " + " FROM tmp_" + MarkerStore.TABLE_NAME);

				//delete temp data-store
				db.execSQL("DROP TABLE tmp_" + MarkerStore.TABLE_NAME);

				//set change-set as successful
				db.setTransactionSuccessful();
			}

			finally {
				// If setTransactionSuccessful was not reached because a statement threw,
				// endTransaction rolls every step back, leaving the old marker table intact.
				db.endTransaction();
			}

		}
	}

	public long deleteByMarkerId(long markerId) {

		// Returns the number of rows removed for the marker.
		long result = openDatabase().delete(tableName, "markerId = ?", new String[] { String.valueOf(markerId) });

		closeDatabase();

		return result;
	}

	/**
	 * Returns the value of the first row for this marker id and name, or def when there is none or
	 * the query throws.
	 */
	public String getValue(long markerId, String name, String def) {
		String sql = "SELECT  * FROM " + tableName + " WHERE markerId = ? AND name = ?";

		String returnVal = def;
		try {
			Cursor c = openDatabase().rawQuery(sql, new String[] { markerId + "", name });
			if (c.moveToFirst()) {
				returnVal = c.getString(c.getColumnIndex("value"));
			}

			c.close();

		} catch (Exception e) {
			return returnVal;
		}
		closeDatabase();
		return returnVal;
	}

	public Boolean hasValue(long markerId, String name) {
		String sql = "SELECT  * FROM " + tableName + " WHERE markerId = ? AND name = ?";

		boolean returnVal = false;
		try {
			Cursor c = openDatabase().rawQuery(sql, new String[] { markerId + "", name });

			// True when at least one row matches the marker id and name.
			returnVal = c.moveToFirst();

			c.close();

		} catch (Exception e) {
			return returnVal;
		}
		closeDatabase();
		return returnVal;
	}

	/**
	 * Checks with hasValue, then updates the existing row or inserts a new one, so repeated calls
	 * for the same marker and name keep a single row: setValue(5, "depth", "12.5") then
	 * setValue(5, "depth", "3") leaves one row holding "3".
	 */
	public void setValue(long markerId, String name, String value) {
		if (hasValue(markerId, name)) {

			//update
			ContentValues values = new ContentValues();
			values.put("markerId", markerId);
			values.put("value", value);

			openDatabase().update(tableName, values, "markerId = ? AND name = ?",
					new String[] { markerId + "", name });

		} else {

			//insert
			ContentValues values = new ContentValues();
			values.put("markerId", markerId);
			values.put("name", name);
			values.put("value", value);

			openDatabase().insert(tableName, null, values);
		}
		// One close after either branch; hasValue has already opened and closed the database on
		// its own.
		closeDatabase();
	}
}
