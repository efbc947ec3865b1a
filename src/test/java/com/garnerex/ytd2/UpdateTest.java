package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import com.garnerex.ytd2.stubs.StubServer;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

/**
 * The update check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        server.setLatestVersion(null);
    }

    private static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void checkForUpdate(MainActivity main, String says) {
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.updateMenu, 0);
        TestHost.waitFor(() -> says.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionDownloadsApkAndOnlyASignedOneIsOffered() throws Exception {
        server.setLatestVersion("8.0");
        MainActivity main = startApp();
        checkForUpdate(main, "APK downloading...");
        ShadowDownloadManager.ShadowRequest apk =
                shadowOf(shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals(Uri.parse("http://musicapp.example/YTD2.php"), apk.getUri());

        // The download manager's part: fetch the file, mark it done and say so.
        File file = new File(apk.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(apk.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        apk.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, apk.getId()));
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please install APK manually", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionOrBadAnswerDownloadsNothing() {
        MainActivity main = startApp();
        server.setLatestVersion("7.5");
        checkForUpdate(main, "You have the latest version");
        server.setLatestVersion("7.5 beta");
        checkForUpdate(main, "Try again later..");
        assertEquals(0, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void startMoreThanThreeDaysAfterLastCheckChecksAndClearsCharts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        SharedPreferences update = app.getSharedPreferences("ytd2-Update", Context.MODE_PRIVATE);
        File chart = new File(app.getFilesDir(), "india.txt");
        Files.write(chart.toPath(), "[]".getBytes());

        update.edit().putInt("date", today > 15 ? today - 3 : today + 3).commit();
        startApp();
        assertTrue(chart.exists());

        update.edit().putInt("date", today > 15 ? today - 4 : today + 4).commit();
        startApp();
        assertFalse(chart.exists());
        assertEquals(today, update.getInt("date", 0));
        TestHost.waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
    }
}
