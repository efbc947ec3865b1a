/*
 * Shows the downloadable formats of the current video link as buttons, together with track details
 * and a preview control. On resume it checks MainActivity and MainApplication state to see whether
 * the link or the selected song changed, then shows a blocking progress dialog and starts link
 * extraction. The extraction callback fills the button list. It then uses the selected song, or
 * asks whether the video is a song and runs a background track search, or shows only the title.
 * postExecuteStuff dismisses the progress dialog and fills the track views on every path. The
 * preview player and its prepared flag are static, so all instances of this fragment share one
 * player.
 */
package com.garnerex.ytd2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.garnerex.ytd2.Data.Song;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.math.BigInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatFragment extends Fragment {

    /**
     * Root view from onCreateView; postExecuteStuff looks up the track views inside it.
     */
    private View view;
    /**
     * Blocking dialog shown while links are fetched; it is also passed to
     * MainApplication.checkFFMPEG and to DownloadClass downloads.
     */
    private ProgressDialog mProgress;
    /**
     * Song for the link on screen, taken from the selected song or the track search, or null;
     * downloads receive it, and onResume compares it with MainActivity.selectedSong.
     */
    private Song song;
    private LinearLayout mainLayout;
    /**
     * Preview button; its icon shows play or pause to match the shared player.
     */
    private ImageButton preview;
    /**
     * Set in onActivityCreated, so anything that runs earlier sees null.
     */
    private Context mainContext;
    /**
     * Set by the extraction callback and cleared at each callback: musicUrl feeds the audio
     * preview, and videoUrl feeds the external video viewer.
     */
    private String videoUrl, musicUrl;
    /**
     * Static, so one preview player is shared by every instance and outlives this fragment's view.
     */
    private static MediaPlayer mediaPlayer;
    /** True once that player has finished preparing; start is not allowed before. */
    private static boolean prepared;

    public FormatFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("hey", "format onCreateView");
        view = inflater.inflate(R.layout.fragment_format, container, false);
        mainLayout = view.findViewById(R.id.main_layout);
        preview = view.findViewById(R.id.prevButton);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("hey", "format onActCreate");
        mainContext = getContext();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("hey", "format start");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("hey", "format onResume");
        Log.d("hey", "Main: " + MainActivity.youtubeLink);
        // Links are fetched only when a link exists and the activity is visible. The link must
        // differ from the one that last produced buttons, or a non-null selected song must differ
        // from the song recorded then. The selected song must also be null or differ from this
        // fragment's song. For example, returning to the same link with the same song keeps the
        // existing buttons and fetches nothing.
        if ((MainActivity.youtubeLink != null) && (!MainActivity.youtubeLink.equals(MainApplication.currentFormatLink) || (MainActivity.selectedSong != null && MainActivity.selectedSong != MainApplication.currentFormatSong)) && (MainActivity.selectedSong != song || MainActivity.selectedSong == null) && MainApplication.isActivityVisible()) {
            // A dialog still showing means a fetch is running, so no second one starts.
            if (mProgress == null || !mProgress.isShowing()) {
                try {
                    Log.d("hey", "getiing links");
                    mProgress = new ProgressDialog(mainContext);
                    mProgress.setMessage("Getting links..");
                    mProgress.setIndeterminate(true);
                    // The dialog can't be cancelled by the user; postExecuteStuff is where it is
                    // dismissed.
                    mProgress.setCancelable(false);
                    mProgress.show();
                    getYoutubeDownloadUrl(MainActivity.youtubeLink);
                } catch (Exception e) {
                    if (mainContext != null) {
                        Toast.makeText(mainContext, "Something went very wrong !" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        Log.d("hey", "format onPause");
        super.onPause();
    }

    /**
     * Hides the soft keyboard attached to the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        Log.d("hey", "format onStop");
        super.onStop();
    }

    private void getYoutubeDownloadUrl(String youtubeLink) {
        Log.d("hey", "YTLinks for " + youtubeLink);
        YouTubeUriExtractor ytEx = new YouTubeUriExtractor(mainContext) {
            @Override
            public void onUrisAvailable(String videoId, final String videoTitle, SparseArray<YtFile> ytFiles) {
                // Both URLs are reset, so a format list with no matching entries leaves no URL
                // from an earlier link.
                musicUrl = null;
                videoUrl = null;
                Log.d("hey", "onUriAvail");
                // With no selected song the user decides. No shows only the title, and Yes starts
                // a track search whose result reaches postExecuteStuff later. The dialog can't be
                // dismissed any other way, so one of the two paths runs.
                if (MainActivity.selectedSong == null) {
                    //getShazam
                    new AlertDialog.Builder(mainContext).setTitle("Song ?").setMessage("Is this a song ?").setNeutralButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // selectedSong is null on this path, so postExecuteStuff receives null
                            // and shows the video title.
                            song = null;
                            postExecuteStuff(MainActivity.selectedSong, videoTitle);
                        }
                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With no links there is no title to search for.
                            if (videoTitle == null) {postExecuteStuff(null, null); return;}
                            // Punctuation is stripped before the search; for example "Artist -
                            // Song (Live)" becomes "Artist  Song Live".
                            new getShazamInfo().execute(videoTitle.replaceAll("[^\\p{Alnum}\\s]", ""));
                        }
                    }).setCancelable(false).show();
                } else {
                    Log.d("hey", "songGotinGetYTlinks");
                    // A selected song skips the question; an empty title is passed because the
                    // song's own details fill the views.
                    song = MainActivity.selectedSong;
                    postExecuteStuff(MainActivity.selectedSong, "");
                }
                // Buttons from an earlier link are removed before the new ones are added.
                if (mainLayout.getChildCount() > 0) {
                    mainLayout.removeAllViews();
                }
                if (ytFiles == null) {
                    Toast.makeText(mainContext, "Something went wrong in getting links !", Toast.LENGTH_LONG).show();
                } else {
                    // SparseArray keys are in ascending order, so walking down visits itags from
                    // highest to lowest; keys 18, 22 and 140 are visited as 140, 22, 18.
                    for (int i = ytFiles.size() - 1; i >= 0; i--) {
                        int itag = ytFiles.keyAt(i);
                        YtFile ytFile = ytFiles.get(itag);
                        // Kept formats are audio-only ones (height -1) and non-DASH ones of at
                        // least 360 lines; a 240-line file or a DASH video stream is skipped.
                        if (ytFile.getMeta().getHeight() == -1 | (ytFile.getMeta().getHeight() >= 360 & !ytFile.getMeta().isDashContainer())) {
                            addButtonToMainLayout(videoTitle, ytFile);
                            // musicUrl takes the first kept file in this order, whether audio or
                            // video.
                            if (musicUrl == null) {
                                musicUrl = ytFile.getUrl();
                            }
                            // videoUrl is overwritten by each kept file above 25 fps, so it ends
                            // as the lowest-itag file of that kind.
                            if (ytFile.getMeta().getFps() > 25) {
                                videoUrl = ytFile.getUrl();
                            }
                        }
                    }
                }
            }
        };
        Log.d("hey", "in getYoutubeDownloadUrl");
        // WebM formats are excluded and the DASH manifest is parsed, so the result may hold DASH
        // entries; the filter above keeps only those with height -1.
        ytEx.setIncludeWebM(false);
        ytEx.setParseDashManifest(true);
        ytEx.execute(youtubeLink);
    }

    /**
     * A playing preview is stopped and released before the choice appears, so picking Audio
     * afterwards creates a new player from the start of the stream.
     */
    private void play() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            preview.setImageDrawable(mainContext.getResources().getDrawable(android.R.drawable.ic_media_play));
        }
        new AlertDialog.Builder(mainContext).setCancelable(true).setPositiveButton("Video", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing happens when no kept file was above 25 fps.
                if (videoUrl == null) return;
                try {
                    // The stream URL goes to an outside viewer; if none can be started, a toast
                    // says so.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
                    mainContext.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(mainContext, "You dont have video player!", Toast.LENGTH_LONG).show();
                }
            }
        }).setNeutralButton("Audio", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (musicUrl != null) {
                    // An existing player that is not playing may still be preparing, so it starts
                    // here only once prepared; the icon switches to pause either way.
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying()) {
                            // A stream still preparing is started by onPrepared.
                            if (prepared)
                                mediaPlayer.start();
                            preview.setImageDrawable(mainContext.getResources().getDrawable(android.R.drawable.ic_media_pause));
                        } else {
                            // Stopping also releases and drops the player, so the next Audio tap
                            // prepares the stream again.
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            preview.setImageDrawable(mainContext.getResources().getDrawable(android.R.drawable.ic_media_play));
                        }
                    } else {
                        preview.setImageDrawable(mainContext.getResources().getDrawable(android.R.drawable.ic_media_pause));
                        mediaPlayer = new MediaPlayer();
                        // The flag is reset for the new player; the prepared listener sets it and
                        // starts playback.
                        prepared = false;
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        try {
                            mediaPlayer.setDataSource(musicUrl);
                            mediaPlayer.prepareAsync();
                        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
                            e.printStackTrace();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            preview.setImageDrawable(mainContext.getResources().getDrawable(android.R.drawable.ic_media_play));
                            return;
                        }
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                prepared = true;
                                mp.start();
                            }
                        });
                    }
                }
            }
        }).show();
    }

    /**
     * Adds one download button for a kept format, labelled by its height.
     */
    private void addButtonToMainLayout(final String videoTitle, final YtFile ytfile) {
        // Records the link and song that produced buttons, so onResume skips refetching for the
        // same pair.
        MainApplication.currentFormatLink = MainActivity.youtubeLink;
        MainApplication.currentFormatSong = MainActivity.selectedSong;
        String label;
        // Height -1 marks an audio-only file; other files are labelled by height, for example
        // "Video 720p".
        if (ytfile.getMeta().getHeight() == -1)
            label = "Audio";
        else
            label = "Video " + ytfile.getMeta().getHeight() + "p";
        Button btn = new Button(mainContext);
        btn.setText(label);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filename;
                // The title is cut to 55 characters and the extension is added. Backslash, slash,
                // colon, star, question mark, quote, angle brackets, pipe, percent and # are then
                // removed. For example "A/B: C" with extension "m4a" becomes "AB C.m4a".
                if (videoTitle.length() > 55) {
                    filename = videoTitle.substring(0, 55);
                } else {
                    filename = videoTitle;
                }
                filename = (filename + "." + ytfile.getMeta().getExt()).replaceAll("\\\\|>|<|\"|\\||\\*|\\?|%|:|#|/", "");
                // The download id is the digits of the link followed by the itag, as an int.
                // Digits "12" with itag 140 give "12140", so 12140. A digit string past the int
                // range keeps its low 32 bits.
                DownloadClass cls = new DownloadClass(new BigInteger(MainActivity.youtubeLink.replaceAll("[\\D]", "").concat(String.valueOf(ytfile.getMeta().getItag()))).intValue());
                if (ytfile.getMeta().getHeight() == -1) {
                    Log.d("hey", "audio");
                    // Audio downloads go ahead only when MainApplication.checkFFMPEG returns true;
                    // video downloads skip that check.
                    if (MainApplication.checkFFMPEG(mainContext, mProgress)) {
                        // The cleanup above removes every #, so in the passed name # stands only
                        // for a space.
                        cls.downloadFromUrl(mainContext, song, ytfile.getUrl(), videoTitle, filename.replaceAll(" ", "#"), mProgress);
                        try {
                            // Logs a download event with name, extension, bitrate, height and app
                            // version; a missing package entry only prints a trace.
                            Answers.getInstance().logCustom(new CustomEvent("downloaded").putCustomAttribute("Name", filename).putCustomAttribute("Type", ytfile.getMeta().getExt()).putCustomAttribute("Audio Bitrate", ytfile.getMeta().getAudioBitrate()).putCustomAttribute("Video Height", ytfile.getMeta().getHeight()).putCustomAttribute("Version", mainContext.getPackageManager().getPackageInfo(mainContext.getPackageName(), 0).versionName));
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("hey", "video");
                    cls.downloadFromUrl(mainContext, song, ytfile.getUrl(), videoTitle, filename.replaceAll(" ", "#"), mProgress);
                }
            }
        });
        mainLayout.addView(btn);
        // Focus moves to the newest button and the keyboard is hidden for it.
        btn.requestFocus();
        hideKeyboardFrom(mainContext, btn);
    }

    /**
     * Searches a web endpoint in the background for track details of a cleaned video title, then
     * hands the result or null to postExecuteStuff on the main thread.
     */
    class getShazamInfo extends AsyncTask<String, Void, Song> {
        /**
         * Search text with %20 turned back into spaces; postExecuteStuff shows it when no track is
         * found.
         */
        String fileName;
        String shazamBaseUrl = "http://www.shazam.com/fragment/search/";

        @Override
        protected void onPostExecute(Song s) {
            // The fragment's song is set here, on the main thread, from this search alone.
            song = s;
            postExecuteStuff(s, fileName);
        }

        @Override
        protected Song doInBackground(String... params) {
            fileName = params[0].replaceAll("%20", " ");
            // Only the first 10 characters form the query; for example "Hello World Song" searches
            // for "Hello Worl".
            Log.d("hey", "searchin shazam " + params[0].substring(0, Math.min(10, params[0].length())));
            String source = null;
            Song found = null;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(shazamBaseUrl + params[0].substring(0, Math.min(10, params[0].length()))).build();
            try {
                Response response = client.newCall(request).execute();
                source = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (source != null) {
                try {
                    Log.d("hey", source);
                    JSONObject sourceObj = new JSONObject(source);
                    // Expects an object "tracksresult" holding an array "tracks"; a missing key or
                    // an empty array throws JSONException and leaves found null.
                    JSONArray tracks = sourceObj.getJSONObject("tracksresult").getJSONArray("tracks");
                    // take the first search result
                    found = new Song(tracks.getJSONObject(0), params[0].replaceAll("%20", " "));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // On a network or JSON failure, or with no tracks, this returns null.
            return found;
        }
    }

    /**
     * Dismisses the progress dialog and fills the track views. With s null only the given name is
     * shown and the image is hidden. Otherwise track, artist and artwork are shown, and only then
     * does the preview button become visible.
     */
    private void postExecuteStuff(Song s, String fileName) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        TextView trackName = view.findViewById(R.id.trackName);
        ImageView songImage = view.findViewById(R.id.songImage);
        if (s == null) {
            Log.d("hey", "didnt get song info");
            trackName.setText(fileName);
            songImage.setVisibility(View.GONE);
        } else {
            TextView artistName = view.findViewById(R.id.artistName);
            preview.setVisibility(View.VISIBLE);
            try {
                trackName.setText(s.getTrackName());
                artistName.setText(s.getArtist());
                // The image is made square from its current width in pixels.
                songImage.setLayoutParams(new RelativeLayout.LayoutParams(songImage.getWidth(), songImage.getWidth()));
                songImage.setVisibility(View.VISIBLE);
                Picasso.get().load(s.getImage()).into(songImage);
            } catch (NullPointerException e) {
                trackName.setText(s.getFileName());
            }
            hideKeyboardFrom(mainContext, view);
        }
    }
}
