/*
 * Renders in-app HTML in a transparent WebView whose corners can be clipped to given radii.
 * loadContent enables JavaScript, exposes an action bridge, installs a page-finished hook and
 * loads the HTML. Bridge calls go to the InAppActionListener on the UI thread. The WebViewCallback
 * is read only when the page finishes, so it must be set before loading completes, or both events
 * are skipped.
 */
package com.pelteno.insider.inapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelteno.insider.Insider;

/**
 * The in-app's web content. The page calls Insider.handleAction(dismissType, actionType, data);
 * once the page has loaded, the in-app is attached and then made ready to show.
 */
public class InsiderView extends WebView {

    private WebViewCallback callbacks;
    /**
     * Null means no clipping; otherwise 8 values, as setRadius describes.
     */
    private float[] radii;

    public InsiderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setCallbacks(WebViewCallback callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Eight values: the (x, y) radii of the top-left, top-right, bottom-right and bottom-left corners.
     */
    public void setRadius(float[] radii) {
        this.radii = radii;
        // invalidate redraws the view with the new clip.
        invalidate();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadContent(String html, final InAppActionListener listener) {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void handleAction(final int dismissType, final int actionType, final String actionData) {
                // JavaScript bridge calls arrive on a WebView background thread; post moves them
                // to the UI thread so the listener can touch views.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.handleAction(dismissType, actionType, actionData);
                    }
                });
            }
        }, "Insider");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The field is read at finish time, so callbacks set after loadContent still
                    // fire if they are set before the page finishes.
                    if (callbacks != null) {
                        callbacks.onAttach();
                        callbacks.onReadyToShow();
                    }
                } catch (Exception e) {
                    Insider.Instance.putLog(e);
                }
            }
        });
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    @Override
    public void draw(Canvas canvas) {
        // The clip is set before super.draw, so both the background and the page content are
        // clipped to the rounded corners.
        if (radii != null) {
            Path path = new Path();
            path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
            canvas.clipPath(path);
        }
        super.draw(canvas);
    }

    public interface WebViewCallback {
        void onReadyToShow();

        void onAttach();
    }
}
