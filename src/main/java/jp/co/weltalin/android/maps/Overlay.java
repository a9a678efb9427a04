/*
 * Base class whose hooks all do nothing or return false. A subclass overrides only the events it
 * handles, and a false answer lets OverlayView offer the event to the next overlay.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The base of an app's overlays. OverlayView draws it and hands it events while its
 * displayZoomLevel is at least the map's zoom level; by default it shows at every level.
 */
public abstract class Overlay {
    /**
     * Compared with the map's level: at level 5, a value of 5 shows the overlay and a value of 4
     * hides it.
     */
    public int displayZoomLevel = Integer.MAX_VALUE;

    public void draw(Canvas canvas, MapView mapview, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapview) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent event, MapView mapview) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapview) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapview) {
        return false;
    }

    public boolean onTap(GeoPoint p, MapView mapview) {
        return false;
    }
}
