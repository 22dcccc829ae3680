package overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import map.MapModel;

/**
 * A layer drawn by MapModel. attach must run before draw or dpToPx, since both read map.
 */
public abstract class Overlay {

    protected MapModel map;

    public MapModel getMap() {
        return this.map;
    }

    public abstract void init();
    public abstract void draw(Canvas canvas);

    public boolean onTouch(MotionEvent event) {
        return true;
    }

    public void attach(MapModel map) {
        this.map = map;
    }

    protected float dpToPx(float dp) {
        return getMap().toPixels(dp);
    }
}
