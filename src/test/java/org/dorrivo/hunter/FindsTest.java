/*
 * Robolectric tests that drive MainActivity through the finds list, a single find's view and
 * sharing. Each test launches a fresh activity and stores finds through the AppTestSupport helpers
 * (saveFind, saveDetails, savePhoto). It then clicks buttons, menu items and dialog buttons, and
 * calls idle before reading views. The assertions read the list adapter, the top fragment, the
 * dialogs Robolectric tracks and the next started intent. Two tests reach into private fragment
 * state by reflection. One of them reads the action mode that checking rows opens.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.viewpager.widget.ViewPager;


import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.dorrivo.hunter.data.Marker;
import org.dorrivo.relichunter.R;

@RunWith(RobolectricTestRunner.class)
public class FindsTest extends AppTestSupport {

    /**
     * Opens the list with the finds button and returns it after measuring and laying it out at a
     * fixed 1080 by 1920. This gives the list a size before the tests click it or build rows from
     * its adapter.
     */
    private static ListView openList(MainActivity activity) {
        activity.findViewById(R.id.button_finds).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listView_marker);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Three finds have rising timestamps, so newest first means the long Coin, then Old coin, with
     * Blue gem filtered away. The long title is cut to its first 30 characters plus " ...", which
     * gives "A coin with a title longer tha ...".
     */
    @Test
    public void listShowsSavedFindsOfTheFilteredTypesNewestFirst() {
        MainActivity activity = launch();
        saveFind(activity, "Old coin", "Coin", new Date(1000000000000L));
        saveFind(activity, "A coin with a title longer than thirty characters", "Coin", new Date(1100000000000L));
        saveFind(activity, "Blue gem", "Gem", new Date(1200000000000L));

        // Filter: untick Gem, OK.
        shadowOf(activity).clickMenuItem(R.id.action_list_filter);
        // The filter dialog's list is laid out by hand so that the item click below lands on a
        // real row.
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        filter.getListView().measure(0, 0);
        filter.getListView().layout(0, 0, 1080, 1920);
        // The Gem row's position is its index in the activity's type array, so the test does not
        // depend on the array's order. The same value is passed as both position and id.
        int gem = Arrays.asList(activity.getTypes()).indexOf("Gem");
        filter.getListView().performItemClick(null, gem, gem);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The saved filter is a comma-separated list of type names, and Gem must no longer be one
        // of them.
        assertFalse(Arrays.asList(activity.getDataComponent().getSelectedFilter().split(",")).contains("Gem"));

        ListView list = openList(activity);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("A coin with a title longer tha ...", ((TextView) first.findViewById(R.id.row_marker_line_one)).getText().toString());
        // The second row line begins with the type, two spaces and an opening bracket.
        assertTrue(((TextView) first.findViewById(R.id.row_marker_line_two)).getText().toString().startsWith("Coin  ["));
        assertEquals("Old coin", ((Marker) list.getAdapter().getItem(1)).getTitle());
    }

    /**
     * The find's details (25, 100, VLF, Small) fill a four-row table, one row each, with numbers
     * shown to two decimals and a unit.
     */
    @Test
    public void viewShowsTheFindWithItsDetectorTable() {
        MainActivity activity = launch();
        Marker coin = saveFind(activity, "Penny", "Coin", new Date());
        saveDetails(activity, coin, 25, 100, "VLF", "Small");

        ListView list = openList(activity);
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(top(activity) instanceof MarkerViewFragment);
        assertEquals("Penny", ((TextView) activity.findViewById(R.id.view_marker_title)).getText().toString());
        // The id is shown as its plain decimal string.
        assertEquals("" + coin.getId(), ((TextView) activity.findViewById(R.id.view_marker_id)).getText().toString());
        // No notes: the label is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_marker_notes_label).getVisibility());

        TableLayout table = activity.findViewById(R.id.view_marker_type_data_table);
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(4, table.getChildCount());
        assertEquals("25.00cm", text((TableRow) table.getChildAt(0)));
        assertEquals("100.00g", text((TableRow) table.getChildAt(1)));
        assertEquals("VLF", text((TableRow) table.getChildAt(2)));
        assertEquals("Small", text((TableRow) table.getChildAt(3)));
    }

    /**
     * Reads the data cell of one detail-table row.
     */
    static String text(TableRow row) {
        return ((TextView) row.findViewById(R.id.view_marker_type_data)).getText().toString();
    }

    /**
     * Twelve Gem finds one second apart put Find 11 at row 0 and Find 0 at row 11. For an unpaid
     * account, the checkbox on row 10 (the eleventh) is disabled. Select all checks rows 0 to 9,
     * which are Find 11 down to Find 2. Deleting them leaves Find 1 and Find 0, newest first.
     */
    @Test
    public void unpaidAccountChecksTheFirstTenRowsAndDeletesCheckedFinds() throws Exception {
        MainActivity activity = launch();
        for (int i = 0; i < 12; i++) {
            saveFind(activity, "Find " + i, "Gem", new Date(1000000000000L + i * 1000L));
        }
        ListView list = openList(activity);
        View eleventh = list.getAdapter().getView(10, null, list);
        assertFalse(eleventh.findViewById(R.id.row_marker_check_box).isEnabled());

        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.row_marker_check_box)).setChecked(true);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.row_marker_check_box)).setChecked(true);
        ((CheckBox) eleventh.findViewById(R.id.row_marker_check_box)).setChecked(true);
        // Setting a disabled box's check by code still leaves the row's marker unchecked.
        assertFalse(((Marker) list.getAdapter().getItem(10)).isChecked());
        // Drawing a checked row again leaves the data and the selection as they are.
        int[] changes = {0};
        // The observer counts data-change notices, so the test can show that building row 0 again
        // does not notify.
        list.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        list.getAdapter().getView(0, null, list);
        assertEquals(0, changes[0]);

        // The action mode is private to the list fragment and is read by reflection. Checking rows
        // has opened it, and its menu drives select all and delete.
        Field field = MarkerListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(top(activity));
        // Select all checks the ten rows an unpaid account may use.
        mode.getMenu().performIdentifierAction(R.id.action_selectAll, 0);
        assertEquals(10, ((org.dorrivo.hunter.markerlist.MarkerListAdapter) list.getAdapter()).getCheckedCount());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Both the adapter and the store's count for this user agree that two finds remain.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, activity.getMarkerStore().countMarkers(activity.getUserData().getId(), true));
        assertEquals("Find 1", ((Marker) list.getAdapter().getItem(0)).getTitle());
    }

    /**
     * Native graphics mode lets the stored photo decode into a real bitmap for the header.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingTheHeaderPhotoOpensTheGallery() throws Exception {
        MainActivity activity = launch();
        Marker find = saveFind(activity, "Buckle", "Relic", new Date());
        savePhoto(activity, find);

        activity.showFragment(MarkerViewFragment.newInstance(find.getId(), 0));
        idle();
        ImageView header = activity.findViewById(R.id.image_view_head);
        // The header holds a decoded bitmap, so the photo was loaded before the tap.
        assertNotNull(((BitmapDrawable) header.getDrawable()).getBitmap());
        header.performClick();
        idle();

        // Tapping the header opens the gallery with the single photo as its only page, shown
        // first.
        assertTrue(top(activity) instanceof GalleryFragment);
        ViewPager pager = activity.findViewById(app.ui.ViewIds.PAGER);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void shareIsRefusedToUnpaidAccounts() {
        MainActivity activity = launch();
        Marker find = saveFind(activity, "Ring", "Jewellery", new Date());
        activity.showFragment(MarkerViewFragment.newInstance(find.getId(), 0));
        idle();
        // Only the start's Google Play services prompt has shown.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.button_view_share).performClick();
        idle();
        // The share click opens no new dialog and starts no activity.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertNull(nextStarted(activity));
    }

    @Test
    public void shareSendsTheFindToSubscribers() throws Exception {
        // The subscription is in place before launch, so the activity reports it from the start.
        holdMonthlySubscription();
        MainActivity activity = launch();
        assertTrue(activity.hasActiveSubscription());
        Marker find = saveFind(activity, "Ring", "Jewellery", new Date());
        savePhoto(activity, find);
        activity.showFragment(MarkerViewFragment.newInstance(find.getId(), 0));
        idle();
        // Sharing first asks for confirmation, and its positive button starts a chooser.
        activity.findViewById(R.id.button_view_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent chooser = nextStarted(activity);
        // The chooser wraps the actual send intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The photo goes to the other app through the app's file provider.
        assertEquals("image/jpg", send.getType());
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The text carries the title and a location line.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Title: Ring"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Location: "));
    }
}
