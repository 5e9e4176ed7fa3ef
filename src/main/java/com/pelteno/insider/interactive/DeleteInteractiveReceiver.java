/*
 * Handles the broadcast sent when an interactive push is dismissed. It removes the private image
 * directory kept for that campaign's slides, keyed by the camp_id extra. Intents without camp_id
 * are ignored, and every error is swallowed.
 */
package com.pelteno.insider.interactive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class DeleteInteractiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("Insider", "DeleteInteractiveReceiver called");

        try {
            if (intent != null && intent.hasExtra("camp_id")) {
                final String campId = intent.getStringExtra("camp_id");

                // onReceive runs on the main thread, so the disk work moves to a new thread.
                // getDir creates the directory if it is absent, so it is emptied and then itself
                // deleted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContextWrapper contextWrapper = new ContextWrapper(context);
                            File imageDirectory = contextWrapper.getDir("interactive_push-" + campId, Context.MODE_PRIVATE);
                            if (imageDirectory.isDirectory()) {
                                InteractiveUtils.deleteRecursively(imageDirectory);
                                imageDirectory.delete();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }).start();
            }
        } catch (Exception ignored) {
        }
    }
}
