package com.pelteno.insider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a notification tap: hands the tap and its extras on to the app's deep-link activity,
 * else to the app's launch activity.
 */
public class InsiderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A set deep-link activity wins over the launch intent. The launch intent can be null,
            // and then nothing starts.
            Intent target = Constants.deepLinkActivity != null ? new Intent(this, Constants.deepLinkActivity)
                    : getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (target != null) {
                if (getIntent().getExtras() != null) {
                    target.putExtras(getIntent().getExtras());
                }
                startActivity(target);
            }
        } catch (Exception e) {
            Insider.Instance.putLog(e);
        }
        // Finishes on every path, started or not, so this activity never stays on screen.
        finish();
    }
}
