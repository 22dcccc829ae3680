/*
 * A marker record holding position, type, notes, flags and optional type-specific detail, exposed
 * to the map as a MapItem. forAccount makes a fresh working marker for an account, seeded from its
 * newest saved marker. save and delete write through MarkerStore, PictureTable and TypeDataTable,
 * which are looked up on the DbHelper by class name. An id of 0 means the marker has no row yet;
 * saveMarker inserts it then and stores the new row id.
 */
package org.dorrivo.hunter.data;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;

import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;

import app.account.Account2;
import app.db.DbHelper;
import app.util.FormatUtils;
import map.MapItem;

public class Marker implements MapItem
{
  	/**
  	 * A value of 0 makes MarkerStore.saveMarker insert a row instead of updating one.
  	 */
  	private long id = 0;
  	private long accountId = 0;
  
  	private String title = "";
  	private String type = "Place";
	private String notes = "";
  	
  	private double latitude = 0; 
	private double longitude = 0;
	private double altitude = 0;
	private float bearing = 0;
	private float accuracy = 0;
	
	/**
	 * Stored as 1 or 0. MarkerStore queries split saved markers from unsaved ones by this flag.
	 */
	private boolean saved = false;
	private boolean checked = false;
	
	/**
	 * Set at construction. It becomes the default title in save and orders the results of
	 * getLatestSaved.
	 */
	private Date created = new Date();
  	
  	private MarkerDetail detail;
  	
	/**
	 * Basic constructor with defaults.
	 */
  	public Marker()
  	{
  		
  	}

  	/**
  	 * Clone constructor, used when copying a marker for editing.
  	 * 
  	 * @param marker
  	 */
  	private Marker(Marker marker)
  	{
  		 // Clone certain values from existing marker.
  		if (marker != null)
  		{
  			// Only account and type are copied. The id stays 0, so the copy is inserted as a new
  			// row, and title, notes, position and creation time start fresh.
  			this.accountId = marker.accountId;
  			this.type = marker.getType();
  		}
  	}
  	
