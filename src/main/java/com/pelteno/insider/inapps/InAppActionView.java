package com.pelteno.insider.inapps;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A transparent tappable area over the in-app's content, narrower than the in-app by the close
 * button's size; a tap sends the in-app's action with dismiss type 7.
 */
public class InAppActionView extends View {

    public InAppActionView(Activity activity, int width, int margin, final int action, final String actionHelper,
                           final InAppActionListener listener) {
        super(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.START);
        // The same margin on all four sides, so the height is the parent's less twice the margin.
        layoutParams.setMargins(margin, margin, margin, margin);
        setLayoutParams(layoutParams);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss type 7 tells a tap here apart from buttons, which send 1, 2, and so on.
                listener.handleAction(7, action, actionHelper);
            }
        });
    }
}
