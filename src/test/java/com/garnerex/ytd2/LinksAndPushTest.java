/*
 * Robolectric tests for video links that reach MainActivity as a share or a view intent, and for
 * push messages handled by MyFirebaseMessagingService. The link tests collect the
 * SongInfoCardActivity intents that MainActivity starts and read the song's link; one of them then
 * runs that screen to check its format buttons. The push tests deliver a message and check the
 * notification's channel, title and text. They then follow what its content intent does with and
 * without a "downloadURL".
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garnerex.ytd2.Data.Song;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A shared or opened video link, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksAndPushTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /** The one song screen among the screens MainActivity started (it also asks for permission). */
    private static Intent songScreen(ShadowActivity main) {
        Intent song = null;
        // Consumes every queued start, so the next call sees only new ones; intents without a
        // component are skipped.
        for (Intent i; (i = main.getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(SongInfoCardActivity.class.getName())) {
                // A second song screen in the same batch fails the test.
                assertNull(song);
                song = i;
            }
        }
        return song;
    }

    private static String linkOf(Intent songScreen) {
        // The song travels as a serializable extra, so the link is read from the copy in the
        // intent.
        return ((Song) songScreen.getSerializableExtra("song")).getYoutubeLink();
    }

    @Test
    public void sharedLinkOpensSongScreenWithItsFormats() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/Hq2LoveRain");
        // A plain-text share whose text is a short video link starts the song screen with that
        // exact text as its link.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Intent started = songScreen(shadowOf(main));
        assertEquals("https://youtu.be/Hq2LoveRain", linkOf(started));

        SongInfoCardActivity screen = Robolectric.buildActivity(SongInfoCardActivity.class, started).setup().get();
        LinearLayout formats = screen.findViewById(R.id.main_layout);
        // Four children: the three format buttons checked below plus one more view.
        TestHost.waitFor(() -> formats.getChildCount() == 4);
        assertEquals("Audio Video 720p Video 360p", ((Button) formats.getChildAt(0)).getText() + " "
                + ((Button) formats.getChildAt(1)).getText() + " " + ((Button) formats.getChildAt(2)).getText());
        // With a link already set, the screen does not open the stream picker.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void openedLinksAreCheckedForVideoLinks() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity main = shadowOf(controller.get());
        // Clears the intents from the plain start, so later reads belong only to each new intent.
        songScreen(main);

        String watch = "https://m.youtube.com/watch?v=Rt5NightRun";
        // newIntent delivers to the running activity, the way opening a second link would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(watch)));
        assertEquals(watch, linkOf(songScreen(main)));
        String playlist = "https://www.youtube.com/playlist?list=PL5";
        // Playlist links are accepted as well as watch links.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, playlist));
        assertEquals(playlist, linkOf(songScreen(main)));

        // A site link that is neither a video nor a playlist is refused with a toast and starts no
        // song screen.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/feed"));
        assertEquals("Not a youtube link", ShadowToast.getTextOfLatestToast());
        assertNull(songScreen(main));
    }

    /**
     * Delivers a message with a fixed title and body plus the given extras, checks the fields
     * every push shares, and returns notification 0.
     */
    private static Notification push(Bundle data) {
        data.putString("title", "Update ready");
        data.putString("body", "Tap to get it");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // RemoteMessage wraps the data bundle, and the service gets it directly without any
        // messaging transport.
        service.onMessageReceived(new RemoteMessage(data));
        Context app = RuntimeEnvironment.getApplication();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("push_id", n.getChannelId());
        assertEquals("Update ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to get it", n.extras.getString(Notification.EXTRA_TEXT));
        return n;
    }

    @Test
    public void pushWithDownloadUrlLeadsToItsDownload() {
        Bundle data = new Bundle();
        data.putString("downloadURL", "http://musicapp.example/YTD2.php");
        // getSavedIntent gives the intent inside the PendingIntent, so the tap can be replayed by
        // starting MainActivity with it.
        Intent tap = shadowOf(push(data).contentIntent).getSavedIntent();

        // Started with that intent, MainActivity queues exactly one DownloadManager request, for
        // the pushed URL, and shows a toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse("http://musicapp.example/YTD2.php"), shadowOf(downloads.getRequest(0)).getUri());
        assertEquals("APK downloading...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushWithoutUrlOpensTheApp() {
        // Without a URL, the tap opens MainActivity without the forceDownload extra.
        Intent tap = shadowOf(push(new Bundle()).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("forceDownload"));
    }
}
