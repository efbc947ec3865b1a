/*
 * Turns every incoming push message into a notification whose title and body come from the
 * message's data map. On API 26 and above it first creates the "push_id" channel that both
 * notification builders use. A message with a "downloadURL" data key gets a notification that
 * opens MainActivity carrying that URL. Any other message opens MainActivity without extras. Both
 * kinds use notification id 0, so each new message replaces the one shown before.
 */
package com.garnerex.ytd2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        // Only forwards to the superclass; the token is not stored or sent anywhere here.
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the "push_id" passed to the builders below, or on API 26+
            // the notification is not shown.
            NotificationChannel mChannel = new NotificationChannel("push_id", "push_id", importance);
            mChannel.enableVibration(true);

            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);
        }


        // Picks the branch by data key; data {downloadURL: u, title: t, body: b} leads to a
        // notification whose tap carries u.
        if (message.getData().containsKey("downloadURL")) {
            // The intent type and the extra key are both "forceDownload"; the extra holds the URL
            // from the message.
            Intent resultIntent = new Intent(this, MainActivity.class)
                    .setType("forceDownload")
                    .putExtra("forceDownload", message.getData().get("downloadURL"));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses the pending intent of an earlier
            // download message, so the newest URL replaces the old extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "push_id")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(message.getData().get("title"))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(message.getData().get("body"));
            // Fire the notification
            if (mNotificationManager != null) {
                // Id 0 is shared with the other branch, so a download message also replaces a
                // plain one.
                mNotificationManager.notify(0, mBuilder.build());
            }
        } else {
            Intent resultIntent = new Intent(this, MainActivity.class);

            // No type is set here, so this pending intent stays separate from the download one
            // even though both use request code 0.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "push_id")
                    .setSmallIcon(R.drawable.ytd2)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(message.getData().get("title"))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(message.getData().get("body"));
            // Fire the notification
            if (mNotificationManager != null) {
                mNotificationManager.notify(0, mBuilder.build());
            }
        }
    }
}
