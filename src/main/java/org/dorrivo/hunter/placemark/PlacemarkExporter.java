/*
 * Contract for writing placemarks to an output stream, with header, footer and close steps.
 */
package org.dorrivo.hunter.placemark;

import java.io.OutputStream;

public interface PlacemarkExporter {

	void start(OutputStream os);
	
	void writeHeader();
	
	void writeFooter();
	
	void close();
	
	void writePlacemark(Placemark pm);

}
