package overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A bitmap button at the bottom left that toggles enabled when tapped.
 */
public class ImageToggleOverlay extends Overlay {
    private Paint paint;
    private Bitmap onBitmap, offBitmap;
    private boolean enabled = false;
    private RectF bounds;
    public ImageToggleOverlay(Bitmap onBitmap, Bitmap offBitmap) {
        super();
        this.onBitmap = onBitmap;
        this.offBitmap = offBitmap;

    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.bounds = new RectF(0, (float)getMap().getMaxRotation() - onBitmap.getHeight(), onBitmap.getWidth(), (float)getMap().getMaxRotation());
    }

    public void draw(Canvas canvas) {
        // Recomputed on every draw from the canvas height. Touch tests use the bounds from the
        // last draw.
        this.bounds = new RectF(0, canvas.getHeight() - onBitmap.getHeight(), onBitmap.getWidth(), canvas.getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(getMap().getPrimaryColor());

        if(enabled) {
            canvas.drawBitmap(onBitmap, this.bounds.left, this.bounds.top, paint);
            // Rotates after the bitmap is drawn, so the button stays upright while overlays drawn
            // later in the same pass are rotated.
            canvas.rotate(-getMap().getRotation(), canvas.getWidth() / 2, canvas.getHeight() / 2);
        } else {
            canvas.drawBitmap(this.offBitmap, this.bounds.left, this.bounds.top, paint);
        }
    }

    public boolean onTouch(MotionEvent event) {
        int action = event.getAction();
        // Toggles once per finger lift inside the bounds.
        if((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
            if(this.bounds.contains(event.getX(), event.getY())) {
                setEnabled(enabled == false);
            }
        }

        return true;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning it off resets the map rotation to 0. Before attach there is no map to reset.
        if (enabled == false && getMap() != null) {
            getMap().setRotation(0);
        }
    }
}
