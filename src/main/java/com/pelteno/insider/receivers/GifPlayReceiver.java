package com.pelteno.insider.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelteno.insider.Insider;
import com.pelteno.insider.services.GifPlayService;

/**
 * The play button of a finished GIF notification: starts the animation again with the same extras.
 */
public class GifPlayReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, GifPlayService.class);
            // Every extra of the tapped intent is passed on, so the service gets the same
            // notification id and the same animation data again.
            serviceIntent.putExtras(intent);
            context.startService(serviceIntent);
        } catch (Exception e) {
            // A failure to start the service is only logged, so the tap is dropped without a
            // crash.
            Insider.Instance.putLog(e);
        }
    }
}
