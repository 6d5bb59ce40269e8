/*
 * Posts a notification when its broadcast arrives. The notification is titled with the app name,
 * shows the intent's "alarm_message" extra, opens AppMain when tapped and clears itself once
 * tapped.
 */
package com.prinotra.android.BestieCam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.looptoop.android.makeupplusbeautycamera.R;

/** The reminder alarm set by AppMain.schedulePushAlarm: a notification that opens AppMain. */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String title = context.getString(R.string.app_name);
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, AppMain.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("alarm_message"))
                .setContentIntent(open)
                .setAutoCancel(true);
        // From Android O a notification needs a channel; creating the "push" channel again on
        // later alarms updates it rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("push", title, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("push");
        }
        // The fixed id makes each new alarm replace the previous notification instead of stacking.
        nm.notify(12345, builder.build());
    }
}
