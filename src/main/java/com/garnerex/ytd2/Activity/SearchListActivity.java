/*
 * Shows song matches for the term passed in the "searched" intent extra. onCreate starts a
 * background request to the iTunes search endpoint and then shows a blocking progress dialog. The
 * background task parses the JSON results into a Song array with a fixed YouTube entry at index 1,
 * and on the main thread hands that array to the inner adapter and dismisses the dialog. Tapping
 * index 1 opens a YouTube app search for the same term, and tapping any other filled row sends its
 * Song to MainActivity.
 */
package com.garnerex.ytd2.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnerex.ytd2.Data.Song;
import com.garnerex.ytd2.MainActivity;
import com.garnerex.ytd2.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Created in onCreate and dismissed by onPostExecute or onDestroy, whichever runs.
     */
    private ProgressDialog dialog;
    /**
     * Kept so the YouTube row's click handler can reuse the original query text.
     */
    private String searched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        mRecyclerView = findViewById(R.id.searchListRecycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Any attached adapter is removed so the list stays empty until onPostExecute sets the
        // result adapter.
        if (mRecyclerView.getAdapter() != null)
            mRecyclerView.setAdapter(null);
        searched = getIntent().getStringExtra("searched");
        // The task's result reaches onPostExecute on the main thread only after onCreate returns,
        // so the dialog assigned below already exists when the task tries to dismiss it.
        getSongs(searched);
        Log.d("hey", "searchListCreate");
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("Searching..");
        // Neither back press nor an outside touch closes it, so it lasts until the task finishes
        // or the activity is destroyed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // A search still running when the screen goes must not leave the dialog's window behind.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroy();
    }


    /**
     * Fills a 31-slot array off the main thread and binds it to the list. Slot 0 holds result 0,
     * slot 1 the YouTube entry, and slot i from 2 to 29 holds result i-1; the loop never writes
     * slot 30, so it stays null.
     */
    private void getSongs(final String term) {
        Log.d("hey", "searchListGetSongs");
        final Song[] send = new Song[31];
        new AsyncTask<Void, Void, Song[]>() {
            @Override
            protected Song[] doInBackground(Void... params) {
                Log.d("hey", "searchListdoIngetSongs");
                String source = null;
                OkHttpClient client = new OkHttpClient();
                String query;
                try {
                    // Encoding turns spaces into '+' and escapes reserved characters, so "a b&c"
                    // becomes "a+b%26c"; the fallback only replaces spaces.
                    query = URLEncoder.encode(term, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    query = term.replaceAll(" ", "+");
                }
                Request request = new Request.Builder()
                        .url("https://itunes.apple.com/search?entity=musicTrack,song&media=song&term=" + query)
                        .build();
                try {
                    // On a network failure source stays null, parsing is skipped, and the all-null
                    // array is returned.
                    source = client.newCall(request).execute().body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (source != null) {
                    try {
                        Log.d("hey", source);
                        JSONArray tracks = new JSONObject(source).getJSONArray("results");
                        // Json retrieved from the internet and parsed into array of songs,
                        // with the YouTube entry placed second
                        for (int i = 0; i < 30; i++) {
                            if (i == 0) {
                                send[i] = new Song(tracks.getJSONObject(i), term);
                            } else if (i == 1) {
                                send[i] = new Song("youtube");
                            } else {
                                send[i] = new Song(tracks.getJSONObject(i - 1), term);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return send;
            }

            @Override
            protected void onPostExecute(Song[] result) {
                // Slot 0 is null when the request failed or the response had no results. finish()
                // only schedules the close, so the lines below still bind the array.
                if (result[0] == null) {
                    Toast.makeText(SearchListActivity.this, "Cant find song! Try again later!", Toast.LENGTH_LONG).show();
                    finish();
                }
                Log.d("hey", "searchListPostgetSongs");
                mAdapter = new MyAdapter(result);
                mRecyclerView.setAdapter(mAdapter);
                // Any exception thrown by dismiss, such as when the activity's window is no longer
                // attached, is ignored so the list stays bound.
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                super.onPostExecute(result);
            }
        }.execute();
    }


    /**
     * Binds the Song array by position; index 1 is treated as the YouTube entry both when binding
     * and when clicking, whatever it holds.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Song[] songs;

        // Provide a suitable constructor (depends on the kind of dataset)
        public MyAdapter(Song[] tmp) {
            songs = tmp;
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mNameTextView;
            public TextView mArtistTextView;
            public TextView mLocationTextView;
            public ImageView mImage;
            public CardView cardView;
            ImageView overFlow;

            public ViewHolder(CardView c) {
                super(c);
                cardView = c;
                mNameTextView = c.findViewById(R.id.name_text);
                mArtistTextView = c.findViewById(R.id.artist_text);
                mLocationTextView = c.findViewById(R.id.location_text);
                mImage = c.findViewById(R.id.albumImage);
                overFlow = c.findViewById(R.id.overflow);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            CardView v = (CardView) LayoutInflater.from(SearchListActivity.this)
                    .inflate(R.layout.my_text_view, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // A listener is set on every bind and reads getAdapterPosition at click time instead
            // of the bound position, so it follows the holder if items move.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // Index 1 never opens MainActivity, even though it holds a Song.
                             if (holder.getAdapterPosition() == 1){
                                 Intent intent = new Intent(Intent.ACTION_SEARCH);
                                 intent.setPackage("com.google.android.youtube");
                                 intent.putExtra("query",searched);
                                 // NO_HISTORY keeps the YouTube screen out of the back stack once
                                 // the user leaves it.
                                 intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                 // resolveActivity is null when nothing in that package handles
                                 // ACTION_SEARCH; calling startActivity then would throw
                                 // ActivityNotFoundException.
                                 if (intent.resolveActivity(getPackageManager()) != null){
                                     startActivity(intent);
                                 } else {
                                     Toast.makeText(SearchListActivity.this, "YouTube app not available on device!", Toast.LENGTH_SHORT).show();
                                 }
                             } else if (songs[holder.getAdapterPosition()] != null)
                                 startActivity(new Intent(SearchListActivity.this, MainActivity.class)
                                             .putExtra("gotSong", songs[holder.getAdapterPosition()]));
                         }
                     }
            );
            // Null slots are shown empty, so a recycled holder keeps nothing of its last song.
            if (songs[position] != null) {
                holder.mNameTextView.setText(songs[position].getTrackName());
                holder.mArtistTextView.setText(songs[position].getArtist());
                holder.mNameTextView.setSelected(true);
                holder.mLocationTextView.setVisibility(View.GONE);
                holder.overFlow.setVisibility(View.GONE);
                // Slot 1 has no image URL, so the bundled YouTube drawable is loaded instead.
                if (position == 1) {
                    Picasso.get().load(R.drawable.youtube128).into(holder.mImage);
                } else
                    Picasso.get().load(songs[position].getImage()).into(holder.mImage);
            } else {
                holder.mNameTextView.setText("");
                holder.mArtistTextView.setText("");
                // Cancelling first stops an earlier load for this recycled view from arriving
                // after it is cleared.
                Picasso.get().cancelRequest(holder.mImage);
                holder.mImage.setImageDrawable(null);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // For arrays from getSongs this is 31, counting null slots, which bind as blank rows.
            return songs.length;
        }
    }
}
