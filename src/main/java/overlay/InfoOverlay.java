package overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.util.FormatUtils;

/**
 * Shows location, map range and frame rate as text in the top corners.
 */
public class InfoOverlay extends AttachableOverlay {
    private Paint paint;

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void draw(Canvas canvas) {


        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
        paint.setColor(getMap().getTextColor());
        paint.setShadowLayer(dpToPx(1), dpToPx(-1), dpToPx(1), Color.parseColor("#666666"));


        double latitude = 0, longitude = 0, altitude = 0;
        float accuracy = 0;

        // With no location, every value shows as zero.
        if (getMap().getLocation() != null) {
            latitude = getMap().getLocation().getLatitude();
            longitude = getMap().getLocation().getLongitude();
            altitude = getMap().getLocation().getAltitude();
            accuracy = getMap().getLocation().getAccuracy();
        }

        float padding = dpToPx(10);
        float textsize = dpToPx(15);

        // Baselines sit one text size apart (1x, 2x, 3x). The text is drawn 4 px smaller than that
        // spacing.
        float textspacing = 1.0f * textsize;

        paint.setStrokeWidth(dpToPx(1));
        paint.setTextSize(textsize - 4);

        canvas.drawText("Lat: " + FormatUtils.formatDecimals(latitude, 7), padding, textspacing * 1, paint);
        canvas.drawText("Lng: " + FormatUtils.formatDecimals(longitude, 7), padding, textspacing * 2, paint);
        canvas.drawText("Range: " + FormatUtils.formatDistance(getMap().getMetersPerPixel(), 0), padding, textspacing * 3, paint);

        // The right column starts 90 dp from the right edge.
        canvas.drawText("Alt: " + FormatUtils.formatDistance((float)altitude, 2), canvas.getWidth() - dpToPx(90), textspacing * 1, paint);
        canvas.drawText("Acc: " + FormatUtils.formatDistance(accuracy, 2), canvas.getWidth() - dpToPx(90), textspacing * 2, paint);
        // getFps records a frame on every call, so this overlay must draw exactly once per frame.
        canvas.drawText("Fps: " + String.format("%.2f", getMap().getFps()), canvas.getWidth() - dpToPx(90), textspacing * 3, paint);


    }
}
