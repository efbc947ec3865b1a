/*
 * Robolectric tests that take a song through SongInfoCardActivity and DownloadService. The screen
 * picks a stream, lists formats and previews. The service saves the file, converts and tags audio,
 * posts a final notification and records a DOWNLOADS row. setUp grants storage permission, binds
 * the FileDownloader service once for all tests, and starts MainActivity. Helpers answer the
 * stream picker, wait for format buttons, run a download to its final notification and read the
 * newest row. Tests change the link, audio format and download folder to reach success, failed
 * conversion, failed stream, cancelling, and the loading dialog's lifecycle.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garnerex.ytd2.DB.DatabaseManager;
import com.garnerex.ytd2.Data.Song;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The song screen, and downloading a format.
 */
@RunWith(RobolectricTestRunner.class)
public class SongAndDownloadTest {

    /**
     * The link most tests give the song; it offers Audio, Video 720p and Video 360p.
     */
    private static final String LINK = "https://m.youtube.com/watch?v=Hq2LoveRain";
    /**
     * Static so it outlives a single test; it is null only until the first setUp builds it.
     */
    private static IBinder downloader;
    private Application app;
    /**
     * The song screen under test; the helpers read its buttons and answer its picker through it.
     */
    private SongInfoCardActivity screen;
    /**
     * A fresh folder for each test, used as the download location so files from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        // DownloadService waits for its download in a loop that logs; keep Robolectric from storing each line
        ShadowLog.setCaptureLogsEnabled(false);
        app = RuntimeEnvironment.getApplication();
        // Write permission is granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android binds FileDownloader's declared service; Robolectric leaves that to the host. The
        // library keeps its connection in statics, so one service serves all tests, as one process would.
        if (downloader == null)
            downloader = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                    .onBind(new Intent(app, FileDownloadService.SeparateProcessService.class));
        // Registered again in every test, because each test gets a new shadow application while
        // the binder is kept.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloader);
        // Its controller is dropped; this test class only needs it to have started.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * A song built from a chart-style entry with name, artist, album and 100-px art; the recorded
     * row later stores a 400x400 art address instead.
     */
    private static Song chartSong() throws Exception {
        return new Song(new JSONObject()
                .put("trackName", "Love in the Rain").put("artistName", "Midnight Harbor")
                .put("collectionName", "Harbor Lights")
                .put("artworkUrl100", "http://is1-ssl.mzstatic.example/image/thumb/harbor-lights/100x100bb.jpg"));
    }

    /**
     * Takes the picker intent the screen launched for a result and runs the dialog. For each page
     * it loads the page in the web view and presses select, then hands the dialog's result code
     * and intent back to the screen as Android would. It returns the picker intent so callers can
     * check its target and query.
     */
    private Intent pickInDialog(String... pages) {
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        ChangeYTStreamDialogActivity dialog = Robolectric.buildActivity(ChangeYTStreamDialogActivity.class, ask).setup().get();
        WebView web = dialog.findViewById(R.id.webView);
        for (String page : pages) {
            web.loadUrl(page);
            dialog.findViewById(R.id.selectSongButton).performClick();
        }
        // Only finishing after the last select is checked; the dialog's result is then copied
        // across.
        assertTrue(dialog.isFinishing());
        ShadowActivity shadow = shadowOf(dialog);
        shadowOf(screen).receiveResult(ask, shadow.getResultCode(), shadow.getResultIntent());
        return ask;
    }

    /**
     * Waits until the layout holds count buttons plus one more child, then returns the first count
     * labels in order; the null check covers the time before the fragment's layout exists.
     */
    private List<String> formatButtons(int count) {
        TestHost.waitFor(() -> screen.findViewById(R.id.main_layout) != null
                && ((LinearLayout) screen.findViewById(R.id.main_layout)).getChildCount() == count + 1);
        LinearLayout formats = screen.findViewById(R.id.main_layout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++)
            labels.add(((Button) formats.getChildAt(i)).getText().toString());
        return labels;
    }

