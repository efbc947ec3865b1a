/*
 * Serializable record of one track, passed between screens as an intent extra. Three constructors
 * fill it from JSON objects with different key sets, and a fourth builds the text-only entry the
 * search list shows in place of a result. Each JSON constructor catches JSONException and prints
 * it, so a missing required key leaves that field and the ones after it null instead of failing.
 */
package com.garnerex.ytd2.Data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Song implements Serializable {
    private String fileName, trackName;
    private String artist;
    private String  image;
    private String shazamUrl, previewUrl;
    private String youtubeLink, albumName;

    // Song Object Constructor
    public Song(JSONObject movieData, String search) {
        try {
            this.trackName = movieData.getString("trackName");
            this.artist = movieData.getString("artistName");
            // Requests larger artwork by rewriting the size in the URL, so ".../100x100bb.jpg"
            // becomes ".../400x400bb.jpg".
            this.image = movieData.getString("artworkUrl100").replaceAll("100x100", "400x400");
            // The search term, not the track name, becomes the file name here.
            this.fileName = search;
            // A missing collectionName leaves albumName null instead of throwing.
            this.albumName = movieData.optString("collectionName", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Song(JSONObject movieData) {
        try {
            this.trackName = movieData.getString("trackName");
            this.artist = movieData.getString("artistName");
            this.image = movieData.getString("artworkUrl100").replaceAll("100x100", "400x400");
            // Unlike the two-argument constructor, the file name here is the track name.
            this.fileName = trackName;
            this.albumName = movieData.optString("collectionName", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // YouTube placeholder constructor
    public Song(String youtube) {
        trackName = "Cant find your song ?";
        artist = "You can search on YouTube and share the link here!";
        // The passed string is kept as the YouTube link, while image, fileName and albumName stay
        // null.
        youtubeLink = youtube;
    }

    // Shazam Song Object Constructor
    public Song(JSONObject movieData, boolean shazam) {
        try {
            this.trackName = movieData.getString("trackName");
            this.artist = movieData.getString("artist");
            // This key set takes the image URL as given, without the size rewrite.
            this.image = movieData.getString("image400");
            this.shazamUrl = movieData.getString("trackPageUrl");
            if (this.previewUrl != null)
                this.previewUrl = movieData.getString("previewUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public String getFileName() {
        return fileName;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtist() {
        return artist;
    }

    public String getImage() {
        return image;
    }

    public String getYoutubeLink() {
        return youtubeLink;
    }

    public void setYoutubeLink(String youtubeLink) {
        this.youtubeLink = youtubeLink;
    }

    public String getAlbumName() {
        return albumName;
    }


}
