/*
 * Converts between separate x/y values, LatLng2 points and Android Location objects. toLocation
 * reads the point's y field as latitude and its x field as longitude, and both directions depend
 * on that axis mapping.
 */
package app.geo;

import android.location.Location;

import map.LatLng2;

public class CoordinateConverter {

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * Makes a point with the arguments swapped.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @return the point
     */
    public LatLng2 toLatLng(double x, double y) {
        return new LatLng2(y, x);
    }

    /**
     * The inverse of toLatLng: returns a Location with x as longitude and y as latitude.
     *
     * @param latLng the point
     * @return the location
     */
    public Location toLocation(LatLng2 latLng) {

        // The Location gets an empty provider name, and only its latitude and longitude are set.
        Location location = new Location("");

        double latitude = latLng.y;
        double longitude = latLng.x;

        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
