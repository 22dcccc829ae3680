/*
 * Shared activity base that keeps a debug flag through activity recreation using the saved-state
 * bundle. It also holds an ordered list of Listener objects, which notifyListeners calls with this
 * activity whenever a subclass reports a change, and it can tell whether an active network
 * connection exists. Subclasses read the flag right after super.onCreate, so onCreate restores it
 * itself.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that keeps a debug flag and notifies listeners of state changes.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private boolean debugMode = false;
    private List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Returns the same callback so the caller can keep it for removeListener. The list allows
     * duplicates, and a callback added twice is notified twice.
     */
    public Listener addListener(Listener callback) {
        listeners.add(callback);
        return callback;
    }

    public void removeListener(Listener callback) {
        listeners.remove(callback);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means there is no network at all, which counts as not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void setDebugMode(boolean mode) {
        this.debugMode = mode;
    }

    /**
     * Notifies all listeners of this class of state changes.
     */
    public void notifyListeners() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onNotify(BaseActivity.this);
        }
    }

    /*---------------------------------------------------------------------------------------------*/
    /* Activity lifecycle                                                                          */
    /*---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework calls onRestoreInstanceState only after onStart, so it is also called
        // here. That way the debug flag is already restored when subclass onCreate code runs; with
        // no saved state the flag stays false.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as false, and the key has to match the one written in
        // onSaveInstanceState.
        debugMode = savedInstanceState.getBoolean("BaseActivity.debug");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("BaseActivity.debug", debugMode);
        super.onSaveInstanceState(outState);
    }

    public static interface Listener {
        void onNotify(BaseActivity activity);
    }

}
