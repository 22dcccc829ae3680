/*
 * Static helpers that decode, scale, tint, border, rotate and save bitmaps, plus a colour blend.
 * Most transforms draw into a new ARGB_8888 bitmap and recycle their source, so callers must use
 * only the returned bitmap; scaleByFactor, scaleToHeight and scaleToWidth all end in scaleToExact.
 * decodeSampledBitmap reads the bounds, decodes with a power-of-two sample size, and then scales
 * the longer side to exactly 800 pixels.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {
    private final static String TAG = BitmapUtils.class.getSimpleName();

    /**
     * The output keeps the source size, so the enlarged silhouette is cut off at the edges and the
     * border shows only where the source has a transparent margin.
     */
    public static Bitmap addBorder(Context context, Bitmap src, float borderWidthDp, int borderColor) {
        int bitmapWidth = src.getWidth();
        int bitmapHeight = src.getHeight();

        // Caps the border at half the width, using integer division and before the dp conversion;
        // e.g. a bitmap 31 pixels wide caps it at 15.
        float maxWidth = bitmapWidth / 2;
        if (borderWidthDp > maxWidth)
            borderWidthDp = maxWidth;

        Bitmap borderedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        // The border is converted from dp to pixels by the screen density and added on both sides,
        // e.g. 100 px, 2 dp and density 2 give 108 px and a scale of 1.08.
        float newWidth = (float) bitmapWidth + ((borderWidthDp * 2) * context.getResources().getDisplayMetrics().density);
        float newHeight = (float) bitmapHeight + ((borderWidthDp * 2) * context.getResources().getDisplayMetrics().density);
        float scaleX = newWidth / (float) bitmapWidth;
        float scaleY = newHeight / (float) bitmapHeight;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, (float) bitmapWidth / 2, (float) bitmapHeight / 2);

        Canvas canvas = new Canvas(borderedBitmap);

        Paint paint = new Paint();

        // SRC_IN keeps the source's alpha but paints every visible pixel in borderColor, giving a
        // solid silhouette.
        paint.setColorFilter(new PorterDuffColorFilter(borderColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, scaleMatrix, paint);

        Matrix matrix = new Matrix();
        // Drawn after the silhouette, so the unscaled image sits on top of it.
        canvas.drawBitmap(src, matrix, null);
        src.recycle();
        return borderedBitmap;
    }

    public static Bitmap applyColorFilter(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Each RGB channel is multiplied by the matching channel of color over 255, so white
        // leaves the image unchanged.
        paint.setColorFilter(new LightingColorFilter(color, 1));
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        sourceBitmap.recycle();
        return resultBitmap;
    }

    public static Bitmap scaleToExact(Bitmap sourceBitmap, int newWidth, int newHeight) {
        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleWidth = ((float) newWidth / sourceBitmap.getWidth());
        float scaleHeight = ((float) newHeight / sourceBitmap.getHeight());

        float pivotX = (float) newWidth / 2;
        float pivotY = (float) newHeight / 2;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the result's centre while the source is drawn centred there makes it fill
        // the new size: 200x100 into 100x50 draws at (-50,-25), and a scale of 0.5 about (50,25)
        // maps it onto 0..100 by 0..50.
        scaleMatrix.setScale(scaleWidth, scaleHeight, pivotX, pivotY);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(sourceBitmap, pivotX - (sourceBitmap.getWidth() / 2), pivotY - (sourceBitmap.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));
        sourceBitmap.recycle();

        return resultBitmap;
    }

    public static Bitmap scaleByFactor(Bitmap sourceBitmap, float factor) {
        int width = sourceBitmap.getWidth();
        int height = sourceBitmap.getHeight();
        // Each side is rounded, e.g. 801x600 by 0.5 gives 401x300.
        return scaleToExact(sourceBitmap, Math.round(width * factor), Math.round(height * factor));
    }

    public static Bitmap scaleToHeight(Bitmap sourceBitmap, int newHeight) {
        // The width gets the same factor, so the aspect ratio is kept up to rounding.
        float factor = (float) newHeight / sourceBitmap.getHeight();
        return scaleByFactor(sourceBitmap, factor);
    }

    public static Bitmap scaleToWidth(Bitmap sourceBitmap, int newWidth) {
        float factor = (float) newWidth / sourceBitmap.getWidth();
        return scaleByFactor(sourceBitmap, factor);
    }

    public static float lerp(float a, float b, float f) {
        // f of 0 gives a, f of 1 gives b; values outside 0..1 extrapolate.
        return a + f * (b - a);
    }

    /**
     * Hue, saturation and value are interpolated separately as plain numbers, so hues 10 and 350
     * at 0.5 meet at 180 instead of wrapping past 0; HSVToColor returns an opaque colour, so alpha
     * is not kept.
     */
    public static int blendColors(int color1, int color2, float amount) {
        float[] hsvColor1 = new float[3];
        float[] hsvColor2 = new float[3];
        Color.colorToHSV(color1, hsvColor1);
        Color.colorToHSV(color2, hsvColor2);

        for (int i = 0; i < 3; i++)
            hsvColor2[i] = lerp(hsvColor1[i], hsvColor2[i], amount);
        return Color.HSVToColor(hsvColor2);
    }

    public static Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        int maxImageSize = 800;

        // Read the size first, so the sample size can be worked out from it
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;

        // Calc sample size
        int scale = 1;
        if (options.outHeight > maxImageSize || options.outWidth > maxImageSize) {
            // Smallest power of two that brings the longer side to 800 or below: for 3000 px,
            // log(800/3000)/log(0.5) is 1.907, ceil gives 2, scale 4, decoding to 750.
            scale = (int) Math.pow(2.0, (int) Math.ceil(Math.log(maxImageSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        options.inSampleSize = scale;

        // Load image and resize
        Bitmap src = BitmapFactory.decodeFile(path, options);
        // null when the file is missing or cannot be decoded as an image.
        if (src == null)
            return null;
        // The longer side is then set to exactly 800, which also enlarges smaller images, e.g.
        // 750x500 becomes 800x533; a square image takes the height branch.
        if (src.getWidth() > src.getHeight()) {
            src = BitmapUtils.scaleToWidth(src, maxImageSize);
        } else {
            src = BitmapUtils.scaleToHeight(src, maxImageSize);
        }

        return src;
    }

    /**
     * Handles only the three rotation orientations; any other tag value, or a missing tag, leaves
     * the matrix as identity. Any exception is logged and the current bitmap returned.
     */
    public static Bitmap rotateByExif(Bitmap src, String imageFile) {
        try {
            // Rotate image if EXIF tag available
            ExifInterface exif = new ExifInterface(imageFile);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            Bitmap original = src;
            src = rotatedBitmap;
            // createBitmap may return the source itself when nothing has to be rotated
            if (original != rotatedBitmap) {
                original.recycle();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not rotate the image: " + e.getMessage());
        }
        return src;
    }

    /**
     * Writes JPEG at quality 80 over any existing file; any exception, such as a missing parent
     * folder, is printed and gives false.
     */
    public static boolean saveAsJpeg(Bitmap bitmap, String filename) {
        try {
            File file = new File(filename);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            }
            Log.i(TAG, "File Size (kb): " + file.length() / 1024);
            Log.i(TAG, "Bitmap Size (kb): " + bitmap.getByteCount() / 1024);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
