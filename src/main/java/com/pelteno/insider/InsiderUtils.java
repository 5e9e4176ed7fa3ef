/*
 * Collects the static helpers the SDK shares. Request helpers build a payload from the stored udid
 * and location, send it with HttpURLConnection and turn the answer into JSON. handleRemoteMessage
 * sends each Firebase push down one of three paths: interactive slides, a GIF notification or a
 * plain notification. The GIF file sits in the cache directory under a name made from the
 * notification id, so handleRemoteMessage, getGifStream, deleteGifFile and getDeletePendingIntent
 * stay linked only through that id. Resource helpers look names up with getIdentifier, which gives
 * 0 when nothing matches. Many helpers catch their own failures, log them through Insider and
 * return null or false instead of throwing.
 */
package com.pelteno.insider;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;

import com.google.firebase.messaging.RemoteMessage;
import com.pelteno.insider.config.Endpoint;
import com.pelteno.insider.interactive.InteractiveDirectionReceiver;
import com.pelteno.insider.interactive.InteractiveNotificationHelper;
import com.pelteno.insider.interactive.InteractiveUtils;
import com.pelteno.insider.model.ResultCache;
import com.pelteno.insider.notification.NotificationHelper;
import com.pelteno.insider.receivers.DeleteGifReceiver;
import com.pelteno.insider.services.GifPlayService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Shared helpers: back-end requests, JSON, resource look-ups by name, files and push handling.
 */
public class InsiderUtils {

    /**
     * The value of the first of the named string resources that exists, or null.
     */
    public static String getEndpoint(Context context, String[] names) {
        // Names are tried in array order, so the first existing name wins; a lookup result of 0
        // means that resource is missing, and an empty array gives null.
        for (String name : names) {
            int id = getResourceId(context, name, "string");
            if (id != 0) {
                return context.getString(id);
            }
        }
        return null;
    }

