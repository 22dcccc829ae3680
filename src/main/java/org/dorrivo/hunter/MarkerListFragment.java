/*
 * Lists the current user's saved markers, narrowed by the selected filter, with check boxes, and
 * runs a contextual action mode over the checked rows. onCreateView loads one list from the marker
 * store and gives it to the adapter. refresh and the delete action later clear and refill that
 * same list. Each check change comes back through onMarkerChecked, which opens the mode on the
 * first check and finishes it once nothing is checked. The mode exports the checked markers as a
 * shared KMZ file, checks every row, or deletes the checked markers after confirmation.
 */
package org.dorrivo.hunter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.MarkerStore;
import org.dorrivo.hunter.markerlist.MarkerListAdapter;
import org.dorrivo.hunter.storage.KmlFileIo;
import org.dorrivo.hunter.storage.StoragePaths;
import org.dorrivo.hunter.placemark.KmzWriter;
import org.dorrivo.hunter.placemark.PlacemarkView;
import org.dorrivo.hunter.ui.BackStackFragment;
import org.dorrivo.hunter.ui.BaseFragment;
import app.util.FormatUtils;
import org.dorrivo.relichunter.R;

/**
 * A view layer for listing markers.
 * 
 */
public class MarkerListFragment extends BaseFragment implements
		BackStackFragment, MarkerListAdapter.SelectionListener {

	/**
	 * Created in onCreateView and passed to the adapter; refresh and delete refill this same
	 * object instead of replacing it, then notify the adapter.
	 */
	private List<Marker> markers;

	private MarkerListAdapter adapter;

	/**
	 * Set when the first marker is checked and put back to null in
	 * ActionModeCallback.onDestroyActionMode, so a later check opens a new mode.
	 */
	private ActionMode actionMode;

	@Override
	public void onMarkerChecked(int position, boolean value) {
		// A mode is opened only if none is active, so checking more rows keeps the one mode. When
		// the count drops to 0 the mode is finished, and its callback clears the checks and resets
		// the field.
		if (adapter.getCheckedCount() >= 1 && actionMode == null) {
			actionMode = activity
					.startSupportActionMode(new ActionModeCallback());
		}
		if (adapter.getCheckedCount() == 0) {
			if (actionMode != null)
				actionMode.finish();
		}
	}

	@Override
	public void refresh() {
		// Queries again with the same user id and filter used in onCreateView, so a changed filter
		// shows once refresh is called; the list must already exist.
		markers.clear();
		markers.addAll(activity.getMarkerStore().getSavedMarkersFiltered(activity.getUserData().getId(),
				activity.getDataComponent().getSelectedFilter()));
		adapter.notifyDataSetChanged();
	}

	@Override
	public void bindView(View view) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.findItem(R.id.action_placemark_list).setVisible(false);

		// The filter entry is offered only with an active subscription; the placemark list entry
		// is hidden on this screen.
		if (activity.hasActiveSubscription()) {
			menu.findItem(R.id.action_list_filter).setVisible(true);
		}
		menu.findItem(R.id.action_list_selectAll).setVisible(true)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						adapter.checkAll();
						return true;
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_marker_list, container,
				false);

		setHasOptionsMenu(true);
		if (getActionBar() != null) {
			getActionBar().setTitle(R.string.list);
			getActionBar().show();
		}

		markers = activity.getMarkerStore().getSavedMarkersFiltered(activity.getUserData().getId(),
				activity.getDataComponent().getSelectedFilter());

		adapter = new MarkerListAdapter(getActivity(), markers);
		adapter.setSelectionListener(this);

		ListView listView = ((ListView) view.findViewById(R.id.listView_marker));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Marker marker = (Marker) parent.getItemAtPosition(position);
				// Checks are cleared before moving on so the selection does not survive the
				// switch. The list position is passed so the view screen can call canViewFind with it.
				adapter.uncheckAll();
				activity.showFragment(MarkerViewFragment
						.newInstance(marker.getId(), position));
			}
		});
		bindView(view);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing the mode on pause also unchecks every row through onDestroyActionMode, so a
		// selection never outlasts leaving the screen.
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * An ActionMode for Marker list selection mode.
	 * 
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			// True marks the click as handled; false is returned for unknown items and when export
			// stops without a subscription.
			switch (item.getItemId()) {
			case R.id.action_export:
				if (activity.hasActiveSubscription()) {
					Date date = new Date();
					// Name is RH_ plus today's date in the year-month-day pattern and a .kmz
					// extension, placed in the temp directory, so two exports on the same day
					// target the same path.
					String name = "RH_"
							+ new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
									.format(date) + ".kmz";
					File file = KmlFileIo.exportPlacemarks(
					// All selected markers.
							PlacemarkView.wrapAll(activity,
									adapter.getCheckedMarkers()),
							new File(StoragePaths.peekInstance().getTempDir(), name));
					if (file == null && getView() != null) {
						Snackbar.make(getView(),
								R.string.export_kmz_error, Snackbar.LENGTH_LONG)
								.setAction("Action", null).show();
						return true;
					} else {
						String appName = getString(R.string.app_name);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The read grant lets the app picked in the chooser open the content URI
						// attached below.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.putExtra(Intent.EXTRA_SUBJECT, appName + " KMZ Export "
								+ FormatUtils.formatDate(new Date()));
						intent.putExtra(Intent.EXTRA_TEXT, appName
								+ " KMZ exported locations.\n"
								+ "View KMZ file in Google Earth - https://earth.google.com/.");

						if (file != null) {
							// The authority is the package name plus ".provider"; it has to match
							// the app's declared FileProvider, or getUriForFile throws.
							Uri fileUri = FileProvider.getUriForFile(activity,
									activity.getApplicationContext().getPackageName()
											+ ".provider", file);
							intent.setType(KmzWriter.getMimeType());
							intent.putExtra(Intent.EXTRA_STREAM, fileUri);

							startActivity(Intent.createChooser(intent,
									getResources().getText(R.string.export_kmz)));
							adapter.notifyDataSetChanged();
							return true;
						} else {
							Snackbar.make(getView(), R.string.export_kmz_error,
									Snackbar.LENGTH_LONG).setAction("Action", null)
									.show();
							return false;
						}

					}
				} else {
					if (getView() != null) {
						Snackbar.make(getView(),
								R.string.subscribe_to_enable,
								Snackbar.LENGTH_LONG)
								.setAction(R.string.subscribe,
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												activity.showFragment(new SettingsFragment());
											}
										}).show();
					}
					return false;
				}

			case R.id.action_selectAll:
				adapter.checkAll();
				return true;
			case R.id.action_delete:
				// With nothing checked no dialog appears, yet the click still counts as handled.
				if (adapter.getCheckedCount() > 0) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.delete_selected)
							.setMessage(R.string.delete_selected_confirm)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MarkerStore ms = activity.getMarkerStore();
											// The loop deletes by index without removing from the
											// list, so indices stay valid. The list is then
											// reloaded from the store rather than pruned.
											for (int i = 0; i < markers.size(); i++) {
												Marker m = markers.get(i);
												if (m.isChecked()) {
													m.delete(activity
															.getAppComponent());
												}
											}
											markers.clear();
											markers.addAll(ms.getSavedMarkersFiltered(
													activity.getUserData().getId(),
													activity.getDataComponent().getSelectedFilter()));
											adapter.notifyDataSetChanged();
											// Finishing the mode clears leftover checks and resets
											// actionMode through onDestroyActionMode.
											mode.finish();
										}
									}).setNegativeButton(android.R.string.no, null)
							.show();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.menu_context, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			adapter.uncheckAll();
			actionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(
				ActionMode mode, Menu menu) {
			// False tells the framework the menu was left unchanged.
			return false;
		}
	}

}
