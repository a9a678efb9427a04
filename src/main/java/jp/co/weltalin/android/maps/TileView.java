/*
 * Renders the map tiles on a transparent surface by having MapCtl draw onto the locked canvas.
 * When the surface is created, it turns on repainting and starts the map view's main timer if no
 * event handler is set, then paints once. When it is destroyed, it turns repainting off and clears
 * the event handler, so the next creation starts the timer again.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

public class TileView extends SurfaceView implements SurfaceHolder.Callback,Runnable {

    private MapCtl mapctl;
      private MapView myview;

    public SurfaceHolder mHolder;

    public TileView(MapCtl mc,Context context, MapView mapview) {

        super(context);

        setFocusable(true);
        requestFocus();

        mapctl = mc;
        myview = mapview;


        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSPARENT);

    }

  public void doDraw(Canvas canvas) {

    // save/restore keeps any transform or clip that MapCtl applies from leaking into later drawing
    // on this canvas.
    canvas.save();
    mapctl.draw(canvas);
    canvas.restore();
  }


     public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                int height) {
     }
     public void surfaceCreated(SurfaceHolder holder) {
          mHolder = holder;
         // A surface that is recreated while a handler is still set skips turning on repaint and
         // starting the timer.
         if (this.myview.mapEventHandler == null ) {
           myview.ctl.repaint  = true;
         myview.startMainTimer();
         }
         Canvas canvas = holder.lockCanvas();
         doDraw(canvas);
         holder.unlockCanvasAndPost(canvas);
     }
     public void surfaceDestroyed(SurfaceHolder holder) {

         myview.ctl.repaint = false;
         if ( myview.mapEventHandler != null) {
             myview.isAttached =false;
             myview.mapEventHandler = null;
         }
     }

    public void run() {

    }
/**
 * Shrinks the whole view to nothing over 3000 ms at a constant rate, pivoting on its top-left
 * corner (pivot 0,0 in pixels).
 */
public    void test(){

   ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f);

   scaleAnimation.setDuration(3000);
   scaleAnimation.setInterpolator(new LinearInterpolator());

  this.startAnimation(scaleAnimation);

}
}
