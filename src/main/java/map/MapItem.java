package map;

import android.location.Location;

/**
 * A point drawn by CircleOverlay: its location and fill color.
 */
public interface MapItem {
    public Location getLocation();
    public int getColor();
}
