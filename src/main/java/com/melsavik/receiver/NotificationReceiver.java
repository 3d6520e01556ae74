/*
 * Broadcast receiver that turns an incoming event broadcast into a system notification. onReceive
 * reads a serialized Event from the EventBundle extra and, when the event has an id, builds a
 * notification. Tapping it opens SplashActivity with the event attached and its parent stack
 * behind it. The event id serves as both the PendingIntent request code and the notification id,
 * so a repeat for the same event replaces the earlier one.
 */
package com.melsavik.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.melsavik.additio.R;
import com.melsavik.additio.SplashActivity;
import com.melsavik.model.Event;

public class NotificationReceiver extends BroadcastReceiver {

    private Context mContext;
    private Event mEvent;

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        Bundle bundle;

        bundle = intent.getBundleExtra("EventBundle");
        // The intent must carry the EventBundle extra; an event that is missing or has no id
        // produces no notification.
        mEvent = (Event) bundle.getSerializable("Event");

        if (mEvent != null && mEvent.getId() != null) {
            createNotification();
        }
    }

    private void createNotification() {

        // prepare intent which is triggered if the notification is tapped
        Intent intent = new Intent(mContext, SplashActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("Event", mEvent);
        intent.putExtras(bundle);
        // NEW_TASK lets an activity start from a receiver context; CLEAR_TOP brings back an
        // existing SplashActivity and closes activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Adds any parent activities declared for SplashActivity, so Back from it passes through
        // them.
        stackBuilder.addParentStack(SplashActivity.class);

        stackBuilder.addNextIntent(intent);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mEvent.getTitle())
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        PendingIntent resultPendingIntent;
        // Android 12 and later require an explicit mutability flag; UPDATE_CURRENT replaces the
        // extras of a pending intent already created for the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The long id is narrowed to int, so ids beyond the int range wrap, e.g. 4294967297
            // becomes 1.
            resultPendingIntent = stackBuilder.getPendingIntent((int) mEvent.getId().longValue(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent((int) mEvent.getId().longValue(), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later post a notification only on a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only refreshes its name, so repeating this on
            // every broadcast keeps a single "events" channel.
            mNotificationManager.createNotificationChannel(new NotificationChannel("events", mContext.getString(R.string.menu_calendar), NotificationManager.IMPORTANCE_HIGH));
            mBuilder.setChannelId("events");
        }
        mNotificationManager.notify((int) mEvent.getId().longValue(), mBuilder.build());
    }

}
