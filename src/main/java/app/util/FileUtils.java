/*
 * File-system helpers for deleting recursively, emptying or creating folders, reading a file
 * extension, checking external storage and asking the media scanner to index a file.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * Children are deleted before their folder, as File.delete needs the folder empty; failed
     * deletes are ignored, and a missing path does nothing.
     */
    public static void deleteRecursively(File path) {
        if (path.isDirectory() && path.listFiles() != null) {
            for (File child : path.listFiles())
                deleteRecursively(child);
        }
        path.delete();
    }

    /**
     * Empties the folder and keeps it; a missing folder is left alone.
     */
    public static void cleanDirectory(File path) {
        if (path.listFiles() != null) {
            for (File child : path.listFiles())
                deleteRecursively(child);
        }
    }

    /**
     * True only when this call created the folder; an existing folder or a failed mkdirs gives
     * false.
     */
    public static boolean ensureDirectory(File path) {
        if (!isExistingDirectory(path)) {
            return path.mkdirs();
        }
        return false;
    }

    /**
     * Text after the last dot, e.g. "a.tar.gz" gives "gz"; the dot may also belong to a folder
     * name in a path.
     */
    public static String getFileExtension(String str) {
        int posDot = str.lastIndexOf('.');
        if (posDot == -1) {
            return null;
        }
        return str.substring(posDot + 1);

    }

    public static boolean isExistingDirectory(File path) {
        return path.exists() && path.isDirectory();
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Broadcasts a scan request so the media scanner picks up the file behind the URI.
     */
    public static void scanMediaFile(Context context, Uri contentUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
