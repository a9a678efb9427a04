/*
 * Keeps the view's centre in logical pixels and a fixed pool of Tile slots, and on each draw
 * assigns slots to the 256-pixel tiles the canvas covers. Slots already on a covered tile keep it.
 * The others are handed out column by column to the cells that lack one. A slot with no image and
 * no load running gets a loader thread. The thread fetches mapUrl + type/scale/x/y, gives the
 * bytes and bitmap to the slot and sets repaint, which MapView's timer polls to draw again.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Holds the map's layer, its centre and a pool of Tile slots, draws the tiles that cover the
 * canvas and loads their images from the tile server (the string map_url).
 */
public class MapCtl {
    private static final int TILE_SIZE = 256;
    /** The zoom level at which the whole world is one tile; each level below doubles it. */
    private static final int ZOOM_WORLD = 19;
    private static final String MAP_TYPE = "std";

    public int animeflg = 0;
    /**
     * Written by loader threads and cleared by MapView's timer on the main thread; volatile so
     * each side sees the other's writes.
     */
    public volatile boolean repaint = false;
    public LayerInfo layer;
    /** The centre in the layer's logical pixels. */
    public DoublePoint center;
    /**
     * Fixed size: when the canvas covers more tiles than Tile.record_max, the extra cells get no
     * slot and stay undrawn.
     */
    private Tile[] tiles = new Tile[Tile.record_max];
    private String mapUrl;

    public MapCtl(Context context, GeoPoint center, int zoomLevel) {
        // Resolved by name at run time, so a missing map_url string resource throws here.
        mapUrl = context.getResources().getString(context.getResources().getIdentifier(
                "map_url", "string", context.getPackageName()));
        // The scale is the world width in pixels, 256 << (19 - zoomLevel): level 18 gives 512, a
        // world of 2 x 2 tiles, and level 10 gives 131072.
        layer = new LayerInfo(MAP_TYPE, (long) TILE_SIZE << (ZOOM_WORLD - zoomLevel));
        // Example: GeoPoint(0, 0) at level 18 becomes centre (256, 256).
        this.center = layer.latLon2Log(
                new Coordinate(center.latitudeE6 / 1E6, center.longitudeE6 / 1E6));
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile(context, this);
        }
    }

    /**
     * Gives the slots that cover the canvas their tiles, reusing those that hold a tile out of
     * view, starts the loads that are needed and draws every slot in view.
     */
    public void draw(Canvas canvas) {
        // left and top are the logical pixel under the canvas's top-left corner.
        double left = center.x - canvas.getWidth() / 2d;
        double top = center.y - canvas.getHeight() / 2d;
        int x0 = (int) Math.floor(left / TILE_SIZE);
        int y0 = (int) Math.floor(top / TILE_SIZE);
        // The minus 1 keeps the last pixel inclusive. A 512-wide canvas at left 0 gives x1 =
        // floor(511 / 256) = 1, not 2, so no tile lying wholly outside is taken.
        int x1 = (int) Math.floor((left + canvas.getWidth() - 1) / TILE_SIZE);
        int y1 = (int) Math.floor((top + canvas.getHeight() - 1) / TILE_SIZE);

        Tile[][] grid = new Tile[x1 - x0 + 1][y1 - y0 + 1];
        LinkedList<Tile> free = new LinkedList<Tile>();
        // Slots never set (no layer) or lying outside x0..x1 and y0..y1 become free for reuse; the
        // rest go to their cell in the grid.
        for (Tile t : tiles) {
            if (t.getLayerInfo() != null && t.tile_x >= x0 && t.tile_x <= x1
                    && t.tile_y >= y0 && t.tile_y <= y1) {
                grid[t.tile_x - x0][t.tile_y - y0] = t;
            } else {
                free.add(t);
            }
        }
        for (int tx = x0; tx <= x1; tx++) {
            for (int ty = y0; ty <= y1; ty++) {
                Tile t = grid[tx - x0][ty - y0];
                if (t == null) {
                    // Once the pool is used up, this cell gets no slot and nothing is drawn there
                    // on this pass.
                    if (free.isEmpty()) {
                        continue;
                    }
                    t = free.removeFirst();
                    t.Tileset(tx, ty, tx, ty, TILE_SIZE, layer);
                    // No image yet: the placeholder shows until one arrives.
                    t.setMapImageNoCheck(null);
                }
                if (t.getDispose()) {
                    // The image came for coordinates the slot has left.
                    t.dispose();
                }
                // httpState stops a second thread for a slot whose load is still running. A failed
                // load leaves mapimg null, so a later draw starts it again.
                if (t.mapimg == null && !t.httpState) {
                    load(t);
                }
                // Canvas offset of the tile: tile 1 with left 0 lands at x 256. An alpha of 255
                // means fully opaque.
                t.drawn(canvas, (float) (tx * TILE_SIZE - left), (float) (ty * TILE_SIZE - top), 255);
            }
        }
    }

    private void load(final Tile t) {
        // Set on the calling thread before the thread starts, so a draw in the meantime cannot
        // start a second load for this slot.
        t.httpState = true;
        new Thread(new Runnable() {
            public void run() {
                // start comes before the fetch. If the slot is moved before the image arrives,
                // setMapImage flags the image and draw disposes of it.
                t.start();
                byte[] b = null;
                try {
                    URL url = new URL(mapUrl + t.loadmap_type + "/" + t.loadmap_scale + "/"
                            + t.loadmap_x + "/" + t.loadmap_y);
                    InputStream in = url.openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    b = out.toByteArray();
                    t.setByte(b);
                    t.setMapImage(BitmapFactory.decodeByteArray(b, 0, b.length));
                } catch (IOException e) {
                    Log.w("MapCtl", "Could not load tile " + t.loadmap_x + "," + t.loadmap_y, e);
                }
                // Cleared after success and failure alike, while repaint is raised only when bytes
                // arrived.
                t.httpState = false;
                if (b != null) {
                    repaint = true;
                }
            }
        }).start();
    }
}
