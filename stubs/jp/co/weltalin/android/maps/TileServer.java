/*
 * Serves solid tiles whose colour a test can work out again with color, and counts each tile it
 * answers in served. AdServer reuses the static png and send helpers. send passes a length of -1
 * for an empty body, so no body follows the headers.
 */
package jp.co.weltalin.android.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the tile server (a map renderer is not rebuilt): an HTTP server on
 * localhost at map_url's port. A tile request, map_url + type/scale/x/y, gets a 256x256 PNG of one
 * solid colour taken from the tile's x and y; anything else gets 404.
 */
public class TileServer {
    private final HttpServer server;
    public final AtomicInteger served = new AtomicInteger();

    public TileServer(String mapUrl) throws IOException {
        URL url = new URL(mapUrl);
        final Pattern tile = Pattern.compile(Pattern.quote(url.getPath()) + "\\w+/\\d+/(-?\\d+)/(-?\\d+)");
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Matcher m = tile.matcher(exchange.getRequestURI().getPath());
                if (m.matches()) {
                    served.incrementAndGet();
                    send(exchange, 200, png(256, 256,
                            color(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The colour (RGB) of tile x, y. */
    public static int color(int x, int y) {
        return ((x * 47) & 0xFF) << 16 | ((y * 89) & 0xFF) << 8 | 0x40;
    }

    public static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
