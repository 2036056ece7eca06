/*
 * Walks the launched screen's views by id and prints their texts and visibility, then draws the
 * decor view into an ARGB_8888 bitmap and saves it as PNG; native graphics mode is what makes that
 * drawing produce real pixels.
 */
package com.brameto.laguyovieandnunooffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start example: launches the screen through the Host, prints what it shows and writes a
 * screenshot to target/screen.png. Not part of the test run (README's start command runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = Host.launch();
        Audio598419 activity = host.activity();
        System.out.println("Title: " + activity.getTitle());
        // Rows are read as the children of the recycler's first child, each cast to TextView; a
        // row of another view type would throw ClassCastException.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        int[] buttons = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        for (int id : buttons) {
            ImageButton button = activity.findViewById(id);
            System.out.println("Button " + button.getContentDescription()
                    + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        host.finish();
    }
}
