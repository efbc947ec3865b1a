/*
 * Robolectric tests for DownloadsActivity and for MainActivity's "goTo" and "play" extras. Each
 * test writes small files into the external Download folder and records each one as a DOWNLOADS
 * row through the shared DatabaseManager. It then opens the screen and checks the list order,
 * which viewer intent a tap starts, and what happens to a row whose file is gone.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garnerex.ytd2.DB.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The downloads screen, and MainActivity's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Created before each test so saved can write into it.
        folder = new File(Environment.getExternalStorageDirectory(), "Download");
        folder.mkdirs();
    }

    /**
     * Writes a three-byte file and inserts a DOWNLOADS row that points at it; the open and close
     * pair leaves the shared open count where it was. Returning the file lets a caller delete it
     * and leave a row without its file.
     */
    private File saved(String name, String title, String artist) throws Exception {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues row = new ContentValues();
        row.put("TITLE", title);
        row.put("IMAGE", "http://is1-ssl.mzstatic.example/image/thumb/" + title + "/400x400bb.jpg");
        row.put("ARTIST", artist);
        row.put("LOCATION", file.getPath());
        db.insert("DOWNLOADS", null, row);
        DatabaseManager.getInstance().closeDatabase();
        return file;
    }

    private String title(RecyclerView list, int row) {
        // Reads the title of the row-th child that is laid out, so only rows already on screen can
        // be read.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void rowsNewestFirstPlayAndMissingFileIsRemoved() throws Exception {
        saved("Song A Artist A.m4a", "Song A", "Artist A");
        saved("Clip-360p.mp4", "Clip", "Video");
        // The row stays while its file is deleted, so this download's file is missing.
        saved("Gone.mp3", "Gone", "Artist B").delete();
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The list fills after setup returns, so the test waits until all three rows are laid out.
        TestHost.waitFor(() -> list.getChildCount() == 3);
        // The last row inserted comes first: Gone, then Clip, then Song A.
        assertEquals("Gone", title(list, 0));
        assertEquals("Clip", title(list, 1));

        // The mp4 row opens a video viewer through a content URI, not a file path.
        list.getChildAt(1).performClick();
        Intent video = TestHost.startedViewer();
        assertEquals("video/*", video.getType());
        assertEquals("content", video.getData().getScheme());
        list.getChildAt(2).performClick();
        assertEquals("audio/*", TestHost.startedViewer().getType());

        // Tapping the row whose file is missing drops it, which leaves Clip first, and shows the
        // alert checked below.
        list.getChildAt(0).performClick();
        TestHost.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Clip", title(list, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Can't find file", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void mainActivityOpensDownloadsAndPlaysAudio() throws Exception {
        // With the "goTo" extra set to downloads, MainActivity starts DownloadsActivity.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("goTo", "downloads")).setup();
        assertEquals(DownloadsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        File song = saved("Song A Artist A.m4a", "Song A", "Artist A");
        // A "play" path opens as audio through a content URI under the app's provider authority.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("play", song.getPath())).setup();
        Intent audio = TestHost.startedViewer();
        assertEquals("audio/*", audio.getType());
        assertEquals("com.garnerex.ytd2.provider", audio.getData().getAuthority());
    }
}
