/*
 * Gives the tests one shared back-end server, started lazily on first use and kept in static state
 * until stop clears it, plus helpers that write served files into its folder and pump the main
 * looper while background threads talk to the server. Every accessor goes through get, so after a
 * stop the next call starts a fresh server with a new temporary folder.
 */
package com.pelteno.insider;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.pelteno.backend.BackEndServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The back-end replacement on the loopback port the tests' insider_custom_endpoint names, with a
 * data file and a file folder the tests fill.
 */
public class BackEnd {
    public static final String FILES = "http://127.0.0.1:18089/files/";
    private static BackEndServer server;
    private static File folder;

    /**
     * Synchronized so that concurrent first calls create only one server; the geofence data file
     * and the served files share one temporary folder.
     */
    public static synchronized BackEndServer get() throws Exception {
        if (server == null) {
            folder = Files.createTempDirectory("backend").toFile();
            server = new BackEndServer(18089, new File(folder, "geofences.json"), folder);
            server.start();
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Hands out the server's own list field, not a copy, so readers that may overlap with the
     * server appending should lock on it; checked exceptions are wrapped so the method fits inside
     * lambdas.
     */
    public static java.util.List<org.json.JSONObject> events() {
        try {
            return get().geofenceEvents;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static File file(String name) throws Exception {
        get();
        return new File(folder, name);
    }

    /**
     * Writes a 40 by 20 image of one colour as PNG, so the served file decodes as a real bitmap.
     */
    public static void png(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file(name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on; fails after
     * ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            // Idling runs callbacks that background threads have posted to the main looper; the
            // short sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
