/*
 * Shows a country chart as a two-column grid of song cards, together with a search box and a
 * country spinner. onStart builds the country list, restores the last choice from the "location"
 * preferences and wires the listeners; picking a country saves it and reloads the chart through
 * getSongs. getSongs reads a per-country JSON file from app storage, or downloads and caches it,
 * parses 50 songs in the background and swaps in a new MyAdapter. Tapping a card hands its Song to
 * MainActivity.gotSong, and a non-empty search opens SearchListActivity with the query.
 */
package com.garnerex.ytd2.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnerex.ytd2.MainActivity;
import com.garnerex.ytd2.Activity.SearchListActivity;
import com.garnerex.ytd2.Data.Song;
import com.garnerex.ytd2.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class SearchFragment extends Fragment{
    private SearchView searchView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("hey","search onCreatView");
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchView = view.findViewById(R.id.searchView);
        mRecyclerView = view.findViewById(R.id.top100Recycle);
        spinner = view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("hey", "search start");

        // Mode 0 is MODE_PRIVATE; the saved country defaults to "world".
        final SharedPreferences location = getActivity().getSharedPreferences("location", 0);

        final List<String> cnts = new ArrayList<>();
        cnts.add("brazil");
        cnts.add("canada");
        cnts.add("india");
        cnts.add("malaysia");
        cnts.add("mexico");
        cnts.add("norway");
        cnts.add("switzerland");
        cnts.add("united-kingdom");
        cnts.add("united-states");
        cnts.add("saudi-arabia");
        cnts.add("thailand");
        // Countries are sorted alphabetically and "world" is then put first, so the default
        // preference value maps to position 0.
        Collections.sort(cnts);
        cnts.add(0,"world");

        spinner.setAdapter(new ArrayAdapter<String>(MainActivity.mainContext,R.layout.spinner_item ,cnts));
        spinner.setSelection(cnts.indexOf(location.getString("location", "world")));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the position from the spinner rather than the i parameter; the choice is
                // saved after the load has started.
                getSongs(cnts.get(spinner.getSelectedItemPosition()));
                location.edit().putString("location", cnts.get(spinner.getSelectedItemPosition())).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searcgString) {
                // An empty submission shows a toast instead of opening the search; returning true
                // marks the submit as handled.
                if (!searcgString.isEmpty()) {
                    onSearch(searcgString);
                } else
                    Toast.makeText(MainActivity.mainContext, "Input something", Toast.LENGTH_LONG).show();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling.
                return false;
            }
        });

        RecyclerView.LayoutManager mLayoutManager;
        // Two columns, and spacing 0 is passed to the decoration, so it adds no offsets here.
        mLayoutManager = new GridLayoutManager(MainActivity.mainContext, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 0, true));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // mAdapter is still null on the first start; the grid gets its adapter when getSongs
        // finishes.
        mRecyclerView.setAdapter(mAdapter);
        // The chart for the restored country is requested right away, without waiting for a
        // spinner event.
        getSongs(cnts.get(spinner.getSelectedItemPosition()));
    }

    private void onSearch(String searching){
        // The box is unfocused and made unfocusable before the result activity opens; a failure to
        // start it is swallowed.
        searchView.clearFocus();
        searchView.setFocusable(false);
        try {
            MainActivity.mainContext.startActivity(new Intent(MainActivity.mainContext, SearchListActivity.class).putExtra("searched",searching));
        }catch (Exception e){}
    }

    /**
     * Loads the chart for where. It reads filesDir/<where>.txt if that file exists; otherwise it
     * downloads the chart and, when the server answers with success, writes it there. Once cached,
     * a country's file is not fetched again here.
     */
    private void getSongs(final String where){
        Log.d("hey","top100");
        // Fifty slots, filled in doInBackground and returned as the task's result.
        final Song[] send = new Song[50];
        new AsyncTask<Void, Void, Song[]>() {
            String top100Url = "http://charts.example/ytd/thisWeek-" +where + ".txt";

            @Override
            protected Song[] doInBackground(Void ... params) {
                Log.d("hey","searchFraginTop100");
                File f = new File(MainActivity.mainContext.getFilesDir().getAbsolutePath() + "/" + where + ".txt");

                String json = null;
                // Only a missing cache file leads to a network request.
                if (!(f.exists())) {
                    OkHttpClient client = new OkHttpClient();
                    Request requestTop100 = new Request.Builder().url(top100Url).build();
                    try {
                        Response response = client.newCall(requestTop100).execute();
                        // The body is read before the status is checked; a failed status leaves
                        // json null and writes no file.
                        String source = response.body().string();
                        if(response.isSuccessful()) {
                            File save = new File(MainActivity.mainContext.getFilesDir().getAbsolutePath() + "/" + where + ".txt");
                            FileOutputStream out = new FileOutputStream(save);
                            try {
                                out.write(source.getBytes());
                            } finally {
                                out.close();
                            }
                            json = source;
                        }
                    } catch (IOException e) {e.printStackTrace();}
                } else {
                    // The cached file is read whole into a buffer of its length with a single read
                    // call.
                    byte[] buffer = new byte[(int) f.length()];
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(f);
                        fileInputStream.read(buffer);
                        fileInputStream.close();
                    } catch (IOException e) {e.printStackTrace();}
                    json = new String(buffer);
                }

                // A null json, or a list with fewer than 50 objects, throws here and produces a
                // null result.
                try {
                    JSONArray sourceObj = new JSONArray(json);
                    for (int i = 0; i < 50; i++) {
                        send[i] = new Song(sourceObj.getJSONObject(i),false);
                    }
                } catch (Exception e) {e.printStackTrace();return null;}

                return send;
            }

            @Override
            protected void onPostExecute(Song[] result) {
                // The toast is shown on a null result; in that case nothing else changes and the
                // previous adapter stays.
                if (result == null || result[0] == null) {Toast.makeText(MainActivity.mainContext, "Cant find Bilboards! Try again later!", Toast.LENGTH_LONG).show();}
                if (result == null) {return;}
                Log.d("hey", "searchFragPostBilboard");
                // Each successful load replaces the old adapter with a fresh one.
                if (mAdapter != null) {mAdapter = null;}
                mAdapter = new MyAdapter(result);
                mRecyclerView.setAdapter(mAdapter);
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Splits a horizontal spacing among the columns so that every item gets the same total
     * horizontal offset.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Example with spanCount 2 and spacing 10: column 0 gets left 10 and right 5,
                // column 1 gets left 5 and right 10, so the outer edges get the full spacing and
                // the gap between columns is 10.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top offset, while every item gets a bottom offset.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, column 0 gets left 0 and right 5 and column 1 gets left 5 and
                // right 0, so the outer sides stay flush and the gap between columns is still 10.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }


    /**
     * Binds a fixed array of Songs to cards; the item count is the array length, which is 50 for a
     * loaded chart.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Song[] songs;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView title, count;
            public ImageView thumbnail;

            public ViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.card_view);
                title = cardView.findViewById(R.id.title);
                count = cardView.findViewById(R.id.count);
                thumbnail = cardView.findViewById(R.id.thumbnail);
            }
        }

        public MyAdapter(Song[] tmp) {
            songs = tmp;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(MainActivity.mainContext).inflate(R.layout.song_card_popular, parent, false);
            return new MyAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(MyAdapter.ViewHolder holder, int position) {
            final Song song = songs[position];
            // Null entries are skipped, so their cards get no text, image or click listener.
            if(song != null) {
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("hey", "onClick");
                        // A click passes the card's song to MainActivity.gotSong.
                        MainActivity.gotSong(song);
                    }
                });
                holder.title.setText(song.getTrackName());
                holder.count.setText(song.getArtist());
                Picasso.get().load(song.getImage()).into(holder.thumbnail);
            }
        }

        @Override
        public int getItemCount() {
            return songs.length;
        }
    }
}
