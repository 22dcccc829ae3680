package overlay;

import map.MapView2;

/**
 * An overlay owned by MapView2. onAttached runs after attach, when the overlay is added to the
 * view.
 */
public abstract class AttachableOverlay extends Overlay {
    public void onAttached(MapView2 map) {

    }
}
