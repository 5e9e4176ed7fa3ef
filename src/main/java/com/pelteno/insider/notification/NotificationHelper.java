/*
 * Static helpers for notifications. Three of them resolve an optional app resource by name (circle
 * colour, sound, large icon), and createChannel turns a JSON channel description into an Android
 * notification channel. Every method catches and logs its own exceptions and returns a fallback:
 * 0, null, or the channel name read so far. createChannel calls getSoundUri for a custom sound and
 * returns the channel id, so the caller can use it on further builders.
 */
package com.pelteno.insider.notification;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;

import org.json.JSONObject;

public class NotificationHelper {

    /**
     * The name is first turned into a colour resource id, then into a colour int; 0 comes back
     * when the resource is absent or a lookup throws.
     */
    public static int getCircleColor(Context context) {
        int circleColor = 0;
        try {
            circleColor = InsiderUtils.getColorResourceId(context, "insider_notification_circle_color");
            if (circleColor != 0) {
                circleColor = InsiderUtils.getColor(context, circleColor);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return circleColor;
    }

    /**
     * A null name gives the system default notification sound. A name that matches a raw resource
     * gives an android.resource URI made of the package name, /raw/ and the name. Any other name
     * goes to getCustomSoundUri.
     */
    public static Uri getSoundUri(Context context, String soundName) {
        Uri sound = null;
        try {
            if (soundName != null) {
                if (InsiderUtils.hasRawResource(context, soundName)) {
                    sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                            "://" + context.getPackageName() + "/raw/" + soundName);
                } else {
                    sound = InsiderUtils.getCustomSoundUri(context, soundName);
                }
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return sound;
    }

    /**
     * NewApi lint is suppressed and nothing here checks the API level, although
     * NotificationChannel exists only from API 26.
     */
    @SuppressLint("NewApi")
    public static String createChannel(Context context, NotificationCompat.Builder builder,
                                       NotificationManager notificationManager, String pushCanvasChannel) {
        // Stays empty when channel_name is missing, so the caller then gets an empty string and no
        // channel is created.
        String channelName = "";
        try {
            // Example: {"channel_name":"promo","importance":3,"sound":0,"is_badge_enabled":1}
            // registers a silent channel promo that shows badges, and returns promo.
            JSONObject jsonObject = new JSONObject(pushCanvasChannel);
            if (jsonObject.has("channel_name")) {
                channelName = jsonObject.getString("channel_name");
                // The channel name doubles as its id. Importance is required: without it getInt
                // throws and the channel is never registered, yet channelName is already set and
                // is still returned.
                NotificationChannel channel = new NotificationChannel(channelName,
                        channelName, jsonObject.getInt("importance"));
                if (builder != null) {
                    builder.setChannelId(channelName);
                }
                // Lights are switched on only for a positive led_color, and led_color_hex is
                // applied only after that, so a hex colour on its own is ignored.
                boolean ledColorSet = false;
                if (jsonObject.has("led_color")) {
                    int colorValue = jsonObject.getInt("led_color");
                    if (colorValue > 0) {
                        ledColorSet = true;
                        channel.enableLights(true);
                    }
                }
                if (jsonObject.has("led_color_hex") &&
                        !(jsonObject.getString("led_color_hex").equals("")) &&
                        !(jsonObject.isNull("led_color_hex"))) {
                    if (ledColorSet) {
                        channel.setLightColor(Color.parseColor(
                                jsonObject.getString("led_color_hex")
                        ));
                    }
                }
                // These flags arrive as integers and only 1 counts as on; any other value turns
                // badges or vibration off and makes lock-screen visibility private.
                if (jsonObject.has("is_badge_enabled")) {
                    channel.setShowBadge(jsonObject.getInt("is_badge_enabled") == 1);
                }
                // A sound value of 0 silences the channel and 2 uses sound_name through
                // getSoundUri. Any other value, or a missing or empty sound_name, keeps the
                // platform default sound.
                if (jsonObject.has("sound")) {
                    int soundType = jsonObject.getInt("sound");
                    if (soundType == 0) {
                        channel.setSound(null, null);
                    } else if (soundType == 2) {
                        if (jsonObject.has("sound_name") &&
                                !(jsonObject.getString("sound_name").equals("")) &&
                                !(jsonObject.isNull("sound_name"))) {
                            Uri sound = NotificationHelper.getSoundUri(context, jsonObject.getString("sound_name"));
                            channel.setSound(sound, null);
                        }
                    }
                }
                if (jsonObject.has("is_vibration_enabled")) {
                    channel.enableVibration(jsonObject.getInt("is_vibration_enabled") == 1);
                }
                if (jsonObject.has("is_visible_on_lock_screen")) {
                    if (jsonObject.getInt("is_visible_on_lock_screen") == 1) {
                        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    } else {
                        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                    }
                }
                // Registration comes after every setting, because Android ignores later changes to
                // most of these settings once a channel exists.
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return channelName;
    }

    /**
     * Returns null when the named drawable is absent or decoding throws.
     */
    public static Bitmap getLargeIcon(Context context) {
        Bitmap largeIcon = null;
        try {
            int iconId = InsiderUtils.getDrawableId(context, "insider_notification_large_icon");
            if (iconId != 0) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return largeIcon;
    }
}
