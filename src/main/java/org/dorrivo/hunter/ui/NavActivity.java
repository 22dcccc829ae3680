package org.dorrivo.hunter.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import app.AppFragment;
import app.ui.BillingActivity;
import app.db.DbHelper;
import org.dorrivo.hunter.HomeFragment;
import org.dorrivo.hunter.data.ComponentFactory;
import org.dorrivo.hunter.data.DataComponent;
import org.dorrivo.hunter.data.MarkerStore;
import org.dorrivo.hunter.data.PictureTable;
import org.dorrivo.relichunter.R;

/**
 * Activity that hosts the application's fragments and manages their back stack.
 */
public class NavActivity extends BillingActivity {
    public PackageInfo packageInfo;

    public DbHelper appComponent;
    public DataComponent dataComponent;

    @Override
    public void notifyListeners() {
        super.notifyListeners();
    }

    @Override
    public String getPublicKey() {
        // Joins the two resource halves in order. A half that is empty is skipped, so the result
        // is empty only when both are.
        String key = "";
        if (!getString(R.string.google_inapp_billing_key1).equals("")) {
            key = getString(R.string.google_inapp_billing_key1);
        }
        if (!getString(R.string.google_inapp_billing_key2).equals("")) {
            key = key + getString(R.string.google_inapp_billing_key2);
        }
        return key;
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getFragmentManager();
        Fragment currentFragment = getTopFragment();
        // The instanceof test also rejects null. On the home fragment the activity finishes. The
        // stack is then popped back to the home entry, which stays on top.
        if (currentFragment != null && currentFragment instanceof BackStackFragment) {
            if (currentFragment.getClass().getName().equals(HomeFragment.class.getName())) {
                finish();
            }
            manager.popBackStackImmediate(HomeFragment.class.getName(), 0);
        } else if (!manager.popBackStackImmediate()) {
            // Other screens go back one entry, as Activity.onBackPressed does for the framework's
            // fragments where the host leaves them to it.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // versionCode is passed to ComponentFactory below, so this lookup must run first.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both components are assigned before super.onCreate, so they are already set while the
        // base class is creating.
        appComponent = ComponentFactory.getInstance(this, packageInfo.versionCode).getDatabase();
        dataComponent = (DataComponent) appComponent.getDao(DataComponent.class.getName());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() may return null, so both calls are guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public AppFragment showFragment(AppFragment newFragment) {
        FragmentManager fragmentManager = getFragmentManager();
        // The class name serves as both fragment tag and back stack entry name, so only one
        // fragment per class is managed here.
        Fragment foundFragment = fragmentManager.findFragmentByTag(newFragment.getClass().getName());
        if (foundFragment == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, (Fragment) newFragment, newFragment.getClass().getName())
                    .addToBackStack(newFragment.getClass().getName())
                    .commit();
        } else { // Fragment already exists
            // Pops the entries above the existing fragment's entry and keeps that entry on top.
            // newFragment is then never attached, yet it is still returned.
            fragmentManager.popBackStackImmediate(newFragment.getClass().getName(), 0);
        }
        return newFragment;
    }

    /**
     * The layout has no navigation drawer, so there is nothing to lock or unlock.
     */
    public void setDrawerEnabled(boolean enabled) {
    }

    /**
     * Navigation is the toolbar's up button, which onOptionsItemSelected turns into a back press.
     */
    public void setupNavigation() {
    }

    /**
     * The layout has no progress view to show or hide.
     */
    public void setProgressVisible(boolean visible) {
    }

    /**
     * Rebuilds the toolbar's menu, so the top screen can show or hide its items again.
     */
    public void refreshToolbar() {
        invalidateOptionsMenu();
    }

    public DataComponent getDataComponent() {
        return dataComponent;
    }

    public DbHelper getAppComponent() {
        return appComponent;
    }

    public MarkerStore getMarkerStore() {
        return (MarkerStore) appComponent.getDao(MarkerStore.class.getName());
    }

    public PictureTable getPictureStore() {
        return (PictureTable) appComponent.getDao(PictureTable.class.getName());
    }

    /**
     * Finds the fragment tagged with the newest back stack entry's name. Needs at least one entry,
     * since an empty stack makes the index -1.
     */
    protected Fragment getTopFragment() {
        FragmentManager manager = getFragmentManager();
        String topTag = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getName();
        return manager.findFragmentByTag(topTag);
    }
}
