/*
 * Base class for table data-access objects: each subclass creates its table, may override
 * upgradeTable, and reaches SQLite through openDatabase, which opens a writable database from the
 * helper given by setHelper and keeps it until closeDatabase.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDao {
    private DbHelper helper;
    protected SQLiteDatabase database;

    protected void closeDatabase() {
        if (database != null) {
            database.close();
        }
        database = null;
    }

    public abstract void createTable(SQLiteDatabase db);

    public DbHelper getHelper() {
        return helper;
    }

    protected SQLiteDatabase openDatabase() {
        // A handle that was closed elsewhere is dropped, so a fresh one is fetched below.
        if (database != null && !database.isOpen()) {
            closeDatabase();
        }
        if (database == null) {
            // setHelper must run first, or this line throws NullPointerException.
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public void setHelper(DbHelper helper) {
        this.helper = helper;
    }

    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
