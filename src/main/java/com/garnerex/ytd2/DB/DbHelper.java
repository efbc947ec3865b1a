/*
 * Creates and versions a local SQLite database that holds one downloads table, with an integer
 * primary key and four text columns named by the contract class.
 */
package com.garnerex.ytd2.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbHelper extends SQLiteOpenHelper
{
    public static final int DATABASE_VERSION=1;
    public static final String DOWNLOADS_TABLE="DOWNLOADS";
    public static final String DATABASE_NAME = "Default.db";

    public DbHelper(Context ctx){super(ctx,DATABASE_NAME,null,DATABASE_VERSION);}

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The _ID column from BaseColumns is the INTEGER PRIMARY KEY, so SQLite fills it in when
        // an insert leaves it out.
        db.execSQL("CREATE TABLE "+DOWNLOADS_TABLE+" ("
                        +BaseColumns._ID+" INTEGER PRIMARY KEY ,"
                        +ColumnsContract.DownloadsColumns.TITLE+" TEXT,"
                        +ColumnsContract.DownloadsColumns.IMAGE+" TEXT,"
                        +ColumnsContract.DownloadsColumns.ARTIST+" TEXT,"
                        +ColumnsContract.DownloadsColumns.LOCATION+" TEXT"
                        +")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change throws away all stored downloads, because the table is dropped and
        // then rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS "+DOWNLOADS_TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Downgrades reuse the same drop-and-recreate path.
        onUpgrade(db,oldVersion,newVersion);
    }
}
