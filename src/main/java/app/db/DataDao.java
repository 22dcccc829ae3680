/*
 * Stores string values under string names in one SQLite table, opening the database for each call
 * and closing it afterwards.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DataDao extends BaseDao {
	protected static String TABLE_NAME = "data";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// name is not declared unique, so uniqueness rests on putValue checking hasKey before it
		// inserts.
		String columns = "id INTEGER PRIMARY KEY,name TEXT KEY,value TEXT";
		
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + columns + ")");		
	}
	
    public String getValue(String key) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE name = ?";
        // Returned unchanged when no row has this name or when any exception is swallowed below.
        String out = "";
        
        try {
            Cursor cursor = openDatabase().rawQuery(query, new String[]{key});
            if (cursor.moveToFirst()) {
                out = cursor.getString(cursor.getColumnIndex("value"));
            }
            cursor.close();
            closeDatabase();
        } catch (Exception e) {}
        return out;
    }
	
    public String getTableName() {
		return TABLE_NAME;
	}
    
    public Boolean hasKey(String key) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE name = ?";
        Boolean out = false;
        
        try {
            Cursor cursor = openDatabase().rawQuery(query, new String[]{key});
            // True when at least one row matches; stays false on any exception.
            out = cursor.moveToFirst();
            cursor.close();
            closeDatabase();
        } catch (Exception e) {}
        return out;
    }    
    
    public void putValue(String key, String value) {
        // hasKey opens and closes the database itself, so each branch reopens it: an existing name
        // has its value updated, otherwise a new row is inserted.
        if (hasKey(key)) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("value", value);
            openDatabase().update(TABLE_NAME, insertValues, "name = ?", new String[] {key});            
        } else  {
            ContentValues insertValues = new ContentValues();
            insertValues.put("name", key);
            insertValues.put("value", value);
            openDatabase().insert(TABLE_NAME, null, insertValues);
        }
        closeDatabase();
    }        
}
