/*
 * Stand-in for the geolocation service that ActivityQuery posts the module's cell towers to: a
 * small HTTP server on 127.0.0.1 that answers with the mean position of the posted towers found in
 * its own table of towers, or with an error and no location when it knows none of them.
 */
package ru.solnovik.easystarttext.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GeolocationService {
    /** Its table: "mcc/mnc/lac/cid" (decimal) to latitude and longitude. */
    private final Map<String, double[]> towers = new HashMap<String, double[]>();
    private final HttpServer server;

    public GeolocationService() throws IOException {
        towers.put("250/1/6699/15437", new double[]{55.7539, 37.6208});
        towers.put("250/1/6699/15438", new double[]{55.7559, 37.6176});
        towers.put("250/2/7700/20001", new double[]{59.9386, 30.3141});
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to post to, with the key appended by the app. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geolocation/v1/geolocate?key=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONArray cells = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("cellTowers");
            double lat = 0, lng = 0;
            int known = 0;
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cell = cells.getJSONObject(i);
                double[] position = towers.get(cell.getInt("mobileCountryCode") + "/" + cell.getInt("mobileNetworkCode")
                        + "/" + cell.getInt("locationAreaCode") + "/" + cell.getInt("cellId"));
                if (position == null) continue;
                lat += position[0];
                lng += position[1];
                known++;
            }
            if (known == 0) {
                status = 404;
                answer.put("error", new JSONObject().put("code", 404).put("message", "notFound"));
            } else {
                answer.put("location", new JSONObject().put("lat", lat / known).put("lng", lng / known));
                answer.put("accuracy", 1000);
            }
        } catch (Exception e) {
            status = 400;
            try {
                answer.put("error", new JSONObject().put("code", 400).put("message", "parseError"));
            } catch (Exception ignored) {
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
