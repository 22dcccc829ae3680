/*
 * DAO for the marker table. It creates the schema, maps rows to and from Marker, and queries by
 * account and saved flag, optionally narrowed to a set of types. Each public method opens the
 * database through BaseDao, closes the cursor, then closes the database. readMarker calls
 * MarkerDetail.create for every row read, so list queries look up a detail per marker. saveMarker
 * chooses insert or update from whether the marker's id is 0.
 */
package org.dorrivo.hunter.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.dorrivo.hunter.MainActivity;

import app.db.BaseDao;
import app.util.FormatUtils;

public class MarkerStore extends BaseDao
{
	private static final String TAG = MarkerStore.class.getSimpleName();  	
    /**
     * The table name used in every SQL statement below.
     */
    public static String TABLE_NAME = "marker";
    
	
    @Override
    public void createTable(SQLiteDatabase db)
    {
		Log.i(TAG,"** Creating " + getTableName() + " Table");
		// created is written as text from FormatUtils.formatDate. saved holds 0 or 1.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
								 + "id INTEGER PRIMARY KEY," 
							     + "accountId INTEGER,"							    
							     + "title TEXT,"
							     + "type TEXT,"
							     + "notes TEXT,"
							     + "latitude REAL,"
							     + "longitude REAL,"
							     + "altitude REAL,"
							     + "bearing REAL,"
							     + "accuracy REAL,"
							     + "saved INTEGER," 
								 + "created DATETIME" + ")");
    }
    
	@Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
		super.upgradeTable(db, oldVersion, newVersion);		
    }

	/**
	 * Expects the cursor on a row that has every column. The detail is rebuilt from the helper for
	 * each row.
	 */
	private Marker readMarker(Cursor cursor)
	{
		Marker marker = new Marker();

		marker.setId(cursor.getInt(cursor.getColumnIndex("id")));
		marker.setAccountId(cursor.getLong(cursor.getColumnIndex("accountId")));

		marker.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		marker.setType(cursor.getString(cursor.getColumnIndex("type")));
		marker.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
		
		marker.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
		marker.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
		marker.setAltitude(cursor.getFloat(cursor.getColumnIndex("altitude")));
		marker.setBearing(cursor.getFloat(cursor.getColumnIndex("bearing")));
		marker.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
		
		
	    // Only 1 counts as saved; any other value reads as false.
	    marker.setSaved((cursor.getInt(cursor.getColumnIndex("saved")) == 1) ? true : false);
		marker.setCreated(FormatUtils.parseDate(cursor.getString(cursor.getColumnIndex("created"))));
		marker.setDetail(MarkerDetail.create(marker, getHelper()));
		
		return marker;
	}
   
	/**
	 * The id is left out, so an insert lets SQLite assign the key and an update never changes it.
	 * "1" and "0" are stored as numbers by the column's INTEGER affinity, so "saved = 1" matches
	 * them.
	 */
	private ContentValues toContentValues(Marker marker)
	{
		ContentValues values = new ContentValues();
		
		values.put("accountId", marker.getAccountId());
		values.put("title", marker.getTitle());
		values.put("type", marker.getType());
		values.put("notes", marker.getNotes());
		values.put("latitude", marker.getLatitude());
		values.put("longitude", marker.getLongitude());
		values.put("altitude", marker.getAltitude());
		values.put("bearing", marker.getBearing());
		values.put("accuracy", marker.getAccuracy());
		values.put("saved", (marker.isSaved() ? "1" : "0"));
		values.put("created", FormatUtils.formatDate(marker.getCreated()));
		
		return values;
	}
	
	/**
	 * The account id is bound as a parameter, while the saved flag is inlined as a literal 1 or 0.
	 * Returns 0 when no row comes back.
	 */
	public int countMarkers(long accountId, boolean saved)
	{
	    String countQuery = "SELECT COUNT(*) FROM " + TABLE_NAME +
                " WHERE accountId = ?" +
	    		" AND saved = "+ (saved ? "1" : "0");

		SQLiteDatabase database = openDatabase();
	    Cursor cursor = database.rawQuery(countQuery, new String[] { Long.toString(accountId) });
		int count = 0;
		
		if (cursor.moveToFirst())
	        count = cursor.getInt(0);
	    else
	    	count = 0;	    
			
	    cursor.close();
		closeDatabase();	
		
	    return count;
	}
	
	/**
	 * @param MarkerId
	 * @return Total number of markers deleted.
	 */
	public long deleteMarker(long MarkerId)
	{
		SQLiteDatabase database = openDatabase();
		// Returns the number of rows removed, which is 0 when no row has that id.
		long count = database.delete(TABLE_NAME, "id = ?", new String[] {String.valueOf(MarkerId)});
		closeDatabase();
		return count;
	}
	
	public String getTableName() {
		return MarkerStore.TABLE_NAME;
	}
	
	/**
	 * Returns null when no row has that id.
	 */
	public Marker getMarkerById(long id)
	{
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME +
	    		" WHERE id = ? ";
	    
		SQLiteDatabase database = openDatabase();
	    
	    Cursor cursor = database.rawQuery(selectQuery, new String[] {Long.toString(id) });
	    
	    Marker marker = null;
	    
	    if (cursor.moveToFirst())		
	    	marker = readMarker(cursor);
	    
	    
	    cursor.close();
	    closeDatabase();
	    
	    return marker;
	}
	
	/**
	 * Both values must match exactly. created must be in the same form formatDate writes, and the
	 * first matching row wins.
	 */
	public Marker findMarker(String title, String created)
	{
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + 
	    		" WHERE title = ? " +
	    		" AND created = ?";
	    
	    SQLiteDatabase database = openDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { title, created });
	 
	    Marker marker = null;
	    
	    if (cursor.moveToFirst())		
	    	marker = readMarker(cursor);

	    cursor.close();
	    closeDatabase();
	    
	    return marker;
	}

	public long insertMarker(Marker marker)
	{
		ContentValues values = toContentValues(marker);
		SQLiteDatabase database = openDatabase();
		
		// On failure insert returns -1, and that value becomes the marker's id.
		long id = database.insert(TABLE_NAME, null, values);
		marker.setId(id);	
		
		closeDatabase();
	    
	    return id;
	}
	
	public Marker getLatestSaved(long accountId)
	{
	    // Newest saved marker for the account, by the stored created value. Returns null when
	    // there is none.
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + 
	    		" WHERE accountId = ?" +
	    		" AND saved = 1"+
	    		" ORDER BY created DESC LIMIT 1";
		SQLiteDatabase database = openDatabase();	    
	    Cursor cursor = database.rawQuery(selectQuery, new String[] { Long.toString(accountId) });

	    Marker marker = null;
	    
	    if (cursor.moveToFirst())		
	    	marker = readMarker(cursor);
	   
	    cursor.close();
	    closeDatabase();	    
	    return marker;
	}

	public ArrayList<Marker> getSavedMarkers(long accountId)
	{
		ArrayList<Marker> list = new ArrayList<Marker>();
				
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + 
	    		" WHERE accountId = ?" +
	    		" AND saved = 1"+
	    		" ORDER BY created DESC";
	    
	    SQLiteDatabase database = openDatabase();	    
	    Cursor cursor = database.rawQuery(selectQuery, new String[] { Long.toString(accountId) });
	     
	    if (cursor.moveToFirst())
	    {
	    	do {
	    		Marker marker = readMarker(cursor);
	    		list.add(marker);
	    	} while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    closeDatabase();
	    return list;
	}

	public ArrayList<Marker> getSavedMarkersFiltered(long accountId, String types)
	{
		ArrayList<Marker> list = new ArrayList<Marker>();
				
		String filter = buildTypeFilter(types);
		
	    // The trailing space after "?" keeps the query valid when the filter is empty: "accountId
	    // = ? AND saved = 1".
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + 
	    		" WHERE accountId = ? " +
	    		filter +
	    		"AND saved = 1"+
	    		" ORDER BY created DESC";
	    
	    SQLiteDatabase database = openDatabase();	    
	    Cursor cursor = database.rawQuery(selectQuery, new String[] { Long.toString(accountId) });
	     
	    if (cursor.moveToFirst())
	    {
	    	do {
	    		Marker marker = readMarker(cursor);
	    		list.add(marker);
	    	} while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    closeDatabase();
	    return list;
	}

	public ArrayList<Marker> getUnsavedMarkers(long accountId)
	{
		ArrayList<Marker> list = new ArrayList<Marker>();
	    String selectQuery = "SELECT  * FROM " + TABLE_NAME + 
	    		" WHERE accountId = ?" +
	    		" AND saved = 0"+
	    		" ORDER BY created DESC";
		SQLiteDatabase database = openDatabase();	    
	    Cursor cursor = database.rawQuery(selectQuery, new String[] { Long.toString(accountId) });
	     
	    if (cursor.moveToFirst())
	    {
	    	do {
	    		Marker marker = readMarker(cursor);
	    		list.add(marker);
	    	} while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    closeDatabase();
	    return list;
	}
	
	/**
	 * After an insert this returns the new row id, and after an update the number of rows changed.
	 */
	public long saveMarker(Marker marker)
	{
		if (marker.getId() == 0)
			return insertMarker(marker);
		else
			return updateMarker(marker);
	} 

	public long updateMarker(Marker marker)
	{
		ContentValues values = toContentValues(marker);
		
		SQLiteDatabase database = openDatabase();
		// update returns the count of affected rows, not an id.
		long id = database.update(TABLE_NAME, values, "id = ?", new String[] {String.valueOf(marker.getId())});
	    closeDatabase();
	    return id;
	}
	
	// Builds an SQL condition for the given comma separated types; empty when all types are selected.
	private String buildTypeFilter(String typeString)
	{
		// Example: "A,B" with three valid types gives "type = 'A' OR type = 'B' OR ". Cutting the
		// last three characters leaves "type = 'A' OR type = 'B' ", and the method returns " AND
		// (type = 'A' OR type = 'B' ) ".
		String filters = "";
		
		String[] types = typeString.split(",");
					
		// The helper's context must be the MainActivity, which supplies the full list of valid
		// types.
		String[] validSet = ((MainActivity)getHelper().getContext()).getTypes();
		
		// Only counts are compared. A list as long as the valid set is taken to mean all types, so
		// no filter is applied.
		if (types.length == validSet.length)
			return "";
		
	    for (String filterType : types)
	    {
	    	// Empty entries, such as the middle one in "A,,B", are skipped. A list that is only
	    	// empty entries yields no filter at all.
	    	if (!filterType.equals(""))
	    		filters += "type = "+ DatabaseUtils.sqlEscapeString(filterType) +" OR ";
	    }
	    
	    if (filters.length() > 0)
	    	filters = " AND ("+ filters.substring(0, filters.length() - 3) +") ";
	    
	    return filters;
	}
}
