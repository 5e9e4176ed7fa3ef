package com.pelteno.insider.inapps;

/**
 * dismissType is the button number (1, 2, ...) or 7 for the tappable area.
 */
public interface InAppActionListener {
    /**
     * actionType: 10 URL, 3 deep link, 1 and 2 app settings, 0 click action, 6 form submit; any
     * other closes the in-app.
     */
    void handleAction(int dismissType, int actionType, String actionData);
}