  	/**
  	 * With no saved marker, a blank marker for the account is inserted. Otherwise a copy of the
  	 * newest saved marker is inserted, and a detail of the same type is filled from the saved one
  	 * and stored against the copy's new id.
  	 */
  	public static Marker forAccount(Account2 account, DbHelper database)
  	{
  		MarkerStore markerStore = (MarkerStore)database.getDao(MarkerStore.class.getName());

  		Marker latestSaved = markerStore.getLatestSaved(account.getId());
		Marker marker = null;
		
		if (latestSaved == null)
		{
			marker = new Marker();
			marker.setAccountId(account.getId());
			// The insert assigns the id that the returned marker carries.
			markerStore.saveMarker(marker);
		} 
		else 
		{
			// Create a copy of the saved marker for editing.
			marker = new Marker(latestSaved);
			markerStore.saveMarker(marker);

			// create may return null, checked below. In that case the copy carries no detail.
			MarkerDetail details = MarkerDetail.create(marker, database);
	
			if (details != null)
			{
				details.copyFrom(latestSaved);
	
				marker.setDetail(details);
				details.save(marker, database);
			}
			
		}
		
		return marker;
  	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Copies the position fix but not its time, so the creation date stays unchanged.
	 */
	public void setLocation(Location location)
	{
		this.setLatitude(location.getLatitude());
		this.setLongitude(location.getLongitude());
		this.setAccuracy(location.getAccuracy());
		this.setAltitude(location.getAltitude());
		this.setBearing(location.getBearing());
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
	public void setDetail(MarkerDetail detail)
	{
		this.detail = detail;
	}


	/**
	 * For example, a call gives "Title: Site\nID: 4\nType: Place\n", then detail text when both an
	 * activity and a detail are present. Verbose mode adds the position, a map link, altitude to
	 * two decimals, bearing and accuracy. Date and any non-empty notes follow, and a blank line
	 * ends the text.
	 */
	public String describe(MainActivity activity, boolean verbose)
	{
		String result = "Title: " + getTitle() + "\n";
		result += "ID: " + getId() + "\n";
		result += "Type: " + getType() + "\n";
		
		MarkerDetail details = getDetail();
		
		if (activity != null && details != null)
			result += details.toDisplayString(activity, verbose);
		
		if (verbose)
		{
			result += "Location: " + getLatitude() + ", " + getLongitude() + "\n";		
			result += "Map: http://maps.google.com/maps?z=14&q=" + getLatitude() + "," + getLongitude() + "&ll="+getLatitude() + "," + getLongitude() + "\n";
			result += "Altitude: " + FormatUtils.formatTwoDecimals(getAltitude()) + "m\n";
			result += "Bearing: " + getBearing() + "\n";
			result += "Accuracy: " + getAccuracy() + "\n";
		}
			
		result += "Date: " + FormatUtils.formatDate(getCreated()) + "\n";

		if (getNotes().length() > 0)
			result += "Notes:\n" +getNotes() + "\n";
		
		
		result += "\n";
		
		return result;
	}
	
	@Override
	public Location getLocation() {
		// The title serves as the provider name, and the time is the creation time.
		Location location = new Location(getTitle());
		location.setLatitude(getLatitude());
		location.setLongitude(getLongitude());
		location.setAltitude(getAltitude());
		location.setAccuracy(getAccuracy());
		location.setBearing(getBearing());
		location.setTime(getCreated().getTime());
		
		return location;
	}

	@Override
	public int getColor()
	{
		return MarkerTypeHandler.getMarkerColor(getType());
	}


	/**
	 * Rows are removed only for a stored marker (id above 0). Each picture is deleted through
	 * Picture.delete, then the marker row and its type data by marker id. Returns true in every
	 * case, including when nothing was deleted.
	 */
	public boolean delete(DbHelper database)
	{
		MarkerStore markerDao = (MarkerStore)database.getDao(MarkerStore.class.getName()); 
		PictureTable pictureDao = (PictureTable)database.getDao(PictureTable.class.getName());
		TypeDataTable detailDao = (TypeDataTable)database.getDao(TypeDataTable.class.getName());
		
		
		long markerId = getId();
		
		if (markerId > 0)		
		{
			ArrayList<Picture> pictures = pictureDao.getByMarkerId(markerId);
	
			for (Picture picture : pictures)
				picture.delete(database);
			
			// Delete row.
			markerDao.deleteMarker(markerId);
			detailDao.deleteByMarkerId(markerId);
		}
		
		return true;
	}
	
	public long getAccountId() {
		return accountId;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public double getAltitude() {
		return altitude;
	}
	
	public float getBearing() {
		return bearing;
	}
	
	public Date getCreated() {
		return created;
	}
	
	public long getId() {
		return id;
	}

	public LatLng getLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}
	
	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public String getNotes()
	{
		return notes;
	}
  	
	public String getTitle()
	{
		return title;
	}
  	
	public String getType()
	{
		return type;
	}
  
	public MarkerDetail getDetail()
	{
		return detail;
	}
	
	public boolean isSaved() {
		return saved;
	}

	public boolean isChecked() {
		return checked;
	}
	
	/** 
	 * Save the marker and, when its type matches, the marker type details.
	 * 
	 * @return boolean - always true.
	 */
	public boolean save(DbHelper database)
	{
		MarkerStore markerDao = (MarkerStore)database.getDao(MarkerStore.class.getName());
			
		// An empty title is replaced by the formatted creation date before the row is written.
		if (getTitle().equals(""))
			setTitle(FormatUtils.formatDate(getCreated()));
		
		// Inserting sets the id here, so the detail saved below is linked to the stored row.
		markerDao.saveMarker(this);
		
		// Details are written only when the marker has them and its type still matches the
		// details' type.
		if (getDetail() != null && getType().equals(getDetail().getType())) {

			MarkerDetail detail = getDetail();
			detail.save(this, database);
		}
		
		return true;
	}

	@Override
	public String toString() {
		
		// Single-line debug form of every field except the detail.
		String result = "{";
		result += " id: "+ getId() +",";
		result += " accountId: "+ getAccountId() +",";
		result += " title: '"+ getTitle() +"',";
		result += " type: '"+ getType() +"',";
		result += " notes: '"+ getNotes() +"',";
		result += " latitude: "+ getLatitude() +",";
		result += " longitude: "+ getLongitude() +",";
		result += " altitude: "+ getAltitude() +",";
		result += " bearing: "+ getBearing() +",";
		result += " accuracy: "+ getAccuracy() +",";
		result += " saved: "+ Boolean.toString(isSaved()) +",";
		result += " created: '"+ getCreated() +"'";
		result += "}";
		
		return result;
	}

	public void setAccountId(long id) {
		this.accountId = id;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public void setCreated(Date date) {
		this.created = date;
	}
	
	public void setId(long id) {
		this.id = id;
	}

}
