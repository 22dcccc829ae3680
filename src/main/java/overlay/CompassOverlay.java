package overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws a compass rose centered on the canvas, with S, W, N and E around it. N gets its own color.
 */
public class CompassOverlay extends Overlay {

    private Paint paint;
    private CompassRosePath rose = null;
    private Path circlePath;
    public CompassOverlay() {
        super();
        rose = new CompassRosePath();
        circlePath = new Path();
    }

    public void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void draw(Canvas canvas) {

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(getMap().getPrimaryColor());

        canvas.save();

        canvas.translate(canvas.getWidth() / 2, canvas.getHeight() / 2);
        // Uses the shorter side / 2.2, so 1080x1920 gives a radius of about 490.9.
        float radius = (float)(canvas.getWidth() / 2.2);
        if(canvas.getHeight() < canvas.getWidth()) {
            radius = (float)(canvas.getHeight() / 2.2);
        }

        paint.setColor(getMap().getPrimaryColor());

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dpToPx(0.75f));

        // The rose sits 20 px inside the circle the letters follow.
        rose.radius = radius - 20;
        rose.buildRose();
        canvas.drawPath(rose, paint);

        circlePath.reset();
        circlePath.addCircle(0, 0, radius, Path.Direction.CW);
        paint.setTextSize(dpToPx(14));
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.rotate(-90);
        // 36 steps of 10 degrees make a full turn. Letters fall every 9 steps, that is every 90
        // degrees.
        for (int i = 0; i < 36; i++) {
            if (i == 0) {
                canvas.drawTextOnPath("S", circlePath, 0, 0, paint);
            } else if (i == 9) {
                canvas.drawTextOnPath("W", circlePath, 0, 0, paint);
            } else if (i == 18) {
                paint.setColor(getMap().getNorthColor());
                canvas.drawTextOnPath("N", circlePath, 0, 0, paint);
                // Restores the primary color so the letters after N keep it.
                paint.setColor(getMap().getPrimaryColor());
            } else if (i == 27) {
                canvas.drawTextOnPath("E", circlePath, 0, 0, paint);
            }

            canvas.rotate(10);
        }
        paint.setTextAlign(Paint.Align.LEFT);

        // Undoes the translate and every rotation made in the loop.
        canvas.restore();


    }

}
