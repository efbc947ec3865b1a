/*
 * Downloads one media file per start intent to a path built from the song's name, shows its
 * progress in a notification and records the finished file in the DOWNLOADS table. onHandleIntent
 * builds the paths, the notification and a download listener, starts a FileDownloader task, then
 * spins until notDone is cleared. mp4 files are recorded as soon as the download completes. Other
 * files go to FfmpegCleanUp, which runs an ffmpeg binary to copy or re-encode the audio, tags and
 * renames the result, records it and posts the final notification. mBuilder, mNotifyMgr, mNotifId,
 * song and notDone are shared between the worker thread, the listener and that background task.
 */
package com.garnerex.ytd2;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garnerex.ytd2.Data.Song;
import com.garnerex.ytd2.DB.DatabaseManager;
import com.crashlytics.android.Crashlytics;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * IntentService delivers start intents one at a time to a single worker thread, so one instance
 * serves many downloads and resets its per-request fields at the start of each.
 */
public class DownloadService extends IntentService {

    String TAG = "DownloadService";
    /**
     * Used both as the id of the channel created on Android O and later and as the channel of
     * every builder.
     */
    String chanel_id = "download_id_new";
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyMgr;
    /**
     * Id of the progress notification for the current request; later updates and the final result
     * reuse it so they replace the same entry.
     */
    private int mNotifId;
    /**
     * Cleared by the listener's completed or error callbacks or by the cleanup task's
     * onPostExecute, and read by the loop at the end of onHandleIntent; volatile makes the write
     * visible to that loop.
     */
    volatile boolean notDone = true;
    private Song song;
    /**
     * Byte count at which the last progress notification was posted, used to throttle updates.
     */
    int lastByteSize = 0;

