/*
 * Downloads one file from a URL into the public Downloads folder and reports progress through one
 * notification and a ProgressDialog supplied by the caller. downloadFromUrl builds the listener
 * first, then the notification builder and manager, and starts the FileDownloader task last, so
 * every listener callback finds mBuilder and mNotifyMgr set. On completion, a name ending in "mp4"
 * only has its '#' characters turned into spaces. Any other file goes through an AsyncTask that
 * runs an ffmpeg binary to copy the audio stream, writes artist, title, album and cached artwork
 * tags, and renames the result. Each outcome ends by rewriting the same notification as completed
 * or failed.
 */
package com.garnerex.ytd2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.garnerex.ytd2.Data.Song;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Each instance holds the state of one download in its fields, and a later call to downloadFromUrl
 * on the same instance replaces all of them.
 */
class DownloadClass {
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyMgr;
    /**
     * Passed to every notify call, so each update replaces this download's single notification
     * instead of posting another one.
     */
    private int mNotificationId;
    /**
     * Holds the int that start() on the FileDownloader task returns.
     */
    private int downloading;
    /**
     * Current path of the downloaded file; it is reassigned as the file is renamed, and the Play
     * buttons read it only when clicked, so they open the final name.
     */
    private File file;
    /**
     * Dialog owned by the caller; the callbacks set its percentage and dismiss it at the end.
     */
    private ProgressDialog mProgress;

    /**
     * Callers choose the id, so two downloads built with the same id would share one notification.
     */
    public DownloadClass(int mNotificationId) {
        this.mNotificationId = mNotificationId;
    }

