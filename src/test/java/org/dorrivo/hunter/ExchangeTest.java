/*
 * Tests moving finds in and out of the app as KML and KMZ. It covers exporting the checked finds
 * from the list's action mode and refusing export and import without a subscription. A full KMZ
 * round trip goes into a wiped store, received through a content URI. KML imports are checked to
 * update or skip duplicates, default a missing type and reject picture paths that leave the import
 * folder. Shared fixtures build two finds, write KML text to the cache folder and unpack a KMZ
 * into its entry names and document text.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.dorrivo.hunter.data.Marker;
import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.data.RelicDetail;
import org.dorrivo.hunter.placemark.PlacemarkView;
import org.dorrivo.hunter.storage.KmlFileIo;
import org.dorrivo.hunter.storage.StoragePaths;
import org.dorrivo.relichunter.R;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest extends AppTestSupport {

    /** A coin with details and a photo, and a plain place. */
    private static List<Marker> twoFinds(MainActivity activity) throws Exception {
        // Saved first by saveFind, then saved again below once position and notes are set, before
        // details and a photo attach to its id.
        Marker coin = saveFind(activity, "Roman coin", "Coin", new Date(1500000000000L));
        coin.setLatitude(-36.5);
        coin.setLongitude(144.5);
        // The notes end in a surrogate pair, so the round trip checks that characters beyond the
        // Basic Multilingual Plane survive.
        coin.setNotes("Near the oak \uD83C\uDF33");
        activity.getMarkerStore().saveMarker(coin);
        saveDetails(activity, coin, 15, 7.5f, "VLF", "Large");
        savePhoto(activity, coin);
        return Arrays.asList(coin, saveFind(activity, "Camp site", "Camp", new Date(1600000000000L)));
    }

    /**
     * Returns the entry names in archive order and appends each .kml entry's text, decoded as
     * UTF-8, to kml; every entry is read fully before moving on.
     */
    private static List<String> entries(File kmz, StringBuilder kml) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(kmz.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = zip.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                if (entry.getName().endsWith(".kml")) kml.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return names;
    }

    private static void exportChecked(MainActivity activity) throws Exception {
        activity.findViewById(R.id.button_finds).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listView_marker);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.row_marker_check_box)).setChecked(true);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.row_marker_check_box)).setChecked(true);
        // actionMode is private in MarkerListFragment, so the export menu item is fired by
        // reflection on the fragment on top.
        Field field = MarkerListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(top(activity))).getMenu().performIdentifierAction(R.id.action_export, 0);
    }

    @Test
    public void exportSharesAKmzOfTheCheckedFindsWithTheirPhotos() throws Exception {
        // The subscription is held before launch so the app records it while starting.
        holdMonthlySubscription();
        MainActivity activity = launch();
        List<Marker> finds = twoFinds(activity);
        exportChecked(activity);

        // The started intent wraps the actual send intent in EXTRA_INTENT, as a chooser does.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.google-earth.kmz", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Exactly one RH_ file ending in .kmz in the temp folder shows the export wrote a single
        // archive there.
        File[] kmz = StoragePaths.peekInstance().getTempDir().listFiles((dir, name) -> name.startsWith("RH_") && name.endsWith(".kmz"));
        assertEquals(1, kmz.length);

        StringBuilder kml = new StringBuilder();
        Picture picture = activity.getPictureStore().getByMarkerId(finds.get(0).getId()).get(0);
        // Only the coin has a photo, so the archive holds doc.kml and one image, named after the
        // picture under images/.
        assertEquals(Arrays.asList("doc.kml", "images/" + picture.getName()), entries(kmz[0], kml));
        assertTrue(kml.toString().contains("<name><![CDATA[Roman coin]]></name>"));
        assertTrue(kml.toString().contains("<name><![CDATA[Camp site]]></name>"));
        // KML coordinates put longitude before latitude, so the coin's -36.5, 144.5 appears as
        // 144.5,-36.5.
        assertTrue(kml.toString().contains("<coordinates>144.5,-36.5</coordinates>"));
        assertTrue(kml.toString().contains("<Style id=\"Coin\">"));
        // Depth was saved as the float 15, which the exporter writes as 15.0.
        assertTrue(kml.toString().contains("<Data name=\"depth\"><value>15.0</value></Data>"));
    }

    @Test
    public void exportAndImportAreRefusedToUnpaidAccounts() throws Exception {
        // No subscription is held, so the account is unpaid.
        MainActivity activity = launch();
        twoFinds(activity);
        exportChecked(activity);
        // An empty temp folder shows that no export file was written.
        assertEquals(0, StoragePaths.peekInstance().getTempDir().list().length);

        File kml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.kml");
        Files.write(kml.toPath(), PLAIN.getBytes(StandardCharsets.UTF_8));
        // The first activity is closed by hand before relaunching with the file intent, so only
        // one instance runs.
        controller.pause().stop().destroy();
        activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(kml), "application/vnd.google-earth.kml+xml"));
        // Google Play services' prompt shows, not the import's.
        assertNotEquals(activity.getString(R.string.import_kmz_confirm),
                String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        assertNull(activity.getMarkerStore().findMarker("Spot", "2020-01-01 10:00:00"));
    }

    /**
     * Native graphics are needed because savePhoto encodes a real JPEG.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importedKmzBringsBackFindsDetailsAndPhotos() throws Exception {
        holdMonthlySubscription();
        MainActivity activity = launch();
        File kmz = new File(RuntimeEnvironment.getApplication().getCacheDir(), "finds.kmz");
        twoFinds(activity);
        List<Marker> stored = activity.getMarkerStore().getSavedMarkers(activity.getUserData().getId());
        // A null result would mean the export failed.
        assertNotNull(KmlFileIo.exportPlacemarks(PlacemarkView.wrapAll(activity, stored), kmz));

        // A fresh store: no finds, no photos.
        controller.pause().stop().destroy();
        controller = null;
        // Deleting the database named system and the storage folder, then clearing the singletons,
        // leaves the app as on a first install.
        RuntimeEnvironment.getApplication().deleteDatabase("system");
        app.util.FileUtils.deleteRecursively(new File(StoragePaths.peekInstance().resolvePath()));
        clearSingletons();
        // clearSingletons also emptied the held purchases, so the subscription is held again.
        holdMonthlySubscription();

        // Another app hands the file on as a content URI.
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "finds.kmz");
        // The file is moved under getFilesDir, where the provider's paths must cover it or
        // getUriForFile throws.
        assertTrue(kmz.renameTo(shared));
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "org.dorrivo.relichunter.provider", shared);
        activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.google-earth.kmz"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the import queued by the confirm button finish before the checks.
        idle();

        assertTrue(top(activity) instanceof HomeFragment);
        long account = activity.getUserData().getId();
        assertEquals(2, activity.getMarkerStore().countMarkers(account, true));
        // findMarker matches by title and by the date formatted as the app formats it.
        Marker coin = activity.getMarkerStore().findMarker("Roman coin", app.util.FormatUtils.formatDate(new Date(1500000000000L)));
        assertEquals("Coin", coin.getType());
        assertEquals("Near the oak \uD83C\uDF33", coin.getNotes());
        assertEquals(-36.5, coin.getLatitude(), 1e-9);
        RelicDetail detail = (RelicDetail) coin.getDetail();
        assertEquals(15f, detail.getDepth(), 0);
        assertEquals(7.5f, detail.getWeight(), 0);
        assertEquals("Large", detail.getCoil());
        List<Picture> photos = activity.getPictureStore().getByMarkerId(coin.getId());
        assertEquals(1, photos.size());
        assertTrue(photos.get(0).exists());
        // Imported photos end up in the account's pictures folder, not in the temp folder they
        // were unpacked to.
        assertEquals(StoragePaths.peekInstance().getPicturesDir(account), photos.get(0).getFile().getParentFile());
        Marker camp = activity.getMarkerStore().findMarker("Camp site", app.util.FormatUtils.formatDate(new Date(1600000000000L)));
        // The camp had no photo, so none was attached to it.
        assertEquals(0, activity.getPictureStore().getByMarkerId(camp.getId()).size());
    }

    /**
     * One placemark with no ExtendedData, only a name, a description and a three-part coordinate
     * whose last part is altitude.
     */
    static final String PLAIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
            + "<name>Doc</name><Placemark><name>Spot</name><description>A plain spot</description>"
            + "<Point><coordinates>144.25,-36.75,12</coordinates></Point></Placemark></Document></kml>";

    /**
     * Builds a KML placemark whose ExtendedData carries the fields the app exports, with notes
     * varying per call; a picture path adds pic0 name, path and created entries.
     */
    private static String withData(String notes, String picturePath) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark>"
                + "<name>Hoard</name><Point><coordinates>10.5,47.25</coordinates></Point><ExtendedData>"
                + "<Data name=\"title\"><value>Hoard</value></Data><Data name=\"type\"><value>Gold</value></Data>"
                + "<Data name=\"notes\"><value>" + notes + "</value></Data>"
                + "<Data name=\"created\"><value>2020-01-01 10:00:00</value></Data>"
                + "<Data name=\"weight\"><value>31.1</value></Data>"
                + (picturePath == null ? "" : "<Data name=\"pic0_name\"><value>a.jpg</value></Data>"
                + "<Data name=\"pic0_path\"><value>" + picturePath + "</value></Data>"
                + "<Data name=\"pic0_created\"><value>2020-01-01 10:00:00</value></Data>")
                + "</ExtendedData></Placemark></Document></kml>";
    }

    /**
     * Writes the text as UTF-8 to the cache folder and returns a file URI, overwriting any earlier
     * file of that name.
     */
    private static Uri write(String name, String content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    @Test
    public void importUpdatesOrSkipsAnExistingFindAsChosen() throws Exception {
        MainActivity activity = launch();
        long account = activity.getUserData().getId();
        // With the third argument false, an existing find with the same title and date is left as
        // it is.
        assertTrue(KmlFileIo.importPlacemarks(write("a.kml", withData("first", null)), activity, false));
        // Skipped: same title and date, not updating. The plain placemark after it is read on its own.
        String spot = PLAIN.substring(PLAIN.indexOf("<Placemark>"), PLAIN.indexOf("</Document>"));
        assertTrue(KmlFileIo.importPlacemarks(write("b.kml", withData("second", null).replace("</Document>", spot + "</Document>")), activity, false));
        Marker hoard = activity.getMarkerStore().findMarker("Hoard", "2020-01-01 10:00:00");
        assertEquals("first", hoard.getNotes());
        // PLAIN has no type, so its find is listed under Place.
        assertEquals("A plain spot", activity.getMarkerStore().getSavedMarkersFiltered(account, "Place").get(0).getNotes());
        // The weight from ExtendedData becomes the detail's float, 31.1f.
        assertEquals(31.1f, ((RelicDetail) hoard.getDetail()).getWeight(), 0);
        // Updated in place.
        assertTrue(KmlFileIo.importPlacemarks(write("c.kml", withData("third", null)), activity, true));
        // Still two finds: the update replaced Hoard instead of adding a copy.
        assertEquals(2, activity.getMarkerStore().countMarkers(account, true));
        assertEquals("third", activity.getMarkerStore().findMarker("Hoard", "2020-01-01 10:00:00").getNotes());
    }

    @Test
    public void aPlacemarkWithoutTypeBecomesAPlace() throws Exception {
        MainActivity activity = launch();
        // Another find's type is not taken over.
        saveFind(activity, "Earlier", "Coin", new Date());
        assertTrue(KmlFileIo.importPlacemarks(write("plain.kml", PLAIN), activity, true));
        Marker spot = activity.getMarkerStore().getSavedMarkersFiltered(activity.getUserData().getId(), "Place").get(0);
        assertEquals("Spot", spot.getTitle());
        assertEquals("A plain spot", spot.getNotes());
        assertEquals(-36.75, spot.getLatitude(), 1e-9);
        assertEquals(144.25, spot.getLongitude(), 1e-9);
        // The third coordinate, 12, becomes the altitude.
        assertEquals(12, spot.getAltitude(), 1e-9);
    }

    @Test
    public void aPicturePathOutsideTheImportFolderIsRefused() throws Exception {
        MainActivity activity = launch();
        // This is the folder KmlLoader unpacks KMZ photos into: the account id under the temp
        // folder.
        File folder = new File(StoragePaths.peekInstance().getTempDir(), "" + activity.getUserData().getId());
        folder.mkdirs();
        Files.write(new File(folder, "a.jpg").toPath(), new byte[]{1, 2, 3});
        // images/.. names no file inside the folder, so no picture row is stored for the hoard.
        assertTrue(KmlFileIo.importPlacemarks(write("up.kml", withData("n", "images/..")), activity, false));
        Marker hoard = activity.getMarkerStore().findMarker("Hoard", "2020-01-01 10:00:00");
        assertEquals(0, activity.getPictureStore().getByMarkerId(hoard.getId()).size());

        // Inside the folder, the picture is kept.
        assertTrue(KmlFileIo.importPlacemarks(write("in.kml", withData("n", "images/a.jpg").replace("Hoard", "Cache")), activity, false));
        Marker cache = activity.getMarkerStore().findMarker("Cache", "2020-01-01 10:00:00");
        // a.jpg, written to the folder above, is found and attached.
        assertEquals(1, activity.getPictureStore().getByMarkerId(cache.getId()).size());
    }
}
