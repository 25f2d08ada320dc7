/*
 * Turns an alarm broadcast into a status-bar notification. The "message" extra becomes the text,
 * and the "data" extra is passed to CPNotificationActivity when the user taps the notification.
 * Missing extras leave both as empty strings.
 */
package com.android.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valdano.captainplanet.R;

public class CPAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        Log.d("GameActivity", "CPAlarmReceiver::onReceive");

        String messageText = "";
        String messageData = "";

        Bundle extras = i.getExtras();
        if(extras != null) {
            if(extras.containsKey("message")) {
                messageText = extras.getString("message");
            }
            if(extras.containsKey("data")) {
                messageData = extras.getString("data");
            }
        }

        Log.d("GameActivity","CPAlarmReceiver::onReceive message: " + messageText);
        Log.d("GameActivity", "CPAlarmReceiver::onReceive data: " + messageData);

        // The data extra is carried on an ACTION_MAIN intent, so the opened activity can read what
        // the alarm carried.
        Intent notificationIntent = new Intent(c, CPNotificationActivity.class);
        notificationIntent.putExtra("data", messageData);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a tap delivers the latest alarm's data.
        PendingIntent intent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(c)
                .setContentTitle("Captain Planet")
                .setContentText(messageText)
                .setTicker("Message from Captain Planet")
                .setSmallIcon(R.mipmap.notification_icon)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .build();

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1 means a new alarm replaces any notification still showing instead of adding
        // another.
        notificationManager.notify(1, notification);
    }
}
