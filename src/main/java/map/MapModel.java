package map;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;

import app.geo.CoordinateConverter;

import overlay.Overlay;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * View state for the map: center, zoom, colors and overlays, plus conversions from coordinates to
 * pixels.
 */
public class MapModel {
    public static double minZoom = 6;
    public static double maxZoom = 24;

    private CoordinateConverter projection;
    private Context context;

    private LatLng2 center;
    private Location location;
    private float rotation = 0;
    private double zoom = 1.0;
    /**
     * Derived from zoom by setZoom, which init calls. Change zoom only through setZoom so the two
     * stay in step.
     */
    private double scale = 0.0f;
    private double maxRotation = 180;

    private int width = 0, height = 0;
    private LinkedList<Long> frameTimes = new LinkedList<>();

    private List<Overlay> overlays = new ArrayList<>();

    private int backgroundColor, primaryColor, secondaryColor, northColor, textColor;

    public MapModel(Context context, int width, int height) {


        init(context, width, height);
    }

    private void init(Context context, int width, int height) {
        this.context = context;
        // Size stuff
        this.width = width;
        this.height = height;

        projection = new CoordinateConverter();
        Location l = new Location("");
        l.setLatitude(0);
        l.setLongitude(0);
        // Starts at latitude 0, longitude 0 so that center is set before toPixel or draw reads it.
        setLocation(l);
        // The initial zoom of 1.0 is raised to minZoom 6, which gives scale 64.
        setZoom(zoom);
    }




    public void setLocation(Location location) {
        this.location = location;
        this.center = projectLocation(location);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    /**
     * No overlay draws land, so the colour is not kept.
     */
    public void setLandColor(int landColor) {
    }

    public void setNorthColor(int northColor) {
        this.northColor = northColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRotation(float rotation) {

        this.rotation = rotation;

    }

    /**
     * Clamps zoom to [minZoom, maxZoom], and NaN becomes minZoom. scale is 2^zoom, so zoom 10
     * gives 1024.
     */
    public void setZoom(double zoom) {
        if(Double.isNaN(zoom)) {
            zoom = minZoom;
        }
        if(zoom < minZoom) {
            zoom = minZoom;
        }
        if(zoom > maxZoom) {
            zoom = maxZoom;
        }
        this.zoom = zoom;
        this.scale = Math.pow(2, zoom);
    }

    public float toPixels(double dp) {
        return (float) dp * getContext().getResources().getDisplayMetrics().density;
    }

    public Overlay addOverlay(Overlay overlay) {
        overlay.attach(this);
        overlays.add(overlay);
        return overlay;
    }

    /**
     * Offsets the point from the center, scales it, then shifts it so the center lands mid-view.
     * Halves use int division, so width 1081 gives 540.
     */
    public LatLng2 toPixel(double lat, double lng) {
        LatLng2 r = projectPoint(lat, lng);
        r.x = r.x - center.x;
        r.y = r.y - center.y;
        r.x *= getScale();
        r.y *= getScale();
        // Bring to center
        r.x = r.x + (getWidth() / 2);
        r.y = r.y + (getHeight() / 2);
        return r;
    }

    public LatLng2 toPixelOf(Location location) {
        return toPixel(location.getLatitude(), location.getLongitude());
    }

    public Location getLocation() {
        return location;
    }

    public LatLng2 getCenter() {
        return center;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getNorthColor() {
        return northColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public Context getContext() {
        return context;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Every call records a frame, so call it once per frame. The rate is frames held over the time
     * since the oldest held frame, with at most 100 frames kept. The first call returns 0.
     */
    public double getFps() {
        long now = System.nanoTime();
        double dt = 0;
        if(frameTimes.size() > 0) {
            dt = now - frameTimes.getFirst();
            dt /= 1000000000.0;
        }
        frameTimes.addLast(now);
        if(frameTimes.size() > 100) {
            frameTimes.removeFirst();
        }
        double fps = 0;
        if(dt > 0) {
            fps = frameTimes.size() / dt;
        }
        return fps;
    }

    public float getRotation() {
        return rotation;
    }

    public double getMaxRotation() {
        return maxRotation;
    }

    public CoordinateConverter getProjection() {
        return projection;
    }

    public double getScale() {
        return scale;
    }

    /**
     * At latitude 60 (cos 0.5) and zoom 8 (scale 256) this gives 40075016.686 * 0.5 / 256 ≈
     * 78271.5.
     */
    public double getMetersPerPixel() {

        // Earth's equatorial circumference in meters, scaled by latitude and zoom
        return 40075016.686 * Math.cos(getLocation().getLatitude() * (Math.PI / 180)) / getScale();
    }

    public double getZoom() {
        return zoom;
    }

    /**
     * Reapplies the zoom clamp in case minZoom or maxZoom changed. Also recomputes center and
     * reruns init on every overlay.
     */
    public void refresh() {
        setZoom(zoom);
        setLocation(location);
        for(int i = 0; i < overlays.size(); i++) {
            overlays.get(i).init();
        }
    }

    public void draw(Canvas canvas) {
        canvas.drawColor(getBackgroundColor());

        // Recomputes center before the overlays draw, so they all use the current location.
        setLocation(location);
        canvas.save();
        for(int i = 0; i < overlays.size(); i++) {
            overlays.get(i).draw(canvas);
        }
        canvas.restore();

    }

    /**
     * Every overlay sees every event, whatever the others return. The event is always consumed.
     */
    public boolean onTouch(MotionEvent event) {
        for (int i = 0; i < overlays.size(); i++) {
            overlays.get(i).onTouch(event);
        }
        return true;
    }

    public LatLng2 projectPoint(double latitude, double longitude) {
        LatLng2 r = projection.toLatLng(latitude, longitude);
        // Negates y so that larger projected y values end up higher on screen, where y grows
        // downward.
        return new LatLng2(r.x, r.y * -1);
    }

    public LatLng2 projectLocation(Location location) {
        return projectPoint(location.getLatitude(), location.getLongitude());
    }
}
