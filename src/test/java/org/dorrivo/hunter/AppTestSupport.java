/*
 * Serves as the base for the app's Robolectric tests. Before each test the process-wide static
 * state is reset by reflection, and after it the launched activity is paused, stopped and
 * destroyed. Tests launch MainActivity, seed data through the helpers and drive the UI by running
 * the main looper and reading the top fragment and started intents. The data helpers write through
 * the launched activity's own stores, so launch must run first. The exception is the held
 * subscription, which must come before launch for the app to see it on start.
 */
package org.dorrivo.hunter;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.account.events.BillingClient;
import app.db.DbHelper;
import org.dorrivo.hunter.data.ComponentFactory;
import org.dorrivo.hunter.storage.StoragePaths;

/**
 * Each test starts the app afresh: the process-wide singletons (database helper, component
 * factory, storage paths, the billing stand-in's held purchases, the file provider's folders) are
 * cleared, as a new process would have them.
 */
public abstract class AppTestSupport {
    /**
     * Set by launch and cleared by tests that relaunch by hand; closeApp tears it down only when
     * it is set.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void clearSingletons() throws Exception {
        // The three singletons are dropped, so state from the previous test's app is not carried
        // over.
        setStatic(DbHelper.class, "instance", null);
        setStatic(ComponentFactory.class, "instance", null);
        setStatic(StoragePaths.class, "instance", null);
        ((List<?>) getStatic(BillingClient.class, "heldPurchases")).clear();
        // The file provider keeps the folders of the first app it served, and each test has its own.
        ((java.util.Map<?, ?>) getStatic(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    @After
    public void closeApp() {
        if (controller != null) {
            // Drives the activity through the rest of its lifecycle, so its callbacks run before
            // the next test's clearSingletons.
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity launch() {
        return launch(null);
    }

    /** Starts the app with the intent it is opened with, e.g. a file to import. */
    protected MainActivity launch(android.content.Intent intent) {
        // setup drives the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Delivers a location fix as Google Play services would, to the activity's location callback. */
    protected static void deliverLocation(MainActivity activity, double lat, double lng, float accuracy) throws Exception {
        android.location.Location location = new android.location.Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Altitude is fixed; only position and accuracy vary per call.
        location.setAltitude(120);
        location.setAccuracy(accuracy);
        // The callback is a private field of BaseLocationActivity, read by reflection and invoked
        // directly, so no location service runs.
        Field field = app.ui.BaseLocationActivity.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        ((com.google.android.gms.location.LocationCallback) field.get(activity)).onLocationResult(
                com.google.android.gms.location.LocationResult.create(java.util.Collections.singletonList(location)));
    }

    /**
     * Hands the billing stand-in a monthly subscription bought by this device's account, as the
     * store would report it; the app records it when it starts.
     */
    protected static void holdMonthlySubscription() throws Exception {
        // The developer payload, which Purchase.getAccountId returns, is set to the subscription
        // account name resource.
        String account = org.robolectric.RuntimeEnvironment.getApplication()
                .getString(org.dorrivo.relichunter.R.string.google_play_subscription_account_name);
        BillingClient.holdPurchase(new app.account.events.Purchase("subs", "{\"productId\":\"month_2\",\"orderId\":\"GPA.1\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"autoRenewing\":true,\"developerPayload\":\"" + account + "\"}"));
    }

    /** Stores a saved find of the account directly, as an earlier session would have. */
    protected static org.dorrivo.hunter.data.Marker saveFind(MainActivity activity, String title, String type, java.util.Date created) {
        org.dorrivo.hunter.data.Marker marker = new org.dorrivo.hunter.data.Marker();
        marker.setAccountId(activity.getUserData().getId());
        marker.setTitle(title);
        marker.setType(type);
        marker.setCreated(created);
        marker.setSaved(true);
        activity.getMarkerStore().saveMarker(marker);
        return marker;
    }

    /** The next activity the app started, passing over the permission requests of its start. */
    protected static android.content.Intent nextStarted(MainActivity activity) {
        android.content.Intent intent;
        // Each call takes the next started intent; permission request intents are skipped, and
        // null ends the loop when none are left.
        do {
            intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    /** Stores a detector find's details, as the editor's save would. */
    protected static void saveDetails(MainActivity activity, org.dorrivo.hunter.data.Marker find, float depth, float weight,
                                      String model, String coil) {
        // The cast assumes MarkerDetail.create returns a RelicDetail for this find.
        org.dorrivo.hunter.data.RelicDetail detail = (org.dorrivo.hunter.data.RelicDetail)
                org.dorrivo.hunter.data.MarkerDetail.create(find, activity.getAppComponent());
        detail.setDepth(depth);
        detail.setWeight(weight);
        detail.setModel(model);
        detail.setCoil(coil);
        detail.save(find, activity.getAppComponent());
    }

    /** Stores a photo of the find, a small JPEG in the account's pictures folder (native graphics). */
    protected static org.dorrivo.hunter.data.Picture savePhoto(MainActivity activity, org.dorrivo.hunter.data.Marker find) throws Exception {
        org.dorrivo.hunter.data.Picture picture = org.dorrivo.hunter.data.Picture.create(activity.getUserData());
        picture.setMarkerId(find.getId());
        picture.setSaved(true);
        // Encoding to JPEG needs real graphics, so tests that use this helper run in native
        // graphics mode.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF8844AA);
        // The file is written at the picture's own path before the row is saved, so the stored
        // picture points at an existing file.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture.getPath())) {
            image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.getPictureStore().save(picture);
        return picture;
    }

    /** Runs what the main looper has queued, as the device would between taps. */
    protected static void idle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen shown in the activity's fragment container. */
    protected static android.app.Fragment top(MainActivity activity) {
        // Pending fragment transactions run first, or a screen just committed would not be found
        // yet.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(org.dorrivo.relichunter.R.id.fragment_container);
    }

    /**
     * Reads a static field by name whatever its access; throws if the class has no such field.
     */
    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Writes a static field by name, getting round its access modifier.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
