/*
 * Sets up process-wide services when the app process starts, and keeps shared state in static
 * fields that the app's screens read. onCreate starts crash reporting, the file downloader and the
 * shared database manager. It then loads the download folder and audio format preferences and
 * creates the analytics client. The static helpers prepare an executable ffmpeg binary in the
 * app's private files folder and fetch song art into the external cache in the background.
 * activityResumed and activityPaused toggle a visibility flag that isActivityVisible reports.
 */
package com.garnerex.ytd2;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garnerex.ytd2.DB.DatabaseManager;
import com.garnerex.ytd2.DB.DbHelper;
import com.garnerex.ytd2.Data.Song;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.FirebaseApp;
import com.liulishuo.filedownloader.FileDownloader;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainApplication extends Application {

    public static Boolean firstLaunch = false;
    /**
     * Both are null until onCreate reads them from the default shared preferences.
     */
    public static String downloadLocation, audioFormat;
    public static MixpanelAPI mixpanel;
    // The link and song whose format buttons the format fragment shows.
    public static String currentFormatLink;
    public static Song currentFormatSong;
    /**
     * Only tracks visibility if screens call activityResumed and activityPaused from their own
     * lifecycle methods.
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * True when an executable ffmpeg is in the app's files folder; it is copied there from the
     * app's assets when missing.
     */
    public static boolean checkFFMPEG(Context context, ProgressDialog progress) {
        File ffmpeg = new File(context.getFilesDir(), "ffmpeg");
        // The copy runs whenever the file cannot be executed, so a file that exists but lacks the
        // execute bit is overwritten from the assets.
        if (!ffmpeg.canExecute()) {
            try (InputStream in = context.getAssets().open("ffmpeg");
                 OutputStream out = new FileOutputStream(ffmpeg)) {
                // Copies in 8192-byte chunks; writing only `read` bytes keeps the final, shorter
                // chunk from carrying stale buffer bytes.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } catch (IOException e) {
                // A failed copy is only logged; the canExecute check below decides the result.
                Crashlytics.logException(e);
            }
            ffmpeg.setExecutable(true);
        }
        if (ffmpeg.canExecute())
            return true;
        // progress may be null; when given, it is dismissed so a caller's spinner does not stay up
        // after a failure.
        if (progress != null)
            progress.dismiss();
        Toast.makeText(context, "Can't prepare the audio converter on this device!", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Fetches the song's art in the background into the external cache, where the download
     * service looks for it when tagging.
     */
    public static void getArtwork(Context context, String trackName, String imageUrl) {
        // a song made from a shared link has no art
        if (imageUrl == null)
            return;
        // A dot-prefixed name in the external cache with letters, digits and whitespace kept;
        // "AC/DC - Back!" becomes ".ACDC  Back.jpg".
        final File art = new File(context.getExternalCacheDir(), "." + trackName.replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg");
        // enqueue returns at once, and OkHttp runs the callbacks on its own background thread.
        new OkHttpClient().newCall(new Request.Builder().url(imageUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Crashlytics.logException(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success response writes nothing, so no art file is created for it.
                if (!response.isSuccessful())
                    return;
                try (FileOutputStream out = new FileOutputStream(art)) {
                    // The whole image body is read into memory and then written out in one call.
                    out.write(response.body().bytes());
                }
            }
        });
    }

    public MainApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        // FileDownloader needs this setup call before any download is started through it.
        FileDownloader.setup(this);

        //setup database
        DatabaseManager.initializeInstance(new DbHelper(getApplicationContext()));

        // Without a saved "location" preference, downloads go to the public Downloads folder.
        downloadLocation = PreferenceManager.getDefaultSharedPreferences(this).getString("location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

        audioFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("audioFormat", "m4a");

        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getString(R.string.mixpanel_id));
    }

    @Override
    public void onTerminate() {
        // Sends queued analytics events; Android calls onTerminate only in emulated process
        // environments, not on production devices.
        mixpanel.flush();
        super.onTerminate();
    }
}
