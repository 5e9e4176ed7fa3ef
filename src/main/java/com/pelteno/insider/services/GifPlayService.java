/*
 * Animates a GIF inside the expanded view of a notification, one animation per notification id.
 * onStartCommand registers a new id and decodes its GIF off the main thread. It then starts a
 * runnable on the main-thread handler that draws a frame, reposts the notification and reschedules
 * itself. After five loops, a still notification showing the last frame and a play button replaces
 * it. deleteReceiver, listening for delete_gif_broadcast, deletes the file, cancels the
 * notification and forgets the id, and the service stops itself once no id is tracked.
 */
package com.pelteno.insider.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.R;
import com.pelteno.insider.receivers.GifPlayReceiver;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class GifPlayService extends Service {

    private Context context;
    private NotificationManager notificationManager;
    /**
     * Per notification id, the movie time in ms of the next frame. A key here marks the id as
     * animating, and the service stops when this map empties.
     */
    private ConcurrentHashMap<Integer, Integer> frameTimes;
    /**
     * Per notification id, the number of full loops played; scheduling stops once this reaches 5.
     */
    private ConcurrentHashMap<Integer, Integer> frameCounts;
    /**
     * Bound to the main looper, so every frame runnable runs on the main thread.
     */
    private Handler handler;
    /**
     * Removing an id here ends its animation at the next tick, because the frame runnable checks
     * both maps before drawing.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final int notificationId = intent.getIntExtra("notification_id", 0);
                // File deletion runs on its own thread, while cancelling the notification and
                // forgetting the id happen at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InsiderUtils.deleteGifFile(getApplicationContext(), notificationId);
                        } catch (Exception e) {
                            Insider.Instance.putLog(e);
                        }
                    }
                }).start();
                notificationManager.cancel(notificationId);
                removeNotification(notificationId);
            } catch (Exception e) {
                Insider.Instance.putLog(e);
            }
        }
    };

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        try {
            // Only the first start for an id does any work. The keys are put before decoding
            // begins, so a repeat start is ignored even while the decode is still running.
            if (intent != null && intent.hasExtra("notification_id")) {
                final int notificationId = intent.getIntExtra("notification_id", 0);
                if (!frameTimes.containsKey(notificationId)) {
                    frameTimes.put(notificationId, 0);
                    frameCounts.put(notificationId, 0);
                    // The GIF is read and decoded on a background thread, and the animation starts
                    // from onPostExecute on the main thread, where the handler also runs.
                    new AsyncTask<Void, Void, Movie>() {
                        @Override
                        protected Movie doInBackground(Void... params) {
                            Movie movie = null;
                            try {
                                InputStream inputStream = InsiderUtils.getGifStream(context, notificationId);
                                // decodeStream gives null for data it cannot decode;
                                // startGifAnimation then drops the id, which may stop the service.
                                movie = Movie.decodeStream(inputStream);
                                InsiderUtils.closeStream(inputStream);
                            } catch (Exception e) {
                                Insider.Instance.putLog(e);
                            }
                            return movie;
                        }

                        @Override
                        protected void onPostExecute(Movie movie) {
                            super.onPostExecute(movie);
                            try {
                                startGifAnimation(movie, intent);
                            } catch (Exception e) {
                                Insider.Instance.putLog(e);
                            }
                        }
                    }.execute();
                }
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // onStartCommand relies on these fields; Android calls onCreate before it.
            context = getApplicationContext();
            frameTimes = new ConcurrentHashMap<>();
            frameCounts = new ConcurrentHashMap<>();
            handler = new Handler(getMainLooper());
            registerReceiver(deleteReceiver, new IntentFilter("delete_gif_broadcast"));
            notificationManager = (NotificationManager) context.getSystemService(Context
                    .NOTIFICATION_SERVICE);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Draws a frame every 50 ms; after five full loops the static notification with a play button is shown.
    private void startGifAnimation(final Movie movie, final Intent intent) {
        try {
            final int notificationId = intent.getIntExtra("notification_id", 0);
            // A null movie from a failed decode, or an SDK below Jelly Bean, skips the animation
            // and only forgets the id.
            if (movie != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // One notification and one bitmap are built once and reused, so each tick redraws
                // into frame and reposts the same notification.
                final Notification notification = buildNotification(intent, null, false);
                final Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config
                        .ARGB_8888);
                final int duration = movie.duration();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (frameTimes.containsKey(notificationId)
                                    && frameCounts.containsKey(notificationId)) {
                                // Counts below 5 keep animating and rescheduling. At exactly 5 the
                                // still notification is posted and nothing is rescheduled, which
                                // ends this runnable.
                                if (frameCounts.get(notificationId) < 5) {
                                    int frameTime = frameTimes.get(notificationId);
                                    // Frame time runs 0, 50, 100 and so on while it stays within
                                    // duration. For a 1000 ms GIF that gives 21 drawn frames; at
                                    // 1050 the time resets and the loop count rises, so one loop
                                    // takes 22 ticks, about 1.1 s.
                                    if (duration >= frameTime) {
                                        Canvas canvas = new Canvas(frame);
                                        movie.setTime(frameTimes.get(notificationId));
                                        movie.draw(canvas, 0f, 0f);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            notification.bigContentView.setImageViewBitmap(R.id.gifIv, frame);
                                        }
                                        frameTimes.put(notificationId, frameTime + 50);
                                        notificationManager.notify(intent.getIntExtra("notification_id", 0), notification);
                                    } else {
                                        frameTimes.put(notificationId, 0);
                                        frameCounts.put(notificationId, frameCounts.get(notificationId) + 1);
                                    }
                                    // Rescheduled after both drawing ticks and reset ticks, so
                                    // each loop boundary also costs 50 ms.
                                    handler.postDelayed(this, 50);
                                } else if (frameCounts.get(notificationId) == 5) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        // The id is forgotten before the still notification is
                                        // posted, so a later start for the same id animates again.
                                        // If no other GIF is animating, the service stops here.
                                        removeNotification(notificationId);
                                        notificationManager.notify(notificationId, buildNotification(intent, frame, true));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Insider.Instance.putLog(e);
                        }
                    }
                });
            } else {
                removeNotification(notificationId);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Drops pending frame runnables, so no tick runs after the service is destroyed.
            handler.removeCallbacksAndMessages(null);
            unregisterReceiver(deleteReceiver);
            frameCounts.clear();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Runs when an animation fails, finishes or is deleted; stopSelf follows only when frameTimes
     * is empty, so other running GIFs keep the service alive.
     */
    private void removeNotification(int notificationId) {
        try {
            frameTimes.remove(notificationId);
            frameCounts.remove(notificationId);
            if (frameTimes.size() == 0) {
                stopSelf();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Serves both phases. showButton false with a null frame gives the animated version, whose
     * image the runnable fills in later. showButton true with a frame gives the still version,
     * whose play button is wired to GifPlayReceiver. Returns null if anything throws.
     */
    private Notification buildNotification(Intent intent, Bitmap frame, boolean showButton) {
        Notification notification = null;
        try {
            Intent resultIntent = new Intent(this, InsiderActivity.class);
            // All extras of the starting intent are copied, so the opened activity and the play
            // receiver get the same title, message and id.
            resultIntent.putExtras(intent);
            NotificationCompat.Builder builder;

            int notificationId = intent.getIntExtra("notification_id", 0);
            // The delete action depends on the phase: delete_gif_broadcast for the animation and
            // delete_seperate_gif_broadcast for the still notification.
            PendingIntent deletePendingIntent = InsiderUtils.getDeletePendingIntent(context,
                    showButton ? "delete_seperate_gif_broadcast" : "delete_gif_broadcast", notificationId);

            // The request code comes from the current time, so builds made in different
            // milliseconds get separate PendingIntents; with FLAG_UPDATE_CURRENT, a shared code
            // would overwrite the extras of an earlier one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, (int)
                            System.currentTimeMillis(), resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            int iconId = InsiderUtils.getDrawableId(getApplicationContext(),
                    "insider_notification_icon");
            // Falls back to the app icon when insider_notification_icon is absent.
            if (iconId == 0) {
                iconId = getApplicationInfo().icon;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, "InteractivePush");
                builder.setChannelId("InteractivePush");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setSmallIcon(iconId)
                    .setAutoCancel(true)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("message"))
                    .setTicker(intent.getStringExtra("message"))
                    .setDeleteIntent(deletePendingIntent)
                    .setContentIntent(resultPendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel has low importance, so frame updates make no sound; creating it
                // again on every build leaves an existing channel's importance unchanged.
                NotificationChannel channel = new NotificationChannel("InteractivePush", "InteractivePush",
                        NotificationManager.IMPORTANCE_LOW);
                builder.setChannelId("InteractivePush");
                notificationManager.createNotificationChannel(channel);
            }
            notification = builder.build();
            // The expanded layout is assigned after build and carries the icon, title, message,
            // GIF image and play button.
            notification.bigContentView = new RemoteViews(context.getPackageName(),
                    R.layout.ins_lay_xcv_expanded);
            notification.bigContentView.setImageViewResource(R.id.notify_icon, iconId);
            notification.bigContentView.setTextViewText(R.id.notTitleTv,
                    intent.getStringExtra("title"));
            notification.bigContentView.setTextViewText(R.id.notDescTv,
                    intent.getStringExtra("message"));
            notification.bigContentView.setViewVisibility(R.id.playGifBt, showButton ?
                    View.VISIBLE : View.GONE);

            if (frame != null) {
                notification.bigContentView.setImageViewBitmap(R.id.gifIv, frame);
                Intent playIntent = new Intent("gif_play_clicked");
                playIntent.setClass(this, GifPlayReceiver.class);
                playIntent.putExtras(intent);
                PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, (int)
                                System.currentTimeMillis(), playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.bigContentView.setOnClickPendingIntent(R.id.playGifBt, playPendingIntent);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return notification;
    }
}
