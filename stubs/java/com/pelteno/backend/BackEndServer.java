// Replacement for the SDK's back end (which can't be had here), on a loopback port: answers
// geofence requests from a data file, records and prints geofence events, counts proof requests
// and serves files from a folder.
// Run: BackEndServer <port> <geofences.json> <file folder>
package com.pelteno.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackEndServer {

    /**
     * A stored geofence is served when its centre is within this distance of the user.
     */
    private static final double NEARBY_METERS = 50000;

    public final List<JSONObject> geofenceEvents = new ArrayList<>();
    private final Map<String, Integer> proofCounts = new HashMap<>();
    private final HttpServer server;
    private final File geofenceData;
    private final File fileFolder;

    public BackEndServer(int port, File geofenceData, File fileFolder) throws IOException {
        this.geofenceData = geofenceData;
        this.fileFolder = fileFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geofences", this::geofences);
        server.createContext("/geofences/notify", this::geofenceEvent);
        server.createContext("/proof", this::proof);
        server.createContext("/files/", this::file);
    }

    public static void main(String[] args) throws IOException {
        BackEndServer backEnd = new BackEndServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        backEnd.start();
        System.out.println("back end listening on 127.0.0.1:" + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void geofences(HttpExchange exchange) throws IOException {
        try {
            JSONObject user = body(exchange).getJSONObject("user_location");
            JSONArray stored = new JSONObject(new String(Files.readAllBytes(geofenceData.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("geofences");
            JSONArray nearby = new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                JSONObject geofence = stored.getJSONObject(i);
                if (distance(user.getDouble("latitude"), user.getDouble("longitude"),
                        geofence.getDouble("latitude"), geofence.getDouble("longitude")) <= NEARBY_METERS) {
                    nearby.put(geofence);
                }
            }
            answer(exchange, 200, new JSONObject().put("geofences", nearby).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 400, new byte[0]);
        }
    }

    private void geofenceEvent(HttpExchange exchange) throws IOException {
        try {
            JSONObject event = body(exchange);
            synchronized (geofenceEvents) {
                geofenceEvents.add(event);
            }
            System.out.println("geofence event: " + event);
            answer(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 400, new byte[0]);
        }
    }

    private void proof(HttpExchange exchange) throws IOException {
        try {
            String data = body(exchange).toString();
            int count;
            synchronized (proofCounts) {
                count = proofCounts.getOrDefault(data, 0) + 1;
                proofCounts.put(data, count);
            }
            answer(exchange, 200, new JSONObject().put("count", count).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(exchange, 400, new byte[0]);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(fileFolder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /**
     * Great-circle distance in meters.
     */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }
}
