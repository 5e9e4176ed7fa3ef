package com.pelteno.insider.inapps;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelteno.insider.R;

/**
 * Styles and fills the views of an inflated in-app from its settings. Sizes given in settings are
 * percentages of the root width (dimensions[2]).
 */
public class InAppViewUtils {

    /**
     * A weight of 700 or more is bold.
     */
    public static void styleText(TextView textView, String text, int color, float sizePx, int weight) {
        textView.setText(text);
        textView.setTextColor(color);
        // Pixels, not sp, so the system font scale does not change the size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        // Only bold or normal: 600 is normal, 700 and 900 are bold.
        textView.setTypeface(null, weight >= 700 ? Typeface.BOLD : Typeface.NORMAL);
    }

    public static void setPadding(View view, int horizontal, int vertical) {
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }

    /**
     * Returns the corner radius in px: radius percent of the root width.
     */
    public static float applyBackground(int rootWidth, View view, String color, float radius) {
        // Root 1080 px and radius 5 give 54 px.
        float radiusPx = rootWidth * radius / 100F;
        GradientDrawable background = new GradientDrawable();
        // Accepts "#RRGGBB", "#AARRGGBB" or a colour name. Anything else throws
        // IllegalArgumentException.
        background.setColor(Color.parseColor(color));
        background.setCornerRadius(radiusPx);
        view.setBackground(background);
        return radiusPx;
    }

    /**
     * The window resizes for the keyboard, so a form in-app can follow it.
     */
    public static void prepareWindow(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Buttons "button1", "button2", ... each with Text, TextColor, Color, Action and ActionData;
     * buttonLayout 1 stacks them, others put them side by side. Button N sends dismiss type N.
     */
    public static void setupButtons(View layoutView, Activity activity, InAppSettings settings, int[] dimensions,
                                    final InAppActionListener listener) throws Exception {
        LinearLayout container = layoutView.findViewById(R.id.buttonContainer);
        // buttonLayout is required, since getInt throws when it is missing.
        boolean stacked = settings.getInt("buttonLayout") == 1;
        container.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Stops at the first missing buttonNText, so with button1 and button3 only button1 shows.
        // With none, the container stays empty.
        for (int i = 1; settings.has("button" + i + "Text"); i++) {
            final String prefix = "button" + i;
            // A final copy per pass, so each listener sends its own button number.
            final int dismissType = i;
            final int action = settings.getInt(prefix + "Action");
            // Only ActionData is optional and defaults to "". Action, TextColor and Color throw
            // when missing.
            final String actionData = settings.has(prefix + "ActionData") ? settings.getString(prefix + "ActionData") : "";
            Button button = new Button(activity);
            button.setText(settings.getString(prefix + "Text"));
            button.setTextColor(Color.parseColor(settings.getString(prefix + "TextColor")));
            button.setBackgroundColor(Color.parseColor(settings.getString(prefix + "Color")));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.handleAction(dismissType, action, actionData);
                }
            });
            // Side by side, width 0 with weight 1 gives every button an equal share.
            container.addView(button, stacked
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The form's input: its hint and text colour, and the keyboard for its check.
     */
    public static void setupFormContent(View layoutView, Activity activity, InAppSettings settings, int[] dimensions)
            throws Exception {
        EditText input = layoutView.findViewById(R.id.insider_lead_content);
        input.setVisibility(View.VISIBLE);
        input.setHint(settings.has("formPlaceholder") ? settings.getString("formPlaceholder") : "");
        if (settings.has("formTextColor")) {
            input.setTextColor(Color.parseColor(settings.getString("formTextColor")));
        }
        int validationType = settings.getFormConfig().getValidationType();
        // Email adds the email variation to plain text. Phone gets the phone keyboard. Any other
        // type gets plain text.
        input.setInputType(validationType == 1 ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT
                : validationType == 2 ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Custom content (inappType 3): "customText" in "customColor" at "customSize".
     */
    public static void setupCustomContent(View layoutView, Activity activity, InAppSettings settings, int[] dimensions)
            throws Exception {
        TextView custom = layoutView.findViewById(R.id.insider_custom_content);
        custom.setVisibility(View.VISIBLE);
        styleText(custom, settings.getString("customText"), Color.parseColor(settings.getString("customColor")),
                dimensions[2] * settings.getFloat("customSize") / 100, 400);
    }

    /**
     * The terms checkbox: "terms" is its text, "termsColor" its colour. The layout's hidden box is checked, so a form
     * without terms is not blocked; shown, it starts unchecked.
     */
    public static void setupTerms(View layoutView, Activity activity, InAppSettings settings, int[] dimensions,
                                  InAppActionListener listener) throws Exception {
        CheckBox termsCb = layoutView.findViewById(R.id.isTermsOkCb);
        termsCb.setVisibility(View.VISIBLE);
        // Set explicitly, because the layout's box starts checked.
        termsCb.setChecked(false);
        // "terms" is required, while "termsColor" is optional.
        termsCb.setText(settings.getString("terms"));
        if (settings.has("termsColor")) {
            termsCb.setTextColor(Color.parseColor(settings.getString("termsColor")));
        }
    }
}
