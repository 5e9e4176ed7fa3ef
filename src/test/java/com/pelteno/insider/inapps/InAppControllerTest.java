/*
 * Drives InAppController on a Robolectric activity: each test builds an in-app from a JSON
 * template, shows it, lets the main looper run, then checks views, toasts, started intents, saved
 * preferences and the event or dismiss JSON the controller builds. The show helper also reads the
 * private layout by reflection and fires the WebView's page-finished callback by hand. Tests share
 * static state such as Constants.deepLinkActivity and Insider.Instance, so each test sets what it
 * reads itself.
 */
package com.pelteno.insider.inapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelteno.insider.Constants;
import com.pelteno.insider.Insider;
import com.pelteno.insider.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InAppControllerTest {

    /**
     * The activity is made visible so attached views are measured; the stacked-button check relies
     * on a non-zero width.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();

    /**
     * Base in-app with header, body, HTML and one button; tests change it with put, which replaces
     * the key, to vary type, inappType and button fields.
     */
    private static JSONObject inApp(int type, int inappType) throws Exception {
        return new JSONObject().put("layoutStyle", 0).put("type", type).put("inappType", inappType)
                .put("headerText", "Hello").put("headerColor", "#000000").put("headerSize", 5).put("headerWeight", 700)
                .put("bodyText", "Welcome back").put("bodyColor", "#333333").put("bodySize", 4).put("bodyWeight", 400)
                .put("backgroundColor", "#FFFFFF").put("borderRadius", 2).put("closeSize", 5).put("html", "<p>web</p>")
                .put("buttonLayout", 0).put("button1Text", "Go").put("button1TextColor", "#FFFFFF")
                .put("button1Color", "#1565C0").put("button1Action", 4);
    }

    /**
     * Shows the in-app and gives its page-loaded event as the WebView host would.
     */
    private InAppController show(JSONObject json, String eventName) {
        InAppController controller = new InAppController.InAppBuilder().setInappId(7).setVariantId(2)
                .setEventName(eventName).setJson(json).build();
        controller.show(activity, true);
        // Runs 200 ms of main-looper time so any delayed step of show has run before layoutView is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View layout = ReflectionHelpers.getField(controller, "layoutView");
        InsiderView web = layout.findViewById(R.id.htmlView);
        // Robolectric loads no page, so the page-finished callback of the client the controller
        // registered is called directly.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * In these templates the first child of the button container is button 1.
     */
    private View button() {
        return ((ViewGroup) activity.findViewById(R.id.buttonContainer)).getChildAt(0);
    }

    @Test
    public void inAppShowsItsTextsAndClosesWithTheCloseButton() throws Exception {
        InAppController controller = show(inApp(1, 0), "purchase");

        assertTrue(controller.isShown());
        assertEquals("Hello", ((TextView) activity.findViewById(R.id.headerTv)).getText().toString());
        assertEquals("Welcome back", ((TextView) activity.findViewById(R.id.bodyTv)).getText().toString());
        assertEquals("Go", ((TextView) button()).getText().toString());
        InsiderView web = activity.findViewById(R.id.htmlView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>web</p>"));

        // After the close click, one second of looper time lets the removal finish before the
        // layout is looked up.
        activity.findViewById(R.id.closeBt).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.findViewById(R.id.insiderLayout));
        // The test expects dismiss_type 5 after the close button, and an impression count of 1
        // from the single show.
        JSONObject dismiss = controller.buildDismissJson();
        assertEquals(5, dismiss.getInt("dismiss_type"));
        assertEquals(1, dismiss.getInt("impression_count"));
    }

    @Test
    public void pageOpensAUrlThroughTheBridgeAndStaysShown() throws Exception {
        InAppController controller = show(inApp(1, 0), "purchase");
        InsiderView web = activity.findViewById(R.id.htmlView);
        // The controller registers a JavaScript interface named Insider; its handleAction is
        // reached by reflection because only its runtime class is known here.
        Object bridge = shadowOf(web).getJavascriptInterface("Insider");

        // Action 1 with a URL is expected to start an ACTION_VIEW for that URL and leave the
        // in-app on screen.
        bridge.getClass().getMethod("handleAction", int.class, int.class, String.class)
                .invoke(bridge, 1, 10, "https://shop.example/sale");
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());
        assertTrue(controller.isShown());
    }

    @Test
    public void deepLinkButtonStoresItsDataAndOpensTheDeepLinkActivity() throws Exception {
        // Set before the click so the deep-link button has an activity to start.
        Constants.deepLinkActivity = Activity.class;
        // Button action 3 carries its data as a JSON string; the test expects it stored as Insider
        // deep-linking data and deepLinkActivity started.
        show(inApp(1, 0).put("button1Action", 3).put("button1ActionData", "{\"page\":\"sale\"}"), "purchase");

        button().performClick();

        assertEquals("sale", Insider.Instance.getDeepLinkingData().get("page"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void formRefusesEmptyAndBadEmailThenSavesAGoodOne() throws Exception {
        // Initialises Insider with this activity so the submitted value can be saved to the
        // insider_user_attributes preferences.
        Insider.Instance.init(activity);
        // inappType 2 shows the lead input, buttonLayout 1 stacks the buttons, and button action 6
        // submits; validation type 1 must reject empty and non-email text with formErrorMessage as
        // a toast.
        InAppController controller = show(inApp(1, 2).put("buttonLayout", 1).put("button1Action", 6)
                .put("formValidationType", 1).put("formErrorMessage", "Bad email").put("formAttributeKey", "email")
                .put("button2Text", "Close").put("button2TextColor", "#FFFFFF").put("button2Color", "#757575")
                .put("button2Action", 4), "signup");
        EditText input = activity.findViewById(R.id.insider_lead_content);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertTrue("stacked buttons fill the width", button().getWidth() > 0);

        button().performClick();
        assertEquals("Bad email", ShadowToast.getTextOfLatestToast());
        // Clears the toast record so the next assertion proves a second toast, not the first one
        // again.
        ShadowToast.reset();
        input.setText("not-an-address");
        button().performClick();
        assertEquals("Bad email", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.isShown());

        // A valid address must be saved under formAttributeKey, copied into the event JSON as
        // input, and the in-app closed.
        input.setText("ada@example.com");
        button().performClick();
        assertEquals("ada@example.com", activity.getSharedPreferences("insider_user_attributes", Context.MODE_PRIVATE)
                .getString("email", null));
        assertEquals("ada@example.com", controller.buildEventJson().getString("input"));
        assertFalse(controller.isShown());
    }

    @Test
    public void termsCheckboxBlocksTheSubmitUntilChecked() throws Exception {
        // A terms text adds a checkbox; until it is checked, submit only shows termsWarning and
        // keeps the in-app open.
        InAppController controller = show(inApp(1, 2).put("button1Action", 6).put("terms", "I agree")
                .put("termsWarning", "Accept the terms"), "signup");
        ((EditText) activity.findViewById(R.id.insider_lead_content)).setText("anything");

        button().performClick();
        assertEquals("Accept the terms", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.isShown());

        ((CheckBox) activity.findViewById(R.id.isTermsOkCb)).setChecked(true);
        button().performClick();
        assertFalse(controller.isShown());
    }

    @Test
    public void noLayoutInAppCountsAnImpressionWithoutAView() throws Exception {
        // With type -1 the test expects no layout attached, a dismiss_type of 8 and a tracked
        // impression.
        InAppController controller = new InAppController.InAppBuilder().setInappId(7).setEventName("purchase")
                .setJson(inApp(-1, 0)).build();
        controller.show(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertNull(activity.findViewById(R.id.insiderLayout));
        assertEquals(8, controller.buildDismissJson().getInt("dismiss_type"));
        assertTrue(controller.isImpressionTracked());
    }

    @Test
    public void inAppsForTheEventNamedEventAreNeverTracked() throws Exception {
        // For the event name "event" the impression count still reaches 1, yet isImpressionTracked
        // stays false.
        InAppController controller = show(inApp(1, 0), "event");
        assertEquals(1, controller.buildDismissJson().getInt("impression_count"));
        assertFalse(controller.isImpressionTracked());
    }

    @Test
    public void onlyOneInAppIsAttachedAtATime() throws Exception {
        show(inApp(1, 0), "purchase");
        // A second in-app with another id is shown while the first is attached; it must get no
        // layout and an empty dismiss JSON.
        InAppController second = new InAppController.InAppBuilder().setInappId(8).setEventName("purchase")
                .setJson(inApp(1, 0)).build();
        second.show(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertNotNull(activity.findViewById(R.id.insiderLayout));
        assertNull(ReflectionHelpers.getField(second, "layoutView"));
        assertEquals(0, second.buildDismissJson().length());
    }
}
