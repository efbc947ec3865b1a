/*
 * Shows the saved downloads from the DOWNLOADS table, newest first, and opens a tapped file in
 * another app through a FileProvider content URI. The inner adapter opens the shared database when
 * it is constructed and keeps one cursor over the query. onDestroy closes that cursor and releases
 * the database. Tapping a row whose file is gone deletes that row and re-runs the query. The
 * static shownList points at the list only between onResume and onPause.
 */
package com.garnerex.ytd2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnerex.ytd2.DB.DatabaseManager;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DownloadsActivity extends AppCompatActivity {

    // The list while this screen is shown, so that a finished download can refresh it.
    static RecyclerView shownList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle("Downloads");
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Constructing the adapter runs its field initializers, so the database is opened and the
        // query runs here, before the first layout pass asks for rows.
        recyclerView.setAdapter(new DownloadsAdapter());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MainApplication.mixpanel.track("DownloadsPageOpen");//analytics
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume and cleared in onPause before super, so code outside this screen sees a
        // non-null list only while the screen is in the foreground.
        shownList = findViewById(R.id.recyclerView);
    }

    @Override
    protected void onPause() {
        shownList = null;
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Releases the adapter's cursor and its hold on the database.
        ((DownloadsAdapter) ((RecyclerView) findViewById(R.id.recyclerView)).getAdapter()).cursor.close();
        // Pairs with the openDatabase call made by the adapter's field initializer when onCreate
        // built it.
        DatabaseManager.getInstance().closeDatabase();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow just finishes this screen and returns to whatever is under it
        // on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {
        private final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        /**
         * Sorting by _id descending puts the most recently inserted download at position 0.
         */
        private Cursor cursor = db.rawQuery("SELECT * FROM DOWNLOADS ORDER BY _id DESC", null);

        public DownloadsAdapter() {
        }

        @Override
        public DownloadsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_item, parent, false);

            // create a new view holder
            ViewHolder vh = new ViewHolder(v);

            return vh;
        }

        @Override
        public void onBindViewHolder(DownloadsAdapter.ViewHolder holder, int position) {
            // Adapter positions map straight onto cursor rows because getItemCount returns the
            // cursor's row count; position 2 reads the third-newest row.
            cursor.moveToPosition(position);

            // Captured as a final local so the click listener keeps this row's path; the shared
            // cursor moves on as other rows are bound.
            final String location = cursor.getString(cursor.getColumnIndex("LOCATION"));

            holder.title.setText(cursor.getString(cursor.getColumnIndex("TITLE")));
            holder.artist.setText(cursor.getString(cursor.getColumnIndex("ARTIST")));
            holder.location.setText(location);

            // Picasso fetches the IMAGE URL asynchronously and fills the view when it arrives.
            Picasso.get()
                    .load(cursor.getString(cursor.getColumnIndex("IMAGE")))
                    .into(holder.imageView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    File file = new File(location);

                    if (file.exists()) {

                        if (location.contains(".mp3") || location.contains("m4a")) {
                            try {
                                Intent myIntent = new Intent();
                                myIntent.setAction(android.content.Intent.ACTION_VIEW);
                                // The read grant lets the receiving app open the content URI,
                                // since it cannot read this app's file directly.
                                myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                String authority = "com.garnerex.ytd2.provider";
                                // getUriForFile needs a FileProvider registered for the app with
                                // this authority, and the file must lie under one of that
                                // provider's configured paths.
                                Uri uri = FileProvider.getUriForFile(holder.artist.getContext(), authority, file);
                                myIntent.setDataAndType(uri, "audio/*");
                                startActivity(myIntent);
                            } catch (ActivityNotFoundException e) {
                                Crashlytics.logException(e);
                                Toast.makeText(holder.artist.getContext(), "No app available to play this audio!", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            try {
                                Intent myIntent = new Intent();
                                myIntent.setAction(android.content.Intent.ACTION_VIEW);
                                myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                String authority = "com.garnerex.ytd2.provider";
                                Uri uri = FileProvider.getUriForFile(holder.artist.getContext(), authority, file);
                                myIntent.setDataAndType(uri, "video/*");
                                startActivity(myIntent);
                            } catch (ActivityNotFoundException e) {
                                Crashlytics.logException(e);
                                Toast.makeText(holder.artist.getContext(), "No app available to play this video!", Toast.LENGTH_LONG).show();
                            }

                        }


                    } else {
                        // Removes every row whose LOCATION equals this path, with its own open and
                        // close around the delete.
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        db.delete("DOWNLOADS", "LOCATION" + "=?", new String[]{location});
                        DatabaseManager.getInstance().closeDatabase();//remove file from database
                        new AlertDialog.Builder(holder.artist.getContext())
                                .setTitle("Can't find file")
                                .setMessage("Sorry this file does not exist")
                                .setPositiveButton("Ok", null)
                                .show();
                        // Re-queries so the deleted row disappears from the list while the dialog
                        // is showing.
                        refresh();
                    }

                }
            });

        }

        void refresh() {
            // Swaps in a fresh cursor and closes the old one. The whole list is rebound because
            // positions may have shifted.
            cursor.close();
            cursor = db.rawQuery("SELECT * FROM DOWNLOADS ORDER BY _id DESC", null);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the cursor is null or holds no rows, and the row count otherwise.
            if (cursor == null || cursor.getCount() < 1) return 0;
            else return cursor.getCount();
        }

        /**
         * Holds the four child views looked up once per inflated row, so binding does not search
         * the layout again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            TextView title, artist, location;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                title = itemView.findViewById(R.id.title);
                artist = itemView.findViewById(R.id.artist);
                location = itemView.findViewById(R.id.location);
            }
        }
    }
}
