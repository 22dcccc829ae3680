/*
 * Mutable two-double point whose public fields can be reassigned after construction.
 */
package map;

/**
 * A point of the map's projection: x and y in projected units, or in pixels once MapModel.toPixel
 * has placed it on the view.
 */
public class LatLng2 {
    public double x;
    public double y;

    public LatLng2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
