/*
 * Shows a search box and a two-column grid of chart songs loaded as a JSON list over HTTP.
 * Submitting non-empty text opens SearchListActivity with the text as the "searched" extra.
 * Tapping a filled card hands its song to MainActivity.gotSong. Each onStart rewires the search
 * listener and the grid and fetches the chart again, and the adapter is replaced when the fetch
 * ends. A banner ad loads on start and pauses and resumes with the fragment.
 */
package com.garnerex.ytd2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnerex.ytd2.Data.Song;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchFragment extends Fragment {

    private View view;
    private SearchView searchView;
    private RecyclerView mRecyclerView;
    /**
     * Null until the first chart fetch ends; on later starts the previous adapter is shown until a
     * new one replaces it.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set in onActivityCreated; used for toasts, layout managers, inflation and starting the
     * results screen.
     */
    private Context mainContext;
    private AdView mAdView;
    /**
     * Built once and reused on every start.
     */
    private AdRequest adRequest;

    public SearchFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("hey", "search onActCreate");
        mainContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("hey", "search onCreatView");
        view = inflater.inflate(R.layout.fragment_search, container, false);
        searchView = view.findViewById(R.id.searchView);
        mRecyclerView = view.findViewById(R.id.top100Recycle);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("hey", "search start");
        // The ad view is looked up on each start; when the layout has none, no ad loads.
        mAdView = view.findViewById(R.id.adView);
        if (adRequest == null) {
            // Requests mark the emulator as a test device.
            adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        }
        if (mAdView != null) {
            mAdView.loadAd(adRequest);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (!query.isEmpty()) {
                    onSearch(query);
                } else {
                    Toast.makeText(mainContext, "Input something", Toast.LENGTH_LONG).show();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the view's default handling.
                return false;
            }
        });
        this.mLayoutManager = new LinearLayoutManager(mainContext);
        mRecyclerView.setLayoutManager(this.mLayoutManager);
        // The two-column grid replaces the linear manager set just above.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(mainContext, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        int spanCount = 2; // 2 columns
        // Spacing is 5 dp converted to pixels by dpToPx.
        int spacing = dpToPx(5);
        boolean includeEdge = true;
        // The view outlives a stop, so the spacing is added on the first start only.
        if (mRecyclerView.getItemDecorationCount() == 0)
            mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Until getSongs finishes, the grid shows the adapter kept from an earlier start, or none.
        mRecyclerView.setAdapter(mAdapter);
        // Every start fetches the chart again.
        getSongs();
    }

    private void onSearch(String searching) {
        // Focus is dropped from the box before the results screen opens with the query as its
        // extra.
        searchView.clearFocus();
        searchView.setFocusable(false);
        mainContext.startActivity(new Intent(mainContext, SearchListActivity.class).putExtra("searched", searching));
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    private void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mainContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        Log.d("hey", "search onPause");
        // The ad pauses and resumes along with the fragment.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("hey", "search onResume");
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onStop() {
        Log.d("hey", "search onStop");
        super.onStop();
    }

    private void getSongs() {
        Log.d("hey", "top100");
        // Fixed at 100 slots that the background task fills in order; any slot it doesn't reach
        // stays null.
        final Song[] send = new Song[100];
        new AsyncTask<Void, Void, Song[]>() {
            String top100Url = "http://www.chartfeed.example/ytd/thisWeek.txt";

            @Override
            protected Song[] doInBackground(Void... params) {
                Log.d("hey", "searchFraginTop100");
                String source = null;
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(top100Url).build();
                try {
                    Response response = client.newCall(request).execute();
                    source = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (source != null) {
                    try {
                        Log.d("hey", source);
                        JSONArray sourceObj = new JSONArray(source);
                        // Reads exactly 100 entries. A shorter list throws at the first missing
                        // index, so with 40 entries slots 0 to 39 are filled and 40 to 99 stay
                        // null. Each song takes its trackName as its name.
                        for (int i = 0; i < 100; i++) {
                            send[i] = new Song(sourceObj.getJSONObject(i), sourceObj.getJSONObject(i).getString("trackName"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return send;
            }

            @Override
            protected void onPostExecute(Song[] result) {
                // Slot 0 is null only when nothing was parsed, since filling starts there; the
                // adapter is still set and shows 100 empty cards.
                if (result[0] == null) {
                    Toast.makeText(mainContext, "Cant find Bilboards! Try again later!", Toast.LENGTH_LONG).show();
                }
                Log.d("hey", "searchFragPostBilboard");
                mAdapter = new MyAdapter(result);
                mRecyclerView.setAdapter(mAdapter);
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Item offsets that give grid columns equal gaps, optionally with spacing at the outer edges
     * as well.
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

            // With edges, spanCount 2 and spacing 10 give column 0 left 10 and right 5, and column
            // 1 left 5 and right 10. The outer edges and the middle gap are therefore all 10.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing, and every item gets bottom spacing, so rows
                // are spaced evenly with a margin above and below.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, spanCount 2 and spacing 10 give column 0 left 0 and right 5, and
                // column 1 left 5 and right 0. That leaves a gap of 10 only between columns, with
                // top spacing from the second row on.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds; at density 2.0, 5 dp gives 10.
     * It needs the fragment attached, since it reads getResources.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Binds the fixed song array to cards; slots in the array may be null.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        Song[] songs;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView title;
            public TextView count;
            public ImageView thumbnail;

            /**
             * The text and image views are found inside the card view.
             */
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
            View v = LayoutInflater.from(mainContext).inflate(R.layout.song_card_popular, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Song song = songs[position];
            // Null slots get an empty card with no click, so a recycled holder keeps nothing of its
            // last song.
            if (song != null) {
                // Tapping passes this card's song to MainActivity.gotSong.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("hey", "onClick");
                        MainActivity.gotSong(song);
                    }
                });
                holder.title.setText(song.getTrackName());
                holder.count.setText(song.getArtist());
                // Artwork is loaded into the thumbnail asynchronously; the null branch cancels any
                // such load on a recycled holder.
                Picasso.get().load(song.getImage()).into(holder.thumbnail);
            } else {
                holder.cardView.setOnClickListener(null);
                holder.title.setText("");
                holder.count.setText("");
                Picasso.get().cancelRequest(holder.thumbnail);
                holder.thumbnail.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            // Counts every slot, null ones included, so a chart array always yields 100 cards.
            return songs.length;
        }
    }
}
