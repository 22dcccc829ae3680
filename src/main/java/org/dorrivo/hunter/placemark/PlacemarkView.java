/*
 * Adapts a stored Marker to the Placemark interface for export. wrapAll wraps a list of markers,
 * and each view reads its marker's fields on every call, querying the picture store again whenever
 * pictures are needed. getProperties gives the flat key map that KmlImporter reads back, and
 * getDescription builds an HTML summary from labelHtml, imageHtml and any type-specific text from
 * the marker's handler. The context given must be a MainActivity, since the constructor and the
 * handler lookups cast it.
 */
package org.dorrivo.hunter.placemark;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.data.PictureTable;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import app.util.FormatUtils;

public class PlacemarkView implements Placemark {
	/**
	 * Kept for the handler lookups, which cast it to MainActivity.
	 */
	private Context context;
	private Marker marker;
	private PictureTable pictureStore;

	/**
	 * The cast throws ClassCastException for any other kind of Context.
	 */
	private PlacemarkView(Context context, Marker marker) {
		this.context = context;
		this.marker = marker;
		this.pictureStore = ((MainActivity)context).getPictureStore();
	}
	
	/**
	 * One view per marker, in list order; an empty list gives an empty list. Being static and
	 * synchronized, calls lock on the class.
	 */
	public static synchronized ArrayList<Placemark> wrapAll(Context context, List<Marker> markers) {
		ArrayList<Placemark> views = new ArrayList<Placemark>();
		for (Marker m : markers) {
			views.add(new PlacemarkView(context, m));
		}
		return views;
	}

	/**
	 * Links and shows the picture at images/<name>, the same relative path getProperties exports;
	 * the name passes through FormatUtils.escapeXml only for the title and alt text.
	 */
	public static String imageHtml(Picture picture) {
		String imagePath = "images" + File.separator + picture.getName();
		return "<p><a href=\"" + imagePath + "\" title=\"" + FormatUtils.escapeXml(picture.getName()) + " \">"
				+ "<img src=\"" + imagePath + "\" alt=\"" + FormatUtils.escapeXml(picture.getName()) + "\" style=\"width: 100px;\" />"
				+ "</a></p>";	
	}
	
	/**
	 * Both label and value go through FormatUtils.escapeXml; the label gets a colon and each line
	 * ends with a br tag and a newline, so labelHtml("Date", d) gives a "Date:" span followed by a
	 * span holding d.
	 */
	public static String labelHtml(String label, String value) {
		return "<span class=\"label\">" + FormatUtils.escapeXml(label) + ":</span> <span class=\"value\">" + FormatUtils.escapeXml(value) + "</span><br/>\n";
	}
	
	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getProperties()
	 */
	@Override
	public Map<String, String> getProperties() {
		// Uses the same keys that KmlImporter reads, so exported values can be imported again.
		// Handler fields are added after the base keys and can replace them. Pictures are
		// flattened by index: two pictures give pic0_name and pic1_name. Fields keep the order they
		// are put in, so each picture's _created, which completes it on import, comes last.
		Map<String, String> values = new LinkedHashMap<String, String>();
		// Numbers become strings through + "", in the form that Double.parseDouble and
		// Float.parseFloat read back on import.
		values.put("id", marker.getId() + "");
		values.put("accountId", marker.getAccountId() + "");
		values.put("title", marker.getTitle());
		values.put("type", marker.getType());
		values.put("notes", marker.getNotes());
		values.put("latitude", marker.getLatitude() + "");
		values.put("longitude", marker.getLongitude() + "");
		values.put("altitude", marker.getAltitude() + "");
		values.put("bearing", marker.getBearing() + "");
		values.put("accuracy", marker.getAccuracy() + "");
		values.put("created", FormatUtils.formatDate(marker.getCreated()));

		MarkerTypeHandler markerTypeHandler = MarkerTypeHandler.createHandler(marker, (MainActivity) context);
		if (markerTypeHandler != null) {
			markerTypeHandler.exportFields(marker, values);
		}
		
		// Pictures are read from the store on every call, and the order getByMarkerId returns sets
		// their indexes.
		ArrayList<Picture> pictures = pictureStore.getByMarkerId(marker.getId());
		if (pictures.size() > 0) {
			for (int i = 0; i < pictures.size(); i++) {
				Picture picture = pictures.get(i);
				
				values.put("pic" + i + "_id", picture.getId() + "");
				values.put("pic" + i + "_markerId", picture.getMarkerId() + "");
				values.put("pic" + i + "_name", picture.getName());
				// The exported path is images/<name>, matching imageHtml, not the stored path;
				// getPicturePaths gives the stored paths.
				values.put("pic" + i + "_path", "images" + File.separator + picture.getName());
				values.put("pic" + i + "_created", FormatUtils.formatDate(picture.getCreated()));
			}
		}
		
		return values;
	}
	
	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getPicturePaths()
	 */
	@Override
	public List<String> getPicturePaths() {
		// One stored path per picture, in store order; a marker without pictures gives an empty
		// list.
		ArrayList<String> pictures = new ArrayList<String>();

		for (Picture picture : pictureStore.getByMarkerId(marker.getId())) {
			pictures.add(picture.getPath());
		}

		return pictures;
	}

	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getTitle()
	 */
	@Override
	public String getTitle() {
		return marker.getTitle();
	}

	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getLongitude()
	 */
	@Override
	public double getLongitude() {
		return marker.getLongitude();
	}

	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getLatitude()
	 */
	@Override
	public double getLatitude() {
		return marker.getLatitude();
	}

	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getCreated()
	 */
	@Override
	public Date getCreated() {
		return marker.getCreated();
	}

	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getAltitude()
	 */
	@Override
	public double getAltitude() {
		return marker.getAltitude();
	}

	/* (non-Javadoc)
	 * @see org.dorrivo.hunter.placemark.Placemark#getDescription()
	 */
	@Override
	public String getDescription() {
		
            // Built by joining strings: type and date, then position fields, the handler's detail
            // text, escaped notes and an image block.
            String description = "";
            description += "<div class=\"placemarkDescription\">";
            description += "<p class=\"placemarkInfo\">";
            description += labelHtml("Find Type", marker.getType());
            description += labelHtml("Date", FormatUtils.formatDate(marker.getCreated()));
            description += "</p>";
            
            description += "<hr/>";
            description += "<p class=\"placemarkData\">";
            description += labelHtml("Latitude", marker.getLatitude() + "");
            description += labelHtml("Longitude", marker.getLongitude() + "");

            description += labelHtml("Altitude", marker.getAltitude() + "");
            description += labelHtml("Bearing", marker.getBearing() + "");
            description += labelHtml("Accuracy", marker.getAccuracy() + "");

            MarkerTypeHandler markerTypeHandler = MarkerTypeHandler.createHandler(marker, (MainActivity) context);
            if (markerTypeHandler != null) {
                // The handler's text is appended as it is, without escaping, inside the data
                // paragraph.
                description += markerTypeHandler.getDetailText(marker);
            }

            description += "</p>";
            description += "<p class=\"placemarkNotes\">" + FormatUtils.escapeXml(marker.getNotes()) + "</p>";

        	ArrayList<Picture> pictures = pictureStore.getByMarkerId(marker.getId());
            // Without pictures neither the rule nor the image div is written.
            if (pictures.size() > 0) {
                description += "<hr/>";
   		        description += "<div class=\"placemarkImages\">";
                for (Picture picture : pictures) {
                    description += imageHtml(picture);
                }
                description += "</div>";
    		}
        
            description += "</div>";

		return description;
	}

}
