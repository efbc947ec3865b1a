/*
 * Static helpers with no state of their own: hiding the soft keyboard, converting between pixels
 * and dp, cancelling notifications, handing saved files to the media scanner, and a RecyclerView
 * decoration that spaces items evenly. Each reads what it needs from the Context or Activity it is
 * given.
 */
package com.garnerex.ytd2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

/**
 * Final with a private constructor, so it is only used through its static members.
 */
public final class Utils {

    private Utils() {
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's window token still names the window, so the
        // keyboard is hidden either way.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Screen width in dp.
     */
    public static float getDpWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080 px wide at density 2.625 gives about 411.4 dp.
        return metrics.widthPixels / metrics.density;
    }

    /**
     * Screen height in dp.
     */
    public static float getDpHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // This is the inverse of the dp measures above: 16 dp at density 2.0 gives 32.0 px, and
        // the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Cancels every notification the app has posted.
     */
    public static void clearNotifs(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Hands a finished file to the media scanner so players list it.
     */
    public static void scanFile(Context context, File file) {
        // A null MIME type array leaves the scanner to infer each type, and the null callback
        // means completion is not reported.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * Leaves the given dimension as space around each item.
     */
    public static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private final int mItemOffset;

        public ItemOffsetDecoration(Context context, int itemOffsetId) {
            // The dimension resource is resolved once, to whole pixels.
            mItemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The same offset goes on all four sides, so neighbouring items end up twice the
            // offset apart and the outer edges one offset from the list.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
