package map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import overlay.AttachableOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a MapModel and its own overlays, and passes drawing and touch to both.
 */
public class MapView2 extends View {
    private MapModel map;
    private Paint paint;

    private List<AttachableOverlay> overlays = new ArrayList<>();

    private ScaleGestureDetector scaleDetector = null;
    private GestureDetector gestureDetector = null;

    private ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {

                    double zoom = map.getZoom();
                    // Converts the pinch factor into zoom steps of 1.5x: a factor of 1.5 adds 1
                    // and a factor of 1/1.5 subtracts 1.
                    zoom += Math.log(detector.getScaleFactor()) / Math.log(1.5);
                    map.setZoom(zoom);
                    invalidate();
                    // The factor is consumed, so the next one is taken from this event on.
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // Listeners hear about a pinch only once, when it ends.
                    notifyListeners();
                }
            };

    private List<OnMapChangeListener> listeners = new ArrayList<>();

    public OnMapChangeListener addOnMapChangeListener(OnMapChangeListener listener) {
        listeners.add(listener);
        return listener;
    }

    public static float flingZoomThreshold = 7.0f;

    private GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                    double zoom = map.getZoom();
                    // Flings are ignored below zoom 7 or below 500 px/s.
                    if(zoom < flingZoomThreshold) {
                        return false;
                    }
                    int velocity = (int) Math.sqrt((velocityX * velocityX) + (velocityY * velocityY));
                    if(velocity < 500) {
                        return false;
                    }

                    LatLng2 center = map.getCenter();
                    // The offset grows with the square of zoom: velocityX 1000 at zoom 10 moves
                    // 0.002*1000*100 = 200 pixels, then taken to projected units. The int cast
                    // truncates. Projected y grows southward, so it is negated back.
                    LatLng2 target = new LatLng2(
                            center.x - (int)(0.002 * velocityX * zoom * zoom) / map.getScale(),
                            -(center.y - (int)(0.002 * velocityY * zoom * zoom) / map.getScale()));

                    Location location = map.getProjection().toLocation(target);
                    map.setLocation(location);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    LatLng2 center = map.getCenter();
                    // Moves the center by the scroll distance, taken from pixels to projected units,
                    // then converts back to a Location. Projected y grows southward, so it is
                    // negated back.
                    LatLng2 target = new LatLng2(center.x + distanceX / map.getScale(),
                            -(center.y + distanceY / map.getScale()));

                    Location location = map.getProjection().toLocation(target);
                    map.setLocation(location);
                    return true;
                }
            };

    public MapView2(Context context, int width, int height) {
        super(context);
        map = new MapModel(getContext(), width, height);
    }

    /**
     * attach runs first, so getMap already works inside onAttached.
     */
    public AttachableOverlay addOverlay(AttachableOverlay overlay) {
        overlay.attach(map);
        overlay.onAttached(this);
        overlays.add(overlay);
        return overlay;
    }

    /**
     * Must run before any touch event, since onTouchEvent uses the two detectors, which are null
     * until then.
     */
    public void initialize() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);

        map.refresh();
        for(int i = 0; i < overlays.size(); i++) {
            overlays.get(i).init();
        }

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
    }

    public void notifyListeners() {
        for(int i = 0; i < listeners.size(); i++ ) {
            listeners.get(i).onMapChanged(this);
        }
    }

    public MapModel getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getBackgroundColor());

        // The model's size follows the canvas every frame, so toPixel centers on the current
        // canvas.
        map.setSize(canvas.getWidth(), canvas.getHeight());
        map.draw(canvas);

        // View overlays draw after the model's overlays, so they appear on top.
        for(int i = 0; i < overlays.size(); i++) {
            overlays.get(i).draw(canvas);
        }

        super.onDraw(canvas);
        // Schedules the next frame at once, so drawing never stops. getFps depends on this.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        for (int i = 0; i < overlays.size(); i++) {
            overlays.get(i).onTouch(event);
        }

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        invalidate();
        return true;
    }

    public void setMap(MapModel map) {
        this.map = map;
    }

    public interface OnMapChangeListener {
        void onMapChanged(MapView2 map);
    }
}
