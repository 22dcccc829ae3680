/*
 * Shows the signed-in user's saved markers on a Google Map, grouped by a ClusterManager, and
 * offers save, navigate or radar actions on a long press. onCreateView reads the stored center and
 * zoom, the requested marker and the filtered marker list, and starts the MapView.
 * onActivityCreated then asks for the map, and onMapReady configures it, fills the cluster manager
 * and places the camera. Camera callbacks keep center and zoom current and write them back to the
 * data component when the camera rests. A tracking flag is set by the my-location button and
 * cleared by a touch release, and while it is set each location update recenters the camera.
 * clusterManager is only assigned in onMapReady, which onCameraMove and refresh both use.
 */
package org.dorrivo.hunter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.dorrivo.relichunter.R;

import app.ui.BaseLocationActivity;
import app.AppFragment;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.hunter.ui.BaseFragment;
import org.dorrivo.hunter.ui.PlaceClusterItem;

/**
 * Receives map, cluster and location callbacks itself; onMapReady registers it with the map and
 * cluster manager, and onCreateView registers it with the activity.
 */
public class MarkerMapFragment extends BaseFragment implements
        AppFragment,
        BaseLocationActivity.LocationListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback,
        ClusterManager.OnClusterItemClickListener<PlaceClusterItem> {
    public static final String TAG = MarkerMapFragment.class.getSimpleName();
    /**
     * Dialog order matches the switch in the map-type dialog: index 0 to 3 select normal,
     * satellite, terrain and hybrid.
     */
    private static final CharSequence[] MAP_TYPES = {"Road Map", "Satellite", "Terrain", "Hybrid"};
    /**
     * Id read from the arguments in onCreate, 0 when none were given, and used to look up a marker
     * to focus on.
     */
    private long markerId;
    private MapView mapView;
    private GoogleMap googleMap;
    private Marker marker;
    /**
     * Stays false until the first onCameraIdle, so rememberCamera ignores camera moves that happen
     * before the map has first come to rest.
     */
    private boolean cameraCaptured = false;
    /**
     * Type icons keyed by lower-case type name, read by the renderer.
     */
    private HashMap<String, Bitmap> icons;
    /**
     * Last position seen by onCameraMove, compared with the current one to detect a real change.
     */
    private CameraPosition cameraPosition;
    /**
     * Seeded from stored settings in onCreateView, then changed by rememberCamera, a long-press
     * save and a focused marker; saved on each camera idle.
     */
    private LatLng center;
    /**
     * Also drives clustering, because shouldRenderAsCluster reads this field rather than the live
     * camera.
     */
    private double zoom;
    private boolean tracking = false;
    protected List<Marker> markers;
    private ClusterManager<PlaceClusterItem> clusterManager;
    /**
     * Maps a drawn map marker's id to its cluster item, so an info-window click can find the
     * marker to edit.
     */
    private HashMap<String, PlaceClusterItem> markerItems;

    /**
     * Puts the id under "markerId", the key onCreate reads back.
     */
    public static MarkerMapFragment newInstance(long id) {
        MarkerMapFragment fragment = new MarkerMapFragment();
        Bundle args = new Bundle();
        args.putLong("markerId", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void bindView(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // mapView is created in onCreateView, which runs before this method; onMapReady is called
        // back later.
        mapView.getMapAsync(this);
        super.onActivityCreated(savedInstanceState);
    }

    // Camera came to rest: persist the last center and zoom.
    @Override
    public void onCameraIdle() {
        // Set first so moves after this first rest are recorded by rememberCamera.
        cameraCaptured = true;
        if (center != null) {
            activity.getDataComponent().setMapLocation(center);
        }
        // A zero zoom is not stored; onCreateView replaces a stored 0 with 12 anyway.
        if (zoom > 0) {
            activity.getDataComponent().setMapZoom((float) zoom);
        }
        // Hides the progress indicator that onCreateView shows.
        activity.setProgressVisible(false);
    }

    // Camera movement was cancelled.
    @Override
    public void onCameraMoveCanceled() {
        activity.setProgressVisible(false);
    }

    // Camera is moving: update the clusters and remember position changes.
    @Override
    public void onCameraMove() {
        CameraPosition current = googleMap.getCameraPosition();
        // Lets the cluster manager recluster on every move, not only when the camera rests.
        clusterManager.onCameraIdle();
        // On the first move, seeding with the current position makes the comparison below find no
        // change.
        if (cameraPosition == null) {
            cameraPosition = current;
        }

        // Exact comparison, so any change in latitude, longitude or zoom is passed to
        // rememberCamera.
        if (cameraPosition.target.latitude != current.target.latitude
                || cameraPosition.target.longitude != current.target.longitude
                || cameraPosition.zoom != current.zoom) {
            rememberCamera(current);
        }
        cameraPosition = current;
    }

    /**
     * Does nothing until cameraCaptured is set by onCameraIdle.
     */
    private void rememberCamera(CameraPosition cameraPosition) {
        if (cameraCaptured) {
            center = cameraPosition.target;
            zoom = cameraPosition.zoom;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        markerId = 0;
        if (getArguments() != null) {
            markerId = getArguments().getLong("markerId");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_map_type).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Select Map Type");
                // Map-type constants start at 1 for normal, so subtracting 1 gives the dialog
                // index: satellite (2) preselects index 1, "Satellite". MAP_TYPE_NONE (0) gives
                // -1, so no item is checked.
                int current = googleMap.getMapType();
                current--;
                builder.setSingleChoiceItems(MAP_TYPES, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "item: " + which);
                        switch (which) {
                            case 0:
                            // Any index outside 1 to 3 falls back to the normal road map.
                            default:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                break;

                            case 1:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                                break;
                            case 2:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                                break;
                            case 3:
                                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return true;
            }
        });
        // These items are only ever made visible here, for subscribed users; this method never
        // hides them.
        if (activity.hasActiveSubscription()) {
            menu.findItem(R.id.action_list_filter).setVisible(true);
            menu.findItem(R.id.action_map_type).setVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        // Location updates start here, stop in onPause and restart in onResume.
        activity.startLocationUpdates();
        activity.addLocationListener(this);
        activity.setLocationEnabled(true);


        setHasOptionsMenu(true);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setTitle(R.string.map);
            getActionBar().show();
        }

        activity.setProgressVisible(true);
        activity.refreshToolbar();

        activity.loadTypeIcons();
        icons = activity.getMarkerIcons();

        // Wrapping the inflated layout lets TouchFrameLayout see every touch and end tracking. The
        // wrapper, not the inflated view, is the fragment's root.
        final FrameLayout layout = new TouchFrameLayout(activity);
        layout.addView(view);
        try {
            // An initialization failure is only printed; the view is still built.
            MapsInitializer.initialize(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the last saved camera; a stored zoom of 0 counts as unset and becomes 12.
        Location loc = activity.getDataComponent().getMapLocation();
        center = new LatLng(loc.getLatitude(), loc.getLongitude());
        zoom = activity.getDataComponent().getMapZoom();
        if (zoom == 0) {
            zoom = 12;
        }

        // May be null when no marker has this id; onMapReady only focuses the camera when it is
        // not null.
        marker = activity.getMarkerStore().getMarkerById(this.markerId);
        markers = activity.getMarkerStore().getSavedMarkersFiltered(activity.getUserData().getId(), activity.getDataComponent().getSelectedFilter());

        markerItems = new HashMap<String, PlaceClusterItem>();

        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs fragment lifecycle calls forwarded to it: created with the saved state and
        // resumed at once. onPause, onResume, onDestroy, onLowMemory and onSaveInstanceState
        // forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.stopLocationUpdates();
        activity.setLocationEnabled(false);
        // mapView is only assigned in onCreateView, hence the null guards in the lifecycle
        // forwards.
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        activity.startLocationUpdates();
        activity.setLocationEnabled(true);
        if (mapView != null) {
            mapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        activity.setLocationEnabled(false);
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    // Map tapped.
    @Override
    public void onMapClick(LatLng point) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // While tracking, keep the camera centred on the current location.
        if (tracking && location != null) {
            // Jumps straight to the new fix at the current zoom field; moveCamera does not
            // animate.
            CameraPosition.Builder builder = new CameraPosition.Builder();
            builder.target(new LatLng(location.getLatitude(), location.getLongitude()));
            builder.zoom((float) zoom);
            CameraPosition cp = builder.build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
        }
    }

    // Map long-pressed: offer to save, navigate to or open the radar at this point.
    @Override
    public void onMapLongClick(final LatLng latLng) {
        // The order of these entries fixes the switch below: 0 saves, 1 navigates, 2 opens the
        // radar.
        List<String> list = new ArrayList<String>();
        list.add(activity.getString(R.string.save_location));
        list.add(activity.getString(R.string.drive_to));
        list.add(getString(R.string.open_radar_here));
        CharSequence[] arr = list.toArray(new String[list.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(getString(R.string.action));
        builder.setItems(arr, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Turns the pressed point into a Location with zero altitude, accuracy 1 and the
                // current time, used by all three actions.
                final Location loc = new Location("MapCreateMarker");
                loc.setLatitude(latLng.latitude);
                loc.setLongitude(latLng.longitude);
                loc.setAltitude(0);
                loc.setAccuracy(1);
                loc.setTime((new Date()).getTime());

                Intent intent;
                switch (which) {
                    case 0:
                        final Marker marker = Marker.forAccount(activity.getUserData(), activity.getAppComponent());
                        marker.setLocation(loc);
                        activity.getMarkerStore().saveMarker(marker);
                        // Points the fields at the new marker at zoom 20; the next onCameraIdle
                        // saves them unless a camera move replaces them first.
                        center = marker.getLatLng();
                        zoom = 20;

                        activity.showFragment(MarkerEditFragment.newInstanceWithUpdate(marker.getId(), false));
                        break;
                    case 1:
                        // Asks the Maps app for turn-by-turn navigation to "lat,lng"; if no
                        // activity can handle that, opens the store page for the Maps app instead.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + loc.getLatitude() + "," + loc.getLongitude());
                        intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        intent.setPackage("com.google.android.apps.maps");

                        if (!isIntentResolvable(activity, intent)) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                        }
                        startActivity(intent);
                        break;
                    case 2:
                        activity.showFragment(RadarFragment.newInstanceAt(loc));
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();

    }

    /**
     * True only when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    public boolean isIntentResolvable(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && activities.size() != 0;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap gmap) {
        googleMap = gmap;
        // Without a map, a message is shown and nothing else is set up, including clusterManager.
        if (googleMap == null) {
            if (getView() != null) {
                Snackbar snackbar = Snackbar.make(getView(), "Google Maps Unavailable", Snackbar.LENGTH_LONG);
                snackbar.setAction("Action", null);
                snackbar.show();
            }
            return;
        }

        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // Always starts in satellite view, whatever type was picked earlier.
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveCanceledListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMyLocationButtonClickListener(this);

        // Each filtered marker becomes one cluster item; the list is reloaded here rather than
        // reused from onCreateView.
        clusterManager = new ClusterManager<>(getActivity().getApplicationContext(), googleMap);
        clusterManager.setOnClusterItemClickListener(this);
        markers = activity.getMarkerStore().getSavedMarkersFiltered(activity.getUserData().getId(), activity.getDataComponent().getSelectedFilter());

        for (int i = 0; i < markers.size(); i++) {
            PlaceClusterItem offsetItem = new PlaceClusterItem(markers.get(i));
            clusterManager.addItem(offsetItem);
        }

        // Building the renderer also clears markerItems.
        clusterManager.setRenderer(new MarkerClusterRenderer());
        CameraPosition.Builder builder = new CameraPosition.Builder();

        builder.target(center);
        builder.zoom((float) zoom);

        CameraPosition cp = builder.build();

        // Goes to the stored center and zoom in 1 ms, and seeds cameraPosition with that position
        // for onCameraMove.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp), 1, null);
        cameraPosition = cp;
        // A requested marker overrides the stored view: the camera jumps to it at zoom 21.
        if (marker != null) {
            center = marker.getLatLng();
            zoom = 21;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, (float) zoom));
        }

        // Opens the editor for the marker whose info window was clicked.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
                // Only markers already passed through the renderer's onClusterItemRendered() have
                // an entry. A click on any other marker does nothing.
                PlaceClusterItem item = markerItems.get(marker.getId());
                if (item != null) {
                    activity.showFragment(MarkerEditFragment.newInstanceWithUpdate(item.getPlace().getId(), false));
                }
            }
        });
    }

    // Map marker clicked; default handling is kept.
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        return false;
    }

    @Override
    public boolean onClusterItemClick(PlaceClusterItem markerCluster) {
        return false;
    }

    // My-location button clicked: turn on location tracking.
    @Override
    public boolean onMyLocationButtonClick() {
        // Only the first press while not tracking shows the message. Returning false keeps the
        // map's own recentering on the user's location.
        if (!tracking) {
            tracking = true;

            if (getView() != null) {
                Snackbar snackbar = Snackbar.make(getView(), R.string.tracking_enabled, Snackbar.LENGTH_SHORT);
                snackbar.setAction("Action", null);
                snackbar.show();
            }
        }

        return false;
    }

    public class TouchFrameLayout extends FrameLayout {

        public TouchFrameLayout(Context context) {
            super(context);
        }

        /**
         * Checks only ACTION_UP, so a drag ends tracking once the finger lifts; the event is
         * always passed on.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Any touch on the map stops location tracking.
            if (ev.getAction() == MotionEvent.ACTION_UP && tracking) {
                tracking = false;

                if (getView() != null) {
                    Snackbar snackbar = Snackbar.make(getView(), R.string.tracking_disabled, Snackbar.LENGTH_SHORT);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            }

            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Reloads with the currently selected filter, replaces all cluster items and forces a
     * recluster.
     */
    @Override
    public void refresh() {
        markers = activity.getMarkerStore().getSavedMarkersFiltered(activity.getUserData().getId(), activity.getDataComponent().getSelectedFilter());

        clusterManager.clearItems();
        for (int i = 0; i < markers.size(); i++) {
            PlaceClusterItem offsetItem = new PlaceClusterItem(markers.get(i));
            clusterManager.addItem(offsetItem);
        }

        clusterManager.cluster();
    }

    /**
     * Draws each marker with its type icon, a "[type] title" title and a type-specific summary,
     * and records which map marker shows which item.
     */
    private class MarkerClusterRenderer extends DefaultClusterRenderer<PlaceClusterItem> {
        public MarkerClusterRenderer() {
            super(getActivity().getApplicationContext(), googleMap, clusterManager);

            // A new renderer draws every marker again, so old ids are dropped.
            markerItems.clear();
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<PlaceClusterItem> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        // Clusters are only drawn when zoomed out and holding more than two items.
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Uses the fragment's zoom field. At zoom 9, three or more items draw as one cluster
            // and two draw separately; at zoom 10 or above, no items are grouped.
            return zoom < 10 && cluster.getSize() > 2;
        }

        @Override
        protected void onBeforeClusterItemRendered(PlaceClusterItem offsetItem, MarkerOptions item) {
            try {
                if (icons != null) {
                    Bitmap icon;
                    // Looks the icon up by lower-cased type and falls back to the "place" icon
                    // when that type has none.
                    icon = icons.get(offsetItem.getPlace().getType().toLowerCase());
                    if (icon == null) {
                        icon = icons.get("Place".toLowerCase());
                    }
                    item.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon));
                }

                item.title("[" + offsetItem.getPlace().getType() + "] " + offsetItem.getPlace().getTitle());

                // The snippet is set only when a handler exists for this marker.
                MarkerTypeHandler helper = MarkerTypeHandler.createHandler(offsetItem.getPlace(), activity);
                if (helper != null) {
                    String text = helper.getSummary(offsetItem.getPlace());
                    item.snippet(text);
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
            super.onBeforeClusterItemRendered(offsetItem, item);
        }

        @Override
        protected void onClusterItemRendered(PlaceClusterItem item, com.google.android.gms.maps.model.Marker marker) {
            // Stores the item under the new map marker's id for the info-window listener in
            // onMapReady.
            markerItems.put(marker.getId(), item);

            super.onClusterItemRendered(item, marker);
        }
    }
}
