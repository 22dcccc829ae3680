/*
 * Tests how the find editor turns a camera or gallery result into a stored picture. Each test
 * registers an app that resolves the matching intent, so the editor offers that source. It then
 * opens the editor for a new find and calls onActivityResult directly instead of running the other
 * app. The camera test passes request code 1 and the gallery test passes 2. Assertions check the
 * picture store for the editor's marker id, the files on disk and which image button is visible.
 */
package org.dorrivo.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.dorrivo.hunter.data.Picture;
import org.dorrivo.hunter.storage.StoragePaths;
import org.dorrivo.relichunter.R;

/**
 * Native graphics mode makes bitmaps compress and decode real pixels, which the rotation check
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTestSupport {

    @Test
    public void cameraPhotoIsRotatedStoredShownAndDeleted() throws Exception {
        // A device with a camera app.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With the camera feature present and an activity resolving the capture intent, the editor
        // can offer the camera.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Capture";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        MainActivity activity = launch();
        // Adding a find opens the editor with the new find's id in its arguments.
        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        MarkerEditFragment editor = (MarkerEditFragment) top(activity);
        long markerId = editor.getArguments().getLong("markerId");

        // The camera app writes a landscape photo whose EXIF says it was taken turned by 90 degrees.
        File photo = new File(StoragePaths.peekInstance().getTempDir(), "temp.jpg");
        // A 40 by 20 landscape bitmap, so a 90 degree turn can be seen as a swap of width and
        // height.
        Bitmap landscape = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            landscape.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        // No result intent is passed. The editor finds the photo at its fixed temporary path.
        editor.onActivityResult(1, Activity.RESULT_OK, null);

        List<Picture> pictures = activity.getPictureStore().getByMarkerId(markerId);
        assertEquals(1, pictures.size());
        File stored = pictures.get(0).getFile();
        // The stored copy goes under the current user's pictures directory.
        assertEquals(StoragePaths.peekInstance().getPicturesDir(activity.getUserData().getId()), stored.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(stored.getAbsolutePath());
        // After the EXIF rotation, 40 by 20 becomes 20 by 40.
        assertTrue("portrait after rotation", saved.getHeight() > saved.getWidth());
        // The temporary file is removed once stored.
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_edit_image_delete).getVisibility());

        // Deleting asks for confirmation. On OK, the store row and the file both go, and the add
        // button returns.
        activity.findViewById(R.id.button_edit_image_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, activity.getPictureStore().getByMarkerId(markerId).size());
        assertFalse(stored.exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_edit_image_add).getVisibility());
    }

    @Test
    public void aGalleryPickWithoutAFileStoresNothing() {
        // A device with a gallery app.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery.app";
        gallery.activityInfo.name = "Pick";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        MainActivity activity = launch();
        activity.findViewById(R.id.action_marker_add).performClick();
        idle();
        MarkerEditFragment editor = (MarkerEditFragment) top(activity);
        // The picked image has no row in the media store, so its query comes back empty.
        android.net.Uri picked = android.net.Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

        editor.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));

        // With no file behind the pick, nothing is stored and the editor still shows the add
        // button.
        assertEquals(0, activity.getPictureStore().getByMarkerId(editor.getArguments().getLong("markerId")).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_edit_image_add).getVisibility());
    }
}
