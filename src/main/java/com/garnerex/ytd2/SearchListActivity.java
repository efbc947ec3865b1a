/*
 * Runs a song search for the term passed in the launching Intent and shows the matches as a list
 * of tappable cards. onCreate sets up the list, starts a background request and shows a progress
 * dialog that cannot be cancelled. The background task turns up to ten tracks from the JSON reply
 * into Song objects, in an array it shares with getSongs. onPostExecute hands that array to the
 * adapter and dismisses the dialog. Tapping a card opens MainActivity with that Song.
 */
package com.garnerex.ytd2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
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
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Created in onCreate, dismissed when results arrive or the activity is destroyed.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        mRecyclerView = findViewById(R.id.searchListRecycler);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mRecyclerView.getAdapter() != null)
            mRecyclerView.setAdapter(null);
        String searched = getIntent().getStringExtra("searched");
        // The dialog is built after the task starts, but onPostExecute is posted to the main
        // thread and cannot run until onCreate returns, so the dialog exists by then.
        getSongs(searched);
        Log.d("hey", "searchListCreate");
        dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setMessage("Searching..");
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

    private void getSongs(final String searchTerm) {
        Log.d("hey", "searchListGetSongs");
        // Shared with the background task; it has room for ten songs, and the list shows the
        // ones filled.
        final Song[] send = new Song[10];
        new AsyncTask<Void, Void, Song[]>() {
            String shazamBaseUrl = "http://www.shazam.com/fragment/search/";

            @Override
            protected Song[] doInBackground(Void... params) {
                Log.d("hey", "searchListdoIngetSongs");
                String source = null;
                OkHttpClient client = new OkHttpClient();
                // The term is percent-encoded as one path segment before it is appended to the path.
                Request request = new Request.Builder().url(shazamBaseUrl + Uri.encode(searchTerm)).build();
                try {
                    // execute() blocks, which is allowed here because this runs off the main
                    // thread; a non-2xx reply still yields a body and is parsed.
                    source = client.newCall(request).execute().body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (source != null) {
                    try {
                        Log.d("hey",source);
                        // The reply must be an object with a "tracksresult" object holding a
                        // "tracks" array; any missing key throws JSONException and leaves every
                        // slot null.
                        JSONArray tracks = new JSONObject(source).getJSONObject("tracksresult").getJSONArray("tracks");
                        // getJSONObject(i) throws once i reaches the array length, so with 4
                        // tracks slots 0 to 3 are filled, the catch ends the loop, and slots 4 to
                        // 9 stay null.
                        for (int i = 0; i < 10; i++) {
                            // Every "%20" in the term becomes a space, so "a%20b" is passed to
                            // Song as "a b".
                            send[i] = new Song(tracks.getJSONObject(i), searchTerm.replaceAll("%20", " "));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The same array is returned on every path; an IOException leaves source null and
                // all ten slots empty.
                return send;
            }

            @Override
            protected void onPostExecute(Song[] result) {
                // A null first slot means nothing was parsed. The method goes on after finish(),
                // so an adapter with no items is still set and the dialog dismissed.
                if (result[0] == null) {
                    Toast.makeText(SearchListActivity.this, "Cant find song! Try again later!", Toast.LENGTH_LONG).show();
                    finish();
                }
                Log.d("hey","searchListPostgetSongs");
                mAdapter = new MyAdapter(result);
                mRecyclerView.setAdapter(mAdapter);
                if (dialog != null) {
                    dialog.dismiss();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        /**
         * Holds the array passed in, with no copy made; only its leading non-null entries are
         * shown.
         */
        Song[] songs;

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mNameTextView;
            public TextView mArtistTextView;
            public TextView mLocationTextView;
            public ImageView mImage;
            public CardView cardView;

            public ViewHolder(CardView card) {
                super(card);
                cardView = card;
                mNameTextView = card.findViewById(R.id.name_text);
                mArtistTextView = card.findViewById(R.id.artist_text);
                mLocationTextView = card.findViewById(R.id.location_text);
                mImage = card.findViewById(R.id.albumImage);
            }
        }

        public MyAdapter(Song[] songList) {
            songs = songList;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            // The parent is given only for layout params; passing false leaves attaching the view
            // to RecyclerView.
            View v = LayoutInflater.from(SearchListActivity.this)
                    .inflate(R.layout.my_text_view, parent, false);
            // The root of my_text_view must be a CardView, or this cast throws.
            ViewHolder vh = new ViewHolder((CardView) v);
            return vh;
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, final int position) {
            // A recycled holder gets a new listener on each bind, which captures the position it
            // is bound to.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // putExtra only accepts a Song if it is Serializable or Parcelable.
                    startActivity(new Intent(SearchListActivity.this, MainActivity.class).putExtra("gotSong", songs[position]));
                }
            });
            // Null slots, left when fewer than ten songs parsed, are not counted, so none is bound.
            if (songs[position] != null) {
                holder.mNameTextView.setText(songs[position].getTrackName());
                holder.mArtistTextView.setText(songs[position].getArtist());
                Picasso.get().load(songs[position].getImage()).into(holder.mImage);
                holder.mLocationTextView.setVisibility(View.GONE);
                // A selected TextView is what lets marquee ellipsizing scroll, if the layout sets
                // it.
                holder.mNameTextView.setSelected(true);
            }
        }

        @Override
        public int getItemCount() {
            // Songs fill the slots from the first on, so the filled ones are counted up to the first null.
            int count = 0;
            // Slots A, B, null and so on give a count of 2.
            while (count < songs.length && songs[count] != null)
                count++;
            return count;
        }
    }
}
