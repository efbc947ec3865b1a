/*
 * Robolectric tests for SettingsActivity and AboutActivity. The settings tests click preference
 * rows by list position and answer the folder picker and the audio format dialog. They then check
 * the default shared preferences and MainApplication's static fields. The about test checks the
 * version text and the addresses its two link views open.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garnerex.ytd2.Activity.SettingsActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Settings, and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Test
    public void pickedFolderIsSavedShownAndUsedAtOnce() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 0 is the download location, which opens FilePickerActivity for a result.
        settings.getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());

        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Songs");
        folder.mkdirs();
        // The result comes back as a file URI, and its path becomes the preference value, the row
        // summary and MainApplication.downloadLocation at once.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(settings).getString("location", null));
        assertEquals(folder.getPath(), settings.findPreference("location").getSummary());
        assertEquals(folder.getPath(), MainApplication.downloadLocation);
    }

    @Test
    public void chosenAudioFormatHoldsFromTheNextStart() {
        // m4a is the value before anything is chosen.
        assertEquals("m4a", MainApplication.audioFormat);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 1 opens a list dialog of audio formats in the order m4a, mp3.
        settings.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog formats = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("m4a", formats.getItems()[0].toString());
        assertEquals("mp3", formats.getItems()[1].toString());
        // Choosing mp3 stores it, and running the application's onCreate again stands in for the
        // next start, when the static field is read back.
        formats.clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("mp3", MainApplication.audioFormat);
    }

    @Test
    public void aboutShowsVersionAndOpensBothLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version is shown with a "v " prefix.
        assertEquals("v 7.5", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
        about.findViewById(R.id.ytd2FbLink).performClick();
        assertEquals("https://www.facebook.com/exampleapp", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.siteLink).performClick();
        assertEquals("http://app.example", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
