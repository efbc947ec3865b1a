/*
 * Shows the downloadable formats of the YouTube link held in MainActivity. On resume, newSong
 * checks whether the link or the selected song has changed since buttons were last built, shows a
 * blocking progress dialog and starts the extractor. The extractor callback fills the header
 * through postExecuteStuff, clears mainLayout and adds one button per kept format, followed by a
 * trailing spacer. Building a button records the link and song in MainApplication, and newSong
 * compares against those values next time. A format button starts DownloadService through
 * download, and the floating button opens play to preview the musicUrl or videoUrl picked in the
 * callback.
 */
package com.garnerex.ytd2.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import at.huber.youtubeExtractor.YouTubeUriExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.garnerex.ytd2.Data.Song;
import com.garnerex.ytd2.DownloadService;
import com.garnerex.ytd2.MainActivity;
import com.garnerex.ytd2.MainApplication;
import com.garnerex.ytd2.R;
import com.appodeal.ads.Appodeal;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

public class FormatFragment extends Fragment {
    /**
     * Inflated once and then reused, so later onCreateView calls return the same tree with its
     * format buttons already built.
     */
    private View view;
    private LinearLayout mainLayout;
    /**
     * Preview URLs chosen by the extractor callback and read by play; each callback clears both
     * before picking new ones.
     */
    private String musicUrl;
    private String videoUrl;
    private FloatingActionButton preview;
    private InterstitialAd mInterstitialAd;
    /**
     * Song whose formats are shown, taken from MainActivity.selectedSong in the callback; newSong
     * compares against it and download sends it to the service.
     */
    private Song song;
    /**
     * Null while no dialog exists; onPause dismisses the dialog and sets this back to null.
     */
    private ProgressDialog mProgress;

    /**
     * Hides the soft keyboard of the window the given view is attached to; the view only supplies
     * the window token.
     */
    private static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("hey", "format onCreateView");
        // Inflating only on the first call keeps the built buttons across view recreation; the
        // matching detach happens in onDestroyView.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_format, container, false);
            mainLayout = view.findViewById(R.id.main_layout);
            preview = view.findViewById(R.id.prevButton);
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    play();
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // The cached view must leave its old parent, because a view that still has a parent cannot
        // be added to the new container when onCreateView returns it again.
        if (view.getParent() != null)
            ((ViewGroup)view.getParent()).removeView(view);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("hey", "format start");

