/*
 * Stores Account2 objects in the SQLite "account" table, mapping each field to a column in both
 * directions. toValues and fromCursor are the two halves of that mapping. save picks insert or
 * update from the object's id, and each query method opens the database through BaseDao and closes
 * it again before returning. upgradeTable brings older schemas up to the columns that createTable
 * builds directly.
 */
package app.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.BaseDao;
import app.util.FormatUtils;

public class AccountTable extends BaseDao {
    private static final String TAG = AccountTable.class.getSimpleName();
    private static String tableName = "account";

    @Override
    public void createTable(SQLiteDatabase db) {
        // New installs get sku, type and orderId here, so the upgrade blocks only matter for
        // databases created before those columns existed.
        String sql = "CREATE TABLE " + this.getTableName() + " ("
                + "id INTEGER PRIMARY KEY,"
                + "accountId TEXT,"
                + "displayName TEXT,"
                + "email TEXT,"
                + "orderId TEXT,"
                + "sku TEXT,"
                + "type TEXT,"
                + "access TEXT,"
                + "auto_renew INTEGER,"
                + "purchase_date DATETIME,"
                + "expiry DATETIME"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.upgradeTable(db, oldVersion, newVersion);
        Log.i(TAG, "** Upgrading " + tableName + " Table");

        // The sku and type backfills match on the old access values, so the value renames run
        // after them.
        if (oldVersion < 31) {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN sku TEXT");
            // Rows get an empty string rather than NULL, because Account2 calls equals on these
            // fields and would throw on null values read back.
            db.execSQL("UPDATE " + tableName + " SET sku = ''");
            db.execSQL("UPDATE " + tableName + " SET sku = 'month_2' WHERE access = 'monthly'");
            db.execSQL("UPDATE " + tableName + " SET sku = 'year_2' WHERE access = 'yearly'");
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN type TEXT");
            db.execSQL("UPDATE " + tableName + " SET type = ''");
            db.execSQL("UPDATE " + tableName + " SET type = 'subs' WHERE access = 'monthly'");
            db.execSQL("UPDATE " + tableName + " SET type = 'subs' WHERE access = 'yearly'");
            db.execSQL("UPDATE " + tableName + " SET type = 'inapp' WHERE access = 'premium'");
            db.execSQL("UPDATE " + tableName + " SET access = 'month' WHERE access = 'monthly'");
            db.execSQL("UPDATE " + tableName + " SET access = 'year' WHERE access = 'yearly'");
        }

        // The version checks are cumulative, so a database at version 30 runs both blocks in
        // order.
        if (oldVersion < 36) {
            /** Add columns: orderId */
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN orderId TEXT");
            db.execSQL("UPDATE " + tableName + " SET orderId = ''");
        }
    }

    public String getTableName() {
        return tableName;
    }


    public Account2 findByAccountId(String accountId) {
        String selectQuery = "SELECT  * FROM " + tableName + " WHERE accountId = ? ";
        SQLiteDatabase db = this.openDatabase();
        // accountId is bound as a parameter rather than concatenated into the SQL.
        Cursor c = db.rawQuery(selectQuery, new String[]{accountId});

        Account2 account = null;
        // Only the first matching row is mapped; if nothing matches, null is returned.
        if (c.moveToFirst())
            account = fromCursor(c);
        c.close();
        this.closeDatabase();
        return account;
    }

    public long insert(Account2 item) {
        ContentValues values = toValues(item);

        SQLiteDatabase db = this.openDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is stored on
        // the item either way, so a later save with id -1 goes to update.
        long id = db.insert(tableName, null, values);
        item.setId(id);
        this.closeDatabase();
        return id;
    }

    public long update(Account2 item) {
        ContentValues values = toValues(item);
        SQLiteDatabase db = this.openDatabase();
        // Returns the number of rows changed, which is 0 when no row has this id.
        long rows = db.update(tableName, values, "id = ?", new String[]{String.valueOf(item.getId())});
        this.closeDatabase();
        return rows;
    }

    public long save(Account2 item) {
        // An id of 0 means the object has never been inserted, because auto-assigned INTEGER
        // PRIMARY KEY ids start at 1.
        if (item.getId() == 0) return insert(item);
        return update(item);
    }

    private Account2 fromCursor(Cursor c) {
        Account2 account = new Account2();
        account.setId(c.getInt(c.getColumnIndex("id")));
        // setAccountId also derives displayName and email; the two lines after it overwrite those
        // with the stored columns, so this order must be kept.
        account.setAccountId(c.getString(c.getColumnIndex("accountId")));
        account.setDisplayName(c.getString(c.getColumnIndex("displayName")));
        account.setEmail(c.getString(c.getColumnIndex("email")));
        account.setOrderId(c.getString(c.getColumnIndex("orderId")));
        account.setSku(c.getString(c.getColumnIndex("sku")));
        account.setType(c.getString(c.getColumnIndex("type")));
        account.setAccess(c.getString(c.getColumnIndex("access")));
        // toValues writes "1" or "0", so any other stored value reads back as false.
        account.setAutoRenew(c.getInt(c.getColumnIndex("auto_renew")) == 1);
        account.setPurchaseDate(FormatUtils.parseDate(c.getString(c.getColumnIndex("purchase_date"))));
        account.setExpiry(FormatUtils.parseDate(c.getString(c.getColumnIndex("expiry"))));
        return account;
    }

    /**
     * Return a ContentValues instance for the specified Account model
     */
    private ContentValues toValues(Account2 item) {
        ContentValues values = new ContentValues();
        values.put("accountId", item.getAccountId());
        values.put("displayName", item.getDisplayName());
        values.put("email", item.getEmail());
        values.put("orderId", item.getOrderId());
        values.put("sku", item.getSku());
        values.put("type", item.getType());
        values.put("access", item.getAccess());
        values.put("auto_renew", item.isAutoRenew() ? "1" : "0");
        values.put("purchase_date", FormatUtils.formatDate(item.getPurchaseDate()));
        values.put("expiry", FormatUtils.formatDate(item.getExpiry()));
        return values;
    }
}