    public DownloadService() {
        super("DownloadService");
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        // A one-element array, because the path is reassigned below and so cannot be captured
        // directly by the anonymous listener.
        final String[] fileLocation = new String[1];
        notDone = true;
        lastByteSize = 0;
        String yt_link = intent.getStringExtra("url");
        String ext = intent.getStringExtra("ext");
        song = (Song) intent.getSerializableExtra("song");
        // If track and artist together exceed 35 characters, the artist is dropped from the name.
        // For example, "Hello World" plus "Some Band" gives "Hello_WorldSome_Band", 20 characters,
        // so the name becomes "Hello World Some Band.m4a".
        if ((song.getTrackName() + song.getArtist()).replaceAll(" ", "_").length() > 35) {
            fileLocation[0] = MainApplication.downloadLocation + "/" + fileNamePart(song.getTrackName()) + "." + fileNamePart(ext);
        } else {
            fileLocation[0] = MainApplication.downloadLocation + "/" + fileNamePart(song.getTrackName()) + " " + fileNamePart(song.getArtist()) + "." + fileNamePart(ext);
        }
        // Defaults to 0 when the intent carries no height, giving a "-0p" suffix for mp4.
        int theresolution  = intent.getIntExtra("height",0);

        if(ext.contains("mp4")){
            // Tags videos with their resolution, for example "Song Artist.mp4" at height 720
            // becomes "Song Artist-720p.mp4".
            fileLocation[0] = fileLocation[0].replace("." + ext,"-" + theresolution + "p." + ext);
        }
        final String hashedFileLocation;
        if(ext.contains("mp4")){
            hashedFileLocation = fileLocation[0];
        } else {
            // Non-mp4 files are saved to a name with no spaces, because the path is later joined
            // into an ffmpeg command that Runtime.exec splits on whitespace. A name with spaces
            // has them turned into underscores ("Hello World Some Band.m4a" becomes
            // "Hello_World_Some_Band.m4a"); otherwise an underscore is inserted before the
            // extension. Either way the path holds at least one underscore, so FfmpegCleanUp's
            // doubling of underscores yields an output path that differs from its input.
            hashedFileLocation = (!(fileLocation[0].contains(" "))) ? fileLocation[0].replace("." + ext, "_." + ext) : fileLocation[0].replaceAll(" ", "_");
        }

        // The link hash plus a random int makes a per-request id, so parallel downloads of the
        // same link do not overwrite each other's notification; int overflow just wraps.
        mNotifId = song.getYoutubeLink().hashCode() + new Random().nextInt();

        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // The type is set to the task id because PendingIntent matching ignores extras;
                // without it, FLAG_UPDATE_CURRENT would merge the Cancel intents of different
                // tasks.
                PendingIntent pi = PendingIntent.getActivity(DownloadService.this,0,new Intent(DownloadService.this,MainActivity.class)
                        .setType(task.getId()+"").putExtra("cancelDownload",task.getId()),PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
                mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel,"Cancel",pi);
                // Clears DEFAULT_VIBRATE from the initial builder so the repeated progress updates
                // stay silent.
                mBuilder.setDefaults(0);

            }
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Double percent;
                int percentInt;
                // Posts at most once per 102,400 new bytes. For example, from lastByteSize 0, a
                // callback at 50,000 bytes is skipped and one at 110,000 posts and becomes the new
                // baseline.
                if ((soFarBytes-lastByteSize) < 100*1024){        // only send one notification ~every 100kb
                    return;
                }else{
                    lastByteSize = soFarBytes;
                }
                // Double division then truncation; 5,242,880 of 10,485,760 bytes gives 50.0, shown
                // as 50 out of a maximum of 100.
                percent = (double) soFarBytes /totalBytes*100;
                percentInt = percent.intValue();
                mBuilder.setProgress(100, percentInt,false);
                // Converts bytes to megabytes with two decimals, for example 5,242,880 becomes
                // "5.00".
                String progress = String.format("%.2f",(double)soFarBytes/1024/1024);
                String totalS = String.format("%.2f",(double)totalBytes/1024/1024);
                mBuilder.setContentTitle("Downloading.. (" + progress + "/" + totalS + "MB)");
                mNotifyMgr.notify(mNotifId, mBuilder.build());
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Log.d(TAG, "completed: ");
                // Turns vibration on for the first channel the manager reports, so the completion
                // notice can vibrate even though the channel was created with vibration off.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel0 = mNotifyMgr.getNotificationChannels().get(0);
                    channel0.enableVibration(true);
                }
                // Videos need no conversion, so they are finished here; every other format goes
                // through FfmpegCleanUp.
                if(ext.contains("mp4")) {
                    // The Play action opens MainActivity with the saved path, and the task id as
                    // type keeps it distinct from other downloads' intents.
                    PendingIntent pi = PendingIntent.getActivity(DownloadService.this, 0, new Intent(DownloadService.this,
                            MainActivity.class).putExtra("play", hashedFileLocation)
                            .setType(task.getId() + ""), PendingIntent.FLAG_UPDATE_CURRENT);
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(mNotifId);

                    mBuilder = new NotificationCompat.Builder(getApplicationContext(),chanel_id)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                    R.mipmap.ic_launcher))
                            .setContentTitle("Downloading...")
                            .setProgress(0, 0, false)
                            .setPriority(Notification.PRIORITY_HIGH)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .addAction(android.R.drawable.ic_media_play,"Play",pi)
                            .setContentTitle("Completed!");
                    // The completion notice gets a fresh random id, separate from the progress
                    // notification cancelled just above.
                    mNotifyMgr.notify(song.getYoutubeLink().hashCode()+ new Random().nextInt(), mBuilder.build());


                    try {
                        // Asks for the file to be added to the media library; a failure is only
                        // logged and the download still counts as done.
                        Utils.scanFile(getApplicationContext(), new File(hashedFileLocation));
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    // Records the video with "Video" in place of an artist; for mp4 the saved path
                    // equals the hashed one.
                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    ContentValues values1 = new ContentValues();
                    values1.put("TITLE", song.getTrackName());
                    values1.put("IMAGE", song.getImage());
                    values1.put("ARTIST", "Video");
                    values1.put("LOCATION", fileLocation[0]);
                    db.insert("DOWNLOADS", null, values1);
                    DatabaseManager.getInstance().closeDatabase();
                    // Lets onHandleIntent return and the service take the next intent.
                    notDone = false;
                }else{
                    // notDone is not cleared on this branch; it stays set until the cleanup task's
                    // onPostExecute, so the worker thread stays blocked through the conversion.
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setContentTitle("Cleaning up");
                    // Removes the Cancel action, since the download task is already finished.
                    mBuilder.mActions.clear();
                    mNotifyMgr.notify(mNotifId, mBuilder.build());
                    FfmpegCleanUp(hashedFileLocation);
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d(TAG, "paused: ");
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                e.printStackTrace();
                Log.d(TAG, "error: " + e.getMessage());
                // Any failed download ends the request: the Cancel action is removed, the
                // notification becomes dismissible and the waiting loop is released.
                mBuilder.mActions.clear();
                mBuilder.setContentTitle("Failed!").setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
                mNotifyMgr.notify(mNotifId, mBuilder.build());
                notDone = false;
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                Log.d(TAG, "warn: " + task.getStatus());
            }
        };
        // Tapping the notification opens MainActivity on its downloads screen.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this,
                MainActivity.class).putExtra("goTo","downloads"), PendingIntent.FLAG_UPDATE_CURRENT);

        // The initial builder is ongoing so the user cannot dismiss it while the download runs;
        // later steps update this same builder.
        mBuilder =
                new NotificationCompat.Builder(getApplicationContext(),chanel_id)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle("Downloading...")
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setContentIntent(pi)
                        .setOngoing(true)
                        .setContentText(song.getTrackName());

        mNotifyMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before the first notify on Android O and later; it is created
        // with vibration and sound off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = chanel_id;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(chanel_id, name, importance);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);
            if (mNotifyMgr != null) {
                mNotifyMgr.createNotificationChannel(mChannel);
            }
        }

        // Posts the progress notification before starting the task, so the listener's pending and
        // progress callbacks always have an entry to update.
        mNotifyMgr.notify(mNotifId, mBuilder.build());

        // Downloads to the hashed, space-free path, retrying automatically up to 3 times before
        // error is called.
        FileDownloader.getImpl().create(yt_link)
                .setPath(hashedFileLocation)
                .setAutoRetryTimes(3)
                .setListener(listener).start();

        // Keeps onHandleIntent from returning while the download and any conversion run, so the
        // IntentService handles the next intent only after this one finishes.
        while (notDone){
            Log.d("Ssuo","yep");
        }
    }
    /**
     * Replaces path separators and NUL with '-', for example "AC/DC" becomes "AC-DC", so a name
     * cannot add directory levels. A null part stays null and is concatenated as "null".
     */
    private static String fileNamePart(String part) {
        if (part == null) {
            return null;
        }
        return part.replace('/', '-').replace('\\', '-').replace('\0', '-');
    }

    /**
     * Converts the downloaded file off the worker thread and reports through the shared builder.
     * The returned File is the final path when a file was produced, null after an IOException, and
     * otherwise a relative marker name that does not exist, shown in the failure notice.
     */
    private void FfmpegCleanUp(String locationExt) {
        new AsyncTask<Object, Object, File>() {
            @Override
            protected File doInBackground(Object... voids) {
                String location = locationExt;
                String[] newLocation = new String[1];
                // The ffmpeg binary is expected in the app's private files directory.
                String ffmpegLocation = getFilesDir().getAbsolutePath() + "/ffmpeg";
                String cmd = "";
                // Loads the lame library into this process; the env entry below points the child
                // ffmpeg process at the app's native library directory.
                Runtime.getRuntime().loadLibrary("lame");
                String[] env = {"LD_LIBRARY_PATH=/" + "data/" + "data/" + "com.garnerex.ytd2" + "/lib"};
                // m4a copies the audio stream unchanged and drops video (-vn) into a path with
                // doubled underscores; mp3 re-encodes at 192 kbit/s into the same name with a .mp3
                // extension. For any other format cmd stays empty, Runtime.exec rejects it, and
                // the general catch returns "cant convert".
                if (MainApplication.audioFormat.equals("m4a")) {
                    cmd = ffmpegLocation + " -y -i " + location + " -vn -c:a copy " +
                            location.replaceAll("_", "__");
                } else if (MainApplication.audioFormat.equals("mp3")) {
                    cmd = ffmpegLocation + " -y -i " + location + " -acodec libmp3lame -ab 192k " +
                            location.replace(".m4a", ".mp3");
                }
                try {
                    Process p = Runtime.getRuntime().exec(cmd, env);
                    BufferedReader log = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                    // Drains ffmpeg's stderr before waitFor, so the child does not stall on a full
                    // output pipe.
                    while (log.readLine() != null) {
                    }
                    log.close();
                    p.waitFor();
                    Log.d(TAG, "FfmpegCleanUp: process exit value " + p.exitValue());
                    // A non-zero exit returns a marker that does not exist, which onPostExecute
                    // reports as a failure.
                    if (p.exitValue() != 0) {
                        return new File("cant convert");
                    }
                    if (MainApplication.audioFormat.equals("mp3")) {
                        try {
                            // Tagging errors are only logged; the converted file is still renamed
                            // and recorded without the tags.
                            final AudioFile f2 = AudioFileIO.read(new File(location.replace(".m4a", ".mp3")));
                            final Tag tag2 = f2.getTagAndConvertOrCreateAndSetDefault();
                            tag2.setField(FieldKey.ARTIST, song.getArtist());
                            tag2.setField(FieldKey.TITLE, song.getTrackName());
                            tag2.setField(FieldKey.ALBUM, song.getAlbumName() + " - YTD2");
                            // Cover art is looked up in the external cache as a hidden file named
                            // after the track with non-alphanumerics removed, for example "Don't
                            // Stop!" becomes ".Dont Stop.jpg".
                            if (new File(getExternalCacheDir().getAbsolutePath() + "/." + song.getTrackName().replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg").exists()) {
                                Artwork a2 = ArtworkFactory.createArtworkFromFile(new File(getExternalCacheDir().getAbsolutePath() + "/." + song.getTrackName().replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg"));
                                tag2.addField(a2);
                                tag2.setField(a2);
                            }
                            AudioFileIO.write(f2);
                        } catch (Exception e) {
                            Crashlytics.log("Could not add tags to file");
                        }
                        // Deletes the downloaded source and restores spaces in the converted name,
                        // for example "Hello_World_Some_Band.m4a" becomes
                        // "Hello_World_Some_Band.mp3" and then "Hello World Some Band.mp3".
                        new File(location).delete();
                        new File(location.replace(".m4a", ".mp3")).renameTo(new File(location.replace(".m4a", ".mp3").replaceAll("_", " ")));
                        newLocation[0] = location.replace(".m4a", ".mp3").replaceAll("_", " ");
                        // The renamed file's existence is the success test; only then is a
                        // DOWNLOADS row written.
                        if (!new File(location.replace(".m4a", ".mp3").replaceAll("_", " ")).exists()) {
                            return new File("Naming issue");
                        } else {
                            SQLiteDatabase db2 = DatabaseManager.getInstance().openDatabase();
                            ContentValues values2 = new ContentValues();
                            values2.put("TITLE", song.getTrackName());
                            values2.put("IMAGE", song.getImage());
                            values2.put("ARTIST", song.getArtist());
                            values2.put("LOCATION", newLocation[0]);
                            db2.insert("DOWNLOADS", null, values2);
                            DatabaseManager.getInstance().closeDatabase();
                            return new File(location.replace(".m4a", ".mp3").replaceAll("_", " "));
                        }
                    } else if (MainApplication.audioFormat.equals("m4a")) {
                        try {
                            final AudioFile f1 = AudioFileIO.read(new File(location.replaceAll("_", "__")));
                            final Tag tag1 = f1.getTagAndConvertOrCreateAndSetDefault();
                            tag1.setField(FieldKey.TITLE, song.getTrackName());
                            // Artist and album are written only when present.
                            if (song.getArtist() != null) {
                                tag1.setField(FieldKey.ARTIST, song.getArtist());
                            }
                            if (song.getAlbumName() != null) {
                                tag1.setField(FieldKey.ALBUM, song.getAlbumName() + " - YTD2");
                            }
                            if (new File(getExternalCacheDir().getAbsolutePath() + "/." + song.getTrackName().replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg").exists()) {
                                Artwork a1 = ArtworkFactory.createArtworkFromFile(new File(getExternalCacheDir().getAbsolutePath() + "/." + song.getTrackName().replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg"));
                                tag1.addField(a1);
                                tag1.setField(a1);
                            }
                            AudioFileIO.write(f1);
                        } catch (Exception e) {
                            Crashlytics.log("Could not add tags to file");
                        }
                        // Deletes the source and renames the doubled-underscore output, for
                        // example input "Hello_World.m4a" has output "Hello__World.m4a", which is
                        // renamed to "Hello World.m4a".
                        new File(location).delete();
                        new File(location.replaceAll("_", "__")).renameTo(new File(location.replaceAll("_", " ")));
                        newLocation[0] = location.replaceAll("_", " ");
                        location = newLocation[0];
                        if (!new File(location).exists()) {
                            return new File("name issue - 2");
                        } else {
                            SQLiteDatabase db1 = DatabaseManager.getInstance().openDatabase();
                            ContentValues values = new ContentValues();
                            values.put("TITLE", song.getTrackName());
                            values.put("IMAGE", song.getImage());
                            // With no artist the ARTIST column is left out of the insert.
                            if (song.getArtist() != null) {
                                values.put("ARTIST", song.getArtist());
                            }
                            values.put("LOCATION", location);
                            db1.insert("DOWNLOADS", null, values);
                            DatabaseManager.getInstance().closeDatabase();
                            return new File(location);
                        }
                    } else {
                        return new File("cant convert");
                    }
                } catch (IOException e) {
                    Crashlytics.log("FileBusyError");
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return new File("cant convert");
                }
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(File res) {
                // Runs on the main thread and maps the three kinds of result to a final,
                // dismissible notification.
                if (res == null) {
                    mBuilder.mActions.clear();
                    mBuilder.setContentTitle("Please restart app and try again!");
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setOngoing(false);
                    mNotifyMgr.notify(mNotifId, mBuilder.build());
                } else if (res.exists()) {
                    mBuilder.mActions.clear();
                    // The file's hash as type keeps this Play intent from matching ones built for
                    // other files.
                    PendingIntent pi = PendingIntent.getActivity(DownloadService.this, 0, new Intent(DownloadService.this, MainActivity.class)
                            .putExtra("play", res.getAbsolutePath()).setType(res.hashCode() + ""), PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.addAction(android.R.drawable.ic_media_play,"Play",pi);
                    try {
                        Utils.scanFile(getApplicationContext(), res);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setContentTitle("Completed!");
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setOngoing(false);
                    mNotifyMgr.notify(mNotifId, mBuilder.build());
                } else {
                    // Error codes 100 and 101 tell apart failures on devices whose os.arch
                    // contains "86".
                    mBuilder.setContentTitle("Failed! - Error: 100-" + res.getPath());
                    if (System.getProperty("os.arch").contains("86")) {
                        mBuilder.setContentTitle("Failed! - Error: 101-" + res.getPath());
                    }
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setOngoing(false);
                    mNotifyMgr.notify(mNotifId, mBuilder.build());
                }
                // Releases the loop in onHandleIntent for every outcome of the conversion.
                notDone = false;
                super.onPostExecute(res);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

    }
}
