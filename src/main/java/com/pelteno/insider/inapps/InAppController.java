/*
 * Builds, shows and tears down an in-app message drawn over an activity's decor view, configured
 * by a JSON settings object and the values collected by the nested builder. show() posts a delayed
 * task that inflates a layout chosen by layoutStyle, derives pixel sizes from the root view and
 * the layoutType/inappType codes, then wires the close button, form, custom content, buttons and
 * terms before setupLayout loads any web content. setupLayout's callback attaches the view
 * invisibly, then fades it in. hide() plays an exit animation, and onAnimationEnd tears everything
 * down once visible is false. Most methods catch exceptions and pass them to putLog instead of
 * throwing.
 */
package com.pelteno.insider.inapps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelteno.insider.Constants;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderConstants;
import com.pelteno.insider.InsiderUtils;
import com.pelteno.insider.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Listens to its own enter and exit animations, receives actions from child views that are handed
 * this controller, and handles clicks on the close button.
 */
public class InAppController implements
        Animation.AnimationListener, InAppActionListener, View.OnClickListener {
    /**
     * The inflated message, or the full-screen overlay FrameLayout wrapping it once wrapInOverlay
     * runs; dismissView sets it to null.
     */
    private View layoutView;
    /**
     * The activity window's decor view, which the message is added to and removed from.
     */
    private ViewGroup rootView;
    private Activity activity;
    /**
     * Raised in onAttach when the caller asks for it, or directly in show for layoutType -1; both
     * JSON builders return an empty object while it is zero.
     */
    private int impressionCount = 0;
    /**
     * Reported in the dismiss JSON: onClick sets 5 unless the web view was touched, the web touch
     * listener sets 6, show sets 8 for layoutType -1, and handleAction stores the value it
     * receives.
     */
    private int dismissType = 5;
    /**
     * Set by inflateLayout to 3 for layout styles 0, 1, 3, 4 and 5, and 5 for any other style;
     * passed on to InAppActionView.
     */
    private int contentMargin = 5;
    /**
     * Bottom window inset, read just before inflation; computeDimensions subtracts it from the
     * usable height, and the bottom layouts and the overlay use it as a bottom margin.
     */
    private int bottomOffset = 0;
    /**
     * delaySeconds converted to milliseconds, e.g. 3 becomes 3000; only exposed through
     * getDisplayDuration.
     */
    private int displayDuration = 0;
    private int inappType = -1;
    private InAppBuilder config;
    private InAppSettings settings;
    /**
     * Last form entry that passed validation in handleAction, reported as "input" by
     * buildEventJson.
     */
    private String userInput = "";
    /**
     * Picks the layout resource named "ins_lay_xcv_sty_" plus this value, and the branch taken in
     * applyLayoutStyle.
     */
    private int layoutStyle;
    /**
     * Duration in milliseconds applied to every enter and exit animation.
     */
    private int animDuration;
    private LayoutInflater inflater;
    /**
     * Set by the web view's touch listener so a later close click keeps dismissType 6 instead of
     * resetting it to 5.
     */
    private boolean touched = false;
    /**
     * Pixel sizes as filled by computeDimensions: content width, content height, root width, root
     * height; index 2 scales text, close icon and corner radius.
     */
    private int[] dimensions = new int[]{0, 0, 0, 0};
    /**
     * Stays zero when the icon typeface cannot be loaded, so the action view then gets the full
     * content width.
     */
    private float closeTextSize = 0;
    /**
     * Default percentages used by updateDimensions for inappType values other than 1, 2 and 3; the
     * method overwrites them for those types.
     */
    private float heightPercent = 12;
    private float widthPercent = 100;
    /**
     * Position code from the settings "type": 0 top, 1 centered overlay, 2 bottom, 3 full-size
     * from the top; -1 makes show record an impression without drawing anything.
     */
    private int layoutType;
    /**
     * True from startFadeIn until hide or dismiss; gates handleAction and onClick, and tells
     * onAnimationEnd whether the finished animation was an exit.
     */
    private boolean visible;
    /**
     * Kept only so dismissView can unregister the listener that observeLayoutChanges adds.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * If reading the settings throws, the remaining fields keep their defaults, for example
     * inappType stays -1. The slide animations used for inappType 1 at layoutType 2 always run 250
     * ms, while other combinations use the builder's duration, which defaults to 400.
     */
    private InAppController(InAppBuilder config) {
        try {
            this.config = config;
            settings = new InAppSettings(config.json);
            displayDuration = this.config.delaySeconds * 1000;
            layoutStyle = settings.getInt("layoutStyle");
            layoutType = settings.getInt("type");
            inappType = settings.getInt("inappType");
            animDuration = inappType == 1 && layoutType == 2 ? 250 : config.duration;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Must run after inflateLayout, because the centered case replaces layoutView with an overlay,
     * and before applyLayoutStyle, which reads the dimensions filled here. Example for the
     * centered form layout: root 1080x2000, top inset 100, bottom inset 150 gives width
     * 1080*80/100 = 864 and height (2000 - 250)*45/100 = 787.
     */
    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        try {
            switch (layoutType) {
                case -1:
                    break;
                case 0:
                    updateDimensions();
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    // The top margin clears the top inset; inappType 1 adds twice the content
                    // height, e.g. a 100 px message sits 200 px below the inset.
                    layoutParams.setMargins(0, InsiderUtils.getTopInset(rootView) + (inappType == 1 ? dimensions[1] * 2 : 0), 0, 0);
                    break;
                case 1:
                    dimensions = inappType == 2 || inappType == 3 ? computeDimensions(80, 45) : computeDimensions(75, 50);
                    layoutParams.gravity = Gravity.CENTER;
                    wrapInOverlay();
                    break;
                case 2:
                    updateDimensions();
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // The bottom margin clears the bottom inset; inappType 1 adds half its height,
                    // e.g. 50 px for a 100 px message.
                    layoutParams.setMargins(0, 0, 0, bottomOffset + (inappType == 1 ? dimensions[1] / 2 : 0));
                    break;
                case 3:
                    dimensions = computeDimensions(100, 100);
                    layoutParams.gravity = Gravity.TOP;
                    layoutParams.setMargins(0, InsiderUtils.getTopInset(rootView), 0, 0);
                    break;
            }
            // Layout style 5 keeps match-parent width and wrap-content height; every other style
            // gets the computed pixel width and height.
            if (layoutStyle != 5 && (layoutType != 0 || layoutType != 2)) {
                layoutParams.width = dimensions[0];
                layoutParams.height = dimensions[1];
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return layoutParams;
    }

    /**
     * The layout is looked up by name at runtime and inflated with no parent, so its size and
     * gravity come from createLayoutParams. If the lookup fails, layoutView stays null, and the
     * later setup steps throw and log.
     */
    private void inflateLayout() {
        try {
            int resId = InsiderUtils.getLayoutId(activity, "ins_lay_xcv_sty_" + layoutStyle);
            layoutView = inflater.inflate(resId, null);
            contentMargin = layoutStyle == 0 || layoutStyle == 1 || layoutStyle == 3 || layoutStyle == 4 || layoutStyle == 5 ? 3 : 5;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Called only from applyLayoutStyle for styles 0 to 3. Font size is a percentage of the root
     * width, e.g. headerSize 5 on a 1080 px root gives 54 px.
     */
    private void styleTexts() {
        try {
            TextView headerTv = layoutView.findViewById(R.id.headerTv);
            if (headerTv != null) {
                // The header is hidden when its key is missing or its text is empty; the body
                // check below tests only the length.
                if (!settings.has("headerText") || !(settings.getString("headerText").length() > 0)) {
                    headerTv.setVisibility(View.GONE);
                } else {
                    InAppViewUtils.styleText(headerTv, settings.getString("headerText"), Color.parseColor(settings.getString("headerColor")), dimensions[2] * settings.getFloat("headerSize") / 100, settings.getInt("headerWeight"));
                    // Padding is 4% of content width for inappType values other than 2 and 3;
                    // inappType 2 uses 5% at top or bottom and 10% elsewhere, and inappType 3 uses
                    // 10%, e.g. 864 px wide gives 86 px.
                    InAppViewUtils.setPadding(headerTv, !(inappType == 2 || inappType == 3) ? (int) (dimensions[0] * 4 / 100F) : (int) ((inappType == 2 ? (layoutType == 0 || layoutType == 2 ? dimensions[0] * 5 : dimensions[0] * 10) : inappType == 3 ? dimensions[0] * 10 : 0) / 100F), 0);
                }
            }
            TextView bodyTv = layoutView.findViewById(R.id.bodyTv);
            if (bodyTv != null) {
                if (!(settings.getString("bodyText").length() > 0)) {
                    bodyTv.setVisibility(View.GONE);
                } else {
                    InAppViewUtils.styleText(bodyTv, settings.getString("bodyText"), Color.parseColor(settings.getString("bodyColor")), dimensions[2] * settings.getFloat("bodySize") / 100, settings.getInt("bodyWeight"));
                    InAppViewUtils.setPadding(bodyTv, !(inappType == 2 || inappType == 3) ? (int) (dimensions[0] * 4 / 100F) : inappType == 2 ? (int) ((layoutType == 0 || layoutType == 2 ? dimensions[0] * 5 : dimensions[0] * 10) / 100F) : inappType == 3 ? (int) (dimensions[0] * 10 / 100F) : 0, 0);
                }
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Reached only through onReadyToShow, so the view is already attached; visible is set before
     * the animation so onAnimationEnd does not tear it down.
     */
    private void startFadeIn() {
        try {
            if (layoutView != null) {
                visible = true;
                animateView(inappType == 1 && layoutType == 2 ? R.anim.ins_anim_xcv_slideup : R.anim.ins_anim_xcv_fadein, View.VISIBLE);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Visibility is applied before the animation starts, so an exit animation ends with the view
     * already invisible; registering this controller as listener routes the end of every animation
     * to onAnimationEnd.
     */
    private void animateView(int anim, int visibility) {
        try {
            if (layoutView != null) {
                layoutView.setVisibility(visibility);
                Animation animation = AnimationUtils.loadAnimation(activity, anim);
                animation.setAnimationListener(this);
                animation.setDuration(animDuration);
                layoutView.setAnimation(animation);
                animation.start();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * insiderLayout is searched from layoutView, so it is still found after wrapInOverlay has put
     * the layout inside an overlay. Both callback steps run at once when there is no htmlView;
     * otherwise the web view decides when to fire them.
     */
    private void setupLayout(FrameLayout.LayoutParams layoutParams, InAppCallback callback) {
        try {
            FrameLayout insiderLayout = layoutView.findViewById(R.id.insiderLayout);
            insiderLayout.setLayoutParams(layoutParams);
            if (settings.has("action")) {
                insiderLayout.addView(new InAppActionView(
                        activity,
                        (int) (dimensions[0] - closeTextSize),
                        contentMargin,
                        settings.getInt("action"),
                        settings.has("actionHelper") ? settings.getString("actionHelper") : "",
                        this));
            }
            View contentHolder = layoutStyle == 4 ? layoutView.findViewById(R.id.buttonContainer) : layoutView.findViewById(R.id.parentOfInapp);
            float radius = settings.has("borderRadius") ? settings.getFloat("borderRadius") : 0;
            // applyBackground returns the corner radius in pixels; the web view corners below
            // reuse it.
            float radiusPx = InAppViewUtils.applyBackground(dimensions[2], contentHolder, settings.getString("backgroundColor"), radius);
            InsiderView webView = layoutView.findViewById(R.id.htmlView);
            if (webView != null) {
                webView.setCallbacks(new InsiderView.WebViewCallback() {
                    @Override
                    public void onReadyToShow() {
                        callback.onReadyToShow();
                    }

                    @Override
                    public void onAttach() {
                        callback.onAttach(layoutView);
                    }
                });
                // Despite its name, this holds the inverse of the screen density, converting
                // pixels to CSS pixels, e.g. 864 px at density 3 becomes 288.
                float density = 1 / activity.getResources().getDisplayMetrics().density;
                radius = radiusPx * density;
                String content;
                // With an image the web view shows only a CSS cover background, and its corners
                // are clipped in code rather than through CSS.
                if (settings.has("image")) {
                    content = "<style>html {background: url(" + settings.getString("image") + ") no-repeat center center fixed; -webkit-background-size: cover;background-size: cover;}</style>";
                    // Eight radii, two per corner: style 4 rounds all of them, inappType 1 rounds
                    // the first and last pairs for style 1 and the middle four otherwise, and any
                    // other case rounds only the first four.
                    webView.setRadius(layoutStyle == 4 ? new float[]{radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx} : inappType == 1 ? layoutStyle == 1 ? new float[]{radiusPx, radiusPx, 0, 0, 0, 0, radiusPx, radiusPx} : new float[]{0, 0, radiusPx, radiusPx, radiusPx, radiusPx, 0, 0} : new float[]{radiusPx, radiusPx, radiusPx, radiusPx, 0, 0, 0, 0});
                } else {
                    // Top and bottom layouts wrap the HTML in a bare centered div; other layouts
                    // build a full page with a fixed-size box whose size and corner radius are in
                    // CSS pixels.
                    content = layoutType == 2 || layoutType == 0 ? "<style>*{margin:0;padding:0;-webkit-tap-highlight-color:rgba(255,255,255,0);}" +
                            "</style><div style='margin:0 auto;'>" + settings.getString("html") + "</div>"
                            : "<!DOCTYPE html><html><head><meta charset='UTF-8' /></head><body>" +
                            "<style>*{margin:0;padding:0;-webkit-tap-highlight-color:rgba(255,255,255,0);" +
                            "}#wrapper{position:absolute;}#middle{border-radius:" + radius + "px;overflow:hidden;}" +
                            "#box{width:" + dimensions[0] * density + "px;height:" + dimensions[1] * density + "px;" +
                            "background-color: #FFFFFF;}</style><div id='wrapper'><div id='middle'><div id='box'>" + settings.getString("html") + "</div></div></div></body></html>";
                    // Installed only for HTML content. Move events are consumed so the web view
                    // does not scroll; any other event marks the message as touched with
                    // dismissType 6 and passes through.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                return true;
                            } else {
                                dismissType = 6;
                                touched = true;
                                return false;
                            }
                        }
                    });
                }
                webView.loadContent(content, this);
            } else {
                callback.onAttach(layoutView);
                callback.onReadyToShow();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Used when the content area grows again: moves the message back to the center or the bottom
     * and clears the top margin set by applyTopMargin.
     */
    private void positionLayout(FrameLayout layout, boolean isCenter) {
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.gravity = isCenter ? Gravity.CENTER : Gravity.BOTTOM;
            layoutParams.setMargins(0, 0, 0, 0);
            layout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Watches the height of the activity's content view: a shrink pins the message to the top, and
     * a growth puts it back. The first callback only records the height, because lastHeight starts
     * at zero. The listener is stored in layoutListener so dismissView can remove it.
     */
    private void observeLayoutChanges(boolean isMiddle) {
        View content = activity.findViewById(android.R.id.content);
        content.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int lastHeight;

                    @Override
                    public void onGlobalLayout() {
                        try {
                            int currentHeight = content.getHeight();
                            if (lastHeight != 0 && activity != null) {
                                FrameLayout currentLayout = activity.findViewById(R.id.insiderLayout);
                                if (currentLayout != null) {
                                    if (lastHeight > currentHeight) {
                                        applyTopMargin(currentLayout, isMiddle);
                                    } else if (lastHeight < currentHeight) {
                                        positionLayout(currentLayout, isMiddle);
                                    }
                                }
                            }
                            lastHeight = currentHeight;
                        } catch (Exception e) {
                            Insider.Instance.putLog(e);
                        }
                    }
                });
    }

    /**
     * Usable height is the root height minus the top and bottom insets. Example: root 1080x2000,
     * insets 100 and 150, percentages 80 and 25 give {864, 437, 1080, 2000}. Returns all zeros if
     * anything throws.
     */
    private int[] computeDimensions(float widthPercent, float heightPercent) {
        try {
            int rootWidth = rootView.getWidth();
            int rootHeight = rootView.getHeight();
            return new int[]{(int) (rootWidth * widthPercent / 100F), (int) ((rootHeight - (InsiderUtils.getTopInset(rootView) + bottomOffset)) * heightPercent / 100F), rootWidth, rootHeight};
        } catch (Exception e) {
            Insider.Instance.putLog(e);
            return new int[]{0, 0, 0, 0};
        }
    }

    /**
     * The web view becomes a square whose side is the content height, and the scroll view takes
     * the remaining width on the opposite side, e.g. 864x300 gives a 300x300 web view and a
     * 564x300 scroll view.
     */
    private void alignContent(int webAlignment, int scrollAlignment) {
        try {
            WebView webView = layoutView.findViewById(R.id.htmlView);
            RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(dimensions[1], dimensions[1]);
            webParams.addRule(webAlignment);
            webView.setLayoutParams(webParams);
            ScrollView scrollView = layoutView.findViewById(R.id.bottomContentSv);
            RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(dimensions[0] - dimensions[1], dimensions[1]);
            scrollParams.addRule(scrollAlignment);
            scrollView.setLayoutParams(scrollParams);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Centered messages get an extra 15 dp below the top inset; bottom messages sit right at the
     * inset.
     */
    private void applyTopMargin(FrameLayout layout, boolean isCenter) {
        try {
            int topMargin = InsiderUtils.getTopInset(rootView) + (isCenter ? InsiderUtils.dpToPx(activity, 15.0F) : 0);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            layoutParams.setMargins(0, topMargin, 0, 0);
            layout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Refuses when there is no root or a view with the insiderLayout id is already in it, which
     * limits each window to one message. show checks again after its delay and onAttach checks
     * once more, since the state can change in between.
     */
    private boolean canShow() {
        try {
            if (rootView == null || rootView.findViewById(R.id.insiderLayout) != null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return false;
    }

    /**
     * Form and custom types use 25% height at the current width; inappType 1 uses 80% width and 6%
     * height. The percentages are stored in fields, so they persist across later calls.
     */
    private void updateDimensions() {
        if (inappType == 2 || inappType == 3) {
            heightPercent = 25;
        } else if (inappType == 1) {
            heightPercent = 6;
            widthPercent = 80;
        }
        dimensions = computeDimensions(widthPercent, heightPercent);
    }

    /**
     * Style -1 and any style above 3 return before styleTexts, so their text views are not styled
     * here; style 3 gives the web view half the content height.
     */
    private void applyLayoutStyle() {
        try {
            switch (layoutStyle) {
                case -1:
                    return;
                case 0:
                    break;
                case 1:
                    alignContent(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT);
                    break;
                case 2:
                    alignContent(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_LEFT);
                    break;
                case 3:
                    WebView content = layoutView.findViewById(R.id.htmlView);
                    content.getLayoutParams().height = (int) (dimensions[1] * 50 / 100F);
                    break;
                default:
                    return;
            }
            styleTexts();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private void setupButtons() {
        try {
            // Buttons are set up only when buttonLayout is present and not 3.
            if (settings.has("buttonLayout") && settings.getInt("buttonLayout") != 3) {
                InAppViewUtils.setupButtons(layoutView, activity, settings, dimensions, this);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * The click listener is attached even when the typeface is missing; size, color, glyph and
     * z-order are changed only when the typeface loads. Size example: root 1080, closeSize 6 gives
     * 1080*6/100*5/6 = 54 px.
     */
    private void setupCloseButton() {
        try {
            TextView closeBt = layoutView.findViewById(R.id.closeBt);
            closeBt.setOnClickListener(this);
            Typeface typeface = InsiderUtils.getTypeface(activity, "insider.ttf");
            if (typeface != null) {
                closeTextSize = dimensions[2] * settings.getFloat("closeSize") / 100F * 5.0F / 6.0F;
                closeBt.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTextSize);
                closeBt.setTypeface(typeface);
                if (settings.has("closeColor")) {
                    closeBt.setTextColor(Color.parseColor(settings.getString("closeColor")));
                }
                if (settings.has("closeStyle")) {
                    // Any closeStyle other than the two named cases keeps this default glyph.
                    String unicode = "\ue802";
                    switch (settings.getString("closeStyle")) {
                        case "fa-times-circle":
                            unicode = "\ue801";
                            break;
                        case "fa-times-circle-o":
                            unicode = "\ue800";
                            break;
                    }
                    closeBt.setText(unicode);
                }
                closeBt.bringToFront();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private void setupCustomContent() {
        try {
            if (inappType == 3) {
                InAppViewUtils.setupCustomContent(layoutView, activity, settings, dimensions);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * "type" is the same key that fills layoutType, so top messages (0) get no height observer,
     * and centered ones (1) are re-centered when the content grows.
     */
    private void setupFormContent() {
        try {
            if (inappType == 2) {
                int type = settings.getInt("type");
                if (type != 0) {
                    observeLayoutChanges(type == 1);
                }
                InAppViewUtils.setupFormContent(layoutView, activity, settings, dimensions);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Only for centered messages. The overlay fills the window above the bottom inset, uses the
     * settings color at alpha 179 of 255, and consumes every touch so the activity below gets
     * none. It replaces layoutView so that dismissView removes the overlay along with the message.
     */
    private void wrapInOverlay() {
        try {
            FrameLayout layout = new FrameLayout(activity);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (settings.has("overlayColor")) {
                int color = Color.parseColor(settings.getString("overlayColor"));
                layout.setBackgroundColor(Color.argb(179, Color.red(color), Color.green(color), Color.blue(color)));
            }
            layoutParams.setMargins(0, 0, 0, bottomOffset);
            layout.setLayoutParams(layoutParams);
            layout.addView(layoutView);
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            });
            layoutView = layout;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    private void setupTerms() {
        try {
            if (settings.has("terms")) {
                InAppViewUtils.setupTerms(layoutView, activity, settings, dimensions, this);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Removes the view before the references are cleared, finishes the hosting activity without a
     * transition when its name contains the in-app activity name, and unregisters the layout
     * listener while the activity is still known. A second call finds everything null and does
     * nothing more.
     */
    private void dismissView() {
        try {
            if (layoutView != null && rootView != null) {
                rootView.removeView(layoutView);
            }
            layoutView = null;
            rootView = null;
            if (activity != null && activity.getLocalClassName().contains(InsiderConstants.inAppActivityName)) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
            if (activity != null && layoutListener != null) {
                activity.findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            layoutListener = null;
            activity = null;
            inflater = null;
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Nothing is drawn for a null activity, a window that already shows a message, or an already
     * tracked impression when counting is requested. The build runs 200 ms later on the root
     * view's queue, where each step depends on the ones before: dimensions come from
     * createLayoutParams and are then read by the style, text, button and web setup.
     */
    public void show(Activity activity, boolean increaseImpressionCount) {
        if (activity == null) {
            return;
        }
        try {
            rootView = (ViewGroup) activity.getWindow().getDecorView();
            if (!canShow()) {
                return;
            }
            if (isImpressionTracked() && increaseImpressionCount) {
                return;
            }
            // Layout -1 counts as an impression with dismissType 8 and draws nothing.
            if (layoutType == -1) {
                dismissType = 8;
                impressionCount++;
                return;
            }
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
            InAppViewUtils.prepareWindow(this.activity);
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (canShow()) {
                            // Read inside the delayed task, before inflation, because
                            // createLayoutParams and wrapInOverlay both use it.
                            bottomOffset = InsiderUtils.getBottomInset(rootView);
                            inflateLayout();
                            FrameLayout.LayoutParams layoutParams = createLayoutParams();
                            applyLayoutStyle();
                            setupCloseButton();
                            setupFormContent();
                            setupCustomContent();
                            setupButtons();
                            setupTerms();
                            setupLayout(layoutParams, new InAppCallback() {
                                @Override
                                public void onReadyToShow() {
                                    try {
                                        startFadeIn();
                                    } catch (Exception e) {
                                        Insider.Instance.putLog(e);
                                    }
                                }

                                @Override
                                public void onAttach(View view) {
                                    try {
                                        if (canShow()) {
                                            InAppViewUtils.prepareWindow(InAppController.this.activity);
                                            if (increaseImpressionCount) {
                                                impressionCount++;
                                            }
                                            // Added invisibly so the message does not appear
                                            // before onReadyToShow runs the enter animation.
                                            layoutView.setVisibility(View.INVISIBLE);
                                            rootView.addView(view);
                                        }
                                    } catch (Exception e) {
                                        Insider.Instance.putLog(e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Insider.Instance.putLog(e);
                    }
                }
            }, 200L);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Only changes what later reads of the settings return; a message already on screen is not
     * laid out again.
     */
    public void updateSettings(String data) {
        try {
            settings.update(data);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * A message shown at least once counts as tracked unless its event name is "event", so "event"
     * messages can be shown repeatedly.
     */
    public boolean isImpressionTracked() {
        return !config.eventName.equals("event") && impressionCount > 0;
    }

    /**
     * Teardown happens in onAnimationEnd, which sees visible as false once the exit animation
     * finishes.
     */
    public void hide() {
        try {
            visible = false;
            animateView(inappType == 1 && layoutType == 2 ? R.anim.ins_anim_xcv_slidedown : R.anim.ins_anim_xcv_fadeout, View.INVISIBLE);
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Unlike dismiss, this leaves visible unchanged.
     */
    public void destroy() {
        try {
            dismissView();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public void dismiss() {
        try {
            visible = false;
            dismissView();
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public int getInappId() {
        return config.inappId;
    }

    /**
     * Returns an empty object until the message has been shown and has a nonzero id.
     */
    public JSONObject buildEventJson() {
        JSONObject json = new JSONObject();
        try {
            if (impressionCount > 0 && config.inappId != 0) {
                json.put("inapp_id", config.inappId);
                json.put("variant_id", config.variantId);
                json.put("input", userInput);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return json;
    }

    /**
     * Same guard as buildEventJson; also reports how many impressions were counted and the last
     * dismiss code.
     */
    public JSONObject buildDismissJson() {
        JSONObject json = new JSONObject();
        try {
            if (impressionCount > 0 && config.inappId != 0) {
                json.put("inapp_id", config.inappId);
                json.put("variant_id", config.variantId);
                json.put("impression_count", impressionCount);
                json.put("dismiss_type", dismissType);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        return json;
    }

    public int getPriority() {
        return config.priority;
    }

    public int getDisplayDuration() {
        return displayDuration;
    }

    public String getEventName() {
        return config.eventName;
    }

    public String getLabel() {
        return config.label;
    }

    public int getOrder() {
        return config.order;
    }

    public int getVariantId() {
        return config.variantId;
    }

    public boolean isShown() {
        return visible;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * The enter animation leaves visible true, so only an exit animation or one started after
     * dismiss leads to teardown.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (!visible) {
                dismissView();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Ignored unless the message is visible; the dismiss code is recorded before the action runs.
     * Code 10 opens a URL and returns without hiding. Code 3 stores each key of a JSON object as
     * deep-linking data, or treats unparsable data as a URI to view. Codes 1 and 2 open the app's
     * settings page. Code 0 passes the data to handleClickAction. Code 6 submits the form.
     */
    @Override
    public void handleAction(int dismissType, int actionType, String actionData) {
        try {
            if (visible) {
                Intent intent;
                this.dismissType = dismissType;
                switch (actionType) {
                    case 10:
                        InsiderUtils.openUrl(activity, "url", actionData, isOverlayType());
                        return;
                    case 3:
                        try {
                            JSONObject jsonObject = new JSONObject(actionData);
                            Iterator<String> iterator = jsonObject.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                Insider.Instance.putDeepLinkingData(key, jsonObject.getString(key));
                            }
                            intent = new Intent(activity, Constants.deepLinkActivity);
                        } catch (Exception e) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionData));
                        }
                        break;
                    case 1:
                    case 2:
                        try {
                            Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(detailsIntent);
                            // The details screen was started directly, so no second activity is
                            // launched below.
                            intent = null;
                            break;
                        } catch (Exception e) {
                            // Falls back to the application list when the details screen cannot be opened.
                            Insider.Instance.putLog(e);
                            intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                            break;
                        }
                    case 0:
                        InsiderUtils.handleClickAction(activity, actionData);
                        intent = null;
                        break;
                    case 6:
                        EditText textView = layoutView.findViewById(R.id.insider_lead_content);
                        CheckBox termsCb = layoutView.findViewById(R.id.isTermsOkCb);
                        InAppSettings.FormConfig formConfig = settings.getFormConfig();
                        InAppSettings.TermsConfig termsConfig = settings.getTermsConfig();
                        // An unchecked terms box, an empty entry, or an entry that fails email (1)
                        // or phone (2) validation shows a toast and leaves the message open.
                        if (termsCb != null && !termsCb.isChecked()) {
                            Toast.makeText(activity, termsConfig.getWarningMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            if (textView.getText() != null && textView.getText().toString().length() == 0) {
                                Toast.makeText(activity, formConfig.getErrorMessage(), Toast.LENGTH_SHORT).show();
                            } else {
                                String userInput = textView.getText().toString();
                                if (formConfig.getValidationType() == 1 && !InsiderUtils.isValidEmail(userInput)) {
                                    Toast.makeText(activity, formConfig.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (formConfig.getValidationType() == 2 && !InsiderUtils.isValidPhoneNumber(userInput)) {
                                    Toast.makeText(activity, formConfig.getErrorMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The entry is stored as a user attribute only when an attribute
                                // key is configured.
                                if (!formConfig.getAttributeKey().equals("")) {
                                    HashMap<String, Object> fields = new HashMap<>();
                                    fields.put(formConfig.getAttributeKey(), userInput);
                                    Insider.Instance.setUserAttributes(fields);
                                }
                                this.userInput = userInput;
                                intent = null;
                                break;
                            }
                        }
                        // Reached only after a warning toast, so the message stays on screen.
                        return;
                    default:
                        intent = null;
                        break;
                }
                // Actions that prepared an intent launch it, then every action that gets here
                // hides the message.
                if (intent != null)
                    activity.startActivity(intent);
                hide();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Handles the close button; a prior web touch keeps dismissType 6, otherwise 5 is recorded.
     */
    @Override
    public void onClick(View view) {
        try {
            if (visible) {
                if (!touched) {
                    dismissType = 5;
                }
                hide();
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
    }

    /**
     * Centered and full-size layouts count as overlays; the result is passed to openUrl for URL
     * actions.
     */
    public boolean isOverlayType() {
        return layoutType == 1 || layoutType == 3;
    }

    /**
     * The controller's constructor reads these fields directly; duration has no setter, so it
     * always stays 400. Each build call creates a new controller and keeps the latest one.
     */
    public static class InAppBuilder {
        private int duration = 400;
        private int delaySeconds = 0;
        private int variantId = 0;
        private int priority = 0;
        private String eventName;
        private JSONObject json;
        private String label;
        private InAppController controller;
        private int inappId = 0;
        private int order = -1;

        public InAppBuilder setInappId(int inappId) {
            this.inappId = inappId;
            return this;
        }

        public InAppBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        public InAppBuilder setJson(JSONObject json) {
            this.json = json;
            return this;
        }

        public InAppController build() {
            controller = new InAppController(this);
            return controller;
        }

        public InAppBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public InAppBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public InAppBuilder setOrder(int order) {
            this.order = order;
            return this;
        }

        public InAppBuilder setVariantId(int variantId) {
            this.variantId = variantId;
            return this;
        }

        /**
         * Given in seconds; the controller multiplies it by 1000 for getDisplayDuration.
         */
        public InAppBuilder setDelaySeconds(int delaySeconds) {
            this.delaySeconds = delaySeconds;
            return this;
        }
    }
}
