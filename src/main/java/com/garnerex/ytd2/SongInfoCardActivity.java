/*
 * Shows the song passed as the serializable "song" extra, titled by its track name, and fills the
 * fragment container with a FormatFragment for the song's link. A song with no link first launches
 * ChangeYTStreamDialogActivity with a query of track name, a space and artist. A result code of
 * NEW_YT_SELECTED carries the chosen link in "link", which is stored on the song before the
 * formats show. The change-stream button runs that pick again at any time.
 */
package com.garnerex.ytd2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.garnerex.ytd2.Data.Song;
import com.garnerex.ytd2.Fragments.FormatFragment;

/**
 * The song screen: the song's header and format buttons (FormatFragment) for its video link. A
 * song without a link gets one picked in ChangeYTStreamDialogActivity first.
 */
public class SongInfoCardActivity extends AppCompatActivity {

    /**
     * CHANGE_STREAM is the request code; NEW_YT_SELECTED is compared with the result code, not the
     * request code.
     */
    private static final int CHANGE_STREAM = 918;
    private static final int NEW_YT_SELECTED = 919;

    private Song song;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_info_card);
        song = (Song) getIntent().getSerializableExtra("song");
        setTitle(song.getTrackName());

        findViewById(R.id.changeStreamButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeStream();
            }
        });

        if (song.getYoutubeLink() == null)
            changeStream();
        else
            showFormats();
    }

    private void changeStream() {
        startActivityForResult(new Intent(this, ChangeYTStreamDialogActivity.class)
                .putExtra("query", song.getTrackName() + " " + song.getArtist()), CHANGE_STREAM);
    }

    /**
     * Sets what the fragment reads; it loads a link once, so a new link gets a fresh fragment.
     */
    private void showFormats() {
        // The fragment takes its input from these statics, not from arguments, so they must be set
        // before it is created; replace keeps at most one fragment in the container.
        MainActivity.mainContext = this;
        MainActivity.selectedSong = song;
        MainActivity.youtubeLink = song.getYoutubeLink();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, new FormatFragment())
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the song and the shown formats unchanged, so a song that started
        // without a link keeps an empty container.
        if (requestCode == CHANGE_STREAM && resultCode == NEW_YT_SELECTED) {
            song.setYoutubeLink(data.getStringExtra("link"));
            showFormats();
        }
    }
}
