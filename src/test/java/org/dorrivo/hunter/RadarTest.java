/*
 * Tests the radar screen, a MapView2 drawing a MapModel around the device location. Helpers open
 * it from the main screen, render it to a 1000 by 1000 bitmap (centre 500, 500) and store finds at
 * chosen points. Others build single and two-finger touch events, send fake sensor readings and
 * tap. The tests check drawing colours and labels, the model's zoom and pixel mapping, drag, pinch
 * and heading gestures, compass rotation, and the zoom, rotation and location the data component
 * keeps on leaving.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import map.LatLng2;
import map.MapModel;
import map.MapView2;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.relichunter.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest extends AppTestSupport {

    /**
     * The radar fragment's root view is the MapView2 itself.
     */
    private static MapView2 openRadar(MainActivity activity) {
        activity.findViewById(R.id.button_radar).performClick();
        idle();
        return (MapView2) top(activity).getView();
    }

    /**
     * Draws into a 1000 by 1000 bitmap, which also gives the view a size for later touch handling.
     */
    private static Bitmap draw(MapView2 radar) {
        Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves a find titled with its type, then moves it to the given point and saves it again.
     */
    private static Marker find(MainActivity activity, String type, double lat, double lng) {
        Marker marker = saveFind(activity, type, type, new Date());
        marker.setLatitude(lat);
        marker.setLongitude(lng);
        activity.getMarkerStore().saveMarker(marker);
        return marker;
    }

    @Test
    public void radarDrawsTheFindsAroundTheLocation() throws Exception {
        MainActivity activity = launch();
        Marker camp = find(activity, "Camp", -36.3, 144.6);
        Marker gem = find(activity, "Gem", -36.9, 143.7);
        MapView2 radar = openRadar(activity);
        // The delivered fix becomes the model's location, which the view centres on.
        deliverLocation(activity, -36.0, 144.0, 3);
        MapModel model = radar.getMap();
        assertEquals(-36.0, model.getLocation().getLatitude(), 0);

        Bitmap screen = draw(radar);
        for (Marker find : new Marker[]{camp, gem}) {
            LatLng2 dot = model.toPixel(find.getLatitude(), find.getLongitude());
            // The pixel at each find's projected point has its type's colour.
            assertEquals(MarkerTypeHandler.getMarkerColor(find.getType()), screen.getPixel((int) dot.x, (int) dot.y));
        }
        // Centre of the view: the location.
        LatLng2 centre = model.toPixel(-36.0, 144.0);
        assertEquals(500, centre.x, 0.001);
        assertEquals(500, centre.y, 0.001);

        // The scale bar, 4/5 of the rose's radius long, is labelled with its whole length at its end.
        java.util.List<String> labels = new java.util.ArrayList<>();
        // This canvas records every text it is asked to draw instead of painting it.
        radar.draw(new Canvas(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                labels.add(text);
            }
        });
        // The rose's radius is 1000 / 2.2, about 454.5 px, and four fifths of that is about 363.6
        // px of bar.
        double bar = 1000 / 2.2 / 5 * 4;
        assertTrue(labels.toString(), labels.contains(app.util.FormatUtils.formatDistance(bar * model.getMetersPerPixel() / 360, 0)));
    }

    @Test
    public void zoomIsClampedAndScalesThePixelMapping() {
        // A 200 by 100 model, so its centre is (100, 50).
        MapModel model = new MapModel(RuntimeEnvironment.getApplication(), 200, 100);
        // 3 lies below minZoom and is clamped. NaN falls back to minZoom too, and 30 is clamped to
        // maxZoom.
        model.setZoom(3);
        assertEquals(MapModel.minZoom, model.getZoom(), 0);
        model.setZoom(Double.NaN);
        assertEquals(MapModel.minZoom, model.getZoom(), 0);
        model.setZoom(30);
        assertEquals(MapModel.maxZoom, model.getZoom(), 0);
        model.setZoom(8);
        assertEquals(256, model.getScale(), 0);
        // One degree east is 256 px right, one degree north 256 px up, from the centre (100, 50).
        LatLng2 p = model.toPixel(1, 1);
        assertEquals(356, p.x, 1e-6);
        assertEquals(-206, p.y, 1e-6);
    }

    @Test
    public void tappingTheHeadingToggleTurnsItAndResetsTheRotation() {
        MainActivity activity = launch();
        MapView2 radar = openRadar(activity);
        draw(radar);
        radar.getMap().setRotation(45);
        // (10, 990) hits the heading toggle near the bottom-left corner. The first tap turns
        // heading on and keeps the 45 degrees. The second turns it off and sets the rotation to 0.
        tap(radar, 10, 990);
        assertEquals(45, radar.getMap().getRotation(), 0);
        tap(radar, 10, 990);
        assertEquals(0, radar.getMap().getRotation(), 0);
        // Outside the toggle nothing changes.
        radar.getMap().setRotation(30);
        tap(radar, 500, 500);
        assertEquals(30, radar.getMap().getRotation(), 0);
    }

    @Test
    public void draggingMovesTheCentre() throws Exception {
        MainActivity activity = launch();
        MapView2 radar = openRadar(activity);
        deliverLocation(activity, -36.0, 144.0, 3);
        draw(radar);
        // Scale is pixels per degree, so a drag of 128 px moves the centre by 128 / scale degrees.
        double scale = radar.getMap().getScale();
        long now = SystemClock.uptimeMillis();
        // From (500, 500) to (372, 628) in two equal steps, which is 128 px left and 128 px down.
        radar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
        radar.onTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_MOVE, 436, 564, 0));
        radar.onTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_MOVE, 372, 628, 0));
        radar.onTouchEvent(MotionEvent.obtain(now, now + 1200, MotionEvent.ACTION_UP, 372, 628, 0));

        // The map follows the finger: dragged 128 px left and down, the centre moves east and north.
        Location centre = radar.getMap().getLocation();
        assertEquals(144.0 + 128 / scale, centre.getLongitude(), 1e-9);
        assertEquals(-36.0 + 128 / scale, centre.getLatitude(), 1e-9);
    }

    @Test
    public void aFindStoredWhileTheRadarIsOpenShowsOnceAPinchEnds() throws Exception {
        MainActivity activity = launch();
        MapView2 radar = openRadar(activity);
        deliverLocation(activity, -36.0, 144.0, 3);
        // The gem is stored after the radar opened, so its dot can only show if the radar reloads
        // its finds.
        Marker gem = find(activity, "Gem", -36.3, 144.3);
        draw(radar);
        double zoom = radar.getMap().getZoom();

        // Two fingers spread apart, then lift: the pinch ends.
        long now = SystemClock.uptimeMillis();
        radar.onTouchEvent(pinch(now, MotionEvent.ACTION_DOWN, 1, 400, 600));
        // The second finger goes down as pointer index 1, shifted into the action's pointer bits.
        radar.onTouchEvent(pinch(now + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 400, 600));
        // The fingers sit at (low, low) and (high, high). Their spacing grows from 200 to 400,
        // 500, then 600 on each axis, so the span goes from 400 to 600 after the first move.
        radar.onTouchEvent(pinch(now + 200, MotionEvent.ACTION_MOVE, 2, 300, 700));
        radar.onTouchEvent(pinch(now + 300, MotionEvent.ACTION_MOVE, 2, 250, 750));
        radar.onTouchEvent(pinch(now + 400, MotionEvent.ACTION_MOVE, 2, 200, 800));
        radar.onTouchEvent(pinch(now + 500, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200, 800));
        // Once the pinch has begun, the fingers spread 1.5 times apart: one zoom step.
        assertEquals(zoom + 1, radar.getMap().getZoom(), 1e-6);

        LatLng2 dot = radar.getMap().toPixel(gem.getLatitude(), gem.getLongitude());
        // Redrawn after the pinch, the gem's dot appears in its type's colour.
        assertEquals(MarkerTypeHandler.getMarkerColor("Gem"), draw(radar).getPixel((int) dot.x, (int) dot.y));
    }

    /**
     * Builds an event with one finger at (low, low) and, when there are two, the second at (high,
     * high). Pointer ids are 0 and 1. The trailing arguments are zero meta state and buttons,
     * precision 1, and zero device, edge flags, source and flags.
     */
    private static MotionEvent pinch(long time, int action, int fingers, float low, float high) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? low : high;
            coords[i].y = i == 0 ? low : high;
        }
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void compassReadingsTurnTheRadar() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before launch so the radar finds both when it registers.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MainActivity activity = launch();
        MapView2 radar = openRadar(activity);

        // Lying flat, with magnetic north to the device's left: it points east.
        send(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // Both readings are sent, because the heading needs gravity and the magnetic field
        // together.
        send(sensors, Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40);
        assertEquals(90, radar.getMap().getRotation(), 0.5);
    }

    private static void send(SensorManager sensors, int type, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), new float[]{x, y, z}).build());
    }

    /**
     * A finger down and up at the same point 50 ms apart.
     */
    private static void tap(MapView2 view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void stateIsSavedOnLeavingButNotForAFixedPoint() throws Exception {
        MainActivity activity = launch();
        MapView2 radar = openRadar(activity);
        deliverLocation(activity, -35.5, 145.5, 3);
        radar.getMap().setZoom(11);
        draw(radar);
        // The tap turns heading on, so leaving saves rotation as enabled along with zoom 11 and
        // the current fix.
        tap(radar, 10, 990);
        activity.onBackPressed();
        idle();
        assertEquals(11, activity.getDataComponent().getRadarScale(), 0);
        assertTrue(activity.getDataComponent().isRadarRotationEnabled());
        assertEquals(-35.5, activity.getDataComponent().getRadarLocation().getLatitude(), 1e-4);

        // Reopened, the radar starts from the saved zoom and location.
        radar = openRadar(activity);
        assertEquals(11, radar.getMap().getZoom(), 0);
        assertEquals(145.5, radar.getMap().getLocation().getLongitude(), 1e-4);
        activity.onBackPressed();
        idle();

        Location point = new Location("map");
        point.setLatitude(-30);
        point.setLongitude(140);
        // A radar opened at a fixed point stays at -30 even when a new fix arrives.
        activity.showFragment(RadarFragment.newInstanceAt(point));
        idle();
        radar = (MapView2) top(activity).getView();
        assertEquals(-30, radar.getMap().getLocation().getLatitude(), 0);
        deliverLocation(activity, -20, 120, 3);
        assertEquals(-30, radar.getMap().getLocation().getLatitude(), 0);
        activity.onBackPressed();
        idle();
        // The radars left behind no longer follow the location.
        deliverLocation(activity, -20, 120, 3);
        deliverLocation(activity, -20, 120, 3);
        assertEquals(-35.5, activity.getDataComponent().getRadarLocation().getLatitude(), 1e-4);
        assertFalse(activity.getDataComponent().getRadarLocation().getLatitude() == -30);
    }
}
