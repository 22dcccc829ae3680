/*
 * Shows one saved marker's details, found by the id given to newInstance, and offers gallery, map,
 * edit and share actions for it. onCreateView loads the marker and builds the section list from
 * MarkerTypeHandler.createHandler. It then runs each section's create hook, wires the buttons and
 * fills the fields through bindView, which ends by running each section's bind hook. The section
 * list stays null until clearSections or setSections runs, so addSection and bindView rely on that
 * having happened first. Location updates start on create and resume and stop on pause.
 */
package org.dorrivo.hunter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import app.AppFragment;
import app.util.BitmapUtils;
import app.util.FormatUtils;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.hunter.ui.BaseFragment;
import org.dorrivo.relichunter.R;

public class MarkerViewFragment extends BaseFragment implements AppFragment {

	/**
	 * Hook for type-specific content. onCreateSection runs once while the view is built, after the
	 * marker is loaded. onBindSection runs at the end of every bindView, after the type
	 * information label and table are hidden, so a section that fills them must make them visible
	 * again.
	 */
	public static interface MarkerSection {
		public void onCreateSection(Marker marker, View view, LayoutInflater inflater);
		public void onBindSection(Marker marker, View view);
	}

	private long markerId;

	/**
	 * -1 when no position was supplied; it is only handed to canViewFind.
	 */
	private int listPosition;

	/**
	 * setSections fills it with the type handler in onCreateView; addSection can append more
	 * afterwards.
	 */
	private List<MarkerSection> sections;

	private Marker marker;

