/*
 * Draws the user's filtered markers on a radar display. It is centred either on a location pinned
 * through newInstanceAt or on live location updates. onCreateView builds the MapView2, colours its
 * model, stacks the heading toggle, marker, compass, info and scale-bar overlays, and sets the
 * centre. refresh reloads markers into the marker overlay and redraws. saveMapState stores zoom,
 * rotation toggle and, in live mode, the centre in the data component; onCreateView and onResume
 * read them back. Sensor changes rotate the map by the azimuth.
 */
package org.dorrivo.hunter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import map.MapItem;
import map.MapModel;
import map.MapView2;
import overlay.CircleOverlay;
import overlay.CompassOverlay;
import overlay.ImageToggleOverlay;
import overlay.InfoOverlay;
import overlay.ScaleBarOverlay;
import app.ui.BaseLocationActivity;
import app.AppFragment;
import app.util.BitmapUtils;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.ui.SensorFragment;
import org.dorrivo.relichunter.R;

/**
 * A view layer for finds as a Radar grid
 */
public class RadarFragment extends SensorFragment implements AppFragment,
		BaseLocationActivity.LocationListener, MapView2.OnMapChangeListener {

	private MapView2 radarView;

	private MapModel radar;

	private CircleOverlay markerLayer;
	
	private ImageToggleOverlay headingIndicator;

	/**
	 * Non-null only after newInstanceAt. It then pins the centre, live fixes are ignored, and the
	 * centre is never saved.
	 */
	private Location fixedLocation;

	public static RadarFragment newInstance() {
		return new RadarFragment();
	}
	
	public static RadarFragment newInstanceAt(Location location) {
		RadarFragment fragment = new RadarFragment();
		Bundle args = new Bundle();
		args.putParcelable("fixedlocation", location);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * addAll compiles only because Marker is a MapItem; the rows are copied into a new list for
	 * the overlay.
	 */
	private List<MapItem> loadMarkers() {
		ArrayList<Marker>  markers = activity.getMarkerStore().getSavedMarkersFiltered(
				activity.getUserData().getId(),
				activity.getDataComponent().getSelectedFilter());

		List<MapItem> items = new ArrayList<MapItem>();
		items.addAll(markers);

		return items;
	}

	@Override
	public void onLocationChanged(Location location) {
		// State is saved before the new fix is applied, so the stored centre is the previous one.
		saveMapState();
		if (location != null && fixedLocation == null) {
			radar.setLocation(location);
			refresh();
		}
	}

	@Override
	public void onMapChanged(MapView2 map) {
		refresh();
	}

	@Override
	public void refresh() {
		// Without a centre, for example with no stored radar location and no fix yet, nothing is
		// reloaded or redrawn.
		if (radar.getLocation() == null)
			return;

		if (markerLayer != null) {
			markerLayer.setItems(loadMarkers());
		}
		radarView.invalidate();
	}

	@Override
	public void bindView(View view) {
		if (view == null) return;
		
		radarView.invalidate();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView has set radar, which refresh reads.
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			fixedLocation = getArguments().getParcelable("fixedlocation");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		if (activity.hasActiveSubscription()) {
			menu.findItem(R.id.action_list_filter).setVisible(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity.addLocationListener(this);
		activity.startLocationUpdates();
		
		if (fixedLocation == null) {
			activity.setLocationEnabled(true);
		} else {
			activity.setLocationEnabled(false);
		}

		setHasOptionsMenu(true);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setTitle("Radar");
			getActionBar().show();
		}

		// Sized from the container's current width and height.
		radarView = new MapView2(activity, container.getWidth(), container.getHeight());
		radarView.addOnMapChangeListener(this);
		radarView.getMap().setZoom(activity.getDataComponent().getRadarScale());

		radar = radarView.getMap();
		radar.setPrimaryColor(ContextCompat.getColor(activity, R.color.radarGrid));
		radar.setSecondaryColor(ContextCompat.getColor(activity, R.color.radarGridOff));
		radar.setTextColor(ContextCompat.getColor(activity, R.color.radarText));
		radar.setNorthColor(ContextCompat.getColor(activity, R.color.radarNorth));
		radar.setBackgroundColor(ContextCompat.getColor(activity, R.color.radarBackground));
		radar.setLandColor(ContextCompat.getColor(activity, R.color.radarLand));

		Bitmap rotateOn = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_on);
		Bitmap rotateOff = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_off);
		
		// The colours must be set first, because the tint reads them: the on icon takes the
		// primary colour and the off icon the secondary.
		rotateOn = BitmapUtils.applyColorFilter(rotateOn, radar.getPrimaryColor());
		rotateOff = BitmapUtils.applyColorFilter(rotateOff, radar.getSecondaryColor());
		
		headingIndicator = new ImageToggleOverlay(rotateOn, rotateOff);
		headingIndicator.setEnabled(activity.getDataComponent().isRadarRotationEnabled());
		radar.addOverlay(headingIndicator);
		
		markerLayer = new CircleOverlay();		
		markerLayer.setItems(loadMarkers());
		radar.addOverlay(markerLayer);

		radar.addOverlay(new CompassOverlay());
		radarView.addOverlay(new InfoOverlay());
		radarView.addOverlay(new ScaleBarOverlay());
		radarView.initialize();

		if (fixedLocation != null) {
			radar.setLocation(fixedLocation);
		} else {
			radar.setLocation(activity.getDataComponent().getRadarLocation());
		}

		return radarView;
	}

	@Override
	public void onPause() {
		saveMapState();
		activity.stopLocationUpdates();
		// On pause the state is saved first, then updates stop and location is disabled.
		activity.setLocationEnabled(false);
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		activity.startLocationUpdates();
		if (fixedLocation == null) {
			activity.setLocationEnabled(true);
		} else {
			activity.setLocationEnabled(false);
		}
		if (radarView != null) {
			radarView.getMap().setZoom(activity.getDataComponent().getRadarScale());
			if (headingIndicator != null)
				headingIndicator.setEnabled(activity.getDataComponent().isRadarRotationEnabled());
			if (fixedLocation != null) {
				radar.setLocation(fixedLocation);
			} else {
				radar.setLocation(activity.getDataComponent().getRadarLocation());
			}

		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		super.onSensorChanged(event);
		// The inherited handler runs before the inherited azimuth field is read.
		radar.setRotation(azimuth);
	}
	
	public void saveMapState() {
		if (radarView != null) {
			activity.getDataComponent().setRadarScale(radar.getZoom());
			if (headingIndicator != null)
				activity.getDataComponent().setRadarRotationEnabled(headingIndicator.isEnabled());
			// Only in live mode, so a pinned location never overwrites the stored radar centre.
			if (fixedLocation == null)
				activity.getDataComponent().setRadarLocation(radar.getLocation());
		}
	}

}
