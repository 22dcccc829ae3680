package org.dorrivo.hunter.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import app.ui.BaseActivity;
import app.ui.BaseLocationActivity;
import org.dorrivo.hunter.MainActivity;

/**
 * Base class for all application fragments.
 * <ul>
 * <li>Provide access to the parent activity</li>
 * <li>Handle events from the parent activity</li>
 * </ul>
 */
public abstract class BaseFragment extends Fragment implements BaseActivity.Listener {
    // The fragment can access its parent activity:
    protected MainActivity activity;

    @Override
    public void onNotify(BaseActivity activity) {
        bindView(getView());
    }

    public ActionBar getActionBar() {
        return activity.getSupportActionBar();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    public void refresh() {
    }

    public abstract void bindView(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the field is ready. The hosting activity must be a
        // MainActivity or the cast throws.
        activity = (MainActivity) getActivity();
        super.onCreate(savedInstanceState);

        // Registered for activity events until destroyed. Each event rebinds the current view
        // through bindView.
        activity.addListener(this);
    }

    @Override
    public void onDestroyView() {
        // Screens register for location with their view, so they stop hearing of it with it.
        if (this instanceof BaseLocationActivity.LocationListener) {
            activity.removeLocationListener((BaseLocationActivity.LocationListener) this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        activity.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks the activity to notify its listeners once this view exists.
        activity.notifyListeners();
    }
}
