package org.dorrivo.hunter.storage;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.util.FileUtils;
import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.placemark.KmlDocumentWriter;
import org.dorrivo.hunter.placemark.KmlExporter;
import org.dorrivo.hunter.placemark.KmlLoader;
import org.dorrivo.hunter.placemark.KmzWriter;
import org.dorrivo.hunter.placemark.Placemark;
import org.dorrivo.hunter.placemark.PlacemarkExporter;

/**
 * Imports and exports placemarks as KML/KMZ files.
 */
public class KmlFileIo {
    private static final String logTag = KmlFileIo.class.getSimpleName();

    /**
     * Export placemarks to a KML or KMZ file.
     */
    public static File exportPlacemarks(ArrayList<Placemark> placemarksToExport, File outputFile) {
        // The extension only changes the log message. KML and KMZ go through the same writer
        // chain.
        if (outputFile.getName().endsWith(".kml")) {
            Log.d(logTag, "Export KML File");
        } else {
            Log.d(logTag, "Export KMZ File");
        }

        FileUtils.ensureDirectory(outputFile.getParentFile());
        // KmlDocumentWriter formats the XML, KmlExporter walks the placemarks, and KmzWriter
        // writes the result to the stream.
        PlacemarkExporter documentWriter = new KmlDocumentWriter(outputFile.getName());
        KmlExporter kmlExporter = new KmlExporter(placemarksToExport, documentWriter);
        KmzWriter writer = new KmzWriter(kmlExporter);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            // On a write failure the partial file is closed, deleted and null is returned. Null is
            // the only failure signal.
            if (!writer.write(out)) {
                out.close();
                outputFile.delete();
                Log.e(logTag, "Unable to export KMZ file");
                return null;
            }
        } catch (Exception e) {
            Log.e(logTag, "Unable to open file " + outputFile.getName(), e);
            return null;
        }
        return outputFile;
    }

    /**
     * Import placemarks from a KML/KMZ file.
     */
    public static boolean importPlacemarks(Uri kmlFile, MainActivity activity, boolean overwriteExisting) {
        if (kmlFile.toString().endsWith(".kml")) {
            Log.d(logTag, "Import KML File");
        } else {
            Log.d(logTag, "Import KMZ File");
        }

        // The content resolver opens file and content URIs alike, so files handed on by other
        // apps can be read too.
        try (InputStream in = activity.getContentResolver().openInputStream(kmlFile)) {
            KmlLoader importer = new KmlLoader(activity, overwriteExisting);
            Log.d(logTag, kmlFile.toString());
            // Returns true only when at least one placemark was loaded. An IOException yields
            // false, while other exceptions propagate.
            int count = importer.load(in);
            Log.d(logTag, kmlFile + ": Total = " + count);
            return count > 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
