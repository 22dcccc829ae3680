package org.dorrivo.hunter.ui;

import com.google.android.gms.maps.model.LatLng;

import org.dorrivo.hunter.data.Marker;

/**
 * Adapts a marker to the map item interface by exposing its position.
 */
public class PlaceClusterItem implements c.b.b.a.f.b_2 {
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
    public LatLng d() {
        return place.getLatLng();
    }
}
