/*
 * Provides the screen for editing one stored marker: its title, notes and type, a single photo,
 * and readouts of its position and accuracy. onCreate reads the marker id and the location-update
 * flag from the arguments, and onCreateView loads the marker, builds the type-specific plugins,
 * fills the fields and, for an unsaved marker, subscribes to location fixes that move it. Changing
 * the type swaps the plugin list and rebuilds its editors. Photo requests leave through
 * startActivityForResult and come back in onActivityResult, which replaces the marker's pictures.
 * Saving writes the form into the marker, stores it and its latest picture, lets plugins save,
 * then deletes the user's other unsaved markers; cancelling only deletes them.
 */
package org.dorrivo.hunter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dorrivo.relichunter.R;

import app.ui.BaseLocationActivity;
import app.AppFragment;
import app.util.BitmapUtils;
import app.util.FormatUtils;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.data.MarkerDetail;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.hunter.storage.StoragePaths;
import org.dorrivo.hunter.ui.BaseFragment;

public class MarkerEditFragment extends BaseFragment
        implements AppFragment, BaseLocationActivity.LocationListener {

    public static final String TAG = MarkerEditFragment.class.getSimpleName();
    /**
     * The marker being edited, loaded from the marker store in onCreateView; every handler after
     * that reads and changes this one object.
     */
    private Marker marker;
    /**
     * Id read from the arguments in onCreate; it stays 0 when there are no arguments, and
     * onCreateView then refuses to open the screen.
     */
    private long markerId;
    /**
     * When true and the marker is unsaved, incoming location fixes overwrite the marker's position
     * and location updates are switched on in onCreateView and onResume.
     */
    private boolean updateLocation = true;
    /**
     * Plugins for the marker's current type, in order; every plugin hook is run over this whole
     * list, and resetPlugins replaces it with an empty one.
     */
    private List<MarkerEditPlugin> plugins;

    /**
     * Hooks a marker type adds to the edit screen: createEditors runs once after creation, loadFields
     * fills views from the marker, and saveFields runs after the marker is stored.
     */
    public interface MarkerEditPlugin {
        void createEditors(Marker marker, View view);

        void loadFields(Marker marker, View view);

        void saveFields(Marker marker, View view);

        void exportFields(Marker marker, Map<String, String> kv_pairs);

        void importFields(Marker marker, Map<String, String> kv_pairs);

        String getDetailText(Marker marker);
    }

    /**
     * Deletes every marker the store still holds as unsaved for the current user. Run after a save
     * and on cancel, so a new marker that was never saved is removed when the user cancels.
     */
    private void releaseLocks() {
        for (Marker m : activity.getMarkerStore().getUnsavedMarkers(activity.getUserData().getId()))
            m.delete(activity.getAppComponent());
    }

    /**
     * Builds the fragment with location updates on; the two argument keys set here are the ones
     * onCreate reads back.
     */
    public static MarkerEditFragment newInstance(long markerId) {
        MarkerEditFragment editFragment = new MarkerEditFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("markerId", markerId);
        arguments.putBoolean("updateLocation", true);
        editFragment.setArguments(arguments);

        return editFragment;
    }

    /**
     * Same as newInstance, but the caller chooses whether incoming location fixes may move an
     * unsaved marker.
     */
    public static MarkerEditFragment newInstanceWithUpdate(long markerId, boolean updateLocation) {
        MarkerEditFragment editFragment = new MarkerEditFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("markerId", markerId);
        arguments.putBoolean("updateLocation", updateLocation);
        editFragment.setArguments(arguments);

        return editFragment;
    }

    /**
     * Returns the spinner position to select for item. An empty item gives position 0. A match
     * gives its index, for example position 2 when the third entry equals item.
     */
    private int findOrAddSpinnerItem(Spinner spinner, String item) {
        if (item.equals(""))
            return 0;

        //rebuild the spinner's adapter and fall back to its last item if not found
        int foundItem = -1;

        for (int i = 0; i < spinner.getCount(); ++i) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                foundItem = i;
                break;
            }
        }

        // No entry matched: the adapter is rebuilt from the entries it already has, and the last
        // position is returned. With 4 entries, position 3 is selected.
        if (foundItem < 0) {
            List<String> listItems = new ArrayList<>();

            for (int i = 0; i < spinner.getCount(); ++i) {
                listItems.add((String) spinner.getItemAtPosition(i));
            }

            ArrayAdapter<String> mAdapter =
                    new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, listItems);

            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinner.setAdapter(mAdapter);

            foundItem = mAdapter.getCount() - 1;

            mAdapter.notifyDataSetChanged();

        }

        return foundItem;
    }

    /**
     * Offers only the photo sources this device supports, followed by a cancel entry. If neither
     * the camera nor the gallery is available, a toast is shown and no dialog opens.
     */
    private void showPhotoChooser() {
        final ArrayList<String> options = new ArrayList<>();
        if (activity.canUseCamera())
            options.add(getString(R.string.take_photo));
        if (activity.canPickImages())
            options.add(getString(R.string.choose_from_gallery));
        if (options.size() == 0) {
            Toast.makeText(activity.getApplicationContext(),
                    "Photos not available on this device.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        options.add(getString(R.string.cancel));

        final String[] choices = options.toArray(new String[options.size()]);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_photo);
        // Positions in the dialog depend on which sources were added, so each click is matched by
        // the option's text, not by its index.
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (options.get(which).equals(getString(R.string.take_photo))) {
                        if (activity.canUseCamera()) {
                            // requestPermissions does not wait for the user's answer, so the
                            // camera is started only on a later choice, once it is granted.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_DENIED) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.CAMERA}, 100);
                                return;
                            }

                            Intent cameraIntent =
                                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // The camera writes into a fixed temp.jpg in the temp directory;
                            // onActivityResult looks for the same file name when request code 1
                            // returns.
                            File photo = new File(StoragePaths.peekInstance().getTempDir(),
                                    "temp.jpg");

                            // The file is handed to the camera app as a content URI from the app's
                            // FileProvider authority, not as a plain file path.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(activity,
                                            "org.dorrivo.relichunter.provider",
                                            photo));

                            // Request code 1 marks a camera result in onActivityResult, and 2
                            // marks a gallery result.
                            startActivityForResult(cameraIntent, 1);
                        } else {
                            Toast.makeText(activity.getApplicationContext(),
                                    "A camera is not available on this device.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else if (options.get(which).equals(
                            getString(R.string.choose_from_gallery))) {
                        if (activity.canPickImages()) {
                            if (ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_DENIED) {
                                // The storage permission request does not wait for an answer; the
                                // gallery is opened right after it either way.
                                ActivityCompat.requestPermissions(activity, new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                            }
                            Intent galleryIntent =
                                    new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                            startActivityForResult(galleryIntent, 2);
                        } else
                            Toast.makeText(activity.getApplicationContext(),
                                    "Photos not available on this device.",
                                    Toast.LENGTH_SHORT).show();
                    } else if (options.get(which).equals(getString(R.string.cancel))) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    dialog.dismiss();
                    Toast.makeText(activity.getApplicationContext(),
                            "Unknown error acquiring image.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Wires the save and cancel buttons and the photo controls. Both save and cancel leave the
     * screen through the activity's back handling.
     */
    private void setupButtons(View view) {
        Button saveButton = view.findViewById(R.id.ButtonSaveFind);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveMarker may return early when the saved-marker limit is hit, but the screen
                // is still closed right after.
                saveMarker();
                activity.onBackPressed();
            }
        });

        Button cancelButton = view.findViewById(R.id.ButtonCancelFind);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseLocks();
                activity.onBackPressed();
            }
        });

        final ImageView imageView = view.findViewById(R.id.image_edit_head);

        final ImageButton addImageButton =
                view.findViewById(R.id.button_edit_image_add);
        ImageButton delImageButton =
                view.findViewById(R.id.button_edit_image_delete);

        // Tapping the header image opens the chooser only while the marker has no stored picture
        // that exists on disk; once a picture is shown, it must be deleted first.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Picture image = activity.getPictureStore().getLatestByMarkerId(markerId);
                if (image == null || !image.exists()) showPhotoChooser();
            }
        });

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoChooser();
            }
        });

        delImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.delete_selected)
                        .setMessage(R.string.delete_image_confirm)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Confirming deletes every picture linked to the marker,
                                        // not only the latest. The buttons are then refreshed so
                                        // the add button and the type icon come back.
                                        for (Picture item : activity.getPictureStore()
                                                .getByMarkerId(marker.getId())) {
                                            item.delete(activity.getAppComponent());
                                        }

                                        updateImageButtons(getView());
                                    }
                                })
                        .setNegativeButton(android.R.string.no, null).show();
            }
        });

    }

    /**
     * Fills the type spinner from the activity's type list and rebuilds the type-specific editors
     * whenever a different type is picked.
     */
    private void setupTypeSpinner(final View root) {
        final String[] types = activity.getTypes();
        final Spinner spinnerType = root.findViewById(R.id.SpinnerType);

        ArrayAdapter<String> mAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                        types);

        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(mAdapter);

        final ImageView imageView = root.findViewById(R.id.image_edit_head);

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view,
                                       int position, long l) {
                // The selection made by bindFields matches the marker's current type, so this
                // guard keeps it from rebuilding the editors. Empty entries are ignored as well.
                if (!types[position].equals(marker.getType()) &&
                        !types[position].equals("")) {
                    marker.setType(types[position]);

                    // A new handler replaces all plugins of the old type. The markerData container
                    // is emptied next, so that the editors of the old type do not remain beside
                    // the new ones.
                    replacePlugins(MarkerTypeHandler.createHandler(marker, activity));

                    ((LinearLayout) root.findViewById(R.id.markerData)).removeAllViews();

                    // A fresh detail object is made for the new type and attached to the marker
                    // before the plugins create and load their editors, so they read the new
                    // detail.
                    MarkerDetail typeDetails = MarkerDetail.create(marker,
                            activity.getAppComponent());
                    marker.setDetail(typeDetails);

                    for (int i = 0; i < plugins.size(); ++i) {
                        MarkerEditPlugin plugin = plugins.get(i);
                        plugin.createEditors(marker, root);
                        plugin.loadFields(marker, root);
                    }

                    // The header image changes to the new type's icon only when the marker has no
                    // stored picture; a photo stays in place.
                    Picture image = activity.getPictureStore().getLatestByMarkerId(markerId);
                    if (image == null || !image.exists())
                        imageView.setImageResource(
                                MarkerTypeHandler.getMarkerIcon(types[position]));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * A null plugin is skipped and null is returned, so replacePlugins given a null handler leaves
     * the list empty.
     */
    public MarkerEditPlugin addPlugin(MarkerEditPlugin plugin) {
        if (plugin == null) return null;

        plugins.add(plugin);
        return plugin;
    }

    public void resetPlugins() {
        plugins = new ArrayList<>();
    }

    /**
     * Copies the marker's title, type and notes into the form, then asks each plugin to load its
     * own fields. A null view does nothing.
     */
    protected void bindFields(Marker marker, View view) {
        if (view == null) return;

        EditText editTextTitle = view.findViewById(R.id.EditTextTitle);
        Spinner spinnerType = view.findViewById(R.id.SpinnerType);
        EditText editTextNotes = view.findViewById(R.id.EditTextNotes);

        editTextTitle.setText(marker.getTitle());

        int i = findOrAddSpinnerItem(spinnerType, marker.getType());
        spinnerType.setSelection(i);

        editTextNotes.setText(marker.getNotes());

        for (int j = 0; j < plugins.size(); ++j)
            plugins.get(j).loadFields(marker, view);
    }

    /**
     * Unsaved markers of a user without an active subscription are refused once that user already
     * has 10 counted markers; a snackbar then offers the settings screen and nothing is stored.
     */
    protected void saveMarker() {

        // Unsubscribed users may only keep a limited number of saved markers
        if (!marker.isSaved() && !activity.hasActiveSubscription()
                && activity.getMarkerStore().countMarkers(activity.getUserData().getId(), true) >= 10) {
            if(getView() != null) {
                Snackbar snackbar = Snackbar.make(getView(),
                        R.string.subscribe_to_enable,
                        Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.subscribe, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showFragment(new SettingsFragment());
                    }
                });

                snackbar.show();
            }

            return;
        }

        // The form values are written into the marker before it is flagged saved and stored, so
        // the stored copy holds the user's edits.
        writeFieldsToMarker(marker);

        marker.setSaved(true);
        activity.getMarkerStore().saveMarker(marker);

        // The marker's latest picture is re-linked to the marker, flagged saved and stored again
        // together with the marker.
        Picture image = activity.getPictureStore().getLatestByMarkerId(marker.getId());
        if (image != null) {
            image.setMarkerId(marker.getId());
            image.setSaved(true);
            activity.getPictureStore().save(image);
        }

        // Plugins save after the marker is stored, as the interface describes. getView() may be
        // null here, and each plugin receives it as it is.
        for (int i = 0; i < plugins.size(); ++i) plugins.get(i).saveFields(marker, getView());

        // Runs only after this marker has been flagged saved, so the lock release removes the
        // user's other unsaved markers and keeps this one.
        releaseLocks();

        if(getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(),
                    R.string.saved_marker,
                    Snackbar.LENGTH_SHORT);
            snackbar.setAction("Action", null);
            snackbar.show();
        }
    }

    /**
     * Empties the plugin list, then adds the one given; returns the plugin, or null when it was
     * null.
     */
    public MarkerEditPlugin replacePlugins(MarkerEditPlugin plugin) {
        resetPlugins();
        return addPlugin(plugin);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix moves the marker only while it is unsaved and updates are allowed. Listeners are
        // notified after every call, including null fixes.
        if (location != null &&
                !marker.isSaved() &&
                updateLocation)
            marker.setLocation(location);

        activity.notifyListeners();
    }

    /**
     * Shows either the stored picture with the delete button, or the type icon with the add
     * button. INVISIBLE keeps each hidden button's layout space.
     */
    public void updateImageButtons(final View view) {
        if(view == null) return;

        Picture image = activity.getPictureStore().getLatestByMarkerId(markerId);

        FloatingActionButton addImageButton = view.findViewById(R.id.button_edit_image_add);
        FloatingActionButton delImageButton = view.findViewById(R.id.button_edit_image_delete);
        ImageView imageView = view.findViewById(R.id.image_edit_head);

        // A picture record whose file no longer exists is treated as no picture, so the add button
        // returns.
        if (image != null && image.exists()) {
            addImageButton.setVisibility(View.INVISIBLE);
            delImageButton.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(
                    BitmapUtils.decodeSampledBitmap(image.getPath()));
        } else {
            addImageButton.setVisibility(View.VISIBLE);
            delImageButton.setVisibility(View.INVISIBLE);
            imageView.setImageResource(
                    MarkerTypeHandler.getMarkerIcon(marker.getType()));
        }
    }

    /**
     * Reads the title, notes and the selected type back from the form. Without a view the marker
     * is left unchanged.
     */
    public void writeFieldsToMarker(Marker marker) {
        View view = getView();
        if (view == null) return;

        EditText editTextTitle = view.findViewById(R.id.EditTextTitle);
        EditText editTextNotes = view.findViewById(R.id.EditTextNotes);
        Spinner spinnerType = view.findViewById(R.id.SpinnerType);

        marker.setTitle(editTextTitle.getText().toString());
        marker.setNotes(editTextNotes.getText().toString());

        marker.setType(spinnerType.getSelectedItem().toString());
    }

    /**
     * Fills the accuracy, altitude, latitude and longitude readouts from the marker and shows
     * them, and tints the accuracy text and the save button.
     */
    @Override
    public void bindView(View view) {
        if (view == null) return;

        Button buttonSave = view.findViewById(R.id.ButtonSaveFind);

        TextView accText = view.findViewById(R.id.ed_acc_text);
        TextView altText = view.findViewById(R.id.ed_alt_text);
        TextView latText = view.findViewById(R.id.ed_lat_text);
        TextView lngText = view.findViewById(R.id.ed_lng_text);

        accText.setText(getString(R.string.accuracy) + ": " + FormatUtils.formatDistance(marker.getAccuracy(), 2));
        accText.setVisibility(View.VISIBLE);

        // Shade from green to red as the accuracy worsens towards 30
        float acc = marker.getAccuracy();
        // Accuracy under 5 counts as 0, and the value is capped at 30 and divided by 30 to give a
        // blend ratio from 0 to 1. For example, 12 gives 0.4, 3 gives 0 and 45 gives 1.
        if (acc < 5.0f) acc = 0.0f;
        if (acc > 30.0f) acc = 30.0f;
        acc /= 30.0f;

        accText.setTextColor(
                BitmapUtils.blendColors(Color.GREEN, Color.RED, acc));

        // The same blend ratio tints the save button's background by multiplying its colour, so
        // the button matches the accuracy text.
        buttonSave.getBackground().setColorFilter(
                BitmapUtils.blendColors(Color.GREEN, Color.RED, acc),
                PorterDuff.Mode.MULTIPLY);

        altText.setText(getString(R.string.altitude) + ": " + FormatUtils.formatDecimals(marker.getAltitude(), 2));
        altText.setVisibility(View.VISIBLE);

        // Latitude and longitude show 6 decimals, while altitude and accuracy show 2.
        latText.setText(getString(R.string.latitude) + ": " + FormatUtils.formatDecimals(marker.getLatitude(), 6));
        latText.setVisibility(View.VISIBLE);

        lngText.setText(getString(R.string.longitude) + ": " + FormatUtils.formatDecimals(marker.getLongitude(), 6));
        lngText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the pictures untouched and skip even the button
        // refresh.
        if (resultCode == Activity.RESULT_OK) {
            File actualImage = null;

            if (requestCode == 1) { //camera
                if (!activity.canUseCamera()) return;

                File photo = new File(StoragePaths.peekInstance().getTempDir(),
                        "temp.jpg");

                // The camera's output is found by listing the temp directory and matching the
                // fixed temp.jpg name used when the request was made.
                File[] scannedFiles = photo.getParentFile().listFiles();

                for (File f : scannedFiles) {
                    if (f.getName().equals(
                            "temp.jpg")) {
                        actualImage = f;
                        break;
                    }
                }
            } else if (requestCode == 2) { //gallery
                if (!activity.canPickImages()) return;

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // The gallery returns a content URI; its DATA column is queried for a file path,
                // and the file at that path is used.
                Cursor cursor = getActivity().getContentResolver().query(data.getData(),
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    // An empty result, or a picture without a file path, picks no image.
                    if (cursor.moveToFirst() && columnIndex >= 0 && !cursor.isNull(columnIndex))
                        actualImage = new File(cursor.getString(columnIndex));

                    cursor.close();
                }
            }

            if (actualImage != null && actualImage.exists()) {
                if (actualImage.exists()) {
                    try {
                        // The picked image is decoded at a reduced sample size, then rotated
                        // according to its EXIF orientation before anything is replaced.
                        Bitmap temp =
                                BitmapUtils.decodeSampledBitmap(actualImage.getAbsolutePath());

                        temp = BitmapUtils.rotateByExif(temp,
                                actualImage.getAbsolutePath());

                        if (temp != null) {
                            // Every picture already linked to the marker is deleted before the new
                            // one is created, so the marker keeps a single picture.
                            for (Picture item : activity.getPictureStore().getByMarkerId(markerId))
                                item.delete(activity.getAppComponent());

                            // A new picture record for the user gets its own path, and the rotated
                            // bitmap is written there as JPEG. The record is stored only when that
                            // write succeeds.
                            Picture image = Picture.create(activity.getUserData());
                            image.setSaved(true);
                            image.setMarkerId(markerId);

                            if (BitmapUtils.saveAsJpeg(temp, image.getPath()))
                                activity.getPictureStore().save(image);
                            else Log.e(TAG, "Error writing image to file.");

                            // The header shows the new bitmap even when writing the file failed;
                            // updateImageButtons at the end redraws it from the store.
                            if (getView() != null)
                                ((ImageView) getView().findViewById(R.id.image_edit_head))
                                        .setImageBitmap(temp);
                        }

                        // Only a file whose name ends in temp.jpg, such as the camera output, is
                        // removed after use; a gallery file with any other name is kept.
                        if (actualImage.getName().endsWith("temp.jpg")) {
                            actualImage.delete();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity.getApplicationContext(),
                                "Unknown error acquiring image.", Toast.LENGTH_SHORT).show();
                    }
                } else Log.e(TAG, "Error trying to locate selected" +
                        " image file");
            }

            // Refreshes the add and delete buttons and the header image from what the picture
            // store now holds.
            updateImageButtons(getView());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The plugin list is created here, before onCreateView calls replacePlugins and bindFields
        // on it.
        plugins = new ArrayList<>();
        markerId = 0;

        if (getArguments() != null) {
            markerId = getArguments().getLong("markerId");
            // Both values come from the keys set by newInstance or newInstanceWithUpdate.
            updateLocation = getArguments().getBoolean("updateLocation");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, as a fragment's root view
        // must be.
        View view = inflater.inflate(R.layout.fragment_marker_edit,
                container, false);
        setHasOptionsMenu(true);

        // The floating add-marker button is hidden while this screen is shown; onPause shows it
        // again.
        activity.getAddMarkerButton().hide();

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
            getActionBar().setTitle(R.string.edit);
            getActionBar().show();
        }

        // Id 0 means no marker was given, so the screen refuses to open with that id or when the
        // store has no such marker, throwing with the not-found message.
        marker = activity.getMarkerStore().getMarkerById(markerId);
        if (marker == null || markerId == 0)
            throw new NullPointerException(getString(R.string.error_marker_not_found));

        // Only an unsaved marker whose updates are allowed listens for location fixes, so a saved
        // marker's position is never moved here.
        if (!marker.isSaved() && updateLocation) {
            activity.addLocationListener(this);
            activity.setLocationEnabled(true);
        }

        setupButtons(view);
        setupTypeSpinner(view);

        // The four readouts start empty and hidden; bindView fills and shows them at the end of
        // this method.
        TextView accText = view.findViewById(R.id.ed_acc_text);
        accText.setText("");
        accText.setVisibility(View.INVISIBLE);

        TextView altText = view.findViewById(R.id.ed_alt_text);
        altText.setText("");
        altText.setVisibility(View.INVISIBLE);

        TextView latText = view.findViewById(R.id.ed_lat_text);
        latText.setText("");
        latText.setVisibility(View.INVISIBLE);

        TextView lngText = view.findViewById(R.id.ed_lng_text);
        lngText.setText("");
        lngText.setVisibility(View.INVISIBLE);

        // Plugins must exist and be initialised before bindFields, which calls loadFields on each of
        // them.
        replacePlugins(MarkerTypeHandler.createHandler(marker, activity));

        // Each plugin creates its editors before bindFields runs, because bindFields calls
        // loadFields on them.
        for (int i = 0; i < plugins.size(); ++i)
            plugins.get(i).createEditors(marker, view);

        bindFields(marker, view);
        bindView(view);
        updateImageButtons(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Leaving the screen brings back the add-marker button and turns location updates off for
        // every marker.
        activity.getAddMarkerButton().show();
        activity.setLocationEnabled(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.getAddMarkerButton().hide();
        // Location is turned back on only under the same condition onCreateView used, so a saved
        // marker is never moved by fixes.
        if (!marker.isSaved() && updateLocation)
            activity.setLocationEnabled(true);
    }
}
