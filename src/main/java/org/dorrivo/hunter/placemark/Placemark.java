/*
 * Read-only view of one placemark for export: position, title, date, description, properties and
 * picture paths.
 */
package org.dorrivo.hunter.placemark;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface Placemark {

	Map<String, String> getProperties();

	List<String> getPicturePaths();

	String getTitle();

	double getLongitude();

	double getLatitude();

	Date getCreated();

	double getAltitude();

	String getDescription();

}
