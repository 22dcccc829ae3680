/*
 * Prints the fragment container's text, while the picture covers the whole decor view including
 * the toolbar; nothing is asserted, the output is for a person to read.
 */
package org.dorrivo.hunter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, under Robolectric: launches MainActivity, prints what the home
 * screen shows and saves a picture of it as target/home.png. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestSupport {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        // The title line notes when the toolbar is hidden, so an empty or missing title is not
        // mistaken for a fault.
        System.out.println("Title: " + activity.getSupportActionBar().getTitle()
                + (activity.getSupportActionBar().isShowing() ? "" : " (toolbar hidden)"));
        print(activity.findViewById(org.dorrivo.relichunter.R.id.fragment_container));

        // The decor view is given an exact 1080×1920 size and laid out before drawing, so the
        // bitmap of the same size is filled edge to edge.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
    }

    /**
     * Walks the views depth-first, printing visible text in layout order and putting button labels
     * in brackets. Only the view's own visibility is checked, so text inside a hidden parent is
     * still printed.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
