/*
 * Turns each incoming Firebase message into a local notification that opens MainActivity on page
 * 2. Its title and text come from the message's notification part, or from the "title" and "body"
 * data keys if that part is absent.
 */
package com.garnerex.ytd2.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import androidx.core.app.NotificationCompat;

import com.garnerex.ytd2.MainActivity;
import com.garnerex.ytd2.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        PendingIntent pendingIntent;
        // A data-only message has no notification part; its "title" and "body" data keys are shown.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Tapping the notification opens MainActivity on page 2 in a cleared task.
        pendingIntent = PendingIntent.getActivity(this,0, new Intent(this, MainActivity.class).putExtra("page",2).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_UPDATE_CURRENT);

        //Set Notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this.getApplicationContext())
                        .setSmallIcon(R.drawable.ic_stat_file_cloud_download)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.main))
                        .setContentTitle(notification != null ? notification.getTitle() : remoteMessage.getData().get("title"))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(pendingIntent)
                        .setContentText(notification != null ? notification.getBody() : remoteMessage.getData().get("body"));

        // Looked up on the service's own context, which needs no activity to be alive.
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotifyMgr.notify(0, mBuilder.build());
    }

}
