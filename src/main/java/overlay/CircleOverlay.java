package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import map.LatLng2;
import map.MapItem;

import java.util.List;

public class CircleOverlay extends Overlay {
    private List<MapItem> items;

    private Paint paint;

    /**
     * The radius is in dp. The circle is filled, then outlined with a 1 dp gray stroke using the
     * same paint.
     */
    private void drawCircle(Canvas canvas, LatLng2 centerpoint, float radius, int color) {
        paint.setColor(color); // fill color
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        canvas.drawCircle((float)centerpoint.x, (float)centerpoint.y, getMap().toPixels(radius), paint);

        paint.setStrokeWidth(getMap().toPixels(1));
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle((float)centerpoint.x, (float)centerpoint.y, getMap().toPixels(radius), paint);
    }

    @Override
    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    }

    @Override
    public void draw(Canvas canvas) {

        // setItems must run before the first draw. The list is read every frame, so changes to it
        // show on the next draw.
        for(int i = 0; i < items.size(); i++) {
            MapItem item = items.get(i);
            // Every item is 6 dp across whatever the zoom.
            drawCircle(canvas, this.map.toPixelOf(item.getLocation()), 6, item.getColor());
        }
    }

    public void setItems(List<MapItem> items) {
        this.items = items;
    }
}
