/*
 * Downloads one file per intent with FileDownloader, shows its progress in a notification and in a
 * ProgressDialog on MainActivity's context, and then finishes the file. Names ending in "mp4" are
 * renamed and scanned as they are; any other file goes to an ffmpeg binary that copies out its
 * audio stream, which is then tagged with jaudiotagger and renamed. onHandleIntent raises the
 * "running" count in shared preferences, starts the task and blocks until a listener callback
 * releases its latch; either completion path lowers the count again. The fields carry the current
 * download's notification and task id between onHandleIntent and the callbacks.
 */
package com.garnerex.ytd2.Services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.garnerex.ytd2.MainActivity;
import com.garnerex.ytd2.MainApplication;
import com.garnerex.ytd2.R;
import com.garnerex.ytd2.Utils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class DownloadService extends IntentService {
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyMgr;
    private int mNotificationId;
    /**
     * Task id returned by start(), read by the Stop button to pause this download.
     */
    private int downloading;

    /**
     * The string only names the IntentService worker thread.
     */
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
            // Static context from MainActivity, used for the dialogs, the preferences, the
            // notification and the ffmpeg path.
            final Context mainContext = MainActivity.mainContext;
            // Falls back to 0 when the extra is missing, so such intents all share notification id
            // 0.
            mNotificationId = intent.getIntExtra("mNotificationId",0);
            final String trackName = intent.getStringExtra("trackName");
            final String fileName = intent.getStringExtra("fileName");
            // String.valueOf turns a null extra into the text "null", so the check still runs. For
            // base "/sd/dl" and name "../x.mp4" the canonical target "/sd/x.mp4" lies outside
            // "/sd/dl/". The method then returns before any notification or "running" change.
            if (!isInsideDownloadLocation(String.valueOf(MainApplication.downloadLocation), String.valueOf(fileName))) {
                Log.d("hey", "invalid file name");
                return;
            }
            final String trackArtist = intent.getStringExtra("artist");
            final String youtubeDlUrl = intent.getStringExtra("youtubeDlUrl");
            final String downloadTitle = intent.getStringExtra("downloadTitle");
            // A one-element array lets the anonymous listener assign the dialog, since captured
            // locals must be final.
            final ProgressDialog[] mProgress = new ProgressDialog[1];
            // Counted down when this download has ended; the next intent waits for it, because the
            // notification, the id and the task are kept in fields.
            final CountDownLatch ended = new CountDownLatch(1);
            if (trackName != null){
                Log.d("hey", "to get art");

            }


            // Callbacks arrive as pending, then progress, then completed, or end early in paused,
            // error or warn. Every one of these end paths counts the latch down.
            final FileDownloadListener fileDownloadListener = new FileDownloadListener() {
                // This download's file, which its Play button still opens after the next download
                // has started.
                private File file;

                @Override
                protected void pending(final BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.d("hey", "pending");
                    // Lowers priority and clears the vibrate default, so the many progress updates
                    // on this notification do not buzz again.
                    mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
                    mBuilder.setDefaults(0);

                    mProgress[0] = new ProgressDialog(mainContext);
                    mProgress[0].setTitle("Downloading");
                    mProgress[0].setMessage(downloadTitle);
                    mProgress[0].setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgress[0].setIndeterminate(false);
                    mProgress[0].setProgress(0);
                    mProgress[0].setMax(100);

                    mProgress[0].setButton(DialogInterface.BUTTON_NEUTRAL, "Hide",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    mProgress[0].setButton(DialogInterface.BUTTON_NEGATIVE, "Stop",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pausing fires the paused callback, which releases the latch and lets
                            // the service move to the next intent.
                            FileDownloader.getImpl().pause(downloading);
                            mProgress[0].dismiss();
                            mNotifyMgr.cancel(mNotificationId);


                        }
                    });
                    // show() can fail when mainContext cannot host a window; the exception is
                    // swallowed and the download goes on without the dialog.
                    try {
                        mProgress[0].show();
                    } catch (Exception e){

                    }

                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.d("hey", "Sofar: " + soFarBytes);
                    Log.d("hey", "total: " + totalBytes);
                    Log.d("hey", "%: " + (int)(((double)soFarBytes/(double)totalBytes) * 100));
                    // Sets the progress indicator to a max value, the
                    // current completion percentage, and "determinate"
                    // state
                    mBuilder.setProgress(100, (int)(((double)soFarBytes/(double)totalBytes) * 100), false);

                    mBuilder.setContentTitle("Downloading.. (" + String.format("%.2f",(double)soFarBytes/(1024.0 *1024.0)) + "/" + String.format("%.2f",(double)totalBytes/(1024.0 *1024.0)) + "MB)");
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    mProgress[0].setProgress((int)(((double)soFarBytes/(double)totalBytes) * 100));
                    mProgress[0].setMessage("Downloading.. (" + String.format("%.2f",(double)soFarBytes/(1024.0 *1024.0)) + "/" + String.format("%.2f",(double)totalBytes/(1024.0 *1024.0)) + "MB)");
                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {
                    Log.d("hey", "blockComplete");
                }

                @Override
                protected void completed(final BaseDownloadTask task) {
                    Log.d("hey", "completed");
                    // Same path the task was started with at setPath, built from the download
                    // location and the file name extra.
                    file = new File(MainApplication.downloadLocation + "/" + fileName);
                    mBuilder.setContentTitle("Cleaning up..");
                    mBuilder.setContentTitle("Cleaning up..");
                    mBuilder.setProgress(0, 0, true);
                    mBuilder.setSmallIcon(R.drawable.ic_stat_file_cloud_done);
                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                    if (mProgress != null){
                        mProgress[0].setMessage("Cleaning up..");
                        mProgress[0].dismiss();
                    }

                    // Only the name's ending picks the branch, so any other extension goes through
                    // ffmpeg.
                    if (fileName.endsWith("mp4")){
                        // In the replacement "\\ ", the backslash only escapes the space, so each
                        // '#' becomes ' ', e.g. "a#b.mp4" becomes "a b.mp4". From here on the file
                        // field holds the renamed path, which the scan and the Play button use.
                        file.renameTo(new File(file.toString().replaceAll("#","\\ ")));
                        file = new File(file.toString().replaceAll("#","\\ "));
                        // A zero max removes the progress bar. The auto-cancel and non-ongoing
                        // flags that follow let the user dismiss the finished notification.
                        mBuilder.setProgress(0,0,false);
                        mBuilder.setContentTitle("Completed!");
                        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setOngoing(false);
                        mNotifyMgr.notify(mNotificationId, mBuilder.build());

                        try {
                            // Undoes the +1 made before the download started. Errors are swallowed
                            // so a failing preferences call does not stop the cleanup.
                            SharedPreferences sharedPreferences = mainContext.getSharedPreferences("running", MODE_PRIVATE);
                            int i = sharedPreferences.getInt("running",0) - 1;
                            sharedPreferences.edit().putInt("running", i).commit();
                        } catch (Exception e){

                        }
                        if (mainContext != null){
                            Utils.scanFile(mainContext,file);
                        }
                        MainActivity.dwnloadRefresh();
                        // Released before the dialog is built, so the next queued intent may start
                        // while this dialog is still open.
                        ended.countDown();
                        try {
                            // Add the buttons
                            new AlertDialog.Builder(mainContext)
                                    .setMessage("Complete!")
                                    .setNeutralButton("OK", null)
                                    .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(android.content.Intent.ACTION_VIEW);
                                            // The FileProvider authority is the package name plus
                                            // ".provider". The file was already renamed, so the
                                            // '#' replacement finds nothing left to change.
                                            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.mainContext, MainActivity.mainContext.getApplicationContext().getPackageName() + ".provider", new File(file.getAbsolutePath().replaceAll("#","\\ "))), "video/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            mainContext.startActivity(intent);
                                        }
                                    })
                                    .show();
                        } catch (Exception e){

                        }
                    } else {
                        // Local AsyncTask: doInBackground runs ffmpeg off the main thread and
                        // onPostExecute handles the result on it. params[0] is the downloaded file
                        // and params[1] the ffmpeg binary path, as passed at execute.
                        class FFMPEG extends AsyncTask<String, Void, Boolean> {

                            @Override
                            protected void onPreExecute() {
                            }

                            @Override
                            protected Boolean doInBackground(String... params) {
                                // Extracts the audio stream without re-encoding, into a file with
                                // '#' turned into '_' and a '_' before the extension, so it never
                                // is the downloaded file itself
                                String[] cmd = {params[1], "-y", "-i", params[0], "-vn", "-c:a", "copy", params[0].replaceAll("#|(?=\\.[^.]*$)","_")};
                                // Reading stdout, which also carries ffmpeg's log, until it ends
                                // makes this wait for ffmpeg to close its output.
                                try {
                                    // Merging stderr into stdout means one reader drains all of
                                    // ffmpeg's output.
                                    Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();

                                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                                        Log.d("hey", line);
                                    }
                                    reader.close();
                                    // A nonzero exit fails at once, even if an output file was
                                    // written.
                                    if (process.waitFor() != 0) {
                                        return false;
                                    }
                                } catch (IOException | InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Success is judged by ffmpeg's exit code and the output file
                                // existing. An IOException from exec still falls through to this
                                // check.
                                if (new File(params[0].replaceAll("#|(?=\\.[^.]*$)","_")).exists()) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean aBoolean) {
                                if (aBoolean) {
                                    Log.d("hey", "convert succedded ");
                                    try {
                                        // Opens the ffmpeg output, i.e. the '_' name, not the
                                        // downloaded file.
                                        AudioFile f = AudioFileIO.read(new File(file.toString().replaceAll("#|(?=\\.[^.]*$)","_")));
                                        Log.d("hey", "1");
                                        Tag tag = f.getTag();
                                        Log.d("hey", "2");
                                        tag.setField(FieldKey.ARTIST,trackArtist);
                                        tag.setField(FieldKey.TITLE, trackName);
                                        // Album is "YTD2_" followed by the artist, e.g.
                                        // "YTD2_Band".
                                        tag.setField(FieldKey.ALBUM, "YTD2_" + trackArtist);
                                        // Cover art is looked up in the external cache as a hidden
                                        // file. Its name is the track name stripped of all but
                                        // letters, digits and whitespace, e.g. "Song: One!"
                                        // becomes ".Song One.jpg".
                                        if (new File(mainContext.getExternalCacheDir().getAbsolutePath() +"/."+ trackName.replaceAll("[^\\p{Alnum}\\s]","") + ".jpg").exists()) {
                                            Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(mainContext.getExternalCacheDir().getAbsolutePath() +"/."+ trackName.replaceAll("[^\\p{Alnum}\\s]","") + ".jpg"));

                                            Log.d("her art", artwork.getImageUrl());
                                            tag.addField(artwork);
                                            tag.setField(artwork);
                                        } else {
                                            Log.d("hey", "image nor found");
                                        }
                                        // Any tagging failure is only printed. The conversion
                                        // still counts as a success and the rename below still
                                        // runs.
                                        AudioFileIO.write(f);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("hey", "3");
                                    // The original is removed, and then the '_' output is renamed
                                    // to the name with '#' turned into ' '. For example, "a#b.m4a"
                                    // becomes "a_b_.m4a" and then "a b.m4a".
                                    file.delete();
                                    file = new File(MainApplication.downloadLocation + "/" + fileName.replaceAll("#|(?=\\.[^.]*$)","_"));
                                    Log.d("hey newName", new File(MainApplication.downloadLocation + "/" + fileName.replaceAll("#","\\ ")).toString());
                                    Log.d("hey", "renamed " + file.renameTo(new File(MainApplication.downloadLocation + "/" + fileName.replaceAll("#","\\ "))));
                                    // Runs after the rename attempt. When the rename succeeded,
                                    // nothing is left at the '_' path.
                                    file.delete();
                                    file = new File(MainApplication.downloadLocation + "/" + fileName.replaceAll("#","\\ "));
                                    // The final name must be scanned so the media store lists it.
                                    Utils.scanFile(mainContext, file);
                                    MainActivity.dwnloadRefresh();

                                    mBuilder.setProgress(0,0,false);
                                    mBuilder.setContentTitle("Completed!");
                                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                    mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                                    mBuilder.setAutoCancel(true);
                                    mBuilder.setOngoing(false);
                                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                                    // Unlike the video branch, the dialog is skipped outright when
                                    // there is no context.
                                    if (mainContext != null){
                                        try {
                                            // Add the buttons
                                            new AlertDialog.Builder(mainContext)
                                                    .setMessage("Complete!")
                                                    .setNeutralButton("OK", null)
                                                    .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent intent = new Intent();
                                                            intent.setAction(android.content.Intent.ACTION_VIEW);
                                                            intent.setDataAndType(FileProvider.getUriForFile(MainActivity.mainContext, MainActivity.mainContext.getApplicationContext().getPackageName() + ".provider", file), "audio/*");
                                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                            // With no app able to open audio, startActivity
                                                            // throws, and a toast is shown instead.
                                                            try {
                                                                mainContext.startActivity(intent);
                                                            } catch (Exception e) {
                                                                Toast.makeText(mainContext, "Can't play file!", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    })
                                                    .show();
                                        } catch (Exception e){

                                        }
                                    }
                                } else {
                                    // On failure the downloaded file is left in place and only the
                                    // notification changes.
                                    mBuilder.setProgress(0,0,false);
                                    mBuilder.setContentTitle("Failed! Try again!");
                                    mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                    mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                                    mBuilder.setAutoCancel(true);
                                    mBuilder.setOngoing(false);
                                    mNotifyMgr.notify(mNotificationId, mBuilder.build());
                                }
                                // Runs for both success and failure, matching the +1 made before
                                // the download.
                                try {
                                    SharedPreferences sharedPreferences = mainContext.getSharedPreferences("running", MODE_PRIVATE);
                                    int i = sharedPreferences.getInt("running",0) - 1;
                                    sharedPreferences.edit().putInt("running", i).commit();
                                } catch (Exception e){

                                }
                                // Released only after conversion, tagging and renaming, so the
                                // next intent waits for ffmpeg as well.
                                ended.countDown();
                            }
                        }
                        // The ffmpeg binary is expected at "ffmpeg" in the app's private files
                        // directory.
                        new FFMPEG().execute(new String[]{file.toString(), mainContext.getFilesDir().getAbsolutePath() + "/ffmpeg"});
                    }

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    Log.d("hey", "pause");
                    // Reached through the Stop button, which pauses the task by its id.
                    ended.countDown();
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    Log.d("hey", "error " + e.getMessage());
                    // Uses the application context, so the toast does not depend on mainContext.
                    Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_LONG).show();
                    try {
                        // The dialog is null if pending never ran, hence the try.
                        mProgress[0].dismiss();
                    } catch (Exception e1){

                    }
                    mNotifyMgr.cancel(mNotificationId);
                    ended.countDown();
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    Log.d("hey", "warn");
                    // Releases the latch so onHandleIntent does not block forever after this
                    // callback.
                    ended.countDown();
                }
            };

            PendingIntent pendingIntent;
            // Tapping opens MainActivity on page 2 in a cleared task. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
            pendingIntent = PendingIntent.getActivity(mainContext,0, new Intent(mainContext, MainActivity.class).putExtra("page",2).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

            //Set Notification
            mBuilder =
                    new NotificationCompat.Builder(mainContext)
                            .setSmallIcon(R.drawable.ic_stat_file_cloud_download)
                            .setLargeIcon(BitmapFactory.decodeResource(mainContext.getResources(), R.mipmap.main))
                            .setContentTitle("Downloading...")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                            .setContentIntent(pendingIntent)
                            .setOngoing(true)
                            .setContentText(downloadTitle);

            // Stored in the field, because the listener callbacks and the Stop button post and
            // cancel through it.
            mNotifyMgr = (NotificationManager) mainContext.getSystemService(mainContext.NOTIFICATION_SERVICE);

            // Builds the notification and issues it.
            mNotifyMgr.notify(mNotificationId, mBuilder.build());

        try {
            SharedPreferences sharedPreferences = mainContext.getSharedPreferences("running", MODE_PRIVATE);
            // Counts this download as running. Only the two completion paths lower it again.
            int i = sharedPreferences.getInt("running", 0) + 1;
            sharedPreferences.edit().putInt("running", i).commit();
        } catch (Exception e){

        }

            Log.d("hey", MainApplication.downloadLocation + "/" + fileName);
            // start() returns an id that Stop uses to pause the task. The listener handles the
            // rest, and the method returns when the download has ended.
            downloading = FileDownloader.getImpl().create(youtubeDlUrl)
                    .setPath(MainApplication.downloadLocation + "/" + fileName).setListener(fileDownloadListener).start();
            try {
                // Blocks the worker thread until a listener callback counts down. An interrupt is
                // printed and the method returns.
                ended.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator to
     * the prefix keeps base "/sd/dl" from accepting "/sd/dl2/x". An IOException counts as outside.
     */
    private static boolean isInsideDownloadLocation(String base, String name) {
        try {
            String basePath = new File(base + "/").getCanonicalPath();
            String targetPath = new File(base + "/" + name).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


}
