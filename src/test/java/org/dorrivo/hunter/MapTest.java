/*
 * Tests the Google map screen by standing in for the map's delegates with one proxy handler. The
 * handler answers by method name only. It records the last camera position in camera and each
 * added marker's options in markers. Before each test, the handler is installed into the static
 * CameraUpdateFactory and BitmapDescriptorFactory. openMap then hands the map fragment a GoogleMap
 * built on that handler. The tests assert on those two fields and on the positions and zoom the
 * activity's data component keeps.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.location.Location;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import org.dorrivo.hunter.data.Marker;
import org.dorrivo.relichunter.R;

/**
 * Google Play services, which draws the map, is absent: these tests do its part. The map's
 * delegate is a proxy that keeps the camera the app moves it to.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    /**
     * Starts at (0, 0) zoom 2, so any asserted value shows that the app moved the camera.
     */
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    /**
     * Copy-on-write lets the test iterate the list while the cluster renderer may still be adding
     * markers outside the test thread.
     */
    private final List<MarkerOptions> markers = new CopyOnWriteArrayList<>();

    /**
     * One handler serves every delegate interface, including the nested UI settings, projection
     * and marker proxies it creates. It dispatches on the method name alone.
     */
    private final InvocationHandler host = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                // A camera update is just the wrapped CameraPosition, so moveCamera and animate
                // can unwrap it straight into camera.
                case "newCameraPosition":
                    return ObjectWrapper.wrap(args[0]);
                // Builds the position from the point and zoom, so that path also ends up as a
                // CameraPosition in camera.
                case "newLatLngZoom":
                    return ObjectWrapper.wrap(CameraPosition.fromLatLngZoom((LatLng) args[0], (Float) args[1]));
                case "moveCamera":
                case "animateCameraWithDurationAndCallback":
                    camera = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                    return null;
                case "getCameraPosition":
                    return camera;
                case "getUiSettings":
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IUiSettingsDelegate.class}, this);
                case "getProjection":
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IProjectionDelegate.class}, this);
                case "getVisibleRegion":
                    // A region of latitudes -80 to 80 and longitudes -179 to 179 puts every find
                    // on screen for the clustering.
                    LatLng south = new LatLng(-80, -179), north = new LatLng(80, 179);
                    return new VisibleRegion(south, south, north, north, new LatLngBounds(south, north));
                case "toScreenLocation":
                    // Every point projects to (0, 0).
                    return ObjectWrapper.wrap(new Point(0, 0));
                case "addMarker":
                    markers.add((MarkerOptions) args[0]);
                    // Records the options and returns a marker proxy handled by this same handler.
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{zzt.class}, this);
                case "getId":
                    // Gives each marker proxy its own id from its identity hash.
                    return "m" + System.identityHashCode(proxy);
                default:
                    // Any other call that returns a wrapper gets its first argument wrapped back,
                    // or an empty string when it has none.
                    if (method.getReturnType() == IObjectWrapper.class) {
                        return ObjectWrapper.wrap(args == null ? "" : args[0]);
                    }
                    // Primitive return types get zero or false, because a null there would fail
                    // when the proxy unboxes it. Every other type gets null.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return type == float.class ? (Object) 0f : null;
            }
        }
    };

    /**
     * The factories hold their delegates statically, so they are set again before each test.
     * Without this, building camera updates or marker icons would have no delegate.
     */
    @Before
    public void hostMapFactory() {
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ICameraUpdateFactoryDelegate.class}, host));
        BitmapDescriptorFactory.zza((zze) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{zze.class}, host));
    }

    /**
     * No real map initialises here, so the fragment's ready callback is called directly with a
     * GoogleMap on the proxy.
     */
    private MarkerMapFragment openMap(MainActivity activity) {
        activity.findViewById(R.id.button_map).performClick();
        idle();
        MarkerMapFragment map = (MarkerMapFragment) top(activity);
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IGoogleMapDelegate.class}, host)));
        return map;
    }

    @Test
    public void mapClustersTheFindsAndStartsAtTheSavedCentre() throws Exception {
        MainActivity activity = launch();
        saveDetails(activity, saveFind(activity, "Coin", "Coin", new Date()), 25, 100, "VLF", "Small");
        saveFind(activity, "Camp", "Camp", new Date());
        MarkerMapFragment map = openMap(activity);

        Field field = MarkerMapFragment.class.getDeclaredField("clusterManager");
        field.setAccessible(true);
        // The cluster manager is private and read by reflection. Both finds are in it.
        assertEquals(2, ((ClusterManager<?>) field.get(map)).getAlgorithm().getItems().size());
        // With nothing saved, the camera starts at the default centre (-36.737137, 144.2658) at
        // zoom 12.
        assertEquals(-36.737137, camera.target.latitude, 1e-5);
        assertEquals(144.2658, camera.target.longitude, 1e-5);
        assertEquals(12, camera.zoom, 0);

        // The renderer draws each find with its type's icon, titled with its type.
        for (long end = System.currentTimeMillis() + 10000; markers.size() < 2 && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        Map<String, MarkerOptions> drawn = new HashMap<>();
        for (MarkerOptions options : markers) {
            assertNotNull(options.getIcon());
            // Markers are keyed by title, which is "[type] title".
            drawn.put(options.getTitle(), options);
        }
        // The snippet joins the saved size and weight. A find without details has no snippet.
        assertEquals("25.00cm 100.00g", drawn.get("[Coin] Coin").getSnippet());
        assertNull(drawn.get("[Camp] Camp").getSnippet());
    }

    @Test
    public void aStoredZoomOfZeroFallsBackToTwelve() {
        MainActivity activity = launch();
        // A stored zoom of zero is not used as is. The map opens at 12.
        activity.getDataComponent().setMapZoom(0);
        openMap(activity);
        assertEquals(12, camera.zoom, 0);
    }

    @Test
    public void theCameraIsSavedOnlyAfterItFirstComesToRest() {
        MainActivity activity = launch();
        MarkerMapFragment map = openMap(activity);
        // The start-up move is not taken as the user's.
        camera = CameraPosition.fromLatLngZoom(new LatLng(10, 20), 5);
        map.onCameraMove();
        camera = CameraPosition.fromLatLngZoom(new LatLng(11, 21), 6);
        map.onCameraMove();
        map.onCameraIdle();
        assertEquals(-36.737137, activity.getDataComponent().getMapLocation().getLatitude(), 1e-5);
        assertEquals(12, activity.getDataComponent().getMapZoom(), 0);

        // The second cycle is stored: its point (-33.5, 151.25) and zoom 15 become the saved map
        // location and zoom.
        camera = CameraPosition.fromLatLngZoom(new LatLng(-33.5, 151.25), 15);
        map.onCameraMove();
        map.onCameraIdle();
        Location saved = activity.getDataComponent().getMapLocation();
        assertEquals(-33.5, saved.getLatitude(), 1e-5);
        assertEquals(151.25, saved.getLongitude(), 1e-5);
        assertEquals(15, activity.getDataComponent().getMapZoom(), 0);
    }

    @Test
    public void longPressSavesTheLocationAsANewFindAndOpensTheEditor() throws Exception {
        MainActivity activity = launch();
        MarkerMapFragment map = openMap(activity);
        // A long press shows a list of options, and its first item adds a find there.
        map.onMapLongClick(new LatLng(-37.25, 145.5));
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 0, 0);
        idle();

        assertTrue(top(activity) instanceof MarkerEditFragment);
        // The new find is stored unsaved at the pressed point until the editor saves it.
        Marker find = activity.getMarkerStore().getUnsavedMarkers(activity.getUserData().getId()).get(0);
        assertEquals(-37.25, find.getLatitude(), 1e-9);
        assertEquals(145.5, find.getLongitude(), 1e-9);
        assertFalse(find.isSaved());
        // The editor keeps the pressed point rather than following the device.
        deliverLocation(activity, 1, 2, 3);
        activity.findViewById(R.id.ButtonSaveFind).performClick();
        idle();
        Marker saved = activity.getMarkerStore().getMarkerById(find.getId());
        assertTrue(saved.isSaved());
        assertEquals(-37.25, saved.getLatitude(), 1e-9);
    }
}