    /**
     * Returns as soon as the download is queued, and all later work runs in the listener
     * callbacks. The file is saved as Downloads/fileName, and fileName's ending picks the
     * completion path: video for "mp4", audio to be remuxed and tagged for anything else. A null
     * song skips the artwork request.
     */
    public void downloadFromUrl(final Context mainContext, final Song song, String youtubeDlUrl, String downloadTitle, final String fileName, final ProgressDialog progress) {

        mProgress = progress;
        if (song != null) {
            Log.d("hey", "to get art");
            // Requested before the download starts, well ahead of the tagging step that looks for
            // a cached .jpg named after the track.
            MainApplication.getArtwork(mainContext, song.getTrackName(), song.getImage());
        }
        FileDownloadListener fileDownloadListener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Toast.makeText(mainContext, "Started", Toast.LENGTH_SHORT).show();
                Log.d("hey", "pending");
                // Setting the defaults to 0 after the first notification keeps the frequent
                // progress updates from vibrating; the end states turn vibration back on.
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                mBuilder.setDefaults(0);
            }
            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d("hey", "Sofar: " + soFarBytes);
                Log.d("hey", "total: " + totalBytes);
                Log.d("hey", "%: " + (int) ((soFarBytes / (double) totalBytes) * 100));
                // Percentage of bytes received: 512 of 2048 gives (512 / 2048.0) * 100 = 25. The
                // double cast keeps integer division from truncating every value below the total
                // to 0.
                mProgress.setProgress((int) ((soFarBytes / (double) totalBytes) * 100));
                // With max 100 and indeterminate false, the notification bar shows the same
                // percentage as the dialog.
                mBuilder.setProgress(100, (int) ((soFarBytes / (double) totalBytes) * 100), false);
                mNotifyMgr.notify(mNotificationId, mBuilder.build());

            }
            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Log.d("hey", "blockComplete");
            }
            @Override
            protected void completed(BaseDownloadTask task) {
                Log.d("hey", "completed");
                // Rebuilt from the same Downloads path given to setPath, since the listener has no
                // other handle on the saved file.
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName);
                mBuilder.setContentTitle("Cleaning up..");
                // Max 0 with indeterminate true turns the bar into a spinner while the file is
                // being finished.
                mBuilder.setProgress(0, 0, true);
                mBuilder.setSmallIcon(R.drawable.ic_stat_file_cloud_done);
                // Issues the notification
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
                mProgress.dismiss();
                // The check has no dot, so any name ending in those three letters takes the video
                // path.
                if (fileName.endsWith("mp4")) {
                    // In the replacement string "\\ " is an escaped space, so each '#' becomes '
                    // ': "a#b.mp4" becomes "a b.mp4". The next line points file at that new name,
                    // which the Play button opens.
                    file.renameTo(new File(file.toString().replaceAll("#", "\\ ")));
                    file = new File(file.toString().replaceAll("#", "\\ "));
                    // Max 0 with indeterminate false removes the bar; the following setters turn
                    // the quiet, ongoing notification into a vibrating one the user can dismiss.
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setContentTitle("Completed!");
                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                    mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setOngoing(false);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    new AlertDialog.Builder(mainContext).setMessage("Complete!")
                            .setNeutralButton("OK", null).setPositiveButton("Play", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The FileProvider authority is the package name plus ".provider"; the
                            // read grant on the next line lets the viewer app open the content
                            // URI.
                            intent.setDataAndType(FileProvider.getUriForFile(mainContext, mainContext.getPackageName() + ".provider", file), "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            mainContext.startActivity(intent);
                        }
                    }).show();
                } else {
                    // Declared locally so it can read the listener's final fileName and song and
                    // the outer fields; one instance runs per completed audio download.
                    class FFMPEG extends AsyncTask<String, Void, Boolean> {
                        @Override
                        protected void onPreExecute() {
                            // The dialog was dismissed just above and is only shown again while
                            // the activity is visible.
                            if (MainApplication.isActivityVisible()) {
                                mProgress.setTitle("Completing");
                                mProgress.setMessage("Adding meta data");
                                mProgress.setIndeterminate(true);
                                mProgress.setCancelable(false);
                                mProgress.setCanceledOnTouchOutside(false);
                                mProgress.show();
                            }
                        }

                        @Override
                        protected Boolean doInBackground(String... params) {
                            // params[1] is the ffmpeg binary, params[0] the downloaded file; the audio stream is copied into a file with '#' replaced by '_'
                            // and a '_' before the extension, so it never is the downloaded file itself
                            String[] cmd = {params[1], "-y", "-i", params[0], "-vn", "-c:a", "copy", params[0].replaceAll("#|(?=\\.[^.]*$)", "_")};
                            try {
                                // The array form passes each argument as is, so spaces in paths
                                // are not split. Its log goes into stdout, which is read to the
                                // end, so the process never blocks on a full pipe.
                                Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();

                                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                String outp;
                                while ((outp = input.readLine()) != null) {
                                    Log.d("hey", outp);
                                }
                                input.close();
                                // A non-zero exit code counts as failure even if an output file
                                // was written.
                                if (process.waitFor() != 0) {
                                    return false;
                                }
                            } catch (IOException | InterruptedException e) {
                                // After an exception the method still falls through to the file
                                // check below.
                                e.printStackTrace();
                            }
                            // Success means ffmpeg ended well and the '_' file exists.
                            // Because of -y, a leftover from an earlier run is overwritten.
                            return new File(params[0].replaceAll("#|(?=\\.[^.]*$)", "_")).exists();
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            if (aBoolean) {
                                Log.d("hey", "convert succedded ");
                                try {
                                    // Tags are written to the ffmpeg output, not to the downloaded
                                    // '#' file, which is deleted next.
                                    AudioFile f = AudioFileIO.read(new File(file.toString().replaceAll("#|(?=\\.[^.]*$)", "_")));
                                    Log.d("hey", "1");
                                    Tag tag = f.getTag();
                                    Log.d("hey", "2");
                                    tag.setField(FieldKey.ARTIST, song.getArtist());
                                    tag.setField(FieldKey.TITLE, song.getTrackName());
                                    // The album is the artist with a YTD2_ prefix, so each
                                    // artist's tracks group under one album.
                                    tag.setField(FieldKey.ALBUM, "YTD2_" + song.getArtist());
                                    // The cache name keeps only ASCII letters, digits and
                                    // whitespace from the track name and adds a leading dot: "Hey,
                                    // Jude!" looks for ".Hey Jude.jpg".
                                    if (new File(mainContext.getExternalCacheDir().getAbsolutePath() + "/." + song.getTrackName().replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg").exists()) {
                                        Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(mainContext.getExternalCacheDir().getAbsolutePath() + "/." + song.getTrackName().replaceAll("[^\\p{Alnum}\\s]", "") + ".jpg"));
                                        Log.d("her art", artwork.getImageUrl());
                                        // The artwork is both added and then set as the field.
                                        tag.addField(artwork);
                                        tag.setField(artwork);
                                    } else {
                                        Log.d("hey", "image nor found");
                                    }
                                    // Commits the tags to disk. Any failure between reading and
                                    // writing is only logged, and the renames below run
                                    // regardless.
                                    AudioFileIO.write(f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d("hey", "3");
                                // Name chain: download "a#b.m4a", ffmpeg output "a_b_.m4a", final
                                // "a b.m4a". The downloaded '#' file is removed first.
                                file.delete();
                                // file now points at the ffmpeg output, "a_b_.m4a" in the example.
                                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName.replaceAll("#|(?=\\.[^.]*$)", "_"));
                                Log.d("hey newName", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName.replaceAll("#", "\\ ")).toString());
                                // The rename result is only logged. If it succeeded, the delete on
                                // the next line finds nothing at the old path; if it failed, that
                                // delete removes the ffmpeg output.
                                Log.d("hey", "renamed " + file.renameTo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName.replaceAll("#", "\\ "))));
                                file.delete();

                                // file is pointed at the final name with spaces, so the scan, the
                                // notification and the Play button all use it.
                                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName.replaceAll("#", "\\ "));
                                Utils.scanFile(mainContext,file);
                                MainActivity.dwnloadRefresh();
                                // Guarded because the dialog was shown again only if the activity
                                // was visible.
                                if (mProgress.isShowing()) {
                                    mProgress.dismiss();
                                }
                                mBuilder.setProgress(0, 0, false);
                                mBuilder.setContentTitle("Completed!");
                                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                                mBuilder.setAutoCancel(true);
                                mBuilder.setOngoing(false);
                                mNotifyMgr.notify(mNotificationId, mBuilder.build());
                                // The dialog needs a visible activity; otherwise the notification
                                // alone reports completion.
                                if (MainApplication.isActivityVisible()) {
                                    new AlertDialog.Builder(mainContext).setMessage("Complete!")
                                            .setNeutralButton("OK", null).setPositiveButton("Play", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setDataAndType(FileProvider.getUriForFile(mainContext, mainContext.getPackageName() + ".provider", file), "audio/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            mainContext.startActivity(intent);
                                        }
                                    }).show();
                                }
                            } else {
                                // On failure the downloaded '#' file stays in place, and only the
                                // notification reports the result.
                                if (mProgress.isShowing()) {
                                    mProgress.dismiss();
                                }
                                mBuilder.setProgress(0, 0, false);
                                mBuilder.setContentTitle("Failed! Try again!");
                                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                                mBuilder.setAutoCancel(true);
                                mBuilder.setOngoing(false);
                                mNotifyMgr.notify(mNotificationId, mBuilder.build());
                            }
                        }
                    }
                    // params[0] is the downloaded file and params[1] the ffmpeg binary in the
                    // app's files directory, the order doInBackground reads them in.
                    new FFMPEG().execute(file.toString(), (mainContext.getFilesDir().getAbsolutePath() + "/ffmpeg"));
                }
            }
            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.d("hey", "pause");
            }
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.d("hey", "error " + e.getMessage());
                // Any download error dismisses the dialog and marks the notification failed,
                // keeping the priority and defaults set earlier.
                mProgress.dismiss();
                mBuilder.setProgress(0, 0, false).setContentTitle("Failed! Try again!").setAutoCancel(true).setOngoing(false);
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
            }
            @Override
            protected void warn(BaseDownloadTask task) {
                Log.d("hey", "warn");
            }


        };
        // Tapping the notification opens MainActivity with the extra "page" set to 2.
        Intent resultIntent = new Intent(mainContext, MainActivity.class);
        resultIntent.putExtra("page", 2);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every download share one PendingIntent
        // whose extras are replaced on each call; all of them carry page 2.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mainContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        // Gets an instance of the NotificationManager service
        mBuilder =
                new NotificationCompat.Builder(mainContext)
                        .setSmallIcon(R.drawable.ic_stat_file_cloud_download)
                        .setLargeIcon(BitmapFactory.decodeResource(mainContext.getResources(),
                                R.mipmap.main))
                        .setContentTitle("Downloading...")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(resultPendingIntent)
                        .setOngoing(true).setContentText(downloadTitle);
        // Assigned before start() below, so no callback can run before mBuilder and mNotifyMgr
        // exist.
        mNotifyMgr = (NotificationManager) mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
        Log.d("hey", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName);
        // start() queues the download and returns at once; the listener above receives every later
        // event.
        downloading = FileDownloader.getImpl().create(youtubeDlUrl)
                .setPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName)
                .setListener(fileDownloadListener).start();
    }
}
