/*
 * Reads the input's first two bytes to tell a KMZ archive from plain KML, then hands a single KML
 * document to a KmlImportHandler built with the updateExisting choice. For an archive, every
 * non-directory entry other than KML is copied to the account's temp folder before parsing. The
 * handler therefore runs only after all photos are on disk, whatever their order in the zip.
 */
package org.dorrivo.hunter.placemark;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util.FileUtils;
import org.dorrivo.hunter.MainActivity;
import org.dorrivo.hunter.storage.StoragePaths;

/**
 * Loads a KML document or a KMZ archive into the account's finds through KmlImportHandler.
 */
public class KmlLoader {
    private final MainActivity activity;
    /**
     * Passed to each KmlImportHandler; the tests show it updating a matching find when true and
     * skipping it when false.
     */
    private final boolean updateExisting;

    public KmlLoader(MainActivity activity, boolean updateExisting) {
        this.activity = activity;
        this.updateExisting = updateExisting;
    }

    /**
     * A KMZ (a zip, starting "PK") has its photos unpacked first into the temp folder of the
     * account, under their file names, where KmlImporter.storePicture reads them; its first .kml
     * entry is then parsed. Anything else is parsed as KML.
     *
     * @return the number of placemarks stored
     */
    public int load(InputStream in) throws IOException {
        BufferedInputStream input = new BufferedInputStream(in);
        // The buffered stream lets reset rewind the two bytes read, so the parser or zip reader
        // still sees the whole input; a stream shorter than two bytes reads -1 and counts as KML.
        input.mark(2);
        boolean zipped = input.read() == 'P' && input.read() == 'K';
        input.reset();

        KmlImportHandler handler = new KmlImportHandler(activity, updateExisting);
        if (!zipped) {
            return handler.parse(input);
        }

        File folder = new File(StoragePaths.peekInstance().getTempDir(), "" + activity.getUserData().getId());
        FileUtils.ensureDirectory(folder);

        byte[] document = null;
        ZipInputStream zip = new ZipInputStream(input);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.isDirectory()) {
                continue;
            }
            boolean isKml = entry.getName().toLowerCase().endsWith(".kml");
            // Only the first .kml entry is kept; later ones are skipped unread, which getNextEntry
            // allows.
            if (isKml && document != null) {
                continue;
            }
            // Only the entry's file name is used, so no entry can be written outside the folder.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            OutputStream out = isKml ? bytes : new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
            byte[] buffer = new byte[8192];
            for (int n; (n = zip.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            if (isKml) {
                document = bytes.toByteArray();
            }
        }
        // An archive with no .kml entry still has its photos unpacked, then returns 0.
        return document == null ? 0 : handler.parse(new ByteArrayInputStream(document));
    }
}
