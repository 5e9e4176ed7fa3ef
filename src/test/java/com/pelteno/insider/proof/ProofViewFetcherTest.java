/*
 * Checks that ProofViewFetcher.fetch sends the given data to the local back end and passes its
 * JSON answer to the callback, and that with the server stopped the callback never runs.
 */
package com.pelteno.insider.proof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelteno.insider.BackEnd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProofViewFetcherTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<JSONObject> results = new ArrayList<>();

    @Test
    public void fetchHandsTheBackEndsAnswerForThatDataToTheCallback() throws Exception {
        BackEnd.get();
        // A product id unique to this run, so the back end's count for it starts at zero and the
        // two fetches expect 1 then 2.
        JSONObject data = new JSONObject().put("product_id", "sku-" + System.nanoTime());

        ProofViewFetcher.fetch(activity, data, results::add);
        BackEnd.waitFor(() -> results.size() == 1);
        ProofViewFetcher.fetch(activity, data, results::add);
        BackEnd.waitFor(() -> results.size() == 2);

        assertEquals(1, results.get(0).getInt("count"));
        assertEquals(2, results.get(1).getInt("count"));
    }

    @Test
    public void unreachableBackEndSkipsTheCallback() throws Exception {
        // Leaves no server on the port; a later BackEnd.get starts a new one.
        BackEnd.stop();
        ProofViewFetcher.fetch(activity, new JSONObject().put("product_id", "sku"), results::add);
        // Absence cannot be waited for, so the looper is idled for about a second before checking.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(results.isEmpty());
    }
}
