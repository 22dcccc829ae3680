/*
 * Drives a PlacemarkExporter over a list of placemarks: start, header, each placemark in list
 * order, footer, then close, reporting progress after each placemark. The list's elements are
 * unchecked and each is cast to Placemark as it is written.
 */
package org.dorrivo.hunter.placemark;

import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes a list of placemarks to a stream through a {@link PlacemarkExporter}.
 */
public class KmlExporter {
    private static final String logTag = KmlExporter.class.getSimpleName();
    private ProgressListener progressListener;
    private ArrayList<?> placemarks;
    private PlacemarkExporter writer;

    public KmlExporter(ArrayList<?> placemarks, PlacemarkExporter writer) {
        this.placemarks = placemarks;
        this.writer = writer;
    }

    public ArrayList<?> getPlacemarks() { return placemarks; }

    public boolean writeTo(OutputStream out) {
        // The order header, placemarks, footer, close must be kept.
        writer.start(out);
        writer.writeHeader();
        for (int i = 0; i < placemarks.size(); i += 1) {
            writer.writePlacemark((Placemark) placemarks.get(i));

            if (progressListener != null) {
                // current is the zero-based index, so three placemarks report 0/3, 1/3 and 2/3.
                progressListener.onProgress(i, placemarks.size());
            }
        }

        Log.d(logTag, out.toString());
        writer.writeFooter();
        writer.close();
        return true;
    }
}