    private Button formatButton(String label) {
        // A one-element array lets the lambda keep the button it found.
        Button[] button = new Button[1];
        TestHost.waitFor(() -> {
            LinearLayout formats = screen.findViewById(R.id.main_layout);
            // Children that are not buttons are skipped, and if labels repeat the last match wins.
            for (int i = 0; formats != null && i < formats.getChildCount(); i++)
                if (formats.getChildAt(i) instanceof Button && label.equals(((Button) formats.getChildAt(i)).getText().toString()))
                    button[0] = (Button) formats.getChildAt(i);
            return button[0] != null;
        });
        return button[0];
    }

    /**
     * Sets the download folder first, then opens the screen with a song that already has the given
     * link, so the formats load without the picker.
     */
    private void openSongWithLink(String link) throws Exception {
        // audio names go through a path whose "_" stand for spaces; Robolectric's own folders hold "_"
        MainApplication.downloadLocation = folder.getRoot().getPath();
        Song song = chartSong();
        song.setYoutubeLink(link);
        screen = Robolectric.buildActivity(SongInfoCardActivity.class,
                new Intent(app, SongInfoCardActivity.class).putExtra("song", song)).setup().get();
    }

    /** Clicks a format button and runs the service it starts, as Android would, until it is done. */
    private Notification download(String label) {
        formatButton(label).performClick();
        // Robolectric only records the started service; the service is run below with this same
        // intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // The cached art file, named after the track with a leading dot, is waited for so it
        // exists when the service runs.
        File art = new File(app.getExternalCacheDir(), ".Love in the Rain.jpg");
        TestHost.waitFor(art::exists);
        // create and then startCommand drive the service as Android would, with start id 1.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] done = new Notification[1];
        // Progress and cleanup notifications are skipped; any other title is taken as the final
        // one, success or failure alike.
        TestHost.waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                String title = n.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                if (!title.startsWith("Download") && !title.equals("Cleaning up"))
                    done[0] = n;
            }
            return done[0] != null;
        });
        return done[0];
    }

    /**
     * Returns the newest row by _id as title, image, artist and location, or null when the table
     * is empty.
     */
    private static String[] lastRow() {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT * FROM DOWNLOADS ORDER BY _id DESC", null);
        try {
            if (!c.moveToFirst())
                return null;
            return new String[]{c.getString(c.getColumnIndex("TITLE")), c.getString(c.getColumnIndex("IMAGE")),
                    c.getString(c.getColumnIndex("ARTIST")), c.getString(c.getColumnIndex("LOCATION"))};
        } finally {
            // The finally block closes the cursor and balances the shared open count, even on the
            // early null return.
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void songScreenPicksStreamListsFormatsAndPreviews() throws Exception {
        // The song has no link, so the screen opens the picker at once.
        screen = Robolectric.buildActivity(SongInfoCardActivity.class,
                new Intent(app, SongInfoCardActivity.class).putExtra("song", chartSong())).setup().get();
        // a results page is not accepted; the watch page is
        Intent ask = pickInDialog("https://m.youtube.com/results?q=x", LINK);
        assertEquals(ChangeYTStreamDialogActivity.class.getName(), ask.getComponent().getClassName());
        // The query is the track name, a space, then the artist.
        assertEquals("Love in the Rain Midnight Harbor", ask.getStringExtra("query"));
        List<String> formats = formatButtons(3);
        assertEquals(List.of("Audio", "Video 720p", "Video 360p"), formats);

        // Preview goes through a dialog; its neutral button starts the audio viewer for the stream
        // address checked below.
        screen.findViewById(R.id.prevButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = TestHost.startedViewer();
        assertEquals("audio/*", play.getType());
        assertTrue(play.getDataString().endsWith("/stream/Hq2LoveRain/140"));

        // Changing the stream runs the picker again; the new link offers fewer formats, and only
        // those show.
        screen.findViewById(R.id.changeStreamButton).performClick();
        pickInDialog("https://www.youtube.com/watch?v=Rt5NightRun");
        assertEquals(List.of("Audio", "Video 360p"), formatButtons(2));
    }

    /**
     * Looks for any ProgressDialog that is still showing among every dialog shown so far.
     */
    private static boolean linksDialogShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing())
                return true;
        return false;
    }

    @Test
    public void linksDialogClosesOnPauseAndForASongWithoutName() throws Exception {
        // links are fetched only when the test says, so the screen can be paused while they load
        PausedExecutorService links = new PausedExecutorService();
        // AsyncTasks now wait on this executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(links);
        Song song = chartSong();
        song.setYoutubeLink(LINK);
        ActivityController<SongInfoCardActivity> card = Robolectric.buildActivity(SongInfoCardActivity.class,
                new Intent(app, SongInfoCardActivity.class).putExtra("song", song)).setup();
        screen = card.get();
        assertTrue(linksDialogShowing());
        // Pausing hides the dialog, and resuming shows it again while the links are still pending.
        card.pause();
        assertFalse(linksDialogShowing());
        card.resume();
        assertTrue(linksDialogShowing());
        // Running the queued fetch fills in the buttons and dismisses the dialog.
        links.runAll();
        assertEquals(List.of("Audio", "Video 720p", "Video 360p"), formatButtons(3));
        assertFalse(linksDialogShowing());

        // a search result without a track name
        Song nameless = new Song(new JSONObject().put("artistName", "Midnight Harbor"));
        nameless.setYoutubeLink(LINK);
        screen = Robolectric.buildActivity(SongInfoCardActivity.class,
                new Intent(app, SongInfoCardActivity.class).putExtra("song", nameless)).setup().get();
        // A song without a name still shows the dialog; once its fetch runs and the main looper
        // idles, the dialog is gone.
        assertTrue(linksDialogShowing());
        links.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(linksDialogShowing());
    }

    @Test
    public void sharedLinksSongDownloadsWithoutArt() throws Exception {
        // the song MainActivity makes of a shared link has no art to ask for
        screen = Robolectric.buildActivity(SongInfoCardActivity.class,
                new Intent(app, SongInfoCardActivity.class).putExtra("song", new Song(LINK))).setup().get();
        // The button starts DownloadService with the song and its link intact; nothing waits for
        // art here.
        formatButton("Video 360p").performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals(LINK, ((Song) start.getSerializableExtra("song")).getYoutubeLink());
    }

    @Test
    public void audioIsConvertedTaggedAndRecorded() throws Exception {
        openSongWithLink(LINK);
        // The static is set directly, as it would be after the next start with that setting.
        MainApplication.audioFormat = "m4a";
        Notification done = download("Audio");
        // The success title, with a first action that plays the file.
        assertEquals("Completed!", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Play", done.actions[0].title.toString());

        // Audio files are named track, space, artist, with the chosen extension, in the download
        // folder.
        File file = new File(MainApplication.downloadLocation, "Love in the Rain Midnight Harbor.m4a");
        assertTrue(file.exists());
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Midnight Harbor", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Love in the Rain", tag.getFirst(FieldKey.TITLE));
        // The album tag is the collection name with a suffix added.
        assertEquals("Harbor Lights - YTD2", tag.getFirst(FieldKey.ALBUM));
        assertNotNull(tag.getFirstArtwork());
        String[] row = lastRow();
        assertEquals("Love in the Rain", row[0]);
        // IMAGE holds a 400x400 art address although the song was built with 100x100 art.
        assertTrue(row[1].endsWith("400x400bb.jpg"));
        assertEquals("Midnight Harbor", row[2]);
        assertEquals(file.getPath(), row[3]);
    }

    @Test
    public void mp3SettingConvertsToMp3() throws Exception {
        openSongWithLink(LINK);
        MainApplication.audioFormat = "mp3";
        assertEquals("Completed!", download("Audio").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        File file = new File(MainApplication.downloadLocation, "Love in the Rain Midnight Harbor.mp3");
        // The header reports an MPEG layer 3 stream, so the file was really converted, not just
        // renamed.
        assertTrue(AudioFileIO.read(file).getAudioHeader().getFormat().contains("Layer 3"));
        assertEquals("Midnight Harbor", AudioFileIO.read(file).getTag().getFirst(FieldKey.ARTIST));
        assertEquals(file.getPath(), lastRow()[3]);
    }

    @Test
    public void videoIsSavedAndPlaysFromNotification() throws Exception {
        openSongWithLink(LINK);
        // a folder on the external storage, which the FileProvider serves
        MainApplication.downloadLocation = new File(Environment.getExternalStorageDirectory(), "Download").getPath();
        Notification done = download("Video 360p");
        // Video files add a resolution suffix and keep mp4.
        File file = new File(MainApplication.downloadLocation, "Love in the Rain Midnight Harbor-360p.mp4");
        assertTrue(file.exists());
        // Video rows record "Video" as the artist.
        assertEquals("Video", lastRow()[2]);
        assertEquals(file.getPath(), lastRow()[3]);

        // The notification's action carries the file path as the "play" extra, which MainActivity
        // opens through a content URI viewer.
        assertEquals(file.getPath(), shadowOf(done.actions[0].actionIntent).getSavedIntent().getStringExtra("play"));
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("play", file.getPath())).setup();
        Intent viewer = TestHost.startedViewer();
        assertEquals("video/*", viewer.getType());
        assertEquals("content", viewer.getData().getScheme());
    }

    @Test
    public void oneServiceWaitsForEachOfItsDownloads() throws Exception {
        openSongWithLink(LINK);
        MainApplication.audioFormat = "m4a";
        // One instance handles both intents in turn; each runs on a worker thread because
        // onHandleIntent blocks until its download ends.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        for (String label : new String[]{"Video 360p", "Audio"}) {
            formatButton(label).performClick();
            Intent start = shadowOf(app).getNextStartedService();
            TestHost.waitFor(new File(app.getExternalCacheDir(), ".Love in the Rain.jpg")::exists);
            // Android hands each queued intent to the same instance, one after the other
            Thread worker = new Thread(() -> service.onHandleIntent(start));
            worker.start();
            TestHost.waitFor(() -> !worker.isAlive());
            // Each intent's row is written before the next intent starts: the video row first,
            // then the audio row with its artist.
            assertEquals(label.equals("Audio") ? "Midnight Harbor" : "Video", lastRow()[2]);
        }
    }

    @Test
    public void failedConversionKeepsTheDownload() throws Exception {
        openSongWithLink(LINK);
        MainApplication.audioFormat = "m4a";
        // the converter's output goes to a folder that is not there
        MainApplication.downloadLocation = folder.newFolder("My_Music").getPath();
        // The title starts with "Failed!", the folder keeps exactly one file, and no row is
        // written.
        assertTrue(download("Audio").extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Failed!"));
        assertEquals(1, new File(MainApplication.downloadLocation).list().length);
        assertEquals(null, lastRow());
    }

    @Test
    public void cancelIntentPausesItsDownload() throws Exception {
        // a host that takes the connection and never answers keeps the download running
        try (ServerSocket stalled = new ServerSocket(0)) {
            boolean[] paused = {false};
            // Downloads straight through FileDownloader from a local socket that accepts and never
            // replies, so the task stays started.
            BaseDownloadTask task = FileDownloader.getImpl().create("http://localhost:" + stalled.getLocalPort() + "/stream")
                    .setPath(folder.getRoot() + "/stalled.m4a")
                    .setListener(new FileDownloadSampleListener() {
                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            paused[0] = true;
                        }
                    });
            task.start();
            TestHost.waitFor(() -> task.getStatus() == FileDownloadStatus.started);
            // The "cancelDownload" extra with the task id makes MainActivity pause that task,
            // which the listener's paused callback confirms.
            Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("cancelDownload", task.getId())).setup();
            TestHost.waitFor(() -> paused[0]);
        }
    }

    @Test
    public void failedStreamEndsWithoutRow() throws Exception {
        // A link whose stream fails: the final notification is not "Completed!", is not ongoing so
        // it can be dismissed, and no row is written.
        openSongWithLink("https://youtu.be/Bk0BrokenSt");
        Notification done = download("Audio");
        assertFalse("Completed!".contentEquals(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(null, lastRow());
    }
}
