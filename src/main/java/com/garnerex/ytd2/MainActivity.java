/*
 * Runs the app's home screen, where a country spinner picks a weekly song chart and a search box
 * swaps that chart for search results. Either list is shown in a two-column grid, and tapping a
 * card opens SongInfoCardActivity for that Song. Share and view intents carrying YouTube links,
 * and internal intents carrying goTo, cancelDownload, play or forceDownload extras, all go through
 * checkIntent, both at launch and through onNewIntent. Once write permission is held, update uses
 * a stored day of month to decide when to check a remote version file, enqueue a new APK with
 * DownloadManager and clear cached charts. The receiver registered between onStart and onStop then
 * offers to install that APK after a signature check. Network and AsyncTask callbacks run off the
 * main thread, so every view change is posted through mHandler.
 */
package com.garnerex.ytd2;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnerex.ytd2.Activity.SettingsActivity;
import com.garnerex.ytd2.Data.Song;
import com.appodeal.ads.Appodeal;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.liulishuo.filedownloader.FileDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the two uses must stay equal or the grant result is ignored.
     */
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL = 9120;
    // The screen that the format fragment draws on, the link it loads and the song it shows.
    public static Context mainContext;
    public static String youtubeLink;
    public static Song selectedSong;
    /**
     * One key with two uses: the local preferences entry written by firstLaunchCurrentVersion and
     * the remote config value read by configCheck.
     */
    private static String VERSION_KEY = "version";
    /**
     * Spinner labels, sorted alphabetically with World forced to index 0. Spinner positions index
     * straight into this list, so spinnerSetup must build it before anything reads the selection.
     */
    private ArrayList<String> countries;
    private RecyclerView mRecyclerView;
    private Toolbar toolbar;
    /**
     * Assigned in onCreate and again inside updateCheck. forceDownload and the install receiver
     * use whichever instance is current.
     */
    private DownloadManager manager;
    /**
     * Id of the last APK download this activity enqueued. updateCheck and forceDownload overwrite
     * the initial value with the id DownloadManager returns, and the install receiver filters its
     * query by it.
     */
    private long updateID = 900909090L;
    private Spinner spinner;
    /**
     * Built in onCreate on the main looper, so Runnables posted from OkHttp and AsyncTask worker
     * threads run where views may be touched.
     */
    private Handler mHandler;
    /**
     * Made visible only while a search request is in flight, and hidden again on every outcome of
     * onSearch.
     */
    private View progressBar;
    /**
     * Fires on a finished DownloadManager download, but it only asks first; nothing is queried
     * until the user taps Install, and Later (Manual) just dismisses the dialog.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, final Intent intent) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Do you want to install update now ?")
                    .setTitle("Update Downloaded")
                    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String action = intent.getAction();
                            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                                Cursor c = null;
                                String uri = null;
                                // The query is filtered by updateID, so only the APK download last
                                // enqueued by updateCheck or forceDownload is inspected. An
                                // unknown id yields no row and ends in the Please install the APK
                                // toast.
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(updateID);
                                try {
                                    c = manager.query(query);
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        // uri is filled only for a successful download. If the
                                        // status is anything else, uri stays null and the inner
                                        // try ends in the manual-install toast instead of the
                                        // installer.
                                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                            uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                                        }
                                        try {
                                            // The downloaded APK reaches the installer only when
                                            // its package name and signing certificates match the
                                            // running app's own.
                                            if (!hasMatchingSignature(Uri.parse(uri).getPath())) {
                                                Toast.makeText(MainActivity.this, "Please install APK manually", Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                            // Android 7+ refuses file URIs in intents; older installers take only those.
                                            intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                                            ? FileProvider.getUriForFile(MainActivity.this, "com.garnerex.ytd2.provider", new File(Uri.parse(uri).getPath()))
                                                            : Uri.parse(uri),
                                                    "application/vnd.android.package-archive");
                                            // The read grant lets the installer open the
                                            // FileProvider content URI used on Android 7 and
                                            // later.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            // A chooser lets the user pick which installer handles
                                            // the package.
                                            Intent shareIntent = Intent.createChooser(intent, "Install");
                                            startActivity(shareIntent);
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                            Toast.makeText(MainActivity.this, "Please install APK manually", Toast.LENGTH_LONG).show();
                                        }
                                    } else
                                        Toast.makeText(MainActivity.this, "Please install the APK", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                    Toast.makeText(MainActivity.this, "Please install the APK", Toast.LENGTH_LONG).show();
                                } finally {
                                    // The finally block closes the cursor on every path, including
                                    // the early return after a failed signature check.
                                    if (c != null)
                                        c.close();
                                }
                            }
                        }
                    })
                    .setNeutralButton("Later (Manual)", null)
                    .show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Static copy read by gotSong. onResume reassigns it, so it follows the most recently
        // resumed instance.
        mainContext = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        // Kept for forceDownload and for the install receiver's query.
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Must run after toolbar is assigned above, because the drawer toggle attaches its
        // hamburger icon to that toolbar.
        fabDrawerSetup();

        // Looper.myLooper() in onCreate is the main looper, which is what the network callbacks
        // below depend on.
        mHandler = new Handler(Looper.myLooper());

        spinner = findViewById(R.id.spinner);
        progressBar = findViewById(R.id.progressBar);

        SearchView searchView = findViewById(R.id.searchTextInputEditText);
        mRecyclerView = findViewById(R.id.recyclerView);

        // Starts the ad SDK with the app key from string resources and asks it to cache ads ahead
        // of display.
        Appodeal.initialize(this, getString(R.string.APPODEAL_APP_KEY), 131, true);
        Appodeal.cache(this, 128);
        Appodeal.cache(this, 3);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit shows a hint instead of searching. The keyboard is hidden in
                // both cases, and returning true marks the submit as handled.
                if (!query.isEmpty())
                    onSearch(query);
                else
                    Toast.makeText(MainActivity.this, "Input something", Toast.LENGTH_LONG).show();
                Utils.hideKeyboard(MainActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box puts back the chart for the current spinner country, which
                // undoes a search. This relies on countries, which spinnerSetup fills before the
                // user can type.
                if (newText.equals(""))
                    updateBillboards(countries.get(spinner.getSelectedItemPosition()));
                return false;
            }
        });

        // Order matters. The grid needs its layout manager before data arrives, spinnerSetup
        // restores the saved country, and only then is that country's chart loaded.
        recyclerViewSetup();
        spinnerSetup();
        updateBillboards(countries.get(spinner.getSelectedItemPosition()));
        loadAds();

        // Either requests storage permission or, when it is already granted, runs the timed update
        // check.
        permissionCheck();

        firstLaunchCurrentVersion();

        // Handles the intent that launched the activity; intents delivered later arrive through
        // onNewIntent.
        checkIntent(getIntent());

        // The same persistent id identifies the user to the analytics client's profile (also
        // filling its name and email fields) and to Crashlytics reports.
        String uniqueID = getUniqueID();
        MainApplication.mixpanel.identify(uniqueID);
        MainApplication.mixpanel.getPeople().identify(uniqueID);
        MainApplication.mixpanel.getPeople().set("user_id", uniqueID);
        MainApplication.mixpanel.getPeople().set("$name", uniqueID);
        MainApplication.mixpanel.getPeople().set("$email", uniqueID);
        Crashlytics.setUserIdentifier(uniqueID);
        MainApplication.mixpanel.track("StartApp");

        Utils.clearNotifs(this);
        // clearCache(true) on a throwaway WebView empties the shared WebView cache, including
        // files on disk.
        new WebView(this).clearCache(true);
    }

    /**
     * Returns true only when the APK at apkPath parses, carries at least one signature, declares
     * this app's package name, and has a signature array equal to the installed one element by
     * element in the same order. A null path, an unreadable archive or a failed lookup of the
     * installed package gives false.
     */
    private boolean hasMatchingSignature(String apkPath) {
        if (apkPath == null)
            return false;
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName))
            return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Compares the stored version with 7.5. A missing value or a lower one such as 7.4 sets
     * MainApplication.firstLaunch and shows the like-us dialog. 7.5 is then always written, so the
     * dialog appears once per upgrade to this version.
     */
    private void firstLaunchCurrentVersion() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (!prefs.contains(VERSION_KEY) || prefs.getFloat(VERSION_KEY, 0f) < Float.parseFloat("7.5")) {
            MainApplication.firstLaunch = true;
            fbPush();
        }
        prefs.edit().putFloat(VERSION_KEY, Float.parseFloat("7.5")).apply();
    }

    /**
     * Offers to open the app's social page through ACTION_VIEW; Not now only dismisses the dialog.
     */
    private void fbPush() {
        new AlertDialog.Builder(this)
                .setTitle("Like us ?")
                .setMessage("If you ever want to talk to us, message us on Facebook !")
                .setPositiveButton("Like page", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent fbPage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page/"));
                        startActivity(fbPage);
                    }
                })
                .setNegativeButton("Not now", null)
                .show();
    }

    /**
     * update runs here only when permission is already held. A fresh grant restarts the process
     * instead (see onRequestPermissionsResult), and the restarted onCreate then reaches the else
     * branch.
     */
    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL);
        } else {
            update();
        }
    }

    /**
     * Schedules MainActivity to launch again 100 ms from now through AlarmManager, then ends the
     * process, so the new process starts with the permission in place. FLAG_CANCEL_CURRENT
     * replaces any pending intent already held under request code 91012.
     */
    private void restartApp() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        int mPendingIntentId = 91012;
        PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant restarts the app rather than carrying on in this process.
                    restartApp();
                } else {
                    // A denial keeps the activity open only until Ok is tapped, which finishes it.
                    new AlertDialog.Builder(this)
                            .setMessage("Can't use app without Write Permission!")
                            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    return;
                }
            }
        }
    }

    /**
     * Reached only from update on a first run, when no date is stored yet. Fetches remote config
     * with a 360 second cache expiry and activates it. When the remote version parses above 7.5,
     * it starts updateCheck and records today's day of month so update's interval counts from now.
     * A non-numeric value throws NumberFormatException, which is logged and otherwise ignored.
     */
    private void configCheck() {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.fetch(360).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mFirebaseRemoteConfig.activateFetched();
                    try {
                        float latestVersion = Float.parseFloat(mFirebaseRemoteConfig.getString(VERSION_KEY));
                        if (latestVersion > Float.parseFloat("7.5")) {
                            updateCheck();
                            getSharedPreferences("ytd2-Update", MODE_PRIVATE).edit()
                                    .putInt("date",
                                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
                                    .apply();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with MainApplication.activityResumed in onResume.
        MainApplication.activityPaused();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents sent to a running instance take the same route as the launch intent.
        checkIntent(intent);
    }

    /**
     * Routes external share and view intents, which carry a link, and internal intents, which have
     * a null action and a single extra.
     */
    private void checkIntent(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction())) {
            // shared or opened YouTube link
            MainApplication.mixpanel.track("GotYTLink");
            // Shared text arrives in EXTRA_TEXT, while an opened link arrives as the intent data,
            // so the data string is the fallback.
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (sharedText == null)
                sharedText = intent.getDataString();
            if (sharedText != null && (sharedText.contains("://m.youtube.com/")
                    || sharedText.contains("://youtu.be/")
                    || sharedText.contains("youtube.com/watch?v=")
                    || sharedText.contains("youtube.com/playlist?list"))
                    ) {
                // The whole shared text goes to Song, so text around the link is passed along too.
                Song song = new Song(sharedText);
                startActivity(new Intent(this, SongInfoCardActivity.class)
                        .putExtra("song", song));
            } else {
                Toast.makeText(this, "Not a youtube link", Toast.LENGTH_SHORT).show();
            }
        } else if (intent.getAction() == null) {
            // internal intent carrying one of the extras below
            if (intent.hasExtra("goTo") && intent.getStringExtra("goTo").equals("downloads")) {
                startActivity(new Intent(this, DownloadsActivity.class));
            } else if (intent.hasExtra("cancelDownload")) {
                MainApplication.mixpanel.track("CancelDownload");
                // Pauses the FileDownloader task whose id is in the extra, with 0 when the extra
                // is not an int.
                FileDownloader.getImpl().pause(intent.getIntExtra("cancelDownload", 0));
            } else if (intent.hasExtra("play")) {
                // The extra holds a file path, and a path that no longer exists is silently
                // ignored.
                File file = new File(intent.getStringExtra("play"));
                if (!file.exists())
                    return;
                if (file.getAbsolutePath().contains(".mp4")) {
                    Intent videoIntent = new Intent();
                    videoIntent.setAction(Intent.ACTION_VIEW);
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // FileProvider.getUriForFile gives a content URI under this authority, and the
                    // read grant lets the player open it.
                    videoIntent.setDataAndType(FileProvider.getUriForFile(this, "com.garnerex.ytd2.provider", file), "video/*");
                    startActivity(videoIntent);
                } else {
                    try{
                    Intent videoIntent = new Intent();
                    videoIntent.setAction(Intent.ACTION_VIEW);
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    videoIntent.setDataAndType(FileProvider.getUriForFile(this, "com.garnerex.ytd2.provider", file), "audio/*");
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e){
                    Crashlytics.logException(e);
                    Toast.makeText(this, "No app available to play this audio!", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (intent.hasExtra("forceDownload")) {
                Log.d("hey", "forceDown: ");
                // Downloads an APK from the URL given in the extra, skipping the version check.
                forceDownload(intent.getStringExtra("forceDownload"));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the static context pointing at the visible instance for gotSong.
        mainContext = this;
        MainApplication.activityResumed();
    }

    /**
     * Static entry point that opens SongInfoCardActivity for song from whichever MainActivity last
     * ran onCreate or onResume, so mainContext must already be set.
     */
    public static void gotSong(Song song) {
        mainContext.startActivity(new Intent(mainContext, SongInfoCardActivity.class).putExtra("song", song));
    }

    /**
     * Refreshes the downloads list when DownloadsActivity currently exposes one. post runs the
     * refresh on that view's UI thread, so callers may be on any thread, and a null list means
     * there is nothing to refresh.
     */
    public static void dwnloadRefresh() {
        final RecyclerView list = DownloadsActivity.shownList;
        if (list != null) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    ((DownloadsActivity.DownloadsAdapter) list.getAdapter()).refresh();
                }
            });
        }
    }

    /**
     * Makes a random UUID on the first call and stores it under randomID in the default
     * preferences; every later call returns that same value. apply updates the in-memory map at
     * once, so the read right after it already sees the new id.
     */
    private String getUniqueID() {
        if (PreferenceManager.getDefaultSharedPreferences(this).contains("randomID")) {
            return PreferenceManager.getDefaultSharedPreferences(this).getString("randomID", "zz123");
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("randomID", UUID.randomUUID().toString()).apply();
            return PreferenceManager.getDefaultSharedPreferences(this).getString("randomID", "zz123");
        }
    }

    private void onSearch(final String search) {
        // Removing the adapter blanks the grid and also makes the success branch install a fresh
        // BillBoardsAdapter instead of refreshing the chart one.
        mRecyclerView.setAdapter(null);
        progressBar.setVisibility(View.VISIBLE);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("query", search);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        MainApplication.mixpanel.track("Searched", jsonObject);

        OkHttpClient client = new OkHttpClient();
        // The term is URI-encoded before being appended, and up to 50 songs are requested.
        String url = "https://itunes.apple.com/search?entity=song&media=song&limit=50&term=";
        Request request = new Request.Builder()
                .url(url + Uri.encode(search))
                .build();

        // enqueue calls back on an OkHttp worker thread, so every view change below is posted
        // through mHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(MainActivity.this, "Can't search now! Try again later!", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // Each object in the results array becomes one Song, and an empty array leads
                    // to the No results found toast.
                    final Song[] songs = new Song[json.getJSONArray("results").length()];
                    for (int i = 0; i < json.getJSONArray("results").length(); i++) {
                        songs[i] = new Song(json.getJSONArray("results").getJSONObject(i));
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            if (mRecyclerView.getAdapter() == null)
                                mRecyclerView.setAdapter(new BillBoardsAdapter(songs));
                            else
                                ((BillBoardsAdapter) mRecyclerView.getAdapter()).refresh(songs);
                            if (songs.length == 0)
                                Toast.makeText(MainActivity.this, "No results found!", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Malformed JSON lands here. The failing term goes to Crashlytics and
                    // analytics, with the raw term appended to the URL in the tracked event.
                    Crashlytics.log("searched " + search);
                    Crashlytics.logException(e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(MainActivity.this, "Can't find Bilboards! Try again later!", Toast.LENGTH_LONG).show();
                        }
                    });
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("title", search);
                        jsonObject.put("url", url + search);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Crashlytics.logException(e1);
                    }

                    MainApplication.mixpanel.track("SearchJSONFailed", jsonObject);
                }
            }
        });
    }

    /**
     * Two-column grid with item offsets and default animations; any scroll hides the keyboard.
     */
    private void recyclerViewSetup() {
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new Utils.ItemOffsetDecoration(this, R.dimen.item_offset));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Utils.hideKeyboard(MainActivity.this);
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Eleven country names are sorted before World is inserted at index 0, so World is always
     * first. The saved location selects the start position, e.g. United-Kingdom maps to its sorted
     * index, and an unknown saved name gives -1, which falls back to World.
     */
    private void spinnerSetup() {
        SharedPreferences locationP = getSharedPreferences("location", MODE_PRIVATE);
        countries = new ArrayList<>();
        countries.add("Brazil");
        countries.add("Canada");
        countries.add("India");
        countries.add("Malaysia");
        countries.add("Mexico");
        countries.add("Norway");
        countries.add("Switzerland");
        countries.add("United-Kingdom");
        countries.add("United-States");
        countries.add("Saudi-Arabia");
        countries.add("Thailand");
        Collections.sort(countries);
        countries.add(0, "World");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, countries);

        spinner.setAdapter(adapter);
        int position = countries.indexOf(locationP.getString("location", "World"));
        if (position < 0)
            position = 0;
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("country", countries.get(spinner.getSelectedItemPosition()));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                MainApplication.mixpanel.track("CountryChanged", jsonObject);
                // A new choice reloads the chart and saves the country under location, so the next
                // launch starts on it.
                updateBillboards(countries.get(spinner.getSelectedItemPosition()));
                getSharedPreferences("location", MODE_PRIVATE).edit().putString("location", countries.get(spinner.getSelectedItemPosition())).apply();
                Utils.hideKeyboard(MainActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows a country's chart from the cache file when it exists, or else downloads it and saves
     * it for next time. The file name is the lowercased country, e.g. United-Kingdom becomes
     * united-kingdom.txt in the app's files directory. update deletes these files every few days,
     * which forces a fresh download.
     */
    private void updateBillboards(final String country) {
        final String locationFile = country.toLowerCase();
        final File saved = new File(getFilesDir().getAbsolutePath() + "/" + locationFile + ".txt");
        if (!saved.exists()) {
            OkHttpClient client = new OkHttpClient();
            String url = "http://www.musicapp.example/files/thisWeek-";
            Request request = new Request.Builder()
                    .url(url + locationFile + ".txt")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Can't find Bilboards! Try again later!", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String body = response.body().string();
                        // The body is parsed before anything is saved, so text that is not a JSON
                        // array throws into the catch and is neither cached nor shown. The cache
                        // file is written only when the response status is a success.
                        JSONArray results = new JSONArray(body);
                        if (response.isSuccessful()) {
                            File cacheFile = new File(getFilesDir().getAbsolutePath() + "/" + locationFile + ".txt");
                            FileOutputStream out = new FileOutputStream(cacheFile);
                            try {
                                out.write(body.getBytes());
                            } finally {
                                out.close();
                            }
                        }
                        final Song[] songs = new Song[results.length()];
                        for (int i = 0; i < results.length(); i++) {
                            songs[i] = new Song(results.getJSONObject(i));
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecyclerView.getAdapter() == null)
                                    mRecyclerView.setAdapter(new BillBoardsAdapter(songs));
                                else
                                    ((BillBoardsAdapter) mRecyclerView.getAdapter()).refresh(songs);
                            }
                        });

                    } catch (final Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "Can't find Bilboards! Try again later!", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } else {
            // The cached path reads and parses the file on an AsyncTask worker thread, then posts
            // the grid update to the main thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                public Song[] songs;

                @Override
                protected Void doInBackground(Void... params) {
                    // The buffer is sized to the file's length and filled by a single read; the
                    // bytes are decoded with the platform default charset.
                    byte[] bytes = new byte[(int) saved.length()];
                    try {
                        FileInputStream fileInputStream = new FileInputStream(saved);
                        fileInputStream.read(bytes);
                        fileInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    String body = new String(bytes);
                    try {
                        JSONArray results = new JSONArray(body);
                        songs = new Song[results.length()];
                        for (int i = 0; i < results.length(); i++) {
                            songs[i] = new Song(results.getJSONObject(i));
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mRecyclerView.getAdapter() == null)
                                    mRecyclerView.setAdapter(new BillBoardsAdapter(songs));
                                else
                                    ((BillBoardsAdapter) mRecyclerView.getAdapter()).refresh(songs);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    return null;
                }
            };
            task.execute();
        }
    }

    /**
     * Ties the drawer to the toolbar's home icon and routes drawer item taps to
     * onNavigationItemSelected.
     */
    private void fabDrawerSetup() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, and only otherwise leaves the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop, so the install dialog appears
        // only while the activity is visible.
        registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onStop() {
        try {
            // Any exception from unregistering, such as a receiver that was never registered, is
            // swallowed so onStop always reaches super.onStop.
            unregisterReceiver(onComplete);
        } catch (Exception e) {

        }
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The downloads action opens DownloadsActivity; other items fall through to the default
        // handling.
        if (id == R.id.action_downloads) {
            startActivity(new Intent(this, DownloadsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.updateMenu) {
            updateCheck();
        } else if (id == R.id.shareMenu) {
            try {
                // From Android 7, the VM policy throws when a file URI leaves the app in an
                // intent. Calling StrictMode's disableDeathOnFileUriExposure by reflection turns
                // that check off, so the installed APK can be shared by file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                        m.invoke(null);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
                PackageManager packageManager = getPackageManager();
                ApplicationInfo ai = packageManager.getApplicationInfo(getPackageName(), 0);
                // publicSourceDir is the path of the installed APK, which is the file that gets
                // shared.
                String path = ai.publicSourceDir;

                File apkFile = new File(path);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("application/vnd.android.package-archive");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apkFile));
                startActivity(Intent.createChooser(shareIntent, "YTD2"));

                MainApplication.mixpanel.track("ShareAPK");
            } catch (Exception e) {
                Log.e("ShareApp", e.getMessage());
                Crashlytics.logException(e);
            }

        } else if (id == R.id.shareLinkMenu) {
            try {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "Check this music downloading app\n\n" + "http://musicapp.example \n\n:)";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "YTD2");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Choose one"));

                MainApplication.mixpanel.track("ShareLink");
            } catch (Exception e) {
                Log.e("ShareApp", e.getMessage());
                Crashlytics.logException(e);
            }
        } else if (id == R.id.feedback) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forms.example/feedback"));
            startActivity(browserIntent);
            MainApplication.mixpanel.track("Feedback");
        } else if (id == R.id.donate) {
            Toast.makeText(this, "Your thought is enough :)", Toast.LENGTH_LONG).show();
            MainApplication.mixpanel.track("Donate");
        } else if (id == R.id.settingMenu) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.aboutMenu) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        // Every item, handled or not, closes the drawer and returns true to mark the selection
        // handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Uses the stored day of month in ytd2-Update as a rough timer. A difference above 3 triggers
     * the work: stored 28 and today 2 gives 26, so it runs, while stored 10 and today 12 gives 2,
     * so nothing happens. The work is an update check, a new date, deletion of every cached chart
     * .txt file, and a download-total event. With no stored date, it records today and asks remote
     * config instead.
     */
    private void update() {
        SharedPreferences mainPref = this.getSharedPreferences("ytd2-Update", Context.MODE_PRIVATE);
        if (mainPref.contains("date")) {
            int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            int checkDate = mainPref.getInt("date", 0);

            if (Math.abs(checkDate - date) > 3) {
                Toast.makeText(MainActivity.this, "Checking for update..", Toast.LENGTH_LONG).show();
                updateCheck();
                mainPref.edit().putInt("date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).apply();
                File dir = new File(getFilesDir().getAbsolutePath());
                // Clearing the .txt chart caches makes updateBillboards download every country's
                // chart again on next use.
                for (File f : dir.listFiles()) {
                    if (f.toString().endsWith(".txt")) {
                        f.delete();
                    }
                }
                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("total", Context.MODE_PRIVATE);
                    // Reports the download count stored under down in the total preferences,
                    // together with the installed version name.
                    Answers.getInstance().logCustom(new CustomEvent("prevTotal")
                            .putCustomAttribute("Total", sharedPreferences.getInt("down", 0))
                            .putCustomAttribute("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
                } catch (PackageManager.NameNotFoundException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        } else {
            mainPref.edit().putInt("date", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).apply();
            configCheck();
        }
    }

    /**
     * Fetches a plain version number and compares it with 7.5 on the main thread. A value such as
     * 7.6 enqueues the new APK and stores its id in updateID for the install receiver, 7.5 or
     * lower shows You have the latest version, and non-numeric text or a network failure shows Try
     * again later.
     */
    private void updateCheck() {
        final String latestVersionContent = "http://musicapp.example/files/latest/" + "ver.txt";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(latestVersionContent)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Try again later..", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the worker thread, because reading it does network I/O; only
                // the parsing and the UI steps are posted.
                final String body = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            double currentMajorVersion = Double.parseDouble(body);
                            if (currentMajorVersion > Double.parseDouble("7.5")) {
                                MainApplication.mixpanel.track("DownloadingUpdate");
                                // Removes any earlier YTD2.apk from the destination before the new
                                // download starts.
                                if (new File(MainApplication.downloadLocation + "/YTD2.apk").exists())
                                    new File(MainApplication.downloadLocation + "/YTD2.apk").delete();

                                Uri Download_Uri = Uri.parse("http://musicapp.example/YTD2.php");
                                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                                //Set the title of this download, to be displayed in notifications (if enabled).
                                request.setTitle("YTD2.apk");
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // The download is saved to a fixed file name in
                                // MainApplication.downloadLocation, which the install receiver
                                // later finds through updateID.
                                request.setDestinationUri(Uri.fromFile(new File(MainApplication.downloadLocation, "YTD2.apk")));
                                //Enqueue a new download and save the reference id
                                manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                updateID = manager.enqueue(request);
                                Toast.makeText(getApplicationContext(), "APK downloading...", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "You have the latest version", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            Toast.makeText(getApplicationContext(), "Try again later..", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Performs the same download step as updateCheck, but for the URL given by the caller and with
     * no version comparison. It uses the manager obtained in onCreate and stores the new id in
     * updateID.
     */
    private void forceDownload(String url) {
        MainApplication.mixpanel.track("DownloadingUpdate");
        if (new File(MainApplication.downloadLocation + "/YTD2.apk").exists())
            new File(MainApplication.downloadLocation + "/YTD2.apk").delete();

        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
        //Set the title of this download, to be displayed in notifications (if enabled).
        request.setTitle("YTD2.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(MainApplication.downloadLocation, "YTD2.apk")));
        //Enqueue a new download and save the reference id
        updateID = manager.enqueue(request);
        Toast.makeText(getApplicationContext(), "APK downloading...", Toast.LENGTH_LONG).show();
    }

    private void loadAds() {
    }

    /**
     * Grid adapter used for both chart and search results; refresh swaps in a new array without
     * recreating the adapter.
     */
    private class BillBoardsAdapter extends RecyclerView.Adapter<BillBoardsAdapter.ViewHolder> {
        private Song[] songs;

        public BillBoardsAdapter(Song[] s) {
            this.songs = s;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_card_billboard, parent, false);

            // The thumbnail height is half of the screen width, in dp, after 24 dp of offsets, so
            // cards come out square. For example, a 360 dp wide screen gives (360 - 24) / 2 = 168
            // dp, which is converted to pixels.
            int width = (int) ((Utils.getDpWidth(v.getContext()) - 8 * 3) / 2);
            ViewGroup.LayoutParams params = v.findViewById(R.id.thumbnail).getLayoutParams();
            params.height = (int) Utils.convertDpToPixel(width, v.getContext());
            v.findViewById(R.id.thumbnail).setLayoutParams(params);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            holder.artist.setText(songs[position].getArtist());
            holder.title.setText(songs[position].getTrackName());
            // Picasso loads the song's image URL into the thumbnail view.
            Picasso.get().load(songs[position].getImage()).into(holder.thumbnail);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The thumbnail is used for a shared-element transition named SongImage.
                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this,
                            holder.thumbnail, "SongImage");
                    // getAdapterPosition is read at click time, so after a refresh the click opens
                    // the song currently under the card, not the one bound earlier.
                    startActivity(new Intent(MainActivity.this, SongInfoCardActivity.class)
                            .putExtra("song", songs[holder.getAdapterPosition()]), activityOptions.toBundle());
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array counts as an empty list.
            if (songs == null)
                return 0;
            return songs.length;
        }

        /**
         * Replaces the whole array and redraws every card.
         */
        public void refresh(Song[] s) {
            this.songs = s;
            notifyDataSetChanged();
        }

        /**
         * Holds the title, artist and thumbnail views, found once per card and reused on each
         * bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title, artist;
            public ImageView thumbnail;

            public ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
                artist = itemView.findViewById(R.id.artist);
                thumbnail = itemView.findViewById(R.id.thumbnail);
            }
        }
    }
}
