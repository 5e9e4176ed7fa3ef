/*
 * Turns a cached interactive campaign into the expanded view of a notification and prepares the
 * images it needs. cacheImages downloads, scales and stores each slide image in a private
 * per-campaign directory, and then points the slide's image_url at the stored file. The two setup
 * methods load each slide image from the path in its image_url. They wire every slide to a
 * PendingIntent that either opens InsiderActivity with the slide's deep links or sends a direction
 * broadcast, which rebuilds the view at another position. Both PendingIntent builders here take
 * request codes from one shared counter.
 */
package com.pelteno.insider.interactive;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.R;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.model.ResultCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InteractiveNotificationHelper {
    // Counts up from the clock, so intents built within the same millisecond still differ.
    private static final AtomicInteger requestCodes = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Builds a broadcast back to InteractiveDirectionReceiver that carries all extras of the
     * current intent plus the target slide position; it returns null after logging if anything
     * throws.
     */
    private static PendingIntent createDirectionPendingIntent(Context context, Intent intent, int currentSlidePosition) {
        try {
            Intent directionIntent = new Intent("direction_clicked");
            directionIntent.setClass(context, InteractiveDirectionReceiver.class);
            directionIntent.putExtras(intent);
            directionIntent.putExtra("insCurrentPage", currentSlidePosition);

            // A distinct request code keeps each PendingIntent apart, so FLAG_UPDATE_CURRENT
            // does not overwrite another slide's extras.
            int uniqueKey = requestCodes.incrementAndGet();
            return PendingIntent.getBroadcast(context, uniqueKey, directionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return null;
    }

    /**
     * Builds the tap action for one slide. The map's id entry is removed and stored under
     * prefixKey, then the notification intent's extras are copied, then each remaining map entry
     * is added, replacing any intent extra of the same name. The map is changed, so callers pass a
     * copy of the slide.
     */
    private static PendingIntent createActivityPendingIntent(Context context, Intent intent, HashMap<String, String> deepLinks, String prefixKey) {
        try {
            Intent activityIntent = new Intent(context, InsiderActivity.class);
            activityIntent.putExtra(prefixKey, deepLinks.remove("id"));
            activityIntent.putExtras(intent);

            if (deepLinks.size() > 0) {
                for (String key : deepLinks.keySet()) {
                    activityIntent.putExtra(key, deepLinks.get(key));
                }
            }

            int uniqueKey = requestCodes.incrementAndGet();
            return PendingIntent.getActivity(context, uniqueKey, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return null;
    }

    /**
     * Rebuilds the campaign's image directory from scratch. Old files are removed first, then
     * slide i is fetched, scaled for the campaign type held in getIndex, and saved as a file named
     * i. A slide that fails to load or save clears the whole list. With three slides where slide 1
     * fails, the cache ends up with no entries, while slide 0's file stays on disk.
     */
    public static void cacheImages(Context context, ResultCache resultCache, String campId) {
        try {
            ArrayList<HashMap<String, String>> slides = resultCache.getEntries();

            ContextWrapper contextWrapper = new ContextWrapper(context);
            File imageDirectory = contextWrapper.getDir("interactive_push-" + campId, Context.MODE_PRIVATE);

            if (imageDirectory.isDirectory()) {
                InteractiveUtils.deleteRecursively(imageDirectory);
            }

            int slidesLen = slides.size();
            for (int i = 0; i < slidesLen; i++) {
                HashMap<String, String> slide = slides.get(i);
                Bitmap bitmap = InteractiveUtils.loadScaledBitmap(context, slide.get("image_url"), resultCache.getIndex());
                String saveResult;
                // saveBitmap is reached only when the bitmap loaded; an empty returned path marks
                // a failed write.
                if (bitmap == null || (saveResult = InteractiveUtils.saveBitmap(bitmap, imageDirectory, String.valueOf(i))).equals("")) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    slides.clear();
                    break;
                } else {
                    slide.put("image_url", saveResult);
                }
            }

            resultCache.setEntries(slides);
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
    }

    /**
     * Fills the discovery layout. Each slide appears as thumbnail img_i, which when tapped
     * re-sends the direction broadcast with position i. The slide at insCurrentPage is also shown
     * in img_main with its headline, and the activity intent is set on both that image and the
     * button. It returns false when a slide image cannot be read from disk, so the caller cancels
     * the notification.
     */
    public static boolean setupDiscoveryNotification(Context context, Notification notification, Intent intent, int iconResource) {
        try {
            ResultCache resultCache = (ResultCache) intent.getSerializableExtra("interactivePush");
            int currentSlidePosition = intent.getIntExtra("insCurrentPage", 0);

            ArrayList<HashMap<String, String>> slides = resultCache.getEntries();
            int slideLen = slides.size();
            notification.bigContentView = new RemoteViews(context.getPackageName(), InsiderUtils.getLayoutId(context, "ins_lay_xcv_discovery"));

            HashMap<String, String> attributes = resultCache.getAttributes();
            notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, "ins_direction_bt"), attributes.get("button_text"));
            InteractiveUtils.setViewColor(context, notification, attributes, "setBackgroundColor", "ins_discovery_background", "background_color");
            InteractiveUtils.setViewColor(context, notification, attributes, "setBackgroundColor", "ins_direction_bt", "button_background_color");
            InteractiveUtils.setViewColor(context, notification, attributes, "setTextColor", "ins_direction_bt", "button_color");
            InteractiveUtils.setViewColor(context, notification, attributes, "setTextColor", "ins_dis_title", "text_color");

            for (int i = 0; i < slideLen; i++) {
                // Working on a copy keeps the removals below from changing the cached slide.
                HashMap<String, String> selectedSlide = new HashMap<>(slides.get(i));
                Bitmap bitmap = InteractiveUtils.loadBitmap(selectedSlide.remove("image_url"));
                if (bitmap == null) {
                    return false;
                }

                InteractiveUtils.setViewColor(context, notification, attributes, "setBackgroundColor", String.format("bord_%d", i), "background_color");
                InteractiveUtils.setViewColor(context, notification, attributes, "setBackgroundColor", String.format("inner_color_%d", i), "background_color");

                if (currentSlidePosition == i) {
                    notification.bigContentView.setImageViewBitmap(InsiderUtils.getViewId(context, "img_main"), bitmap);
                    notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, "ins_dis_title"), selectedSlide.remove("headline"));

                    PendingIntent pendingIntent = createActivityPendingIntent(context, intent, selectedSlide, "discovery");
                    notification.bigContentView.setOnClickPendingIntent(InsiderUtils.getViewId(context, "img_main"), pendingIntent);
                    notification.bigContentView.setOnClickPendingIntent(InsiderUtils.getViewId(context, "ins_direction_bt"), pendingIntent);

                    // This is set after the plain background above, so the selected thumbnail's
                    // border ends in highlight_color.
                    InteractiveUtils.setViewColor(context, notification, attributes, "setBackgroundColor", String.format("bord_%d", i), "highlight_color");
                }
                notification.bigContentView.setImageViewBitmap(InsiderUtils.getViewId(context, String.format("img_%d", i)), bitmap);
                notification.bigContentView.setOnClickPendingIntent(InsiderUtils.getViewId(context, String.format("img_%d", i)), createDirectionPendingIntent(context, intent, i));
                notification.bigContentView.setImageViewResource(R.id.discoveryIconIv, iconResource);
            }

            return true;
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return true;
    }

    /**
     * Fills the carousel layout (index 0) or the slider layout (any other index) by rotating the
     * slides, so that layout_0 holds the slide at insCurrentPage and layout_1 the next, wrapping
     * around. It returns false when a slide image cannot be loaded, which makes the caller cancel
     * the notification.
     */
    public static boolean setupCarouselNotification(Context context, Notification notification, Intent intent, int iconResource) {
        boolean allSlidesShown;
        int slideLen;
        int currentPosition;
        int previousPosition;
        try {
            ResultCache resultCache = (ResultCache) intent.getSerializableExtra("interactivePush");
            ArrayList<HashMap<String, String>> slides = resultCache.getEntries();
            slideLen = slides.size();

            int currentSlidePosition = intent.getIntExtra("insCurrentPage", 0);
            // With 3 slides and insCurrentPage 0, currentPosition is 0 and previousPosition is 3,
            // so the left arrow sends 2 and the right arrow sends 1. With insCurrentPage 2 the
            // arrows send 1 and 3, and 3 maps back to slide 0 through the modulo on the next
            // rebuild.
            currentPosition = currentSlidePosition % slideLen;
            previousPosition = currentPosition == 0 ? slideLen : currentPosition;

            String type = resultCache.getIndex() == 0 ? "carousel" : "slider";
            notification.bigContentView = new RemoteViews(context.getPackageName(), InsiderUtils.getLayoutId(context, String.format("ins_lay_xcv_%s", type)));

            allSlidesShown = true;
            for (int i = 0; i < slideLen; i++) {
                // Slot i shows slide (i + position) mod slideLen; for example, position 1 of 3
                // puts slides 1, 2, 0 into layout_0, layout_1, layout_2.
                int currentIndex = (i + currentSlidePosition) % slideLen;
                HashMap<String, String> selectedSlide = new HashMap<>(slides.get(currentIndex));
                Bitmap bitmap = InteractiveUtils.loadBitmap(selectedSlide.remove("image_url"));
                if (bitmap == null) {
                    // The arrow buttons are still wired below, but the notification gets cancelled.
                    allSlidesShown = false;
                    break;
                }

                int elementId = InsiderUtils.getViewId(context, String.format("layout_%d", i));
                // Only slots that receive a slide are made visible here.
                notification.bigContentView.setViewVisibility(elementId, View.VISIBLE);
                notification.bigContentView.setImageViewBitmap(InsiderUtils.getViewId(context, String.format("img_%d", i)), bitmap);
                notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, String.format("title_%d", i)), selectedSlide.remove("headline"));
                notification.bigContentView.setTextViewText(InsiderUtils.getViewId(context, String.format("content_%d", i)), selectedSlide.remove("description"));
                notification.bigContentView.setOnClickPendingIntent(elementId, createActivityPendingIntent(context, intent, selectedSlide, type));
            }
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
            return true;
        }

        try {
            // With one slide there is nothing to rotate, so both arrows are hidden.
            if (slideLen == 1) {
                notification.bigContentView.setViewVisibility(R.id.leftBt, View.GONE);
                notification.bigContentView.setViewVisibility(R.id.rightBt, View.GONE);
            } else {
                notification.bigContentView.setOnClickPendingIntent(R.id.leftBt, createDirectionPendingIntent(context, intent, previousPosition - 1));
                notification.bigContentView.setOnClickPendingIntent(R.id.rightBt, createDirectionPendingIntent(context, intent, currentPosition + 1));
            }

            notification.bigContentView.setImageViewResource(R.id.carouselIconIv, iconResource);
        } catch (Exception ex) {
            Insider.Instance.putLog(ex);
        }
        return allSlidesShown;
    }
}
