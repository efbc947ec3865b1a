// The start: the host's part of starting the app as a phone's launcher would. It brings up the stand-in
// server, routes the app's hosts to it, creates MainApplication and MainActivity under Robolectric, prints
// what the screen shows and saves a picture of it. Run by the README's start command, not by the tests.
package com.garnerex.ytd2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnerex.ytd2.MainActivity;
import com.garnerex.ytd2.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start().routeJvm();
        // Robolectric does not start manifest content providers by itself, as a phone would, so
        // Picasso's provider is set up by hand before the activity needs it.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.garnerex.ytd2.com.squareup.picasso");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        long end = System.currentTimeMillis() + 30000;
        while (grid.getChildCount() == 0 && System.currentTimeMillis() < end) {
            // Robolectric's main looper stays paused, so it is idled by hand; without it the
            // loading callbacks never run and the grid stays empty.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Thread.sleep(500); // the art arrives after the rows
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println("Country: " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.artist)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        try {
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File png = new File("target", "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            System.out.println("Robolectric can't draw the screen on this machine: " + e);
        }
        server.stop();
    }
}
