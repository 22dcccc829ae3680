/*
 * Hosts the app's screens and holds the state they share: the find types, the types chosen in the
 * filter, per-type marker icons, and whether a camera and an image picker exist. onCreate
 * registers the sku ids, titles and flags, probes the device, prepares storage and cleanup, and
 * opens the home screen. It then wires the add-marker button, loads the saved filter and starts a
 * chain of permission requests. KMZ files that are shared or opened arrive through onNewIntent and
 * are handled in onResume, where a subscription is required before import. Free users are limited
 * in how many finds they can add or view.
 */
package org.dorrivo.hunter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.AppFragment;
import app.util.BitmapUtils;
import app.util.FileUtils;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.markertype.MarkerTypeHandler;
import org.dorrivo.hunter.storage.KmlFileIo;
import org.dorrivo.hunter.storage.StoragePaths;
import org.dorrivo.hunter.placemark.KmlDocumentWriter;
import org.dorrivo.hunter.ui.BaseFragment;
import org.dorrivo.hunter.ui.NavActivity;
import org.dorrivo.relichunter.R;

public class MainActivity extends NavActivity {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Both start true and are cleared only in onCreate, when the device probe finds no handler;
     * canUseCamera and canPickImages report them.
     */
    protected boolean hasCamera = true;
    protected boolean hasPicker = true;
    /**
     * Holds the types ticked in the filter dialog. It starts as every type and is replaced by the
     * saved filter when one exists. It may hold names that are not in types, and the dialog simply
     * does not show those as ticked.
     */
    private ArrayList<String> selectedTypes;
    /**
     * Filled lazily by getTypes and shared by the filter dialog, icon loading and the KML writer's
     * category list.
     */
    private String[] types;
    /**
     * Null until loadTypeIcons runs, and replaced as a whole on each later call.
     */
    private HashMap<String, Bitmap> markerIcons;

    /**
     * Starts a chain of permission requests. Request code 100 must match the first branch of
     * onRequestPermissionsResult, which then asks for each next permission in turn. A permission
     * already granted is passed over to the next.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 100);
        } else {
            onRequestPermissionsResult(100, new String[0], new int[0]);
        }
    }

    /**
     * Builds the per-index checked flags the multi-choice dialog needs, in the same order as
     * types; for example, types Coin,Ring with only Ring selected gives false,true.
     */
    private boolean[] getTypeSelectionStates() {
        boolean[] selection = new boolean[types.length];

        for (int i = 0; i < types.length; i++) {
            selection[i] = selectedTypes.contains(types[i]);
        }

        return selection;
    }

    /**
     * Accepts only a send, open-document or view action that also carries a MIME type. It imports
     * the URI from the intent data, or from EXTRA_STREAM when there is no data.
     */
    public void handleIncomingIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if ((Intent.ACTION_SEND.equals(intent.getAction())
                    || Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                    || Intent.ACTION_VIEW.equals(intent.getAction()))
                    && null != intent.getType()) {
                Uri uri = null;
                if (intent.getData() != null) {
                    uri = intent.getData();
                    importKmz(uri);
                } else if (intent.getExtras().get(Intent.EXTRA_STREAM) != null) {
                    uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                    importKmz(uri);
                }
            }

