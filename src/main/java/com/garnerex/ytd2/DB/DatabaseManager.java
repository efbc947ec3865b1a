/*
 * Shares one SQLiteDatabase, built from the helper given to initializeInstance, by counting opens.
 * The first open gets the connection and the close that brings the count back to zero closes it.
 * Callers initialize once and then pair every openDatabase with one closeDatabase. Every method is
 * synchronized, so the count and the instance stay consistent across threads.
 */
package com.garnerex.ytd2.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database between its users; it closes when the last user closes it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;
    private final SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private int mOpenCounter;

    private DatabaseManager(SQLiteOpenHelper helper) {
        mDatabaseHelper = helper;
    }

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        // This replaces any earlier instance, so its open count starts again at zero.
        instance = new DatabaseManager(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("DatabaseManager is not initialized, call initializeInstance first.");
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Only the first of overlapping opens asks the helper; for example, opens taking the count
        // to 1 and then 2 and closes taking it back to 1 and then 0 reach the helper once and
        // close once.
        if (++mOpenCounter == 1)
            mDatabase = mDatabaseHelper.getWritableDatabase();
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (--mOpenCounter == 0)
            mDatabase.close();
    }
}
