/*
 * Per-marker extra data chosen by marker type: create lowercases the type and returns a
 * RelicDetail for five names, or null for any other. Subclasses fill markerId and type, load and
 * save their values through a DbHelper, copy values from another marker and build display text.
 */
package org.dorrivo.hunter.data;

import org.dorrivo.hunter.MainActivity;
import app.db.DbHelper;

public abstract class MarkerDetail {

	private long markerId;

	private String type;

	/**
	 * Matching happens after lowercasing, so "Coin" and "COIN" both match "coin"; callers must
	 * handle a null result.
	 */
	public static synchronized MarkerDetail create(Marker marker, DbHelper dbHelper) {

		MarkerDetail retVal = null;

		// fossil, gem and unknown types get no detail
		switch (marker.getType().toLowerCase()) {
		case "coin":

			retVal = new RelicDetail(marker, dbHelper);
			break;

		case "gold":

			retVal = new RelicDetail(marker, dbHelper);
			break;

		case "jewellery":

			retVal = new RelicDetail(marker, dbHelper);
			break;

		case "meteorite":

			retVal = new RelicDetail(marker, dbHelper);
			break;

		case "relic":
			retVal = new RelicDetail(marker, dbHelper);
			break;
		}

		return retVal;
	}

	public abstract void copyFrom(Marker marker);

	public long getMarkerId() {
		return markerId;
	}

	public String getType() {
		return type;
	}

	public abstract boolean save(Marker marker, DbHelper dbHelper);

	public void setMarkerId(long id) {
		this.markerId = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public abstract String toDisplayString(MainActivity a, boolean includeKv);
}
