/*
 * Process-wide SQLite helper that owns a list of DAOs and passes schema events on to them.
 * initInstance creates the one instance on its first call, getInstance returns it or throws if
 * that has not happened, and addDao links each DAO back to the helper. When the database is first
 * created, each registered DAO creates its table; on upgrade both version numbers first go through
 * decodeVersion. DAOs added after the database was first created never get onCreate.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
    public static final String TAG = DbHelper.class.getSimpleName();

    private static DbHelper instance = null;

    private ArrayList<BaseDao> daos;
    private Context context;

    public DbHelper(Context context, String databaseName, int DATABASE_VERSION) {
        // The parent gets the application context, but the field keeps the context as it was
        // passed in.
        super(context.getApplicationContext(), databaseName, null, DATABASE_VERSION);
        this.context = context;
        this.daos = new ArrayList<>();
    }

    /**
     * Removes the highest listed multiple of 10000 below the value, e.g. 30005 becomes 5 and 60005
     * becomes 10005; 10000 stays 10000 because the checks are strict.
     */
    public static int decodeVersion(int version) {
        if(version > 50000)
            return version - 50000;
        if(version > 40000)
            return version - 40000;
        if(version > 30000)
            return version - 30000;
        if(version > 20000)
            return version - 20000;
        if(version > 10000)
            return version - 10000;
        return version;
    }

    public static synchronized DbHelper getInstance() {
        if (instance == null) {
            throw new NullPointerException("DbHelper not initialised.");
        }
        return instance;
    }

    public static synchronized DbHelper initInstance(Context context, String databaseName, int DATABASE_VERSION) {
        // Later calls ignore their arguments and return the first instance.
        if (instance == null) {
            Log.d(TAG, "--------------------- Init DB Helper -----------------------");
            Log.d(TAG, "Ver: " + DATABASE_VERSION);
            instance = new DbHelper(context, databaseName, DATABASE_VERSION);
        }
        return instance;
    }

    public synchronized BaseDao addDao(BaseDao dao) {
        dao.setHelper(this);
        daos.add(dao);
        return dao;
    }

    public Context getContext() {
        return context;
    }

    public synchronized BaseDao getDao(String classNameEnding) {
        for(int i=0; i < daos.size(); i++) {
            BaseDao dao = daos.get(i);
            // Matches a suffix of the fully qualified class name, so "Data" and "DataDao" both
            // find DataDao; the earliest added match wins, and null is returned when none matches.
            if(dao.getClass().getName().endsWith(classNameEnding) || dao.getClass().getName().endsWith(classNameEnding + "Dao")) {
                return dao;
            }
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for(int i=0; i < daos.size(); i++) {
            BaseDao dao = daos.get(i);
            dao.createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        oldVersion = decodeVersion(oldVersion);
        newVersion = decodeVersion(newVersion);

        for(int i=0; i < daos.size(); i++) {
            BaseDao dao = daos.get(i);
            dao.upgradeTable(db, oldVersion, newVersion);
        }
    }
}
