/*
 * Robolectric tests of the map. They cover tiles arriving from the local server over the
 * placeholder, the stale-image rules of a Tile slot, a tile's centre in degrees, how overlays
 * share draws and input, and how the timer stops and restarts with the tile surface. The surfaces
 * are BitmapSurfaceHolders, so each test reads pixels or recorded calls instead of a screen. The
 * static run method is also the pump that Example and AdViewTest use to let timers and loader
 * threads make progress.
 */
package jp.co.weltalin.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas and Bitmap draw real pixels, which the first test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Lets the main timer run for a while, with real time for the loader threads. */
    public static void run(int ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time and then moves the paused main looper's clock 100
        // ms. So run(300) takes three steps and fires every postDelayed task due within 300 ms,
        // such as three map timer ticks. A value below 100 still runs one step.
        for (int t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void showsThePlaceholderThenEachTileFromTheServer() throws Exception {
        TileServer server = new TileServer(activity.getString(R.string.map_url));
        try {
            // Level 18 is a world of 2 x 2 tiles, centred on (0, 0) in a 512 x 512 surface.
            MapView map = new MapView(activity, new GeoPoint(0, 0), 18);
            BitmapSurfaceHolder holder = new BitmapSurfaceHolder(512, 512);
            ((TileView) map.getChildAt(0)).surfaceCreated(holder);
            // Before any tile has arrived, pixel (300, 10) shows the placeholder colour.
            assertEquals(0xFFD8D8D8, holder.bitmap.getPixel(300, 10));

            // Pixel (300, 10) lies in tile (1, 0) and (10, 300) in tile (0, 1), since 300 / 256 =
            // 1. Each tile's colour comes from the server and is made opaque here by the alpha
            // byte.
            int tile10 = 0xFF000000 | TileServer.color(1, 0);
            int tile01 = 0xFF000000 | TileServer.color(0, 1);
            // Polls for at most 100 rounds, about 10 s of looper time, until both tiles show their
            // colour.
            for (int i = 0; i < 100 && (holder.bitmap.getPixel(300, 10) != tile10
                    || holder.bitmap.getPixel(10, 300) != tile01); i++) {
                run(100);
            }
            // Four requests for the four cells of the 2 x 2 world, so no slot was fetched twice.
            assertEquals(4, server.served.get());
            assertEquals(tile10, holder.bitmap.getPixel(300, 10));
            assertEquals(tile01, holder.bitmap.getPixel(10, 300));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anImageForASlotThatMovedIsFlaggedAndNotDrawn() {
        // Level 18 again, so ctl.layer has scale 512.
        MapCtl ctl = new MapCtl(activity, new GeoPoint(0, 0), 18);
        final Tile tile = new Tile(activity, ctl);
        final Canvas canvas = new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // start records tile (0, 0) as the one being loaded, and the slot then moves to (1, 0)
        // before the image comes.
        tile.Tileset(0, 0, 0, 0, 256, ctl.layer);
        tile.start();
        tile.Tileset(1, 0, 1, 0, 256, ctl.layer);
        tile.setMapImage(image);
        // The late image is flagged, and neither draw method shows it.
        assertTrue(tile.getDispose());
        assertFalse(tile.drawn(canvas, 0, 0, 255));
        assertFalse(tile.alfadrawn(canvas, 0, 0, 255));

        // dispose drops both the image and the flag. A load then started and finished at the same
        // place draws, both opaque and half transparent.
        tile.dispose();
        assertNull(tile.mapimg);
        assertFalse(tile.getDispose());
        tile.start();
        tile.setMapImage(image);
        assertTrue(tile.drawn(canvas, 0, 0, 255));
        assertTrue(tile.alfadrawn(canvas, 0, 0, 128));

        // drawn, while alfadrawn holds the lock, draws the placeholder and leaves that lock held.
        final int[] lockInDraw = {-1};
        // This Canvas subclass calls drawn from inside alfadrawn's own drawBitmap call, that is,
        // while alfadrawn holds the slot's lock.
        tile.alfadrawn(new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                assertFalse(tile.drawn(canvas, 0, 0, 255));
                lockInDraw[0] = tile.checkLock();
            }
        }, 0, 0, 255);
        // checkLock reads 1 at that moment.
        assertEquals(1, lockInDraw[0]);

        // The same indices at another scale: the image is for another tile.
        tile.start();
        // Doubling the scale to 1024 is enough for setMapImage to flag the image, so the layer is
        // part of what a finished load is matched against.
        tile.Tileset(1, 0, 1, 0, 256, new LayerInfo(ctl.layer.type, ctl.layer.scale * 2));
        tile.setMapImage(image);
        assertTrue(tile.getDispose());
    }

    @Test
    public void aTileCentreIsItsMiddlePixelOnTheMercatorWorld() {
        MapCtl ctl = new MapCtl(activity, new GeoPoint(0, 0), 18);
        Tile tile = new Tile(activity, ctl);
        // Pixel (383.5, 127.5) of a 512-pixel world: lon 383.5 / 512 * 360 - 180,
        // lat atan(sinh(pi * 257 / 512)).
        tile.Tileset(1, 0, 1, 0, 256, ctl.layer);
        Coordinate c = tile.getCenterCoordinate();
        // Longitude is exact: 383.5 / 512 * 360 - 180 = 89.6484375. Latitude is checked to six
        // places.
        assertEquals(89.6484375, c.longitude, 1e-9);
        assertEquals(66.652977, c.latitude, 1e-6);
    }

    /** An overlay that records what reaches it and answers with its own result. */
    static class Recorder extends Overlay {
        final String name;
        /**
         * One list shared by all recorders, so the order of calls across overlays can be asserted.
         */
        final List<String> calls;
        /**
         * The answer for keys and taps only: touches always answer true, and draw returns nothing.
         */
        final boolean result;
        GeoPoint tapped;

        Recorder(String name, int displayZoomLevel, boolean result, List<String> calls) {
            this.name = name;
            this.displayZoomLevel = displayZoomLevel;
            this.result = result;
            this.calls = calls;
        }

        @Override
        public void draw(Canvas canvas, MapView mapview, boolean shadow) {
            calls.add("draw " + name);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapview) {
            calls.add("touch " + name);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapview) {
            calls.add("key " + name);
            return result;
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapview) {
            calls.add("tap " + name);
            tapped = p;
            return result;
        }
    }

    @Test
    public void overlaysVisibleAtTheZoomLevelGetDrawsAndEventsInTheirOrder() {
        // Level 5, with an overlay at 5 that shows, one at 4 that hides and one at
        // Integer.MAX_VALUE that shows.
        MapView map = new MapView(activity, new GeoPoint(35000000, 139000000), 5);
        activity.setContentView(map);
        // Runs the layout so the map has a size for the tap point below.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<String>();
        Recorder first = new Recorder("first", 5, true, calls);
        map.getOverlays().add(first);
        map.getOverlays().add(new Recorder("hidden", 4, true, calls));
        Recorder top = new Recorder("top", Integer.MAX_VALUE, false, calls);
        map.getOverlays().add(top);

        ((OverlayView) map.getChildAt(1)).surfaceCreated(new BitmapSurfaceHolder(64, 64));
        ((TileView) map.getChildAt(0)).surfaceCreated(new BitmapSurfaceHolder(64, 64));
        // idle runs only tasks due now, without moving the clock. The timer therefore ticks once,
        // and each visible overlay is drawn once, in list order.
        shadowOf(Looper.getMainLooper()).idle();
        // Keys go in list order and stop at the first true, so only first sees this one.
        map.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        long now = SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        // Down and up at the view's centre. Each reaches every visible overlay in list order even
        // though both answer true, and the pair then makes a single tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        // Taps go in reverse list order and stop at the first true: top answers false, so first
        // gets the tap too.
        assertEquals("[draw first, draw top, key first, touch first, touch top, touch first, touch top,"
                + " tap top, tap first]", calls.toString());
        // The tap at the centre maps back to the map centre within one microdegree of rounding.
        assertEquals(35000000, top.tapped.latitudeE6, 1);
        assertEquals(139000000, top.tapped.longitudeE6, 1);
    }

    @Test
    public void theNextSurfaceStartsTheTimerThatADestroyedOneStopped() throws Exception {
        MapView map = new MapView(activity, new GeoPoint(0, 0), 18);
        TileView tiles = (TileView) map.getChildAt(0);
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(64, 64);
        tiles.surfaceCreated(holder);
        // Kept to check that the restart makes a new handler.
        Handler first = map.mapEventHandler;
        assertTrue(map.isAttached);

        // Destroying the tile surface clears mapEventHandler, so the old loop's identity check
        // ends it at its next tick.
        tiles.surfaceDestroyed(holder);
        assertNull(map.mapEventHandler);
        assertFalse(map.isAttached);
        // A pending redraw that no tick should take while the timer is stopped.
        map.ctl.repaint = true;
        // Three ticks' worth of time pass, and repaint is still set, so nothing ran.
        run(300);
        assertTrue(map.ctl.repaint);

        // Reusing the same holder starts a fresh loop, which clears repaint within three ticks.
        tiles.surfaceCreated(holder);
        assertNotNull(map.mapEventHandler);
        assertNotSame(first, map.mapEventHandler);
        run(300);
        assertFalse(map.ctl.repaint);
    }
}
