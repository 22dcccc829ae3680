/*
 * Writes placemarks to a stream as a KML document, in the call order start, writeHeader,
 * writePlacemark for each placemark, writeFooter, close. start wraps the stream in the PrintWriter
 * held in out, which every write method shares, and close flushes and drops it. writeHeader emits
 * the document prologue, a default style and one icon style per category name. Each placemark
 * later points to one of those styles by id through its type property, and its coordinates,
 * timestamp and properties become Point, TimeStamp and ExtendedData elements.
 */
package org.dorrivo.hunter.placemark;

import android.graphics.Color;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

import app.util.FormatUtils;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;

/**
 * Format Placemarks in a KML 2.2 document, with one icon style per category.
 */
public class KmlDocumentWriter implements PlacemarkExporter {
    /**
     * Must be set before writeHeader, since writeStyles iterates over it. One style is written per
     * name.
     */
    public static String[] categoryNames;
    /**
     * Null until start and again after close; writeHeader and writeFooter write nothing while it
     * is null.
     */
    private PrintWriter out;
    private String documentName;

    public KmlDocumentWriter(String documentName) {
        this.documentName = documentName;
    }

    /**
     * Escapes both key and value, while names and descriptions elsewhere are wrapped in CDATA
     * instead.
     */
    private String dataElement(String key, String value) {
        return "<Data name=\"" + FormatUtils.escapeXml(key) + "\"><value>"
                + FormatUtils.escapeXml(value) + "</value></Data>";
    }

    /**
     * @return The KML coordinates in a single-line.
     */
    private String formatCoordinates(Placemark marker, String delimiter) {
        StringBuilder coordinates = new StringBuilder();
        coordinates.append(marker.getLongitude()).append(delimiter)
                .append(marker.getLatitude());
        // Altitude is written only when positive, so zero or negative altitude gives two parts:
        // longitude 13.4, latitude 52.5, altitude 0 gives 13.4,52.5.
        if (marker.getAltitude() > 0) {
            coordinates.append(delimiter).append(marker.getAltitude());
        }
        return coordinates.toString();
    }

    private String iconStyle(String styleId, int color, String url) {
        // KML colors are ordered alpha, blue, green, red, so the channels are written in reverse
        // after a full FF alpha; Color.YELLOW (red FF, green FF, blue 00) becomes FF00FFFF.
        int flippedRed = Color.red(color) & 0xFF;
        int flippedGreen = Color.green(color) & 0xFF;
        int flippedBlue = Color.blue(color) & 0xFF;

        return "<Style id=\"" + styleId + "\"><IconStyle>"
                + "<scale>1</scale>"
                + "<color>FF" + String.format("%02X", flippedBlue)
                + String.format("%02X", flippedGreen)
                + String.format("%02X", flippedRed) + "</color>"
                + "<Icon><href>" + FormatUtils.escapeXml(url) + "</href></Icon>"
                + "</IconStyle>"
                + "<LabelStyle><scale>0.8</scale></LabelStyle>"
                + "</Style>";
    }

    private void writeStyles() {
        int defaultColor = Color.YELLOW;
        String defaultIconUrl = "http://maps.google.com/mapfiles/kml/shapes/placemark_circle.png";

        // The default style comes first and is the target for placemarks without a type property.
        out.println(iconStyle("default", defaultColor, defaultIconUrl));

        // Append marker styles for all marker types
        for (String name : categoryNames) {
            // Each category name becomes a style id, colored with the marker color for that name.
            out.println(iconStyle(name, MarkerTypeHandler.getMarkerColor(name), defaultIconUrl));
        }
    }

    @Override
    public void start(OutputStream stream) {
        // Output stays buffered in this writer until close flushes it.
        out = new PrintWriter(stream);
    }

    /**
     * Write the closing tokens
     */
    @Override
    public void writeFooter() {
        if (out == null) return;
        out.println("</Document>");
        out.println("</kml>");
    }

    /**
     * Write the header tokens. Must be called before any marker elements.
     */
    @Override
    public void writeHeader() {
        if (out == null) return;
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.print("<kml xmlns=\"http://www.opengis.net/kml/2.2\" ");
        out.print("xmlns:gx=\"http://www.google.com/kml/ext/2.2\" ");
        out.println("xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        out.println("<Document>");
        out.println("<open>1</open>");
        out.println("<visibility>1</visibility>");
        out.println("<name>" + FormatUtils.wrapCdata(documentName) + "</name>");
        out.println("<atom:author><atom:name>" + FormatUtils.wrapCdata(documentName) + "</atom:name></atom:author>");
        writeStyles();
    }

    @Override
    public void close() {
        if (out != null) {
            out.flush();
            // Only the writer is flushed and dropped; the stream passed to start is not closed
            // here.
            out = null;
        }
    }

    /**
     * Write a single placemark data.
     */
    @Override
    public void writePlacemark(Placemark marker) {
        if (marker == null) {
            return;
        }

        out.println("<Placemark>");
        out.println("<open>1</open>");

        out.println("<name>" + FormatUtils.wrapCdata(marker.getTitle()) + "</name>");
        out.println("<description>" + FormatUtils.wrapCdata(marker.getDescription()) + "</description>");
        out.println("<TimeStamp><when>" + FormatUtils.formatIsoDate(marker.getCreated().getTime()) + "</when></TimeStamp>");

        // Write the style to show a category color
        String styleUrl = "default";
        // A type property names a style id written by writeStyles; without one the placemark uses
        // the default style.
        if (marker.getProperties().containsKey("type")) {
            styleUrl = marker.getProperties().get("type");
        }
        out.println("<styleUrl>#" + styleUrl + "</styleUrl>");

        // Coordinates
        out.println("<Point>");
        out.println("<coordinates>" + formatCoordinates(marker, ",") + "</coordinates>");
        out.println("</Point>");

        out.println("<ExtendedData>");
        // Every property, the type included, is also written as a Data element.
        for (Map.Entry<String, String> entry : marker.getProperties().entrySet()) {
            out.println(dataElement(entry.getKey(), entry.getValue()));
        }

        out.println("</ExtendedData>");
        out.println("</Placemark>");
    }
}
