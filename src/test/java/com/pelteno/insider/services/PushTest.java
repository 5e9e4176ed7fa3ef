/*
 * Exercises the push path end to end: push runs InsiderFirebaseMessagingService on an intent of
 * string extras, and tests read notifications from the shadow NotificationManager, inflate their
 * expanded views and click in them. GIF pushes hand off to GifPlayService, whose play button
 * restarts the service and whose delete intent removes the cached file. Interactive pushes
 * download slide images from the local BackEnd into a per-campaign folder, and arrows or
 * thumbnails rebuild the notification with other slides. setUp starts the back end because image
 * URLs point at its file folder.
 */
package com.pelteno.insider.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelteno.insider.BackEnd;
import com.pelteno.insider.Constants;
import com.pelteno.insider.InsiderActivity;
import com.pelteno.insider.R;
import com.pelteno.insider.notification.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        BackEnd.get();
    }

    private void push(String... pairs) {
        Intent intent = new Intent(context, InsiderFirebaseMessagingService.class);
        // Arguments come as key, value pairs.
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        // Creates the service and delivers the intent through onStartCommand, so the service reads
        // the message from its extras.
        Robolectric.buildService(InsiderFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    private View expanded(Notification notification) {
        // Applying the big content view inflates a real view tree whose children can be found and
        // clicked, firing their pending intents.
        return notification.bigContentView.apply(context, new FrameLayout(context));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void plainPushShowsNotificationOnItsChannelAndTapOpensTheApp() throws Exception {
        // source Insider marks the push as one to show; the channel JSON gives the channel name
        // and importance.
        push("source", "Insider", "title", "Sale", "message", "Half price today",
                "channel", "{\"channel_name\":\"offers\",\"importance\":4}");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("offers", notification.getChannelId());
        assertEquals(4, notificationManager.getNotificationChannel("offers").getImportance());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InsiderActivity.class.getName(), tap.getComponent().getClassName());
        // Set before InsiderActivity is created, which the test expects to forward the push extras
        // to deepLinkActivity and finish.
        Constants.deepLinkActivity = Activity.class;
        Activity activity = Robolectric.buildActivity(InsiderActivity.class, tap).create().get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Sale", opened.getStringExtra("title"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushFromAnotherSenderIsLeftAlone() {
        // Without source Insider no notification may be posted.
        push("title", "Other", "message", "Not ours");
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void channelOptionsFollowThePushJson() {
        // 1 turns on lights, sound and public lock-screen visibility and 0 turns them off, as the
        // two channels compare.
        NotificationHelper.createChannel(context, null, notificationManager, "{\"channel_name\":\"loud\","
                + "\"importance\":3,\"led_color\":1,\"led_color_hex\":\"#FF0000\",\"sound\":1,"
                + "\"is_visible_on_lock_screen\":1}");
        NotificationHelper.createChannel(context, null, notificationManager, "{\"channel_name\":\"quiet\","
                + "\"importance\":3,\"led_color\":0,\"led_color_hex\":\"#FF0000\",\"sound\":0,"
                + "\"is_visible_on_lock_screen\":0}");

        NotificationChannel loud = notificationManager.getNotificationChannel("loud");
        assertTrue(loud.shouldShowLights());
        assertEquals(Color.RED, loud.getLightColor());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, loud.getSound());
        assertEquals(Notification.VISIBILITY_PUBLIC, loud.getLockscreenVisibility());

        NotificationChannel quiet = notificationManager.getNotificationChannel("quiet");
        assertFalse(quiet.shouldShowLights());
        assertNull(quiet.getSound());
        assertEquals(Notification.VISIBILITY_PRIVATE, quiet.getLockscreenVisibility());
    }

    /**
     * Pushes a GIF, starts the GifPlayService the push asked for, and waits for its first frame.
     */
    private Intent startGifPush() throws Exception {
        // An 8 by 8 GIF written with ImageIO into the back end's folder.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "gif", BackEnd.file("anim.gif"));
        push("source", "Insider", "title", "Look", "message", "Moving", "gif_url", BackEnd.FILES + "anim.gif");
        // The push starts GifPlayService instead of posting directly; its notification_id extra
        // names the cached file.
        Intent start = shadowOf(context).getNextStartedService();
        assertTrue(gifFile(start).exists());
        // Robolectric only records started services, so the test runs it itself.
        Robolectric.buildService(GifPlayService.class, start).create().startCommand(0, 1);
        BackEnd.waitFor(() -> !notifications().isEmpty());
        return start;
    }

    private File gifFile(Intent start) {
        // Cache file name is insider_gif_ plus the notification id.
        return new File(context.getCacheDir(), "insider_gif_" + start.getIntExtra("notification_id", 0));
    }

    @Test
    public void gifPushAnimatesThenOffersReplayAndDismissDeletesTheFile() throws Exception {
        Intent start = startGifPush();
        int notificationId = start.getIntExtra("notification_id", 0);
        File gif = gifFile(start);
        // Three seconds of looper time let the animation end, after which the expanded view must
        // show the play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Notification last = notifications().get(0);
        View view = expanded(last);
        assertEquals("Look", text(view, R.id.notTitleTv));
        assertEquals(View.VISIBLE, view.findViewById(R.id.playGifBt).getVisibility());

        // The play click goes through GifPlayReceiver, which restarts GifPlayService with the same
        // extras, notification_id included.
        view.findViewById(R.id.playGifBt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent replay = shadowOf(context).getNextStartedService();
        assertNotNull(replay);
        assertEquals(GifPlayService.class.getName(), replay.getComponent().getClassName());
        assertEquals(notificationId, replay.getIntExtra("notification_id", 0));

        // The file is removed off the main thread, so the test waits for it.
        last.deleteIntent.send();
        BackEnd.waitFor(() -> !gif.exists());
    }

    @Test
    public void dismissingAnAnimatingGifCancelsItAndDeletesTheFile() throws Exception {
        File gif = gifFile(startGifPush());

        // Dismissing mid-animation must cancel it; three more seconds of looper time show no later
        // frame posts it again.
        notifications().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        BackEnd.waitFor(() -> !gif.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(notifications().isEmpty());
    }

    private static String interactive(int type, String... images) throws Exception {
        // Each slide gets an image URL, headline Slide i, a description and deep link id p i;
        // details give the button text and highlight colour.
        JSONArray slides = new JSONArray();
        for (int i = 0; i < images.length; i++) {
            slides.put(new JSONObject().put("image_url", BackEnd.FILES + images[i]).put("headline", "Slide " + i)
                    .put("description", "About " + i).put("deep_links", new JSONObject().put("id", "p" + i)));
        }
        return new JSONObject().put("slides", slides).put("type", type)
                .put("details", new JSONObject().put("button_text", "Shop").put("highlight_color", "#FF0000")).toString();
    }

    @Test
    public void carouselShowsSlidesAndTheRightArrowMovesOn() throws Exception {
        BackEnd.png("a.png", Color.RED);
        BackEnd.png("b.png", Color.GREEN);
        BackEnd.png("c.png", Color.BLUE);
        push("source", "Insider", "title", "New", "message", "Swipe", "camp_id", "c1",
                "interactive", interactive(0, "a.png", "b.png", "c.png"));

        View view = expanded(notifications().get(0));
        for (int i = 0; i < 3; i++) {
            // Slide containers layout_0 to layout_2 are looked up by resource name.
            assertEquals(View.VISIBLE, view.findViewById(context.getResources()
                    .getIdentifier("layout_" + i, "id", context.getPackageName())).getVisibility());
        }
        assertEquals("Slide 0", text(view, R.id.title_0));
        // Tapping slide 0 opens InsiderActivity with its deep link id as the carousel extra.
        view.findViewById(R.id.layout_0).performClick();
        Intent tap = shadowOf(context).getNextStartedActivity();
        assertEquals(InsiderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("p0", tap.getStringExtra("carousel"));

        // The right arrow shifts by one slide: slide 1 moves to the first place and slide 2 to the
        // second, still in one notification.
        view.findViewById(R.id.rightBt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        view = expanded(notifications().get(0));
        assertEquals("Slide 1", text(view, R.id.title_0));
        assertEquals("Slide 2", text(view, R.id.title_1));

        // Images are cached one per slide in a folder named after camp_id, which the delete intent
        // removes.
        File images = new File(context.getDataDir(), "app_interactive_push-c1");
        assertEquals(3, images.list().length);
        notifications().get(0).deleteIntent.send();
        BackEnd.waitFor(() -> !images.exists());
    }

    @Test
    public void discoveryThumbnailSelectsItsSlide() throws Exception {
        BackEnd.png("a.png", Color.RED);
        BackEnd.png("b.png", Color.GREEN);
        push("source", "Insider", "title", "New", "message", "Pick", "camp_id", "d1",
                "interactive", interactive(2, "a.png", "b.png"));

        // Type 2 shows the current slide's headline and the details button text.
        View view = expanded(notifications().get(0));
        assertEquals("Slide 0", text(view, R.id.ins_dis_title));
        assertEquals("Shop", text(view, R.id.ins_direction_bt));

        // Clicking the second thumbnail rebuilds the notification around slide 1.
        view.findViewById(R.id.img_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Slide 1", text(expanded(notifications().get(0)), R.id.ins_dis_title));
    }

    @Test
    public void failedImageLeavesNoSlidesAndNoNotification() throws Exception {
        BackEnd.png("a.png", Color.RED);
        // missing.png is not served, so one failed download must stop the whole push.
        push("source", "Insider", "title", "New", "message", "Swipe", "camp_id", "c2",
                "interactive", interactive(0, "a.png", "missing.png"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void missingCachedImageCancelsTheNotification() throws Exception {
        BackEnd.png("a.png", Color.RED);
        BackEnd.png("b.png", Color.GREEN);
        push("source", "Insider", "title", "New", "message", "Swipe", "camp_id", "c3",
                "interactive", interactive(1, "a.png", "b.png"));
        View view = expanded(notifications().get(0));

        // Removing cached image 1 makes the next rebuild fail to load it, and the notification
        // must be cancelled.
        new File(context.getDataDir(), "app_interactive_push-c3/1").delete();
        view.findViewById(R.id.rightBt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
    }
}
