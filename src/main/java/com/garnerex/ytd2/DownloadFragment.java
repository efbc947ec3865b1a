/*
 * Shows the .m4a and .mp4 files in the public Downloads folder as a list of cards and lets the
 * user play or delete them. Every time the fragment starts, onStart loads the banner ad and calls
 * refreshIt, which reads the folder again and replaces the adapter with a new one over the files
 * in reverse order. For each row the adapter reads the audio tags for title, artist and artwork,
 * falls back to the file name, and wires a tap to a view intent and the overflow button to a
 * delete menu. The ad view is paused, resumed and destroyed alongside the fragment's own
 * lifecycle.
 */
package com.garnerex.ytd2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.core.content.FileProvider;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileFilter;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;

public class DownloadFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Set in onActivityCreated; the adapter, popup, toast and intents all use it.
     */
    private Context mainContext;
    private View view;
    /**
     * Looked up again in every onStart, and null when the layout has no view with that id, hence
     * the checks before each lifecycle call.
     */
    private AdView mAdView;
    /**
     * Built on the first start and reused for every later load.
     */
    private AdRequest adRequest;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("hey", "download onActCreate");
        this.mainContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("hey", "dwnld onCreateView");
        view = inflater.inflate(R.layout.fragment_download, container, false);
        mRecyclerView = view.findViewById(R.id.recycleDownloads);

        // use a linear layout manager

        mLayoutManager = new LinearLayoutManager(mainContext);
        mRecyclerView.setLayoutManager(mLayoutManager);


        return view;
    }

    @Override
    public void onPause() {
        Log.d("hey", "dwnld pause");
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();

    }

    @Override
    public void onStop() {
        Log.d("hey", "dwnld stop");

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("hey", "dwnld resume");
        if (mAdView != null) {
            mAdView.resume();
        }

    }

    @Override
    public void onDestroyView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("hey", "dwnld start");
        mAdView = view.findViewById(R.id.adView);
        if (adRequest == null) {
            adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // All emulators
                    .build();
        }
        if (mAdView != null) {
            mAdView.loadAd(adRequest);
        }
        // Rebuilding on each start makes files added or removed while the fragment was stopped
        // show up.
        refreshIt();
    }

    private void refreshIt() {

        File downloads = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        File[] downloadedFiles = downloads.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // The suffix match is case sensitive, so only lower-case extensions are
                        // listed.
                        return (pathname.toString().endsWith(".m4a") || pathname.toString().endsWith(".mp4"));
                    }
                }
        );
        File[] reversed;
        // listFiles returns null when the folder is missing or cannot be read; the list then keeps
        // whatever it showed before.
        if (downloadedFiles != null) {
            reversed = new File[downloadedFiles.length];

            // list the files in reverse order
            for (int tmp = downloadedFiles.length - 1, i = 0; tmp >= 0; tmp--, i++) {
                reversed[i] = downloadedFiles[tmp];
            }
            if (mRecyclerView.getAdapter() != null) {
                // The old adapter is detached before the new one is set.
                mRecyclerView.setAdapter(null);
            }
            mAdapter = new MyAdapter(reversed);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        /**
         * Held by reference and never changed; refreshIt replaces the whole adapter instead.
         */
        File[] mFiles;

        public MyAdapter(File[] mDataset) {
            mFiles = mDataset;
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_text_view, parent, false);
            ViewHolder vh = new ViewHolder((CardView) v);
            return vh;
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.mLocationTextView.setText(mFiles[position].getAbsolutePath());
            holder.cardView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            if (mFiles[position].getAbsoluteFile().toString().endsWith(".mp4")) {
                                // The URI is built from the text of the clicked card's location
                                // view, which was set to this file's path above.
                                intent.setDataAndType(FileProvider.getUriForFile(mainContext, mainContext.getPackageName() + ".provider", new File(String.valueOf(((TextView) v.findViewById(R.id.location_text)).getText()))), "video/*");
                            } else {
                                intent.setDataAndType(FileProvider.getUriForFile(mainContext, mainContext.getPackageName() + ".provider", new File(String.valueOf(((TextView) v.findViewById(R.id.location_text)).getText()))), "audio/*");
                            }

                            mainContext.startActivity(intent);
                        }
                    }
            );
            // A file with no tag or no artwork throws here. The catch then overwrites the name
            // with the file name, so a tagged file without art also shows its file name. The
            // artist and art of the row this view showed before are cleared first.
            holder.mArtistTextView.setText("");
            holder.mImage.setImageDrawable(null);
            try {
                AudioFileIO audioFileIO = new AudioFileIO();
                AudioFile audioFile = audioFileIO.readFile(mFiles[position]);
                holder.mNameTextView.setText(audioFile.getTag().getFirst(FieldKey.TITLE));
                holder.mArtistTextView.setText(audioFile.getTag().getFirst(FieldKey.ARTIST));
                Bitmap songImage = BitmapFactory.decodeByteArray(audioFile.getTag().getFirstArtwork().getBinaryData(), 0, audioFile.getTag().getFirstArtwork().getBinaryData().length);
                holder.mImage.setImageBitmap(songImage);
            } catch (Exception ex) {
                // Fallback name; mp4 files also get the label VIDEO where the artist would be.
                holder.mNameTextView.setText(mFiles[position].getName());
                if (mFiles[position].getAbsolutePath().endsWith("mp4")) {
                    holder.mArtistTextView.setText("VIDEO");
                }

            }

            holder.mNameTextView.setSelected(true);
            holder.overflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time; since the adapter's array never changes,
                    // it still names the same file.
                    showPopupMenu(holder.overflow, mFiles[position].getAbsolutePath());
                }
            });
        }

        /**
         * Each popup gets a listener bound to the path of the row whose overflow button was
         * tapped.
         */
        private void showPopupMenu(View view, String loc) {
            // inflate menu
            PopupMenu popup = new PopupMenu(mainContext, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_song_pop, popup.getMenu());
            popup.setOnMenuItemClickListener(new MyMenuItemClickListener(loc));

            popup.show();
        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mFiles.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView mNameTextView;
            public TextView mArtistTextView;
            public TextView mLocationTextView;
            public ImageView mImage;
            public ImageView overflow;

            /**
             * Finds the card's child views once, so binding only sets their content.
             */
            public ViewHolder(CardView c) {
                super(c);
                cardView = c;
                mNameTextView = c.findViewById(R.id.name_text);
                mArtistTextView = c.findViewById(R.id.artist_text);
                mLocationTextView = c.findViewById(R.id.location_text);
                mImage = c.findViewById(R.id.albumImage);
                overflow = cardView.findViewById(R.id.overflow);
            }
        }

        /**
         * Click listener for popup menu items
         */
        class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
            /**
             * Absolute path of the file this menu acts on.
             */
            String toDel;

            public MyMenuItemClickListener(String loc) {
                this.toDel = loc;
            }

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returns true only for the delete item; any other item returns false and counts
                // as unhandled.
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        Toast.makeText(mainContext, "Deleted", Toast.LENGTH_SHORT).show();
                        File toDelte = new File(toDel);
                        toDelte.delete();
                        // The list is rebuilt from disk, so a file that was not removed still
                        // shows.
                        refreshIt();
                        return true;
                    default:
                }
                return false;
            }
        }
    }
}
