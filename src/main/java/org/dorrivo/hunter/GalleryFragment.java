/*
 * Shows the base gallery full screen on a black background, with the toolbar hidden, and keeps the
 * host activity's add-marker button out of sight while the gallery is visible. The factory methods
 * pack the image list and a starting image id into the arguments. The button is hidden when the
 * view is created and on each resume, and shown again on pause.
 */
package org.dorrivo.hunter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.gallery.BaseGalleryFragment;

public class GalleryFragment extends BaseGalleryFragment {

    public static GalleryFragment newInstance(String[] imageList) {
        return newInstanceWithId(imageList, 0);
    }

    /**
     * Values given to setArguments are restored when the system recreates the fragment, so the
     * list and the id survive recreation; newInstance passes 0 as the id.
     */
    public static GalleryFragment newInstanceWithId(String[] imageList, long imageId) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putStringArray("imageList", imageList);
        args.putLong("imageId", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        ((MainActivity) getActivity()).getAddMarkerButton().hide();

        if (getToolbar() != null) {
            getToolbar().setTitle("Gallery");
            // Show the toolbar
            getToolbar().hide();

        }

        // Set the background to Black
        v.setBackgroundColor(Color.BLACK);

        return v;
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).getAddMarkerButton().show();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getAddMarkerButton().hide();
    }
}
