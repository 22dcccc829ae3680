/*
 * Lazily builds one shared holder that opens the "system" database helper with the given version
 * code and registers each table DAO on it. getInstance is synchronized, and only the context and
 * version from its first call are used.
 */
package org.dorrivo.hunter.data;

import android.content.Context;

import app.account.AccountTable;
import app.db.DbHelper;

public class ComponentFactory
{
	
	private static ComponentFactory instance = null;
	private DbHelper database;
	
	public ComponentFactory(Context context, int versionCode)
	{
		database = DbHelper.initInstance(context, "system", versionCode);
	    
		database.addDao(new AccountTable());
		database.addDao(new DataComponent(context));
		database.addDao(new TypeDataTable());
		database.addDao(new PictureTable());
		database.addDao(new MarkerStore());
	}
	
	public static synchronized ComponentFactory getInstance(Context context, int versionCode)
	{
		if (instance == null)
			instance = new ComponentFactory(context, versionCode);

		return instance;
	}
	

	public DbHelper getDatabase()
	{
		return database;
	}
}
