/*
 * Each lockCanvas gives a new Canvas on the one shared bitmap and never null, unlike Android's
 * holder, whose lockCanvas gives null before its surface exists.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A plain stand-in for the device's surface (the host's part): under Robolectric a SurfaceView's
 * holder gives no canvas, so tests and the example hand TileView and OverlayView this one, whose
 * lockCanvas gives a Canvas on a Bitmap.
 */
public class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    public final Bitmap bitmap;

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }
}
