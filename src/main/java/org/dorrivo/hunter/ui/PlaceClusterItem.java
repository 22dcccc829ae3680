package org.dorrivo.hunter.ui;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.dorrivo.hunter.data.Marker;

/**
 * Adapts a marker to the map item interface by exposing its position.
 */
public class PlaceClusterItem implements ClusterItem {
    private final Marker place;

    public PlaceClusterItem(Marker place) {
        this.place = place;
    }

    public Marker getPlace() {
        return place;
    }

    /**
     * Returns the wrapped marker's LatLng on every call. No position is stored here.
     */
    @Override
    public LatLng getPosition() {
        return place.getLatLng();
    }
}
