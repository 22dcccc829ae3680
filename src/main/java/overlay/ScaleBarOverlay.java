package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.util.FormatUtils;

/**
 * Draws a scale bar in the bottom right, with a label on every other tick.
 */
public class ScaleBarOverlay extends AttachableOverlay {
    private Paint paint;

    public ScaleBarOverlay() {

    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void draw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setColor(getMap().getTextColor());
        paint.setShadowLayer(dpToPx(1), dpToPx(-1), dpToPx(1), Color.parseColor("#666666"));
        paint.setTextSize(dpToPx(8));

        // Same radius as CompassOverlay, so the bar matches the rose's rings.
        float radius = (float)(canvas.getWidth() / 2.2);
        if(canvas.getHeight() < canvas.getWidth()) {
            radius = (float)(canvas.getHeight() / 2.2);
        }

        // The bar is 4/5 of the radius long and ends 20 dp from the right edge. A radius of 490
        // gives 392 px.
        float lleft = (canvas.getWidth() - ((radius / 5) * 4)) - dpToPx(20);
        float lright = lleft + ((radius / 5) * 4);
        float lheight = dpToPx(10);
        float ly = canvas.getHeight() - lheight;
        canvas.drawLine(lleft, ly, lright, ly, paint);

        double ppq = getMap().getMetersPerPixel() / 360;
        // Distance per segment is bar length times ppq, divided by its 4 segments.
        double distance = ((lright - lleft) * ppq) / 4.0;
        float segmentWidth = (radius / 5);
        // Ticks at i = 0..4, each radius/5 apart, span exactly the bar, with the last one at its
        // right end.
        for (int i = 0; i < 5; i++) {
            float segmentHeight = dpToPx(5);
            // Even ticks are taller and labeled. Each label is centered on its tick by its
            // measured width.
            if (i % 2 == 0) {
                segmentHeight = dpToPx(10);
                canvas.drawText(FormatUtils.formatDistance(Math.round((float) distance * i), 0), lleft + (segmentWidth * i) - (paint.measureText(FormatUtils.formatDistance(Math.round((float) distance * i), 0)) / 2), ly - segmentHeight - 10, paint);

            }
            canvas.drawLine(lleft + segmentWidth * i, ly, lleft + segmentWidth * i, ly - segmentHeight, paint);
        }
    }
}
