/*
 * Restarts the app on the same database and files to check start-up upkeep and the schema upgrade.
 * When the stored last-clean time is more than 48 hours old, start empties the temp folder and
 * moves photos into the account's pictures folder. It also deletes files that have no row and rows
 * that have no file, then stamps a new clean time. At 47 hours nothing changes. The last test
 * writes a version-30 schema by hand and checks that the upgrade maps the old access names to
 * products and moves a find's detail columns into RelicDetail.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.account.Account2;
import app.util.FormatUtils;
import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.data.RelicDetail;
import org.dorrivo.hunter.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class UpkeepTest extends AppTestSupport {

    /** Closes the app and starts it again on the same database and files, as a new process. */
    private MainActivity restart() throws Exception {
        // The old activity is taken through the end of its lifecycle before the singletons are
        // cleared.
        controller.pause().stop().destroy();
        controller = null;
        clearSingletons();
        return launch();
    }

    /**
     * Creates the folder if needed and writes three bytes, so the file exists and is not empty.
     */
    private static File file(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    public void aDueStartEmptiesTempMovesPhotosAndDropsOrphans() throws Exception {
        MainActivity activity = launch();
        long account = activity.getUserData().getId();
        File pictures = StoragePaths.peekInstance().getPicturesDir(account);
        File temp = file(StoragePaths.peekInstance().getTempDir(), "left.kmz");
        // A file in the pictures folder with no picture row, which the cleanup removes.
        File orphan = file(pictures, "orphan.jpg");
        // A photo outside the pictures folder but attached to a find; this is the one that gets
        // moved.
        File elsewhere = file(new File(StoragePaths.peekInstance().resolvePath("old")), "kept.jpg");
        Marker find = saveFind(activity, "Find", "Gem", new Date());
        Picture moved = Picture.create(activity.getUserData());
        moved.setMarkerId(find.getId());
        moved.setPath(elsewhere.getAbsolutePath());
        activity.getPictureStore().save(moved);
        // A row whose file was never written, with no marker set.
        Picture gone = Picture.create(activity.getUserData());
        gone.setPath(new File(pictures, "gone.jpg").getAbsolutePath());
        activity.getPictureStore().save(gone);
        // Forty-nine hours ago is past the 48-hour gap, so the next start is due to clean.
        activity.getDataComponent().putValue("system.filesystem.clean",
                FormatUtils.formatDate(new Date(System.currentTimeMillis() - 49 * 3600 * 1000L)));

        activity = restart();

        assertFalse(temp.exists());
        // The temp folder itself is kept; only its contents go.
        assertTrue(StoragePaths.peekInstance().getTempDir().isDirectory());
        assertFalse(orphan.exists());
        // The source file is gone after the move, so the photo was moved, not copied.
        assertFalse(elsewhere.exists());
        List<Picture> rows = activity.getPictureStore().getAll();
        assertEquals(1, rows.size());
        // Only the moved photo's row is left, now pointing at the same name in the pictures
        // folder. The row for gone.jpg was dropped.
        assertEquals(new File(pictures, "kept.jpg").getAbsolutePath(), rows.get(0).getPath());
        assertTrue(rows.get(0).exists());
        // The clean time was stamped again, so no cleanup is due right after.
        assertFalse(activity.getDataComponent().isCleanupDue());
    }

    @Test
    public void aPhotoThatCannotBeMovedKeepsTheOldFolder() throws Exception {
        MainActivity activity = launch();
        File pictures = StoragePaths.peekInstance().getPicturesDir(activity.getUserData().getId());
        // The photo sits in the external folder, outside the pictures folder.
        File old = file(new File(StoragePaths.getExternalDir()), "coin.jpg");
        // The name is taken in the pictures folder, so the move fails.
        file(new File(pictures, "coin.jpg"), "other.jpg");
        Picture picture = Picture.create(activity.getUserData());
        picture.setMarkerId(saveFind(activity, "Coin", "Coin", new Date()).getId());
        picture.setPath(old.getAbsolutePath());
        activity.getPictureStore().save(picture);
        activity.getDataComponent().putValue("system.filesystem.clean",
                FormatUtils.formatDate(new Date(System.currentTimeMillis() - 49 * 3600 * 1000L)));

        activity = restart();

        // A failed move leaves the file where it was and the row on its old path.
        assertTrue(old.isFile());
        assertEquals(old.getAbsolutePath(), activity.getPictureStore().getAll().get(0).getPath());
    }

    @Test
    public void withinFortyEightHoursNothingIsTouched() throws Exception {
        MainActivity activity = launch();
        File temp = file(StoragePaths.peekInstance().getTempDir(), "left.kmz");
        // Forty-seven hours is inside the 48-hour gap, so start skips the cleanup.
        String lastClean = FormatUtils.formatDate(new Date(System.currentTimeMillis() - 47 * 3600 * 1000L));
        activity.getDataComponent().putValue("system.filesystem.clean", lastClean);

        activity = restart();

        assertTrue(temp.exists());
        // The exact stored string is compared, which shows the stamp was not rewritten.
        assertEquals(lastClean, activity.getDataComponent().getValue("system.filesystem.clean"));
    }

    @Test
    public void aVersion30DatabaseIsUpgradedAndReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file is written under the app's database name "system" before launch, so the app
        // opens it as an existing database.
        File path = context.getDatabasePath("system");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY, accountId TEXT, displayName TEXT, email TEXT, "
                + "access TEXT, auto_renew INTEGER, purchase_date DATETIME, expiry DATETIME)");
        // Access 'monthly' with auto-renew 1 is the old form that the upgrade maps.
        old.execSQL("INSERT INTO account VALUES (1, 'Google Play', 'Google Play', 'Google Play', 'monthly', 1, "
                + "'2015-03-01 10:00:00', '2015-03-01 10:00:00')");
        old.execSQL("INSERT INTO account VALUES (2, 'other@x', 'other', 'other@x', 'yearly', 0, "
                + "'2015-03-01 10:00:00', '2015-03-01 10:00:00')");
        old.execSQL("CREATE TABLE data (id INTEGER PRIMARY KEY, name TEXT KEY, value TEXT)");
        String[][] data = {{"system.radar.scale", "2.0"}, {"system.radar.rotationEnabled", "false"},
                {"system.radar.latitude", "-36.0"}, {"system.radar.longitude", "144.0"}, {"system.map.latitude", "-36.0"},
                {"system.map.longitude", "144.0"}, {"system.map.zoom", "12.0"}, {"system.filter.selected", "coin;gold"}};
        for (String[] row : data) {
            old.execSQL("INSERT INTO data (name, value) VALUES (?, ?)", row);
        }
        old.execSQL("CREATE TABLE pic (id INTEGER PRIMARY KEY, markerId INTEGER, name TEXT, path TEXT, saved INTEGER, created DATETIME)");
        old.execSQL("CREATE TABLE marker (id INTEGER PRIMARY KEY, accountId INTEGER, title TEXT, type TEXT, notes TEXT, "
                + "latitude REAL, longitude REAL, altitude REAL, bearing REAL, accuracy REAL, depth REAL, weight REAL, "
                + "model TEXT, coil TEXT, saved INTEGER, created DATETIME)");
        // The old marker row has account id 0, and its depth, weight, model and coil sit in marker
        // columns.
        old.execSQL("INSERT INTO marker VALUES (7, 0, 'Old coin', 'Coin', 'notes', -36.5, 144.5, 10, 0, 5, 12.5, 3.25, "
                + "'VLF', 'Small', 1, '2015-04-01 09:30:00')");
        // setVersion writes SQLite's user_version, which marks this file as version 30.
        old.setVersion(30);
        old.close();

        MainActivity activity = launch();

        Account2 account = activity.getUserData();
        assertEquals(1, account.getId());
        // 'monthly' with auto-renew becomes access month, sku month_2 and type subs, with an empty
        // order id.
        assertEquals("month", account.getAccess());
        assertEquals("month_2", account.getSku());
        assertEquals("subs", account.getType());
        assertEquals("", account.getOrderId());
        assertTrue(activity.hasActiveSubscription());
        Account2 other = ((app.account.AccountTable) activity.getAppComponent().getDao(app.account.AccountTable.class.getName()))
                .findByAccountId("other@x");
        // 'yearly' becomes year and year_2 even though its auto-renew is 0.
        assertEquals("year", other.getAccess());
        assertEquals("year_2", other.getSku());

        Marker coin = activity.getMarkerStore().getSavedMarkers(1).get(0);
        assertEquals("Old coin", coin.getTitle());
        // The marker's account id 0 now reads as account 1.
        assertEquals(1, coin.getAccountId());
        assertEquals(-36.5, coin.getLatitude(), 1e-9);
        RelicDetail detail = (RelicDetail) coin.getDetail();
        // 12.5 and 3.25 are exact in float, so the moved values are compared with no tolerance.
        assertEquals(12.5f, detail.getDepth(), 0);
        assertEquals(3.25f, detail.getWeight(), 0);
        assertEquals("VLF", detail.getModel());
        assertEquals("Small", detail.getCoil());
        // The bad filter is cleared, so every type is listed.
        assertEquals("", activity.getDataComponent().getSelectedFilter());
        // An empty filter returns the one saved find of account 1.
        assertEquals(1, activity.getMarkerStore().getSavedMarkersFiltered(1, "").size());
    }
}
