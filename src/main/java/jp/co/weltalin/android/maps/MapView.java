/*
 * Stacks the tile surface under the overlay surface and routes input. Touches go first to
 * OverlayView and then to a gesture detector, which turns a single tap into a GeoPoint for onTap.
 * Trackball and key events go straight to OverlayView. Drawing happens only in the main timer,
 * which the tile surface starts. Each start replaces mapEventHandler, and the loop before it ends
 * on its next tick because its handler no longer matches.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.util.List;

/**
 * The map: a TileView with the tiles and, above it, an OverlayView with the app's overlays. The
 * main timer starts when the tile surface is created and redraws both while repaint is set.
 */
public class MapView extends FrameLayout {
    /**
     * Timer period in milliseconds: a tile that has arrived waits about this long before it is
     * shown.
     */
    private static final int TIMER_INTERVAL = 100;

    public MapCtl ctl;
    public Handler mapEventHandler;
    public boolean isAttached = false;
    private int zoomLevel;
    private TileView tileView;
    private OverlayView overlayView;
    private GestureDetector gestureDetector;

    public MapView(Context context, GeoPoint center, int zoomLevel) {
        super(context);
        this.zoomLevel = zoomLevel;
        ctl = new MapCtl(context, center, zoomLevel);
        tileView = new TileView(ctl, context, this);
        overlayView = new OverlayView(this, context);
        // Added first, so the tile view lies underneath and the overlay view is drawn over it.
        addView(tileView);
        addView(overlayView);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return overlayView.onTap(getGeoPoint(e.getX(), e.getY()), MapView.this);
            }
        });
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public List<Overlay> getOverlays() {
        return overlayView.overlist;
    }

    /** The GeoPoint under a point of this view. */
    private GeoPoint getGeoPoint(float x, float y) {
        // View pixel to logical pixel: the view's middle maps to ctl.center, so a tap in the
        // middle of the view gives back the centre's coordinate.
        Coordinate c = ctl.layer.log2LatLon(new DoublePoint(
                ctl.center.x + x - getWidth() / 2d, ctl.center.y + y - getHeight() / 2d));
        // Rounds to the nearest microdegree instead of truncating, so the round trip through the
        // Mercator formulas stays within one unit.
        return new GeoPoint((int) Math.round(c.latitude * 1E6), (int) Math.round(c.longitude * 1E6));
    }

    /**
     * Repeats on mapEventHandler for as long as it stays the handler, drawing both surfaces
     * whenever repaint is set.
     */
    public void startMainTimer() {
        isAttached = true;
        // Bound to the calling thread's looper; the loop below compares against this very
        // instance.
        final Handler handler = new Handler();
        mapEventHandler = handler;
        handler.post(new Runnable() {
            public void run() {
                // Ends this loop once a later start or a destroyed surface has replaced or cleared
                // mapEventHandler.
                if (mapEventHandler != handler) {
                    return;
                }
                if (ctl.repaint) {
                    // Cleared before drawing, so a tile that lands during the draw sets it again
                    // and gets another pass.
                    ctl.repaint = false;
                    Canvas canvas = tileView.mHolder.lockCanvas();
                    // lockCanvas can return null, and that surface is then skipped on this tick.
                    if (canvas != null) {
                        tileView.doDraw(canvas);
                        tileView.mHolder.unlockCanvasAndPost(canvas);
                    }
                    SurfaceHolder holder = overlayView.smHolder;
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        // Cleared to transparent so that earlier overlay frames do not linger and
                        // the tiles show through.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        overlayView.onDraw(canvas);
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
                handler.postDelayed(this, TIMER_INTERVAL);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // OverlayView sees every touch before the detector does, whatever it answers.
        overlayView.onTouch(this, event);
        gestureDetector.onTouchEvent(event);
        // Answering true to ACTION_DOWN makes Android deliver the rest of the gesture, which the
        // detector needs to recognise a tap.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return overlayView.onTrackballEvent(this, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return overlayView.onKeyDown(keyCode, event, this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return overlayView.onKeyUp(keyCode, event, this);
    }
}