        // A new interstitial is created on every start, and the close listener loads the next ad
        // so one is ready after each closing.
        mInterstitialAd = new InterstitialAd(MainActivity.mainContext);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("hey", "format onResume");
        Log.d("hey", "Main: " + MainActivity.youtubeLink);
        newSong();
    }

    public void newSong(){
        // Example: with youtubeLink "A", currentFormatLink "A" and no selected song, nothing
        // happens; switching to "B", or selecting a song that is neither currentFormatSong nor the
        // one already shown, starts a fetch. The current values are written only when a format
        // button is built, so a fetch that builds none is retried on the next resume.
        if(MainActivity.youtubeLink != null && ((!MainActivity.youtubeLink.equals(MainApplication.currentFormatLink)) || ((MainActivity.selectedSong != null && MainActivity.selectedSong != MainApplication.currentFormatSong))) && (MainActivity.selectedSong != song || MainActivity.selectedSong == null)) {
            try{
                // A dialog that is already showing means a fetch is under way, so a second one is
                // not started.
                if(mProgress == null || !mProgress.isShowing()){
                    try {
                        Log.d("hey", "getiing links");
                        mProgress = new ProgressDialog(MainActivity.mainContext);
                        mProgress.setMessage("Getting links..");
                        mProgress.setIndeterminate(true);
                        // The dialog cannot be cancelled. It is closed by postExecuteStuff,
                        // onPause or onDestroy.
                        mProgress.setCancelable(false);
                        mProgress.show();

                        // The fetch runs in the background; the surrounding catch only covers
                        // starting it, not its result.
                        getYoutubeDownloadUrl(MainActivity.youtubeLink);
                    }catch (Exception e){
                        if(MainActivity.mainContext != null) {
                            Toast.makeText(MainActivity.mainContext, "Something went very wrong !" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }catch (Exception e){
            }
        }
    }

    @Override
    public void onPause() {
        Log.d("hey", "format onPause");
        // The dialog is closed and dropped, so the next newSong call creates and shows a new one.
        if(mProgress != null) mProgress.dismiss();
        mProgress = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("hey", "format onStop");
        super.onStop();
    }

    /**
     * Resolves the stream URLs in the background. The callback then fills the header and rebuilds
     * the format buttons. The task runs on the thread pool instead of queueing behind other
     * AsyncTasks.
     */
    private void getYoutubeDownloadUrl(String youtubeLink) {
        Log.d("hey", "YTLinks for " + youtubeLink);
        YouTubeUriExtractor ytEx = new YouTubeUriExtractor(MainActivity.mainContext) {
            @Override
            public void onUrisAvailable(String videoId, final String videoTitle, SparseArray<YtFile> ytFiles) {
                // Both URLs are cleared so that preview only ever uses links from this response.
                musicUrl = null;
                videoUrl = null;
                Log.d("hey", "onUriAvail");

                // Without a selected song, the header shows the video title that the extractor
                // returns.
                if (MainActivity.selectedSong == null) {postExecuteStuff(MainActivity.selectedSong, videoTitle);}
                else {
                    Log.d("hey", "songGotinGetYTlinks");
                    song = MainActivity.selectedSong;

                    // A song with no track name leaves the header and the button list as they
                    // were; only the dialog is closed.
                    if(song.getTrackName() == null){if(mProgress != null) mProgress.dismiss(); return;}
                    postExecuteStuff(MainActivity.selectedSong, "");
                }

                // mainLayout is set in onCreateView; until then the header may update, but no
                // buttons are built.
                if(mainLayout != null) {

                    if (mainLayout.getChildCount() > 0) {
                        mainLayout.removeAllViews();
                    }
                    if (ytFiles == null) {
                        // Something went wrong we got no urls. Always check this.
                        Toast.makeText(MainActivity.mainContext, "Something went wrong in getting links !", Toast.LENGTH_LONG).show();
                    } else {
                        // SparseArray keeps its keys in ascending order, so walking from the end
                        // visits itags from highest to lowest.
                        for (int i = ytFiles.size() - 1; i >= 0; i--) {
                            int itag = ytFiles.keyAt(i);
                            YtFile ytFile = ytFiles.get(itag);

                            // The non-short-circuit operators evaluate both sides. This keeps
                            // audio-only files (height -1) and non-DASH video of at least 360p.
                            // For example, 720 non-DASH is kept, while 720 DASH and 240 non-DASH
                            // are dropped.
                            if (ytFile.getMeta().getHeight() == -1 | (ytFile.getMeta().getHeight() >= 360 & !ytFile.getMeta().isDashContainer())) {
                                addButtonToMainLayout(videoTitle, ytFile);
                                // musicUrl takes the first kept file in this descending order,
                                // which is not necessarily the audio-only one.
                                if (musicUrl == null) {
                                    musicUrl = ytFile.getUrl();
                                }
                                // Each later match overwrites videoUrl, so it ends as the kept
                                // file above 25 fps with the lowest itag.
                                if (ytFile.getMeta().getFps() > 25)
                                    videoUrl = ytFile.getUrl();
                            }
                        }
                        // Null arguments add a blank spacer after the buttons instead of a format
                        // button.
                        addButtonToMainLayout(null, null);
                    }
                }

            }
        };
        Log.d("hey", "in getYoutubeDownloadUrl");

        // WebM formats are excluded and the DASH manifest is parsed, so the result can hold DASH
        // entries that the filter above then weighs.
        ytEx.setIncludeWebM(false);
        ytEx.setParseDashManifest(true);
        ytEx.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, youtubeLink);
    }

    /**
     * Offers video or audio preview and hands the URL to an external player through ACTION_VIEW. A
     * player that cannot be found ends in a toast. Each does nothing while its URL is null.
     */
    private void play(){
        try {
            new AlertDialog.Builder(MainActivity.mainContext).setCancelable(true).setPositiveButton("Video", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // videoUrl is set only for kept formats above 25 fps, so this choice does
                    // nothing when none was found.
                    if(videoUrl == null) return;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
                        MainActivity.mainContext.startActivity(intent);
                    }
                    catch (Exception e) {
                        Toast.makeText(MainActivity.mainContext, "You dont have video player!", Toast.LENGTH_LONG).show();
                    }
                }
            }).setNeutralButton("Audio", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(musicUrl != null){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(musicUrl), "audio/*");
                            MainActivity.mainContext.startActivity(intent);
                        }catch (Exception e){
                            Toast.makeText(MainActivity.mainContext, "You dont have audio player!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }).show();
        }catch (Exception e){}
    }

    private void addButtonToMainLayout(final String videoTitle, final YtFile ytfile) {
        if(ytfile == null){
            try {
                View v = new View(MainActivity.mainContext);
                // The spacer is 10 px wide and 45 dp tall; dpToPx converts the height for the
                // screen density.
                v.setLayoutParams(new LinearLayout.LayoutParams(10, dpToPx(45)));
                mainLayout.addView(v);
            }catch (Exception e){}
        }else {
            // Recording the link and song here marks them as handled for newSong, and only once a
            // real format button exists.
            MainApplication.currentFormatLink = MainActivity.youtubeLink;
            MainApplication.currentFormatSong = MainActivity.selectedSong;

            final String btnTag;
            // Height -1 identifies the audio-only format, both for the label and for the click
            // path.
            if (ytfile.getMeta().getHeight() == -1) {

                btnTag = "Audio";

            } else
                btnTag = "Video " + ytfile.getMeta().getHeight() + "p";

            Button btn = new Button(MainActivity.mainContext);
            btn.setText(btnTag);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String filename;
                    // Titles over 55 characters are cut to their first 55; a 70-character title
                    // keeps characters 0 to 54.
                    if (videoTitle == null) {
                        filename = "Couldn't get name!";
                    } else if (videoTitle.length() > 55) {
                        filename = videoTitle.substring(0, 55);
                    } else filename = videoTitle;
                    String tag = filename + "." + ytfile.getMeta().getExt();
                    // Strips the characters \ > < " | * ? % : # and /. For example, "AC/DC:
                    // Live?.mp4" becomes "ACDC Live.mp4". The result is used only as the name in
                    // the logged event.
                    tag = tag.replaceAll("\\\\|>|<|\"|\\||\\*|\\?|%|:|#|/", "");

                    // Audio is downloaded only if checkFFMPEG passes; video is downloaded
                    // directly.
                    if (ytfile.getMeta().getHeight() == -1) {
                        Log.d("hey","audio");
                        // checkFFMPEG receives the dialog field, which is null after onPause.
                        if(MainApplication.checkFFMPEG(MainActivity.mainContext, mProgress)) {
                            download(ytfile);

                            // Only NameNotFoundException from the version lookup is caught here.
                            try{Answers.getInstance().logCustom(new CustomEvent("downloaded").putCustomAttribute("Name", tag).putCustomAttribute("Type", ytfile.getMeta().getExt()).putCustomAttribute("Audio Bitrate", ytfile.getMeta().getAudioBitrate()).putCustomAttribute("Video Height", ytfile.getMeta().getHeight()).putCustomAttribute("Version", MainActivity.mainContext.getPackageManager().getPackageInfo(MainActivity.mainContext.getPackageName(), 0).versionName));}catch (PackageManager.NameNotFoundException e){e.printStackTrace();}

                            // The download total is stored in private preferences "total" under
                            // key "down" and is shared by audio and video; commit writes it
                            // synchronously before the ad code runs.
                            SharedPreferences sh = MainActivity.mainContext.getSharedPreferences("total", Context.MODE_PRIVATE);
                            int downloadedInt = sh.getInt("down", 0) + 1;
                            sh.edit().putInt("down", downloadedInt).commit();

                            if (downloadedInt % 1 == 0 && downloadedInt != 0) {
                                try {
                                    Appodeal.isLoaded(1);
                                    Appodeal.show((MainActivity) MainActivity.mainContext, 1);
                                } catch (Exception e) {
                                }
                            }
                        }
                    } else {
                        Log.d("hey","video");
                        download(ytfile);
                        // Video downloads increase the same "down" counter that audio uses.
                        SharedPreferences sh = MainActivity.mainContext.getSharedPreferences("total", Context.MODE_PRIVATE);
                        int d = sh.getInt("down", 0) + 1;
                        sh.edit().putInt("down", d).commit();

                        if (d % 1 == 0) {
                            try {
                                Appodeal.isLoaded(1);
                                Appodeal.show((MainActivity) MainActivity.mainContext, 1);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            });

            mainLayout.addView(btn);
            // Focus moves to the newest button, and the keyboard is hidden using that button's
            // window.
            btn.requestFocus();
            hideKeyboardFrom(MainActivity.mainContext, btn);
        }
    }

    /**
     * Hands one format to DownloadService, after asking for the song's art that it tags with.
     */
    private void download(YtFile ytfile) {
        // Uses the song field stored by the last extractor callback, and requests its artwork
        // before starting the service. The height extra is -1 for the audio-only format.
        MainApplication.getArtwork(MainActivity.mainContext, song.getTrackName(), song.getImage());
        MainActivity.mainContext.startService(new Intent(MainActivity.mainContext, DownloadService.class)
                .putExtra("url", ytfile.getUrl())
                .putExtra("ext", ytfile.getMeta().getExt())
                .putExtra("song", song)
                .putExtra("height", ytfile.getMeta().getHeight()));
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Example: 45 dp at density 2.0 gives 90 px, rounded to the nearest pixel. getResources
        // needs the fragment to be attached.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onDestroy() {
        // Closes a dialog that is still showing, which happens only when onPause has not already
        // cleared the field.
        if(mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Closes the dialog and fills the header with the track name, artist and image; fileName is
     * shown only when s is null.
     */
    private void postExecuteStuff(final Song s, final String fileName) {
        // mProgress may already be null after onPause; the resulting exception is swallowed.
        try{mProgress.dismiss();}catch (Exception e){}

        // Nothing is drawn until the view holding the header exists.
        if(view == null || view.findViewById(R.id.trackName) == null){} else {
            preview.setVisibility(View.VISIBLE);

            final TextView trackName = view.findViewById(R.id.trackName);
            final ImageView songImage = view.findViewById(R.id.songImage);
            final TextView artistName = view.findViewById(R.id.artistName);

            if (s == null) {
                Log.d("hey", "didnt get song info");
                trackName.setText(fileName);
                songImage.setVisibility(View.GONE);
                (view.findViewById(R.id.imageRelative)).setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250));
                trackName.setTextColor(view.getResources().getColor(android.R.color.black));
                artistName.setVisibility(View.INVISIBLE);
            } else if (s != null) {
                try {
                    artistName.setVisibility(View.VISIBLE);
                    trackName.setTextColor(getResources().getColor(android.R.color.white));
                    artistName.setTextColor(getResources().getColor(android.R.color.white));

                    trackName.setText(s.getTrackName());
                    artistName.setText(s.getArtist());
                    // The image and its container become squares as wide as the image view
                    // currently is.
                    songImage.setLayoutParams(new FrameLayout.LayoutParams(songImage.getWidth(), songImage.getWidth()));
                    songImage.setVisibility(View.VISIBLE);
                    Picasso.get().load(s.getImage()).into(songImage);
                    (view.findViewById(R.id.imageRelative)).setLayoutParams(new FrameLayout.LayoutParams(songImage.getWidth(), songImage.getWidth()));


                } catch (NullPointerException e) {
                    // A NullPointerException during setup shows the song's file name instead; any
                    // other exception returns before the keyboard is hidden.
                    trackName.setText(s.getFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                hideKeyboardFrom(MainActivity.mainContext, view);

            }
        }
    }
}
