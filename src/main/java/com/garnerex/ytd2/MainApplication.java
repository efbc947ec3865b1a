package com.garnerex.ytd2;

import android.app.Application;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.garnerex.ytd2.DB.DatabaseManager;
import com.garnerex.ytd2.DB.DbHelper;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.FirebaseApp;
import com.liulishuo.filedownloader.FileDownloader;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.fabric.sdk.android.Fabric;

public class MainApplication extends Application {

    public static Boolean firstLaunch = false;
    public static String downloadLocation, audioFormat;
    public static MixpanelAPI mixpanel;

    public MainApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        FileDownloader.setup(this);

        //setup database
        DatabaseManager.initializeInstance(new DbHelper(getApplicationContext()));

        // When no folder has been chosen, this falls back to the public Downloads directory. The
        // value is read only once here, so later preference changes must also update this static.
        downloadLocation = PreferenceManager.getDefaultSharedPreferences(this).getString("location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

        // The default audio format is "m4a".
        audioFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("audioFormat", "m4a");

        // Activities record analytics through this static, so it has to be set before any of them
        // run.
        mixpanel = MixpanelAPI.getInstance(getApplicationContext(), getString(R.string.mixpanel_id));
    }

    @Override
    public void onTerminate() {
        mixpanel.flush();
        super.onTerminate();
    }
}
