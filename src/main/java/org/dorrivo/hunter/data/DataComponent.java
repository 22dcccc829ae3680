package org.dorrivo.hunter.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.dorrivo.hunter.MainActivity;

import app.db.DataDao;
import app.util.FormatUtils;

public class DataComponent extends DataDao
{
	private static final String TAG = DataComponent.class.getSimpleName();
  	
	private Context context;

	
	public DataComponent(Context context)
	{
		this.context = context;
	}
	
	@Override
    public void createTable(SQLiteDatabase db)
    {
    	super.createTable(db);
		Log.i(TAG,"** Creating " + getTableName() + " Table");			
      
		// Insert default data.
		ContentValues values = new ContentValues();
		values.put("name", "system.radar.scale");
		// Stored as "2.0". getRadarScale reads it back with Double.parseDouble.
		values.put("value", Float.toString(2.0f));		
		db.insert(DataDao.TABLE_NAME, null, values);

		values.put("name", "system.radar.rotationEnabled");
		values.put("value", Boolean.toString(false));		// rotation disabled
		db.insert(DataDao.TABLE_NAME, null, values);
		
		values.put("name", "system.radar.latitude");
		values.put("value", Float.toString(-36.737137f));	// default location
		db.insert(DataDao.TABLE_NAME, null, values);

		values.put("name", "system.radar.longitude");
		values.put("value", Float.toString(144.2658f));	// default location
		db.insert(DataDao.TABLE_NAME, null, values);

		values.put("name", "system.map.latitude");
		values.put("value", Float.toString(-36.737137f));	// default location
		db.insert(DataDao.TABLE_NAME, null, values);

		values.put("name", "system.map.longitude");
		values.put("value", Float.toString(144.2658f));	// default location
		db.insert(DataDao.TABLE_NAME, null, values);

		values.put("name", "system.map.zoom");
		values.put("value", Float.toString(12.0f));			// default zoom
		db.insert(DataDao.TABLE_NAME, null, values);
		
		values.put("name", "system.filter.selected");
		// The context must be a MainActivity. Starting with every type selected means no type
		// filter is applied.
		values.put("value", TextUtils.join(",", ((MainActivity)context).getTypes()));
		db.insert(DataDao.TABLE_NAME, null, values);
		
		// Doesn't matter when last cleaned.
		values.put("name", "system.filesystem.clean");
		values.put("value", "");
		db.insert(DataDao.TABLE_NAME, null, values);

    }
    
	@Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
		super.upgradeTable(db, oldVersion, newVersion);

		Log.i(TAG, "** Upgrading " + getTableName() + " Table");			
		
		// Databases created before version 31 get the cleanup row and a blank filter.
		// buildTypeFilter treats a blank filter as no restriction.
		if (oldVersion < 31)
		{
			ContentValues values = new ContentValues();
	
			// Doesn't matter when last cleaned.
			values.put("name", "system.filesystem.clean");
			values.put("value", "");
			db.insert(DataDao.TABLE_NAME, null, values);

			// Clear out bad type filter data.
			values = new ContentValues();
			values.put("value", "");		
			db.update(DataDao.TABLE_NAME, values, "name = ?", new String[] {"system.filter.selected"});
			
		}
	}
	
	public boolean isCleanupDue()
	{
		Date now = new Date();
		Date lastClean = getLastCleanDate();

		if (lastClean == null)
			return true;
		
		// Integer division drops partial hours. For example, 47 h 59 min gives 47, which is not
		// yet due.
		long hours = ((now.getTime() - lastClean.getTime()) / 1000) / 60 / 60;
											   
		// Cleanup is due once 48 or more whole hours have passed, or when there is no recorded
		// date.
		return (hours < 48 ? false : true);
	
	}
	
	public Date getLastCleanDate()
	{
		String date = getValue("system.filesystem.clean");
		
		// An empty string is the seeded "never cleaned" value. It maps to null, so the first check
		// always reports cleanup as due.
		if (!date.equals(""))
			return FormatUtils.parseDate(date);
		else
			return null;
	}
	
	/**
	 * Get the selected type filter, a comma separated list of type names.
	 * 
	 * @return String
	 */
	public String getSelectedFilter()
	{
		return getValue("system.filter.selected");
	}
    
	/**
	 * Last location seen on map.
	 * 
	 * @return Location
	 */
	public Location getMapLocation()
	{
		Location location = new Location("MapLocation");
		// Coordinates are stored as float strings, so they are read back at float precision, about
		// 7 significant digits.
		location.setLatitude(Float.parseFloat(getValue("system.map.latitude"))); 
		location.setLongitude(Float.parseFloat(getValue("system.map.longitude"))); 
		return location;
	}

	/**
	 * Last zoom level on map.
	 * 
	 * @return float
	 */
	public float getMapZoom()
	{
		return Float.parseFloat(getValue("system.map.zoom")); 
	}
	
	/**
	 * Last location seen on radar.
	 * 
	 * @return Location
	 */
	public Location getRadarLocation()
	{
		Location location = new Location("RadarLocation");
		location.setLatitude(Float.parseFloat(getValue("system.radar.latitude"))); 
		location.setLongitude(Float.parseFloat(getValue("system.radar.longitude"))); 
		return location;
	}
	
	/**
	 * Get last radar scale used.
	 * 
	 * @return double
	 */
	public double getRadarScale()
	{
		// Throws NumberFormatException if the stored text is not numeric.
		return Double.parseDouble(getValue("system.radar.scale")); 
	}

	/**
	 * Is rotation enabled on radar?
	 * 
	 * @return boolean
	 */
	public boolean isRadarRotationEnabled()
	{
		return Boolean.parseBoolean(getValue("system.radar.rotationEnabled")); 
	}
	
	public void  setLastCleanDate(Date date) {
		putValue("system.filesystem.clean", FormatUtils.formatDate(date));
	}
	    
	/**
	 * Set the selected type filter, a comma separated list of type names.
	 * 
	 * @param types
	 */
    public void setSelectedFilter(String types) {
    	putValue("system.filter.selected", types);
    }

	/**
	 * Set last location seen on map.
	 * 
	 * @param location
	 */
    public void setMapLocation(LatLng location) {
    	putValue("system.map.latitude", Float.toString((float) location.latitude));
    	putValue("system.map.longitude", Float.toString((float) location.longitude));
    }
    	
	/**
	 * Set last zoom level on map.
	 * 
	 * @param zoom
	 */
    public void setMapZoom(float zoom) {
    	putValue("system.map.zoom", Float.toString(zoom));
    }

	/**
	 * Set last location seen on radar.
	 * 
	 * @param location
	 */
    public void setRadarLocation(Location location) {
    	putValue("system.radar.latitude", Float.toString((float) location.getLatitude()));
    	putValue("system.radar.longitude", Float.toString((float) location.getLongitude()));
    }

	public void setRadarRotationEnabled(boolean enabled)
	{
    	putValue("system.radar.rotationEnabled", Boolean.toString(enabled));    		
	}
	/**
	 * Set last radar scale used.
	 * 
	 * @param scale
	 */
    public void setRadarScale(double scale) {
    	putValue("system.radar.scale", Double.toString(scale));   		
    }
}
