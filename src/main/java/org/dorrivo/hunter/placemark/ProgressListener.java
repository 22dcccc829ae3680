package org.dorrivo.hunter.placemark;

/**
 * Receive progress updates in case there are many placemarks to process.
 */
public interface ProgressListener {
    /**
     * Report the progress of the current operation.
     *
     * @param current The index of the item just processed.
     * @param total   The total size of the current operation.
     */
    void onProgress(int current, int total);
}
