/*
 * Builds and posts an interactive push notification from the extras of the incoming intent. The
 * helper sends direction taps back here with a new insCurrentPage, so each tap rebuilds the
 * notification. A plain notification with title, message, icon and a dismissal hook is built
 * first, and then the helper fills its expanded view. The helper's result decides whether the
 * notification is posted or cancelled under the same notificationId.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelteno.insider.Insider;

public class InteractiveDirectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder notificationBuilder;

            // From Android O the builder needs a channel id; the channel itself is registered
            // further down, before build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context, "InteractivePush");
            } else {
                notificationBuilder = new NotificationCompat.Builder(context);
            }

            int icon = InteractiveUtils.getNotificationIcon(context);
            // The delete intent carries camp_id, so dismissing the notification triggers the
            // receiver that removes the cached slide images.
            notificationBuilder.setSmallIcon(icon)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setTicker(intent.getStringExtra("message"))
                    .setDeleteIntent(InteractiveUtils.createDeletePendingIntent(context, intent.getStringExtra("camp_id")))
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("InteractivePush", "InteractivePush",
                        NotificationManager.IMPORTANCE_LOW);
                notificationBuilder.setChannelId("InteractivePush");
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = notificationBuilder.build();

            // Type 2 is the discovery layout; every other type is a carousel or slider.
            int type = intent.getIntExtra("interactiveType", 0);
            boolean showNotification = type == 2 ?
                    InteractiveNotificationHelper.setupDiscoveryNotification(context, notification, intent, icon) :
                    InteractiveNotificationHelper.setupCarouselNotification(context, notification, intent, icon);

            // Reusing the id from the extras makes each rebuild replace the shown notification
            // rather than add a second one.
            int notificationId = intent.getIntExtra("notificationId", 0);

            if (showNotification) {
                notificationManager.notify(notificationId, notification);
            } else {
                notificationManager.cancel(notificationId);
            }
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
    }
}
