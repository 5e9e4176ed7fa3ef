/*
 * Shared helpers for interactive pushes. They parse the server response into a ResultCache,
 * download and scale slide images, store and reload them as files, and clear a campaign's image
 * directory. They also build the dismissal broadcast and apply colours to views of a
 * notification's expanded layout. Failures are logged and reported through null, an empty path or
 * an untouched view rather than thrown.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.model.ResultCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class InteractiveUtils {
    public static int getNotificationIcon(Context context) {
        // Falls back to the application's own icon when the insider_notification_icon drawable
        // lookup yields 0.
        int icon = InsiderUtils.getDrawableId(context, "insider_notification_icon");

        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }

        return icon;
    }

    public static Intent createDeleteIntent(Context context, String campId) {
        Intent deleteIntent = new Intent("delete_interactive_broadcast");
        deleteIntent.setClass(context, DeleteInteractiveReceiver.class);
        deleteIntent.putExtra("camp_id", campId);

        return deleteIntent;
    }

    public static PendingIntent createDeletePendingIntent(Context context, String campId) {
        try {
            Intent deleteIntent = createDeleteIntent(context, campId);
            // The clock in milliseconds, cast to int, serves as the request code, so delete
            // intents created in different milliseconds stay separate.
            int uniqueKey = (int) System.currentTimeMillis();
            return PendingIntent.getBroadcast(context, uniqueKey, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return null;
    }

    /**
     * Removes the contents under the given directory but leaves the directory itself, so callers
     * delete it afterwards if needed. Each child is deleted before its own contents are visited.
     */
    public static void deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    child.delete();
                    deleteRecursively(child);
                }
            }
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
    }

    /**
     * Returns null when the file is missing or its data cannot be decoded, which the notification
     * setup treats as a failed slide.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fileInputStream);
                InsiderUtils.closeStream(fileInputStream);
            }
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return bitmap;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Scales the downloaded image to fit inside a box chosen by type, keeping its aspect ratio by
     * using the smaller of the two scale factors. An unknown type gives width 0 and so returns
     * null.
     */
    public static Bitmap loadScaledBitmap(Context context, String url, int type) {
        Bitmap scaledBitmap = null;
        try {
            float width = InsiderUtils.getDimension(context, "ins_car_im_size");
            float height = width;

            switch (type) {
                case 0:
                    // carousel
                    break;
                // For the slider only the width follows the screen; the height stays the square
                // carousel size.
                case 1:
                    // slider
                    width = getDisplayMetrics(context).widthPixels;
                    break;
                case 2:
                    // discovery
                    width = getDisplayMetrics(context).widthPixels / 2.0f;
                    height = InsiderUtils.getDimension(context, "ins_car_disc_size");
                    break;
                default:
                    width = 0.0f;
                    break;
            }

            Bitmap bitmap = InsiderUtils.loadBitmapFromUrl(url);

            if (bitmap == null || width == 0) {
                return null;
            }

            // For a 200 by 200 box and a 400 by 100 image, scaleX is 0.5 and scaleY is 2, so the
            // ratio of 0.5 gives 200 by 50. Images smaller than the box are enlarged the same way.
            float scaleX = width / bitmap.getWidth();
            float scaleY = height / bitmap.getHeight();
            float scaleRatio = scaleY > scaleX ? scaleX : scaleY;

            if (scaleRatio != 1.0f) {
                scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleRatio), (int) (bitmap.getHeight() * scaleRatio), true);
                bitmap.recycle();
            } else {
                scaledBitmap = bitmap;
            }

            return scaledBitmap;

        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return scaledBitmap;
    }

    /**
     * Flattens each slide into a string map. Entries of a slide's deep_links object are merged
     * into that same map, so a deep link key sits beside keys like image_url and headline and
     * later becomes an intent extra. The type value becomes the cache index. If parsing fails
     * before the cache exists the result is null; a failure after that returns the cache as far as
     * it was filled.
     */
    public static ResultCache parseSlides(String response) {
        ResultCache resultCache = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray slides = jsonObject.getJSONArray("slides");
            int slidesLen = slides.length();

            ArrayList<HashMap<String, String>> slideList = new ArrayList<>();

            for (int i = 0; i < slidesLen; i++) {
                String key;
                JSONObject slide = slides.getJSONObject(i);
                HashMap<String, String> slideDetails = new HashMap<>();

                for (Iterator<String> iter = slide.keys(); iter.hasNext(); ) {
                    key = iter.next();

                    if (key.equals("deep_links")) {
                        JSONObject deepLinks = slide.getJSONObject(key);
                        for (Iterator<String> iterator = deepLinks.keys(); iterator.hasNext(); ) {
                            String deepLinksKey = iterator.next();
                            slideDetails.put(deepLinksKey, deepLinks.getString(deepLinksKey));
                        }
                    } else {
                        slideDetails.put(key, slide.getString(key));
                    }

                }

                slideList.add(slideDetails);
            }

            resultCache = new ResultCache(slideList);
            int type = jsonObject.getInt("type");

            resultCache.setIndex(type);

            if (jsonObject.has("details")) {
                resultCache.populateFromJson(jsonObject.getJSONObject("details"));
            }
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return resultCache;
    }

    /**
     * Writes the bitmap as PNG to directory/fileName and returns that path, or an empty string
     * when an exception occurs while writing or closing. cacheImages treats the empty string as
     * failure.
     */
    public static String saveBitmap(Bitmap bitmap, File directory, String fileName) {
        String path = "";
        FileOutputStream fileOutputStream = null;
        try {
            path = directory.getAbsolutePath() + "/" + fileName;
            File fileLocation = new File(directory, fileName);
            fileOutputStream = new FileOutputStream(fileLocation);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception ex) {
            path = "";
            Insider.Instance.putLog(ex);
        } finally {
            try {
                if (null != fileOutputStream) {
                    fileOutputStream.close();
                }
            } catch (Exception ex) {
                path = "";
                Insider.Instance.putLog(ex);
            }
        }
        return path;
    }

    /**
     * Calls the RemoteViews method named by methodName with the parsed colour, for example
     * setBackgroundColor with #FF0000. A missing attribute leaves the view untouched, and an
     * unparseable colour is logged and skipped.
     */
    public static void setViewColor(Context context, Notification notification, HashMap<String, String> attributes, String methodName, String viewName, String attributeName) {
        try {
            if (attributes.containsKey(attributeName)) {
                String color = attributes.get(attributeName);
                notification.bigContentView.setInt(InsiderUtils.getViewId(context, viewName), methodName, Color.parseColor(color));
            }
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
    }
}
