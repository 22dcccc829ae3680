/*
 * Checks a first start: launch lands on the home fragment, and the database is created with its
 * tables and seeded settings. The device account is stored unpaid, and the start-up permission
 * chain and Play services prompt run. A second test walks each home button to its screen and back,
 * then checks that only home is still registered for activity events. It also checks that help and
 * the advert open a web intent and a dialog.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import org.dorrivo.relichunter.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void startsToHomeWithSeededDatabase() {
        // Reading storage and the internet are granted already, as they may be on a device.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.INTERNET");
        MainActivity activity = launch();

        assertTrue(top(activity) instanceof HomeFragment);
        for (int id : new int[]{R.id.button_finds, R.id.button_map, R.id.button_radar, R.id.button_settings, R.id.button_help}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Unpaid: the advert stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscribe_advert).getVisibility());

        SQLiteDatabase db = activity.getAppComponent().getReadableDatabase();
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table, which shows the schema was created on the first open.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("account", "data", "type_data", "pic", "marker")));
        assertEquals("system", activity.getAppComponent().getDatabaseName());

        // The seeded defaults are a radar scale of 2.0 and a map zoom of 12.
        assertEquals(2.0, activity.getDataComponent().getRadarScale(), 0);
        assertEquals(12.0f, activity.getDataComponent().getMapZoom(), 0);
        // The default filter selects every type, written as the type names joined by commas.
        assertEquals(String.join(",", activity.getTypes()), activity.getDataComponent().getSelectedFilter());
        // The cleanup timestamp key is already written on the first start.
        assertTrue(activity.getDataComponent().hasKey("system.filesystem.clean"));
        // The account of the device is stored, unpaid.
        assertTrue(activity.getUserData().getId() > 0);
        assertTrue(!activity.hasActiveSubscription());

        // The chain of permission requests runs past the granted ones through to its last step, the
        // camera.
        assertEquals("android.permission.CAMERA",
                org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Google Play services is not usable here: its own prompt offers to set it up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = launch();
        Object[][] buttons = {{R.id.button_finds, MarkerListFragment.class}, {R.id.button_map, MarkerMapFragment.class},
                {R.id.button_radar, RadarFragment.class}, {R.id.button_settings, SettingsFragment.class}};
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            idle();
            // The class is compared exactly rather than with instanceof, so a subclass screen
            // would not pass.
            assertEquals(button[1], top(activity).getClass());
            activity.onBackPressed();
            idle();
            assertTrue(top(activity) instanceof HomeFragment);
        }
        // The screens left are no longer told of the activity's events; only home is.
        java.lang.reflect.Field listeners = app.ui.BaseActivity.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertEquals(1, ((List<?>) listeners.get(activity)).size());

        activity.findViewById(R.id.button_help).performClick();
        // Help opens the web page as an ACTION_VIEW intent rather than as a fragment.
        Intent help = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.app_www), help.getDataString());

        // The start dialog is kept so the test can show that the advert opens a new dialog rather
        // than the same one.
        android.app.Dialog start = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.subscribe_advert).performClick();
        assertNotSame(start, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
