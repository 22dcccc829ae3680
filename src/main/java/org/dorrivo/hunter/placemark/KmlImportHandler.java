package org.dorrivo.hunter.placemark;

import android.net.Uri;

import org.dorrivo.hunter.MainActivity;
import org.xml.sax.Attributes;

/**
 * Parse the contents of KML files.
 * <p>
 * Reads the Placemark elements with their name, description, TimeStamp, Point coordinates and
 * ExtendedData; ExtendedData fields starting with "pic" describe the placemark's pictures.
 */
public class KmlImportHandler extends KmlImporter {
    private String currentDataName;
    private boolean inExtendedData = false;
    private boolean inPlacemark = false;
    private boolean hasExtendedData = false;

    public KmlImportHandler(MainActivity activity, boolean overwriteExisting) {
        super(activity, overwriteExisting);
    }

    protected void parseCoordinates() {
        if (text != null) {
            // KML lists longitude first: "10.5,47.2,300" gives latitude 47.2, longitude 10.5,
            // altitude 300. Any other field count is ignored.
            String[] latLng = text.trim().split(",");
            // Valid formats are longitude,latitude or longitude,latitude,altitude
            if (latLng.length == 2 || latLng.length == 3) {
                values.put("latitude", latLng[1]);
                values.put("longitude", latLng[0]);
                if (latLng.length == 3) {
                    values.put("altitude", latLng[2]);
                }
            }
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        if (qName.equals("kml")) {
            beginPlacemark();
        } else if (qName.equals("Placemark")) {

            inPlacemark = false;

            // A placemark with ExtendedData was already saved when that element ended. Saving here
            // too would store it twice.
            if (!hasExtendedData) {
                savePlacemark();
            }

        } else if (localName.equals("coordinates")) {

            parseCoordinates();

        } else if (qName.equals("ExtendedData")) {

            inExtendedData = false;

            // Saves at the end of ExtendedData, so elements placed after it inside the Placemark
            // are left out of the saved values.
            savePlacemark();

        } else if (localName.equals("coordinates")) {

            parseCoordinates();

        } else if (localName.equals("name")) {

            // Taken only inside a Placemark as its title, and the first occurrence wins, so
            // document-level names are ignored.
            if (inPlacemark && text != null && !values.containsKey("title")) {
                values.put("title", text.trim());
            }
        } else if (localName.equals("description")) {

            // Descriptions holding a placemarkInfo paragraph are skipped.
            if (inPlacemark && text != null && !text.contains("<p class=\"placemarkInfo\">")
                    && !values.containsKey("notes")) {
                values.put("notes", text.trim());
            }
        } else if (localName.equals("value")) {

            if (inExtendedData && text != null) {
                putPicField(currentDataName, text.trim());
            }
        } else if (localName.equals("when")) {
            if (inPlacemark && text != null && !values.containsKey("created")) {
                values.put("created", text.trim());
            }
        }

        // Cleared after every end tag so that text only ever belongs to the element just closed.
        text = null;
    }

    protected void putPicField(String fieldName, String value) {
        if (fieldName.startsWith("pic")) {
            if (fieldName.endsWith("_id")) {
                pictureValues.put("id", value.trim());
            } else if (fieldName.endsWith("_placemarkId")) {
                pictureValues.put("markerId", value.trim());
            } else if (fieldName.endsWith("_name")) {
                pictureValues.put("name", value.trim());
            } else if (fieldName.endsWith("_path")) {
                Uri uri = Uri.parse(value.trim());
                // Only the last path segment is kept, so a path ending in /Pic/a.jpg stores a.jpg.
                pictureValues.put("path", uri.getLastPathSegment());
            } else if (fieldName.endsWith("_created")) {
                pictureValues.put("created", value.trim());
                // The _created field completes a picture, so it must come last among each
                // picture's fields. The picture is stored once its placemark is.
                savePicture();
            }
        } else {
            // Other fields belong to the placemark itself.
            values.put(fieldName, value.trim());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "Placemark":
                hasExtendedData = false;
                inPlacemark = true;
                break;

            case "ExtendedData":
                hasExtendedData = true;
                inExtendedData = true;
                break;

            case "Data":

                // Data names are only taken inside ExtendedData within a Placemark.
                if (inExtendedData && inPlacemark) {
                    currentDataName = attributes.getValue("name");
                }
                break;
        }
    }
}
