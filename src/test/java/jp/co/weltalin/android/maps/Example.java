/*
 * Drives the map and the ad view end to end under Robolectric against local tile and ad servers,
 * and prints what happens instead of asserting. It shows a map with one overlay, saves the tile
 * surface as a PNG and taps the map. It then requests three ad positions, shows the BOTTOM banner
 * and clicks it until a browser intent starts. MapViewTest.run pumps the main looper throughout,
 * because the map timer and the ad callbacks run only while it advances.
 */
package jp.co.weltalin.android.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.util.Map;

import jp.co.weltalin.android.maps.ads.AdResponse;
import jp.co.weltalin.android.maps.ads.AdServer;
import jp.co.weltalin.android.maps.ads.AdViewBase;
import jp.co.weltalin.android.maps.ads.AdViewForInstance;
import jp.co.weltalin.android.maps.ads.ShadowWorkerAnimatedView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's example: an app's part, and under Robolectric the device's part. It is no test;
 * run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWorkerAnimatedView.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Local servers at the app's own resource URLs; both are stopped at the end.
        TileServer tiles = new TileServer(activity.getString(R.string.map_url));
        AdServer ads = new AdServer(activity.getString(R.string.adview_url));

        // The map around Tokyo Station at zoom level 10, with one overlay: a dot at the centre
        // that prints where it is tapped.
        MapView map = new MapView(activity, new GeoPoint(35681236, 139767125), 10);
        map.getOverlays().add(new Overlay() {
            @Override
            public void draw(Canvas canvas, MapView mapview, boolean shadow) {
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                canvas.drawCircle(canvas.getWidth() / 2f, canvas.getHeight() / 2f, 8, paint);
            }

            @Override
            public boolean onTap(GeoPoint p, MapView mapview) {
                System.out.println("tap: " + p.latitudeE6 + ", " + p.longitudeE6);
                return true;
            }
        });
        activity.setContentView(map);
        // Lets pending main-looper work run before the surfaces are sized from the map.
        MapViewTest.run(100);
        // The overlay surface is created before the tile surface, because creating the tile
        // surface starts the timer that draws on both.
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(map.getWidth(), map.getHeight());
        ((OverlayView) map.getChildAt(1)).surfaceCreated(new BitmapSurfaceHolder(map.getWidth(), map.getHeight()));
        ((TileView) map.getChildAt(0)).surfaceCreated(surface);
        // Two seconds of looper time, with real sleeps in between, for the tile threads to
        // deliver.
        MapViewTest.run(2000);
        // Only the tile surface is saved; the overlay's dot went to its own bitmap.
        surface.bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/example-map.png"));
        // served counts the tiles the tile server handed out.
        System.out.println("tiles arrived: " + tiles.served.get() + " (target/example-map.png)");
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a single tap, so the overlay prints
        // the GeoPoint under (40, 60).
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 40, 60, 0));

        // One-element array, because the anonymous listener can only write through a captured
        // final.
        final Object[] end = new Object[1];
        AdViewForInstance adView = new AdViewForInstance(activity, "example", "SITS,TOP,BOTTOM");
        adView.setAdViewListener(new AdViewBase.AdViewListener() {
            public void onAdViewActivityStart() {
            }

            public void onAdViewActivityEnd(Map<String, AdResponse> adResponses) {
                for (Map.Entry<String, AdResponse> e : adResponses.entrySet()) {
                    System.out.println(e.getKey() + ": " + e.getValue().getCode() + " "
                            + e.getValue().getMessage() + " rslog=" + e.getValue().getRslog());
                }
                // Keeps the BOTTOM container, and setting it ends the wait below.
                end[0] = adResponses.get("BOTTOM").getAdlayout();
            }
        });
        adView.requestFreshAd();
        while (end[0] == null) {
            MapViewTest.run(100);
        }
        ViewGroup bottom = (ViewGroup) end[0];
        // Attached at a 320 x 50 banner size so the container can be laid out and clicked.
        activity.addContentView(bottom, new ViewGroup.LayoutParams(320, 50));
        // Clicking the container's first child is expected to start an activity.
        bottom.getChildAt(0).performClick();
        Intent browser = null;
        // Polls Robolectric's record of started activities and pumps the looper between checks.
        while (browser == null) {
            MapViewTest.run(100);
            browser = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("browser: " + browser.getAction() + " " + browser.getDataString());
        // Stopped last, after the browser intent has been seen.
        tiles.stop();
        ads.stop();
    }
}
