/*
 * Writes doc.kml first through the exporter, then copies every existing picture file of each
 * placemark into its own zip entry. Entry names come from each placemark's pic<i>_path property,
 * indexed in step with getPicturePaths, so the two lists must stay aligned. Any IOException is
 * logged and reported as false.
 */
package org.dorrivo.hunter.placemark;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the KML document of a {@link KmlExporter} and each placemark's photos into a KMZ archive.
 * Photos go under the names PlacemarkView gives them, images/<name>, which the document links.
 */
public class KmzWriter {
    private static final String logTag = KmzWriter.class.getSimpleName();
    private final KmlExporter exporter;

    public KmzWriter(KmlExporter exporter) {
        this.exporter = exporter;
    }

    public static String getMimeType() {
        return "application/vnd.google-earth.kmz";
    }

    /**
     * The stream is finished as an archive but left open. A photo whose file is gone is left out.
     */
    public boolean write(OutputStream out) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // When the document write fails, false is returned with the entry still open and the
            // zip unfinished.
            if (!exporter.writeTo(zip)) {
                return false;
            }
            zip.closeEntry();

            for (Object item : exporter.getPlacemarks()) {
                Placemark placemark = (Placemark) item;
                // Paths and the pic<i>_path properties come from the same picture rows, in order.
                List<String> paths = placemark.getPicturePaths();
                for (int i = 0; i < paths.size(); i++) {
                    File file = new File(paths.get(i));
                    // A skipped index still advances i, so the photos after it keep their own
                    // pic<i>_path names.
                    if (!file.isFile()) {
                        continue;
                    }
                    zip.putNextEntry(new ZipEntry(placemark.getProperties().get("pic" + i + "_path")));
                    InputStream in = new FileInputStream(file);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                    }
                    in.close();
                    zip.closeEntry();
                }
            }
            // finish writes the zip's central directory without closing the caller's stream,
            // unlike close.
            zip.finish();
            return true;
        } catch (IOException e) {
            Log.e(logTag, "Unable to write KMZ", e);
            return false;
        }
    }
}