	/**
	 * listPosition is later passed to canViewFind to decide whether the edit action is shown.
	 */
	public static MarkerViewFragment newInstance(long markerId, int listPosition) {
		MarkerViewFragment fragment = new MarkerViewFragment();
		Bundle args = new Bundle();
		args.putLong("markerId", markerId);
		args.putInt("listPosition", listPosition);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Adds a marker section.
	 * @param section MarkerSection, adds section to layout.
	 * @return MarkerSection added or null if section invalid.
	 */
	public MarkerSection addSection(MarkerSection section) {
		// A null section is ignored and null returned, so a null handler from setSections leaves
		// the list empty and no section hooks run.
		if (section == null) return null;
		sections.add(section);
		return section;
	}
	
	public void clearSections() {
		// Replaces the list with a new one instead of emptying the old object.
		sections = new ArrayList<MarkerSection>();
	}
	
	public MarkerSection setSections(MarkerSection section)  {
		clearSections();
		return addSection(section);
	}

	public void bindShareButtons(View view) {
		if (view == null) return;
		
		ImageView imageHead = (ImageView) view.findViewById(R.id.image_view_head);		
		ImageButton buttonMap = (FloatingActionButton) view.findViewById(R.id.button_view_map);
		ImageButton buttonShare = (FloatingActionButton) view.findViewById(R.id.button_view_share);
		
		// Looked up once at bind time and kept for header taps. The share path queries again when
		// clicked, so it can see a picture added after binding.
		final Picture picture = activity.getPictureStore().getLatestByMarkerId(marker.getId());
		
		imageHead.setOnClickListener(new View.OnClickListener() {  
	        @Override  
	        public void onClick(View v) {  
	        	// The gallery opens only when a picture exists, showing just that one path.
	        	if (picture != null && picture.exists())
	        		activity.showFragment(GalleryFragment.newInstance(new String[]{picture.getPath()}));
	        }  
	    }); 
		
       	buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		activity.showFragment(MarkerMapFragment.newInstance(marker.getId()));
            }
        });
       	
       	buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
       			final Context context = activity.getApplicationContext();
       			
       			final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_checkbox, null);
       			final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.update_existing);
       			
    			// Sharing requires a subscription. Otherwise the snackbar offers a subscribe
    			// action that opens SettingsFragment, and no dialog is shown.
    			if (!activity.hasActiveSubscription()) {
    			
    				Snackbar.make(view,
    						R.string.subscribe_to_enable,
    						Snackbar.LENGTH_LONG)
    					.setAction(R.string.subscribe,
    						new View.OnClickListener() {
    							@Override
    							public void onClick(View v) {
    								activity.showFragment(new SettingsFragment());
    							}
    						}
    					).show();
    				return;
    			}
       			
       			// Starts checked, so location data is requested unless the user unticks it. The
       			// state is read only when OK is pressed.
       			checkbox.setChecked(true);
       			checkbox.setText(R.string.share_location_data);
       			new AlertDialog.Builder(activity)
	    			.setView(dialogView)
	    			.setTitle(getText(R.string.share_find))
	    			.setMessage(getString(R.string.include_location_data_text))
	    			.setIcon(R.drawable.ic_action_import_export)
	    			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	       				@Override
	       				public void onClick(DialogInterface dialog, int which) {
	       					return;
	       				}
	       			})
	       			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	       				@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				// The checkbox state is passed to describe as its second argument.
	        				boolean isLocationData = checkbox.isChecked();
	       					String appName = context.getString(R.string.app_name);
	           				String appWebUrl = context.getString(R.string.app_www);
	           				String appPlayUrl = context.getString(R.string.app_store);
	           				String appVer = activity.getVersion();
	        				
	        				// The message is a heading, the marker description, and then the app
	        				// name and version with its store and web links.
	        				String message = "My Find Details:\n\n"
								+ marker.describe(activity, isLocationData)
	    						+ "\n"
	       						+ "Sent Via " + appName + " Ver: " +  appVer + ".\n\n\n"
	       						+ "This message was sent using: " + appName + "\n Get it now: " + appPlayUrl + "\nWeb: " + appWebUrl + "\n";
	        					
	        				Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.putExtra(Intent.EXTRA_SUBJECT, appName + " - " +  marker.getTitle());
							intent.putExtra(Intent.EXTRA_TEXT, message);
							intent.setType("text/plain");
							
							Picture picture = activity.getPictureStore().getLatestByMarkerId(marker.getId());
							// A picture is attached only if its file exists, through the app's
							// FileProvider. The type then becomes image/jpg in place of text/plain.
							if (picture != null && picture.getFile().exists()) {
								intent.setType("image/jpg");
								intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
										activity.getPackageName() + ".provider", picture.getFile()));
							}
	        	        	startActivity(Intent.createChooser(intent, getText(R.string.share_find)));
	       			}
	       		}).create().show();
            }
        });
	}

	
	@Override
	public void bindView(View view) {

		// bindView needs marker and sections already set, which onCreateView does before calling
		// it. It returns early for a missing view.
		if (view == null) return;
		
		ImageView imageHead = (ImageView) view.findViewById(R.id.image_view_head);

		Picture picture = activity.getPictureStore().getLatestByMarkerId(marker.getId());
		
		// The header shows the latest picture decoded by decodeSampledBitmap, or the icon for the
		// marker's type when there is no picture or file.
		if (picture != null && picture.exists()) {
			imageHead.setImageBitmap(BitmapUtils.decodeSampledBitmap(picture.getPath()));			
		} else {
			imageHead.setImageDrawable( ContextCompat.getDrawable(activity, MarkerTypeHandler.getMarkerIcon(marker.getType())) );
		}

		TextView titleTextView = (TextView) view.findViewById(R.id.view_marker_title);
		TextView typeTextView = (TextView) view.findViewById(R.id.view_marker_type);
		TextView createdTextView = (TextView) view.findViewById(R.id.view_marker_created);
		TextView accuracyTextView = (TextView) view.findViewById(R.id.view_marker_accuracy);
		TextView bearingTextView = (TextView) view.findViewById(R.id.view_marker_bearing);
		TextView latitudeTextView = (TextView) view.findViewById(R.id.view_marker_latitude);
		TextView longitudeTextView = (TextView) view.findViewById(R.id.view_marker_longitude);
		TextView altitudeTextView = (TextView) view.findViewById(R.id.view_marker_altitude);
		TextView idTextView = (TextView) view.findViewById(R.id.view_marker_id);
		TextView markerNotesTextView = (TextView) view.findViewById(R.id.view_marker_notes);
		TextView markerNotesLabelTextView = (TextView) view.findViewById(R.id.view_marker_notes_label);

		titleTextView.setText(marker.getTitle());
		typeTextView.setText(marker.getType());
		idTextView.setText(marker.getId() + "");
		// Shows day, abbreviated month, year and 24-hour time with seconds. Latitude and longitude
		// get six decimals, and accuracy and bearing two.
		createdTextView.setText(FormatUtils.formatDateWithPattern("dd MMM yyyy HH:mm:ss", marker.getCreated()));
		accuracyTextView.setText(FormatUtils.formatTwoDecimals(marker.getAccuracy()));
		latitudeTextView.setText(FormatUtils.formatDecimals(marker.getLatitude(), 6));
		longitudeTextView.setText(FormatUtils.formatDecimals(marker.getLongitude(), 6));
		altitudeTextView.setText(FormatUtils.formatDistance(marker.getAltitude(), 2));
		bearingTextView.setText(FormatUtils.formatTwoDecimals(marker.getBearing()));
		// getNotes must not return null. When the notes are empty, the label is hidden with
		// INVISIBLE, which keeps its space, and the notes text is left as it was.
		if (marker.getNotes().length() > 0) {
			markerNotesTextView.setText(marker.getNotes());
			markerNotesLabelTextView.setVisibility(View.VISIBLE);		    	
		} else {
			markerNotesLabelTextView.setVisibility(View.INVISIBLE);
		}
		
		TextView markerInformationLabelTextView = (TextView) view.findViewById(R.id.view_marker_information_label);
		TableLayout markerInformationTableLayout = (TableLayout) view.findViewById(R.id.view_marker_type_data_table);
		// Both start hidden on every bind; section hooks below decide whether they appear.
		markerInformationLabelTextView.setVisibility(View.INVISIBLE);
		markerInformationTableLayout.setVisibility(View.INVISIBLE);
		
		for (int i = 0; i < sections.size(); i++) {
			sections.get(i).onBindSection(marker, view);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults apply when no arguments were set: id 0, and position -1.
		markerId = 0;
		listPosition = -1;
		if (getArguments() != null) {
			markerId = getArguments().getLong("markerId", 0);
			listPosition = getArguments().getInt("listPosition", -1);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The edit entry's visibility depends only on canViewFind for the list position.
		boolean showNext = activity.canViewFind(listPosition);
		MenuItem edit = menu.findItem(R.id.action_find_edit);

		if (!showNext) {
			edit.setVisible(false);
		} else {
			edit.setVisible(true).setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem arg0) {
							activity.showFragment(MarkerEditFragment
									.newInstance(marker.getId()));
							return true;
						}
					});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_marker_view, container,
				false);

		setHasOptionsMenu(true);
		// Paired with stopLocationUpdates in onPause; onResume starts updates again.
		activity.startLocationUpdates();
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setTitle(R.string.view);
			getActionBar().show();
		}

		marker = activity.getMarkerStore().getMarkerById(markerId);

		// On a missing marker it returns before sections are set and before bindView, after
		// switching to HomeFragment.
		if (marker == null) {
			Snackbar.make(view, R.string.error_marker_not_found,
					Snackbar.LENGTH_LONG).setAction("Action", null).show();
			activity.showFragment(new HomeFragment());
			return view;
		}

		// Setup marker type.
		setSections(MarkerTypeHandler.createHandler(marker, activity));
		
		// Every section's create hook runs before bindShareButtons and bindView, so what it sets
		// up exists when onBindSection is called.
		for (int i = 0; i < sections.size(); i++) {
			sections.get(i).onCreateSection(marker, view, inflater);
		}

		bindShareButtons(view);
		bindView(view);

		return view;
	}

	@Override
	public void onPause() {
		// Updates are stopped before the superclass pause runs.
		activity.stopLocationUpdates();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		activity.startLocationUpdates();
	}

}
