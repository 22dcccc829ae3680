/*
 * Drives the find editor through the UI under Robolectric and then checks what the marker store
 * and the detail table hold. The + action writes an unsaved marker and opens MarkerEditFragment.
 * Save turns that marker into a saved find and returns home, while Cancel deletes it. Detail
 * fields (depth, weight, model, coil) exist only for types that show them, such as Coin, and keep
 * their stored values whatever units are displayed. The unpaid limit of ten finds is checked both
 * when saving and when + is pressed.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.RelicDetail;
import org.dorrivo.hunter.data.TypeDataTable;
import org.dorrivo.relichunter.R;
import org.dorrivo.tk.ui.RealSlider;

@RunWith(RobolectricTestRunner.class)
public class RecordFindTest extends AppTestSupport {

    @Test
    public void plusButtonRecordsAFindWithDetailsAndLocation() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        assertTrue(top(activity) instanceof MarkerEditFragment);

        ((EditText) activity.findViewById(R.id.EditTextTitle)).setText("Old penny");
        ((EditText) activity.findViewById(R.id.EditTextNotes)).setText("By the gate");
        Spinner type = activity.findViewById(R.id.SpinnerType);
        // The type is chosen by its index in the activity's own type list, so the order of that
        // list does not matter. Coin shows the depth and weight sliders, unlike Gem.
        type.setSelection(Arrays.asList(activity.getTypes()).indexOf("Coin"));
        // Idling lets the editor react to the new type before the sliders are looked up.
        idle();
        ((RealSlider) activity.findViewById(R.id.seekDepth)).setRealValue(30);
        ((RealSlider) activity.findViewById(R.id.seekWeight)).setRealValue(12.5);
        ((Spinner) activity.findViewById(R.id.SpinnerModel)).setSelection(1);

        // Two fixes arrive, with accuracy 40 and then 4. The second, -36.71, is the one shown and
        // saved, formatted to six places as "-36.710000".
        deliverLocation(activity, -36.70, 144.20, 40);
        deliverLocation(activity, -36.71, 144.21, 4);
        idle();
        assertEquals("Latitude: " + String.format("%.6f", -36.71), ((TextView) activity.findViewById(R.id.ed_lat_text)).getText().toString());

        activity.findViewById(R.id.ButtonSaveFind).performClick();
        idle();

        // getLatestSaved is keyed by account id, so the lookup is limited to the device account.
        Marker saved = activity.getMarkerStore().getLatestSaved(activity.getUserData().getId());
        assertNotNull(saved);
        assertEquals("Old penny", saved.getTitle());
        assertEquals("By the gate", saved.getNotes());
        assertEquals("Coin", saved.getType());
        assertEquals(-36.71, saved.getLatitude(), 1e-9);
        assertEquals(144.21, saved.getLongitude(), 1e-9);
        RelicDetail detail = (RelicDetail) saved.getDetail();
        assertEquals(30f, detail.getDepth(), 0.001);
        assertEquals(12.5f, detail.getWeight(), 0.001);
        assertEquals("Pulse Induction", detail.getModel());
        assertEquals("Standard", detail.getCoil());
        assertTrue(top(activity) instanceof HomeFragment);
        // No unsaved marker is left for the account after the save, so the draft made by + does
        // not linger.
        assertEquals(0, activity.getMarkerStore().getUnsavedMarkers(activity.getUserData().getId()).size());
    }

    @Test
    public void aFindEditedInImperialUnitsKeepsItsDepthAndWeight() {
        MainActivity activity = launch();
        // commit writes the unit preference synchronously, so the editor opened below already sees
        // imperial.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("app.units", activity.getString(R.string.unit_imperial)).commit();
        Marker coin = saveFind(activity, "Penny", "Coin", new java.util.Date());
        // Depth 25 and weight 100 are stored directly as detail values, without going through the
        // editor.
        saveDetails(activity, coin, 25, 100, "VLF", "Small");

        // Opened from the map's info window and saved unchanged.
        activity.showFragment(MarkerEditFragment.newInstanceWithUpdate(coin.getId(), false));
        idle();
        // Depth 25 shows as 9.84 in imperial, because 25 / 2.54 is 9.8425, rounded to two places.
        assertEquals("9.84", ((EditText) activity.findViewById(R.id.EditTextDepth)).getText().toString());
        activity.findViewById(R.id.ButtonSaveFind).performClick();
        idle();

        // The find is fetched again by title and formatted creation date instead of reusing coin,
        // so the values checked come from storage after the save.
        RelicDetail detail = (RelicDetail) activity.getMarkerStore().findMarker("Penny",
                app.util.FormatUtils.formatDate(coin.getCreated())).getDetail();
        // The 0.01 tolerance admits a depth rebuilt from the shown text, because 9.84 × 2.54 is
        // 24.9936.
        assertEquals(25f, detail.getDepth(), 0.01);
        assertEquals(100f, detail.getWeight(), 0.01);
    }

    @Test
    public void unpaidAccountKeepsAtMostTenFinds() {
        MainActivity activity = launch();
        long account = activity.getUserData().getId();
        // Ten finds saved directly fill the limit before + is pressed.
        for (int i = 0; i < 10; i++) {
            saveFind(activity, "Find " + i, "Gem", new java.util.Date());
        }
        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        ((EditText) activity.findViewById(R.id.EditTextTitle)).setText("Eleventh");
        activity.findViewById(R.id.ButtonSaveFind).performClick();
        idle();
        // The eleventh save through the editor is refused, so the count stays at 10 rather than
        // 11.
        assertEquals(10, activity.getMarkerStore().countMarkers(account, true));

        // With more than ten stored (e.g. from before), + prompts instead of opening the editor.
        saveFind(activity, "Imported", "Gem", new java.util.Date());
        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        // Home stays on top because + no longer opens the editor.
        assertTrue(top(activity) instanceof HomeFragment);
    }

    @Test
    public void cancelDeletesTheUnsavedFindAndAPlainTypeStoresNoDetails() {
        MainActivity activity = launch();
        long account = activity.getUserData().getId();
        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        // Pressing + alone already writes one unsaved marker for the account.
        assertEquals(1, activity.getMarkerStore().getUnsavedMarkers(account).size());
        activity.findViewById(R.id.ButtonCancelFind).performClick();
        idle();
        assertEquals(0, activity.getMarkerStore().getUnsavedMarkers(account).size());
        // Cancel removes the draft, and the saved count stays at 0.
        assertEquals(0, activity.getMarkerStore().countMarkers(account, true));

        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        ((Spinner) activity.findViewById(R.id.SpinnerType)).setSelection(Arrays.asList(activity.getTypes()).indexOf("Gem"));
        idle();
        // Gem's layout has no depth slider.
        assertNull(activity.findViewById(R.id.seekDepth));
        activity.findViewById(R.id.ButtonSaveFind).performClick();
        idle();
        Marker gem = activity.getMarkerStore().getLatestSaved(account);
        assertEquals("Gem", gem.getType());
        // The detail table is reached through the app component's DAO lookup, keyed by class name.
        TypeDataTable details = (TypeDataTable) activity.getAppComponent().getDao(TypeDataTable.class.getName());
        // None of the four detail names has a value for the gem, so a plain type writes no empty
        // detail rows.
        for (String name : new String[]{"depth", "weight", "model", "coil"}) {
            assertFalse(details.hasValue(gem.getId(), name));
        }
    }
}
