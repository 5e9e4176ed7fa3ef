/*
 * Handles a broadcast that carries a notification_id by deleting that notification's stored GIF
 * file on a new thread, so the file work stays off the main thread where onReceive runs. Intents
 * without the id do nothing.
 */
package com.pelteno.insider.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelteno.insider.InsiderUtils;

public class DeleteGifReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Log.e("Insider", "DeleteGifReceiver called");
            if (intent != null && intent.hasExtra("notification_id")) {
                final int notificationId = intent.getIntExtra("notification_id", 0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InsiderUtils.deleteGifFile(context, notificationId);
                    }
                }).start();
            }
        } catch (Exception e) {
            // errors are not logged here
        }
    }
}
