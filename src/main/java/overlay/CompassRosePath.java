package overlay;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * A path made of 36 ticks, a cross, an outer circle and 5 inner rings, centered on the origin.
 */
public class CompassRosePath extends Path {
    public float radius = 0.0f;
    private int pointCount = 36;
    private PointF[] points;
    public CompassRosePath() {
        super();
    }

    public void buildRose() {
        float r = this.radius;
        // One outer point on the circle and one inner point per tick mark

        points = new PointF[pointCount * 2];
        float c;
        int ii = 0;

        float angle = 0;
        int tlength = 10;
        for (int i = 0; i < pointCount; i++) {
            // Every 5th tick is 15 long and every 10th is 20. With 36 ticks, i % 45 is 0 only at i
            // = 0, so only that tick is 50 long.
            tlength = i % 5 == 0 ? 15 : 10;
            tlength = i % 10 == 0 ? 20 : tlength;
            tlength = i % 45 == 0 ? 50 : tlength;

            points[ii + 0] = new PointF((float)Math.cos(angle) * r, (float)Math.sin(angle) * r);
            points[ii + 1] = new PointF((float)Math.cos(angle) * (r - tlength), (float)Math.sin(angle) * (r - tlength));
            // 2π/36 is 10 degrees per tick.
            angle += 2 * (Math.PI / pointCount);
            ii += 2;

        }

        reset();
        moveTo(points[0].x, points[0].y);
        // Even indices move to a tick's outer point and odd ones draw to its inner point, so the
        // ticks are not joined.
        for (int i = 1; i < points.length; i++) {
            if (i % 2 == 0) {
                moveTo(points[i].x, points[i].y);
            } else {
                lineTo(points[i].x, points[i].y);
            }
        }

        moveTo(-r, 0);
        lineTo(r, 0);
        moveTo(0, -r);
        lineTo(0, r);
        close();
        addCircle(0, 0, r, Direction.CCW);
        int count = 5;
        // Rings at 0, 1/5, 2/5, 3/5 and 4/5 of r. The first has radius 0.
        for (c = 0; c < count; c++) {
            addCircle(0, 0, (r / count) * c, Direction.CCW);
        }
    }
}
