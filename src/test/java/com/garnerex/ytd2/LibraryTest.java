/*
 * Robolectric tests that check lower-level pieces directly. These are JsonHelper.getAsString on
 * members that are missing, null or not text, DbHelper's handling of version changes for the
 * DOWNLOADS table, and the kind of web view the stream picker's layout uses.
 */
package com.garnerex.ytd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garnerex.ytd2.DB.ColumnsContract;
import com.garnerex.ytd2.DB.DbHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Library calls.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void jsonMembersReadAsTextOrTheDefault() {
        // The object holds one text member plus a JSON null, an empty object, an empty array and a
        // non-empty array, so every kind that is not text gets checked.
        JsonObject song = JsonParser.parseString("{\"title\": \"Quiet Morning\", \"album\": null, \"art\": {}, \"tags\": [], \"genres\": [\"pop\", \"jazz\"]}").getAsJsonObject();
        assertEquals("Quiet Morning", JsonHelper.getAsString(song, "title"));
        // Without a default, a missing member reads as the empty string.
        assertEquals("", JsonHelper.getAsString(song, "artist"));
        // A null object gives back the default.
        assertEquals("-", JsonHelper.getAsString(null, "title", "-"));
        assertEquals("-", JsonHelper.getAsString(song, "album", "-"));
        assertEquals("-", JsonHelper.getAsString(song, "art", "-"));
        assertEquals("-", JsonHelper.getAsString(song, "tags", "-"));
        assertEquals("-", JsonHelper.getAsString(song, "genres", "-"));
    }

    /**
     * Returns the new row id; insert returns -1 on failure, so a positive id shows the table
     * accepts rows.
     */
    private static long addDownload(SQLiteDatabase db) {
        ContentValues row = new ContentValues();
        row.put(ColumnsContract.DownloadsColumns.TITLE, "Night Run");
        row.put(ColumnsContract.DownloadsColumns.LOCATION, "/Music/Night Run.m4a");
        return db.insert(DbHelper.DOWNLOADS_TABLE, null, row);
    }

    @Test
    public void downloadsTableIsRebuiltOnAnyVersionChange() {
        Context app = RuntimeEnvironment.getApplication();
        DbHelper helper = new DbHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        addDownload(db);
        // onUpgrade, called directly, empties the table and leaves it usable.
        helper.onUpgrade(db, 1, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, DbHelper.DOWNLOADS_TABLE));
        assertTrue(addDownload(db) > 0);

        // A later version of the app left its database behind.
        db.setVersion(DbHelper.DATABASE_VERSION + 1);
        // Closing lets a new helper reopen the file and find a stored version above its own, which
        // makes SQLiteOpenHelper run a downgrade.
        helper.close();
        db = new DbHelper(app).getWritableDatabase();
        // The downgrade leaves the table empty as well.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, DbHelper.DOWNLOADS_TABLE));
        assertTrue(addDownload(db) > 0);
    }

    @Test
    public void streamDialogUsesTheFixedWebView() {
        ChangeYTStreamDialogActivity dialog = Robolectric.buildActivity(ChangeYTStreamDialogActivity.class,
                new Intent().putExtra("query", "Night Run Neon Avenue")).setup().get();
        assertTrue(dialog.findViewById(R.id.webView) instanceof LollipopFixedWebView);
    }
}
