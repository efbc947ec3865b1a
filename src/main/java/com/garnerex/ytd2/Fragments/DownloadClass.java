/*
 * Packs a download request into an intent and starts DownloadService with it, tagging each request
 * with the notification id given at construction. With a Song, its name, artwork URL and artist
 * are added, and MainApplication.getArtwork is called with the track name and image before the
 * service starts; with no Song, only the URL, title and file name are sent.
 */
package com.garnerex.ytd2.Fragments;

import android.content.Context;
import android.content.Intent;

import com.garnerex.ytd2.Data.Song;
import com.garnerex.ytd2.MainApplication;
import com.garnerex.ytd2.Services.DownloadService;

class DownloadClass {

    // The number of the current download notification
    private int mNotificationId;
    DownloadClass(int notificationId) {
        mNotificationId = notificationId;
    }

    void downloadFromUrl (Context mainContext ,Song song, String youtubeDlUrl, String downloadTitle, String downloadFileName) {
        Intent downloadIntent = new Intent(mainContext , DownloadService.class );

        // sending parameters required by Downloader
        downloadIntent.putExtra("mNotificationId" , mNotificationId);
        downloadIntent.putExtra("fileName", downloadFileName);
        downloadIntent.putExtra("youtubeDlUrl",youtubeDlUrl);
        downloadIntent.putExtra("downloadTitle",downloadTitle);
        if (song == null)
            mainContext.startService(downloadIntent);
        else {
            downloadIntent.putExtra("trackName", song.getTrackName());
            downloadIntent.putExtra("image", song.getImage());
            downloadIntent.putExtra("artist", song.getArtist());
            MainApplication.getArtwork(mainContext, song.getTrackName(), song.getImage());
            mainContext.startService(downloadIntent);
        }
    }
}