    /**
     * POSTs the JSON (or GETs, when isGet) to the endpoint's path under url; returns the answer's
     * body, or null on any failure or a status that is not 2xx.
     */
    public static String sendRequest(String url, JSONObject body, Context context, boolean isGet, Endpoint endpoint) {
        HttpURLConnection connection = null;
        try {
            // The path is joined to url with no separator: a base ending in "/api" plus PROOF
            // gives ".../api/proof", so the base should not end with a slash.
            connection = (HttpURLConnection) new URL(url + endpoint.getPath()).openConnection();
            // Both timeouts are 10 seconds; a stalled connect or read throws into the catch below,
            // and the method returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            // Only POST writes a body, so body may be null only when isGet is true; otherwise
            // toString on null throws and the request ends as a logged null.
            if (!isGet) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Getting the output stream opens the connection; the body is written and closed
                // before the status is read.
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.toString().getBytes("UTF-8"));
                closeStream(outputStream);
            }
            // Integer division groups statuses by class: 204 / 100 = 2 passes, while 304 and 404
            // give 3 and 4 and return null without reading any error body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            // The whole answer is buffered in memory, then decoded as UTF-8.
            String answer = new String(readAll(inputStream), "UTF-8");
            closeStream(inputStream);
            return answer;
        } catch (Exception e) {
            // Malformed URLs, timeouts and IO errors all end here and fall through to the null
            // below.
            Insider.Instance.putLog(e);
        } finally {
            // The finally block runs on every exit, including the early null, so an opened
            // connection is always disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads 8 KB at a time until end of stream; an empty stream gives a zero-length array. The
     * stream is not closed here, so callers close it.
     */
    private static byte[] readAll(InputStream inputStream) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = inputStream.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }

    /**
     * The fields every request carries; withLocation adds the stored user location.
     */
    public static JSONObject getRequestPayload(Context context, boolean withLocation) throws Exception {
        JSONObject payload = new JSONObject();
        // Android's JSONObject drops a key whose put value is null, so partner_name is left out
        // while Constants.partnerName is unset.
        payload.put("partner_name", Constants.partnerName);
        // The first request on a device also creates and stores the udid.
        payload.put("udid", getUdid(context));
        payload.put("os_version", Build.VERSION.RELEASE);
        // Before any location is stored, both values read as 0.0. A stored value that is not a
        // number throws NumberFormatException out to the caller.
        if (withLocation) {
            UserSettings userSettings = new UserSettings(context);
            payload.put("latitude", userSettings.getLatitude());
            payload.put("longitude", userSettings.getLongitude());
        }
        return payload;
    }

    /**
     * Copies every key of source into target; a key present in both takes source's value.
     */
    public static void mergeJson(JSONObject target, JSONObject source) throws Exception {
        // The copy is shallow and changes target in place: target {"a":1,"b":2} merged with source
        // {"b":3} becomes {"a":1,"b":3}, and nested objects are replaced, not merged.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }

    public static JSONObject parseJson(String text) {
        try {
            // Null text and malformed JSON both give null, so callers cannot tell them apart.
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject mapToJson(Map<String, Object> map) {
        return new JSONObject(map);
    }

    /**
     * A random id made on first use and kept in the SDK's preferences.
     */
    public static String getUdid(Context context) {
        // Uses the same "insider_user" preferences file as UserSettings; the "udid" key does not
        // clash with its location keys.
        SharedPreferences preferences = context.getSharedPreferences("insider_user", Context.MODE_PRIVATE);
        String udid = preferences.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk later, so later
            // reads in this process see the new id.
            preferences.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    /**
     * Shows a push sent by the SDK's back end (data "source" = "Insider"): interactive when it has
     * "interactive", a GIF when it has "gif_url", else a plain notification. Other messages are
     * left alone.
     */
    public static void handleRemoteMessage(Context context, RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            // Calling equals on the constant rejects a message that has no "source" without a null
            // check.
            if (!"Insider".equals(data.get("source"))) {
                return;
            }
            // The cast keeps only the low 32 bits of the clock, so the id may be negative. Two
            // pushes in the same millisecond share an id, and the second replaces the first. The
            // id also names the GIF file and serves as the PendingIntent request code.
            int notificationId = (int) System.currentTimeMillis();
            String campId = data.get("camp_id");
            // "interactive" is checked first, so a push that also has "gif_url" takes the
            // interactive path.
            if (data.containsKey("interactive")) {
                ResultCache resultCache = InteractiveUtils.parseSlides(data.get("interactive"));
                // Images are cached before the empty check, so this runs even when no slides
                // parse.
                InteractiveNotificationHelper.cacheImages(context, resultCache, campId);
                if (resultCache.getEntries().isEmpty()) {
                    return;
                }
                // The intent is built like a broadcast but passed straight to a new receiver's
                // onReceive, so the first page (0) is shown on this thread right away.
                Intent intent = new Intent("direction_clicked");
                intent.putExtra("title", data.get("title"));
                intent.putExtra("message", data.get("message"));
                intent.putExtra("camp_id", campId);
                intent.putExtra("interactiveType", resultCache.getIndex());
                intent.putExtra("notificationId", notificationId);
                intent.putExtra("interactivePush", resultCache);
                intent.putExtra("insCurrentPage", 0);
                new InteractiveDirectionReceiver().onReceive(context, intent);
            } else if (data.containsKey("gif_url")) {
                // The download blocks the calling thread. If it fails, it has already been logged
                // and no notification is shown.
                if (!download(data.get("gif_url"), getGifFile(context, notificationId))) {
                    return;
                }
                // The service gets only the id, title and message; getGifStream maps that id back
                // to the cached file.
                Intent intent = new Intent(context, GifPlayService.class);
                intent.putExtra("notification_id", notificationId);
                intent.putExtra("title", data.get("title"));
                intent.putExtra("message", data.get("message"));
                context.startService(intent);
            } else {
                showNotification(context, data, notificationId);
            }
        } catch (Exception e) {
            // A failure on any path is logged and the push is dropped.
            Insider.Instance.putLog(e);
        }
    }

    private static void showNotification(Context context, Map<String, String> data, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Notification channels exist only from Android O; a push with no "channel" uses the
        // default channel JSON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(context, builder, notificationManager, data.containsKey("channel")
                    ? data.get("channel") : "{\"channel_name\":\"Insider\",\"importance\":3}");
        }
        Intent intent = new Intent(context, InsiderActivity.class);
        // Every data entry becomes an extra, so InsiderActivity forwards the whole push payload to
        // the app.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // The request code is the notification id, so each notification keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites the extras only when an id repeats, and
        // auto-cancel removes the notification on tap.
        builder.setSmallIcon(InteractiveUtils.getNotificationIcon(context))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setLargeIcon(NotificationHelper.getLargeIcon(context))
                .setColor(NotificationHelper.getCircleColor(context))
                .setSound(NotificationHelper.getSoundUri(context, data.get("sound")))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // The same id is used here, so a later notify with an equal id replaces this notification.
        notificationManager.notify(notificationId, builder.build());
    }

    private static boolean download(String url, File file) {
        try {
            InputStream inputStream = new URL(url).openStream();
            FileOutputStream outputStream = new FileOutputStream(file);
            // The whole file is buffered in memory before it is written.
            outputStream.write(readAll(inputStream));
            closeStream(inputStream);
            closeStream(outputStream);
            // True only after the full body has been written to the file.
            return true;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
            return false;
        }
    }

    private static File getGifFile(Context context, int notificationId) {
        // The file is named from the id: id 12345 gives "insider_gif_12345" in the cache
        // directory.
        return new File(context.getCacheDir(), "insider_gif_" + notificationId);
    }

    public static InputStream getGifStream(Context context, int notificationId) throws Exception {
        // Throws FileNotFoundException when the file is missing, for example after deleteGifFile.
        return new FileInputStream(getGifFile(context, notificationId));
    }

    public static void deleteGifFile(Context context, int notificationId) {
        // The delete result is ignored, so a missing file is not an error.
        getGifFile(context, notificationId).delete();
    }

    /**
     * Accepts null, and logs close failures rather than throwing them.
     */
    public static void closeStream(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * The dismiss intent of a GIF notification: the service's own receiver, or DeleteGifReceiver
     * for the action it is declared with.
     */
    public static PendingIntent getDeletePendingIntent(Context context, String action, int notificationId) {
        Intent intent = new Intent(action);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        // Only this action string gets an explicit receiver class; any other action stays implicit
        // and reaches whichever receiver in this package registered for it.
        if ("delete_seperate_gif_broadcast".equals(action)) {
            intent.setClass(context, DeleteGifReceiver.class);
        }
        intent.putExtra("notification_id", notificationId);
        // The request code is the notification id, so the dismiss intents of different GIFs don't
        // overwrite each other's extras.
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static int getResourceId(Context context, String name, String type) {
        // Gives 0 when no resource has that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static int getColorResourceId(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    public static int getColor(Context context, int colorResourceId) {
        // An id of 0 from a failed lookup makes this throw Resources.NotFoundException.
        return context.getResources().getColor(colorResourceId);
    }

    public static float getDimension(Context context, String name) {
        // A missing dimen throws Resources.NotFoundException; the result is in pixels.
        return context.getResources().getDimension(getResourceId(context, name, "dimen"));
    }

    public static boolean hasRawResource(Context context, String name) {
        return getResourceId(context, name, "raw") != 0;
    }

    /**
     * A sound named with its file extension ("ding.mp3") is looked up as the raw resource without
     * it; null when there is none.
     */
    public static Uri getCustomSoundUri(Context context, String soundName) {
        // Only the last extension is cut: "ding.mp3" gives "ding" and "a.b.mp3" gives "a.b". A
        // null name throws.
        String name = soundName.contains(".") ? soundName.substring(0, soundName.lastIndexOf('.')) : soundName;
        if (!hasRawResource(context, name)) {
            return null;
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + name);
    }

    public static Bitmap loadBitmapFromUrl(String url) {
        try {
            InputStream inputStream = new URL(url).openStream();
            // decodeStream gives null for data it cannot decode, which callers see the same as a
            // failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            closeStream(inputStream);
            return bitmap;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
            return null;
        }
    }

    public static int getTopInset(View view) {
        // Insets are null while the view is detached, so 0 is returned then.
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? 0 : insets.getSystemWindowInsetTop();
    }

    public static int getBottomInset(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? 0 : insets.getSystemWindowInsetBottom();
    }

    public static int dpToPx(Context context, float dp) {
        // At density 2.0, 16 dp gives 32 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Typeface getTypeface(Context context, String asset) {
        try {
            // A missing or unreadable asset throws, and the method returns null.
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
            return null;
        }
    }

    /**
     * Opens the URL in the browser, passing it on under the given extra name too; over an overlay
     * in-app the browser starts in a task of its own.
     */
    public static void openUrl(Activity activity, String extraName, String url, boolean isOverlay) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The URL is also put in an extra under extraName, for whichever activity receives it.
        intent.putExtra(extraName, url);
        if (isOverlay) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Nothing is caught here, so an ActivityNotFoundException reaches the caller, unlike in
        // handleClickAction.
        activity.startActivity(intent);
    }

    /**
     * A click action opens its data as a URI in whichever app handles it.
     */
    public static void handleClickAction(Activity activity, String actionData) {
        try {
            // Null or empty data does nothing.
            if (actionData != null && actionData.length() > 0) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionData)));
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public static boolean isValidEmail(String text) {
        // Null is reported as invalid rather than throwing.
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isValidPhoneNumber(String text) {
        // Null is reported as invalid rather than throwing.
        return text != null && Patterns.PHONE.matcher(text).matches();
    }
}