            // Every non-null intent is cleared here, whether it matched or not, so a later
            // onResume does not import the same file a second time; onNewIntent supplies the next
            // one.
            setIntent(null);
        }
    }

    /**
     * Looks the button up in the current layout on every call rather than caching it; the gallery
     * fragment hides and shows it through this method.
     */
    public FloatingActionButton getAddMarkerButton() {
        return (FloatingActionButton) findViewById(R.id.action_marker_add);
    }

    public HashMap<String, Bitmap> getMarkerIcons() {
        return markerIcons;
    }

    public void setMapMode(boolean b) {

    }

    /**
     * Runs only when the data component reports a cleanup is due. The temp directory is emptied
     * first, then photo files are moved into place before orphans are deleted. The date is recorded
     * only after both calls return.
     */
    protected void syncSession() {
        if (getDataComponent().isCleanupDue()) {
            // peekInstance relies on StoragePaths.getInstance having already run earlier in
            // onCreate.
            FileUtils.cleanDirectory(StoragePaths.peekInstance().getTempDir());
            getPictureStore().refactorPaths(this);
            getPictureStore().deleteOrphanFiles(this);
            getDataComponent().setLastCleanDate(new Date());
        }
    }

    /**
     * Reads the app.type.list preference once, falling back to the default list resource, and
     * splits it on commas, so Coin,Ring gives two types. The result is cached in types and is not
     * read again for the life of this activity instance.
     */
    public String[] getTypes() {
        if (types == null) {
            types = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("app.type.list",
                            getString(R.string.pref_title_type_list_default))
                    .split(",");
        }
        return types;
    }

    /**
     * Get the version name for the application.
     *
     * @return Version name
     */
    public String getVersion() {
        return "1.80";
    }

    public boolean canUseCamera() {
        return this.hasCamera;
    }

    public boolean canPickImages() {
        return this.hasPicker;
    }

    /**
     * Requires an active subscription. Without one, it offers a snackbar linking to settings when
     * the top fragment has a view, then logs and returns. Subscribers get a confirmation dialog
     * whose checkbox, ticked by default, is passed to the importer as its update-existing flag;
     * Cancel only shows a toast.
     */
    protected void importKmz(final Uri uri) {
        // Import KMZ file
        // Check if we're registered.
        if (!hasActiveSubscription()) {
            if (getTopFragment().getView() != null) {
                Snackbar snackbar = Snackbar
                        .make(getTopFragment().getView(), R.string.subscribe_to_enable, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.subscribe , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showFragment(new SettingsFragment());
                    }
                });
                snackbar.show();
            }
            Log.e(TAG, "Cannot import KMZ on unregistered app.");
            return;
        }

        // Show a confirmation dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_import_checkbox, null);
        // Declared final so the positive-button listener can read its state when OK is pressed.
        final CheckBox updateExisting = (CheckBox) dialogView.findViewById(R.id.update_existing);
        // Set default state
        updateExisting.setChecked(true);
        updateExisting.setText(R.string.update_existing);

        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(R.string.import_kmz_confirm)
                .setMessage(R.string.import_kmz_continue)
                .setIcon(R.drawable.ic_action_import_export)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(MainActivity.this, R.string.import_kmz_cancelled, Toast.LENGTH_SHORT).show();
                            }
                        })
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The toast only reports the chosen mode; the same checkbox state
                                // is read again for the import call below.
                                if (updateExisting.isChecked()) {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.import_kmz_updating, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.import_kmz_ignore_existing, Toast.LENGTH_SHORT).show();
                                }
                                // The file is opened through the content resolver. The home page
                                // is then rebuilt and the temp directory is rescanned for media.
                                KmlFileIo.importPlacemarks(uri,
                                        MainActivity.this, updateExisting.isChecked());
                                // Refresh home page
                                showFragment(new HomeFragment());
                                FileUtils.scanMediaFile(getApplicationContext(), Uri.fromFile(
                                        StoragePaths.peekInstance().getTempDir()));
                            }
                        })
                .create().show();
    }

    /**
     * Reads the types field directly, so getTypes() must already have run, as it does in onCreate.
     * selectedTypes changes on every toggle, before OK or Cancel. Only OK persists it and
     * refreshes the top fragment; Cancel puts back the selection the dialog opened with.
     */
    public void showTypeFilterDialog() {
        // A separate copy rather than a reference, because the toggle listener edits selectedTypes
        // in place.
        final ArrayList<String> shownTypes = new ArrayList<String>(selectedTypes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_types);

        builder.setMultiChoiceItems(types,
                getTypeSelectionStates(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int option,
                                        boolean isChecked) {
                        // option is an index into types, the same array given to
                        // setMultiChoiceItems, so the name matches the row that was clicked.
                        String feature = types[option];
                        if (isChecked) {
                            selectedTypes.add(feature);
                        } else if (selectedTypes.contains(feature)) {
                            selectedTypes.remove(feature);
                        }
                    }
                });
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Joins the selection with commas and trims the final comma: Coin and Ring
                        // give "Coin,Ring," and then "Coin,Ring". An empty selection stays empty,
                        // and onCreate treats an empty saved filter as every type.
                        String selected = "";
                        for (int x = 0; x < selectedTypes.size(); x++) {
                            selected += selectedTypes.get(x) + ",";
                        }
                        if (!selected.equals("")) {
                            selected = selected.substring(0, selected.length() - 1);
                        }
                        // After saving, the top fragment is refreshed through a cast to
                        // BaseFragment, so the top fragment must be a BaseFragment when OK is
                        // pressed.
                        getDataComponent().setSelectedFilter(selected);
                        ((BaseFragment)getTopFragment()).refresh();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        selectedTypes = shownTypes;
                    }
                });

        builder.show();
    }

    /**
     * One tinted, white-bordered star per type. Keys are lower-cased, so lookups in
     * getMarkerIcons() must lower-case the type name too.
     */
    public void loadTypeIcons() {
        // Rebuilt from scratch on each call, so icons for types removed from the list do not
        // linger.
        markerIcons = new HashMap<>();

        for (String name : getTypes()) {
            Bitmap star = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star);
            Bitmap tinted = BitmapUtils.applyColorFilter(star, MarkerTypeHandler.getMarkerColor(name));
            Bitmap icon = BitmapUtils.addBorder(getApplicationContext(), tinted, 4, Color.WHITE);
            markerIcons.put(name.toLowerCase(), icon);
        }
    }

    /**
     * Free users may view only the first ten finds: index 9 passes, while index 10 needs a
     * subscription.
     */
    public boolean canViewFind(int viewIndex) {
        return hasActiveSubscription() || viewIndex < 10;
    }

    public boolean usesMetricUnits() {
        // A missing setting counts as metric, and any stored value other than the metric unit
        // string means non-metric.
        String val = SettingsFragment.getPreferenceValue(this, "app.units");
        return val == null || val.equals(getString(R.string.unit_metric));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "----------------------------------------");
        Log.i(TAG, "App Name: " + getString(R.string.app_name));
        Log.i(TAG, "Copyright (c) 2016 - " + getString(R.string.app_www));
        Log.i(TAG, "Build Type: release");
        Log.i(TAG, "Flavor: relichunter");
        Log.i(TAG, "Version: 1.80");
        if (isDebugMode()) {
            Log.i(TAG, "Account ID: " + getUserData().getAccountId());
            Log.i(TAG, "AccountId: " + getUserData().getId());
            Log.i(TAG, "BuildCode: 10080");
        }
        Log.i(TAG, "----------------------------------------");

        // Lock drawer
        setDrawerEnabled(false);

        // Register products
        addSkuIds(getResources().getStringArray(R.array.reg_sku_list));
        // Ids, titles and enabled flags come from three separate array resources and are
        // registered before super.onCreate is called.
        addSkuTitles(getResources().getStringArray(R.array.reg_sku_label_list));
        addEnabledFlags(getResources().getStringArray(R.array.reg_sku_enabled_list));

        // A failure to initialise maps is caught and printed, so the activity still goes on to
        // start.
        try {
            // Initialize the maps library
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Call super init
        super.onCreate(savedInstanceState);

        // Check for camera in the device.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameras = getPackageManager().queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY);
        // No camera is assumed when the device lacks the camera feature or when no activity
        // answers an image-capture intent; either one alone clears hasCamera.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || cameras.size() <= 0) {
            this.hasCamera = false;
        }
        // Check for picker in the device.
        Intent photoPicker = new Intent(Intent.ACTION_PICK, android.provider.MediaStore
                .Images.Media.EXTERNAL_CONTENT_URI);
        List<ResolveInfo> pickers = getPackageManager().queryIntentActivities(photoPicker, PackageManager.MATCH_DEFAULT_ONLY);
        // The picker check only needs some activity that answers ACTION_PICK on external images.
        if (pickers.size() <= 0) {
            this.hasPicker = false;
        }

        // Ensure filesystem storage paths are configured
        StoragePaths.getInstance(this);

        // Sync
        syncSession();

        // Load the default home page
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            // Runs only on a fresh start with a fragment container in the layout. After
            // recreation, savedInstanceState is non-null and the fragments the system restores are
            // kept instead of a second home screen being added.
            showFragment(new HomeFragment());
        }

        // Add create marker button to the main frame
        getAddMarkerButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Free users with more than ten saved finds get a snackbar linking to settings
                // instead of a new marker; with exactly ten saved, an eleventh can still be added.
                if (!hasActiveSubscription() && getMarkerStore().getSavedMarkers(getUserData().getId()).size() > 10) {
                    Snackbar
                            .make(v, R.string.subscribe_more_finds, Snackbar.LENGTH_LONG)
                            .setAction(R.string.subscribe , new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            showFragment(new SettingsFragment());
                        }
                    }).show();
                } else {
                    // A new marker is built for the current account, and the edit screen opens on
                    // its id.
                    Marker marker = Marker.forAccount(getUserData(), getAppComponent());
                    showFragment(MarkerEditFragment.newInstance(marker.getId()));
                }
            }
        });

        // Set default categories
        KmlDocumentWriter.categoryNames = getTypes();

        // Default to all Types
        String[] values = getTypes();

        // A mutable copy is needed because the filter dialog adds and removes entries, and a list
        // from Arrays.asList alone is fixed-size.
        selectedTypes = new ArrayList<String>(Arrays.asList(values));

        // A non-empty saved filter replaces the default of every type.
        if (!getDataComponent().getSelectedFilter().isEmpty()) {
            // User selected Types
            selectedTypes = new ArrayList<String>(Arrays.asList(getDataComponent().getSelectedFilter().split(",")));
        }

        setupNavigation();

        // Show a request for permissions
        requestStoragePermission();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Replaces the held intent so that handleIncomingIntent, run from onResume, sees the new
        // intent rather than the one that started the activity.
        setIntent(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set by each case that opens a screen. Filter and home-up return early, so every path
        // that reaches showFragment has assigned it.
        AppFragment fragment;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_list_filter:
                showTypeFilterDialog();
                return true;
            case R.id.action_placemark_list:
                fragment = new MarkerListFragment();
                break;
            case R.id.action_map:
                setMapMode(true);
                fragment = new MarkerMapFragment();
                break;
            case R.id.action_radar:
                fragment = RadarFragment.newInstance();
                break;
            case R.id.action_settings:
                fragment = new SettingsFragment();
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }

        showFragment(fragment);
        return true;
    }

    /**
     * Each branch logs a grant, then asks for the next permission under the next code: write
     * storage follows 100, fine location 101, internet 102, contacts 103 and camera 104, and 105
     * ends the chain. A denial does not stop the chain. Direct calls pass empty arrays, so no
     * grant is logged for a step that was skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Process result of permissions request.
        if (requestCode == 100) {
            // Only the first result is checked, as each request asks for a single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted: " + requestCode);
            }
            // Request the next permission
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 101);
            } else {
                onRequestPermissionsResult(101, new String[0], new int[0]);
            }
        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted: " + requestCode);
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 102);
            } else {
                onRequestPermissionsResult(102, new String[0], new int[0]);
            }
        } else if (requestCode == 102) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted: " + requestCode);
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.INTERNET"}, 103);
            } else {
                onRequestPermissionsResult(103, new String[0], new int[0]);
            }
        } else if (requestCode == 103) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted: " + requestCode);
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"}, 104);
            } else {
                onRequestPermissionsResult(104, new String[0], new int[0]);
            }
        } else if (requestCode == 104) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted: " + requestCode);
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 105);
            } else {
                onRequestPermissionsResult(105, new String[0], new int[0]);
            }
        } else if (requestCode == 105) {
            // Final step: nothing further is requested after the camera.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission granted: " + requestCode);
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground, so a KMZ handed to the running activity through
        // onNewIntent is imported here.
        super.onResume();
        // Handle any incoming intent calls.
        handleIncomingIntent();
    }
}
