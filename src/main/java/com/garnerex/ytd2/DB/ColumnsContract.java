/*
 * Holds the downloads table's column names; the private constructor stops instantiation, and
 * BaseColumns adds the standard _ID column name.
 */
package com.garnerex.ytd2.DB;

import android.provider.BaseColumns;

public final class ColumnsContract
{
    private ColumnsContract(){}

    public static class DownloadsColumns implements BaseColumns
    {
        public static final String TITLE="TITLE";
        public static final String IMAGE="IMAGE";
        public static final String ARTIST="ARTIST";
        public static final String LOCATION="LOCATION";
    }
}
