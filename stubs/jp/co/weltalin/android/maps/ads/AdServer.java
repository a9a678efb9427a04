/*
 * Each request goes into requests before it is parsed, and every adcsc beacon carries that list's
 * size after its "m", so it counts the requests made so far; answers reuse TileServer's png and
 * send. The ad path needs a position parameter, and the B cookie comes from the spaceid's hash, so
 * equal spaceids always get equal cookies. A click path's tail is copied into the redirect, so
 * /click/TOP1 sends the client to base + /landing/TOP1.
 */
package jp.co.weltalin.android.maps.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import jp.co.weltalin.android.maps.TileServer;

/**
 * A plain stand-in for the ad server (an ad service is not rebuilt): an HTTP server on localhost
 * at adview_url's port that builds each answer from the request. "SITS" gets a full-screen ad,
 * "TOP" a banner with the PR mark, an expand image and two multi-link areas, "BOTTOM" a banner
 * without an expand image, "MIDDLE" an ad with no image, any other position nothing. It serves
 * the images as plain PNGs, answers each href with a redirect to a landing URL, sets a B cookie,
 * and keeps every URL it was asked for in requests.
 */
public class AdServer {
    private final HttpServer server;
    private final String base;
    private final String adPath;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(String adviewUrl) throws IOException {
        URL url = new URL(adviewUrl);
        base = "http://localhost:" + url.getPort();
        adPath = url.getPath();
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (path.startsWith("/img/")) {
            // /img/<width>x<height>/<rrggbb>.png
            String[] p = path.substring(5).replace(".png", "").split("[x/]");
            TileServer.send(exchange, 200, TileServer.png(Integer.parseInt(p[0]),
                    Integer.parseInt(p[1]), Integer.parseInt(p[2], 16)));
        } else if (path.startsWith("/click/")) {
            exchange.getResponseHeaders().add("Location", base + "/landing/" + path.substring(7));
            TileServer.send(exchange, 302, new byte[0]);
        } else if (path.equals(adPath)) {
            String spaceid = query.get("spaceid");
            JSONArray ads = new JSONArray();
            String[] positions = query.get("position").split(",");
            for (int i = 0; i < positions.length; i++) {
                String pos = positions[i];
                JSONObject ad = new JSONObject().put("position", pos)
                        .put("adcsc", base + "/imp?" + URLEncoder.encode("B=" + (100 + i) + "/C=m"
                                + requests.size() + "/D=" + pos + "/E=" + spaceid + "/", "UTF-8"));
                if ("SITS".equals(pos)) {
                    ads.put(ad.put("portrait", base + "/img/320x480/C03030.png")
                            .put("waitsec", "1").put("intervalmin", "30"));
                } else if ("TOP".equals(pos)) {
                    ads.put(ad.put("portrait", base + "/img/320x50/3050A0.png")
                            .put("expand", base + "/img/320x376/30A050.png").put("pr", true)
                            .put("href", new JSONArray().put(base + "/click/TOP1").put(base + "/click/TOP2"))
                            .put("coords", new JSONArray().put("10,20,110,70").put("150,20,250,70"))
                            .put("open", base + "/open?pos=TOP").put("expandbeacon", base + "/beacon?pos=TOP"));
                } else if ("BOTTOM".equals(pos)) {
                    ads.put(ad.put("portrait", base + "/img/320x50/A07020.png")
                            .put("href", new JSONArray().put(base + "/click/BOTTOM")));
                } else if ("MIDDLE".equals(pos)) {
                    ads.put(ad);
                }
            }
            exchange.getResponseHeaders().add("Set-Cookie",
                    "B=b" + Integer.toHexString(spaceid.hashCode()) + "; path=/");
            TileServer.send(exchange, 200, new JSONObject().put("ads", ads).toString().getBytes("UTF-8"));
        } else {
            // beacons, landing pages
            TileServer.send(exchange, 200, new byte[0]);
        }
    }
}
