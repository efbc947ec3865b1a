/*
 * Preference screen loaded from the settings XML, whose "location" preference chooses the download
 * folder. Clicking it opens a directory-only file picker starting at external storage. The picked
 * path returns through onActivityResult, which stores it in the preference, copies it into
 * MainApplication.downloadLocation and refreshes the summary, with REQUEST_DIRECTORY linking the
 * picker to that handler.
 */
package com.garnerex.ytd2.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.garnerex.ytd2.MainApplication;
import com.garnerex.ytd2.R;
import com.nononsenseapps.filepicker.FilePickerActivity;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Matched in onActivityResult; results arriving under any other request code are ignored.
     */
    private static final int REQUEST_DIRECTORY = 809;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // With readAgain false, XML defaults are written only once and never overwrite values
        // already stored.
        PreferenceManager.setDefaultValues(SettingsActivity.this, R.xml.settings, false);

        final Preference locPref = findPreference("location");
        locPref.setDefaultValue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        SharedPreferences prefs = locPref.getSharedPreferences();
        // The summary shows the stored folder, or the public Downloads path when nothing has been
        // stored yet.
        locPref.setSummary(prefs.getString("location", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()));
        if (locPref != null) {
            locPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(SettingsActivity.this, FilePickerActivity.class);

                    // Pick a single directory, allowing new directories to be created
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, true);
                    i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

                    // Configure initial directory by specifying a String.
                    i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

                    startActivityForResult(i, REQUEST_DIRECTORY);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DIRECTORY && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                // getPath keeps only the path part of the returned URI, and that string is what
                // gets stored.
                getPreferenceScreen().getEditor().putString("location", uri.getPath()).apply();
                // Also updates the static field so downloads use the new folder without
                // re-reading preferences.
                MainApplication.downloadLocation = uri.getPath();
                Preference preference = findPreference("location");
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                // apply() updates the in-memory preferences at once, so this read already returns
                // the folder just picked.
                preference.setSummary(prefs.getString("location", Environment.getExternalStorageDirectory().getAbsolutePath()));
            }
        }
    }
}
