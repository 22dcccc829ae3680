/*
 * Builds the app's storage paths and creates each directory as it is asked for. One lazily made
 * instance keeps the context; resolvePath puts subfolders under the app's external files directory
 * when external storage is mounted and under internal files otherwise, and the picture and temp
 * directories are built on it. getExternalDir is static and needs no instance.
 */
package org.dorrivo.hunter.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import app.util.FileUtils;

public class StoragePaths extends FileUtils {
    private static final String logTag = StoragePaths.class.getSimpleName();
    private static StoragePaths instance;
    private Context context;

    private StoragePaths(Context context) {
        this.context = context;
        // With no subfolders resolvePath gives the base directory itself, which is created here up
        // front.
        File dataDir = new File(resolvePath());
        ensureDirectory(dataDir);

        Log.d(logTag, "getFilesDir(): " + dataDir.toString());
    }

    /**
     * @return The paths instance if it was initialized already
     */
    synchronized public static StoragePaths peekInstance() {
        // Null until getInstance has run once.
        return instance;
    }

    synchronized public static StoragePaths getInstance(Context context) {
        // Only the first call's context is kept; later contexts are ignored.
        if (instance == null) {
            instance = new StoragePaths(context);
        }
        return instance;
    }

    /**
     * Building external file paths
     */
    public static String getExternalDir(String... subdirs) {
        StringBuilder path = new StringBuilder();
        path.append(File.separatorChar).append("RelicHunter");
        for (String folder : subdirs) {
            path.append(File.separatorChar).append(folder);
        }
        // For example, subfolders a and b give the external storage root followed by
        // /RelicHunter/a/b.
        String absPath = Environment.getExternalStorageDirectory().toString() + path.toString();
        ensureDirectory(new File(absPath));
        return absPath;
    }

    /**
     * Building file paths
     */
    public String resolvePath(String... subdirs) {
        StringBuilder path = new StringBuilder();
        for (String folder : subdirs) {
            path.append(File.separatorChar).append(folder);
        }
        // The internal path is built first and replaced when storage is mounted, so it is the
        // fallback.
        String absPath = context.getFilesDir() + path.toString();

        // Set path to external files if storage is available
        if (isExternalStorageMounted()) {
            absPath = context.getExternalFilesDir(null) + path.toString();
        }
        ensureDirectory(new File(absPath));
        return absPath;
    }

    public File getPicturesDir(long accountId) {
        // For example, accountId 42 gives <base>/42/Pic.
        File picturesDir = new File(resolvePath("" + accountId, "Pic"));
        ensureDirectory(picturesDir);
        return picturesDir;
    }

    /**
     * @return The temporary directory
     */
    public File getTempDir() {
        File tempDir = new File(resolvePath("temp"));
        ensureDirectory(tempDir);
        return tempDir;
    }
}
