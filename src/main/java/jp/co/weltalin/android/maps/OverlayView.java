/*
 * Acts as a transparent surface layered over a map: it keeps an ordered list of overlays and
 * passes drawing and input on to each overlay whose displayZoomLevel is at least the map's current
 * zoom level. Drawing and touch go to every overlay that qualifies, in list order. Trackball and
 * key events stop at the first overlay that returns true. Taps walk the list from the end, so the
 * overlay drawn last is asked first.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Order matters: onDraw paints by index, so later entries land on top, and onTap asks them in
	 * reverse.
	 */
	public List<Overlay> overlist = new ArrayList<Overlay>();
	private MapView myview;

	/**
	 * When this is 1, surfaceCreated paints the overlays as soon as the surface exists.
	 */
	private int chk = 0;
	SurfaceHolder smHolder;


	public Handler mHandler = new Handler();

	public OverlayView(MapView mapview,Context context) {
		super(context);

		myview = mapview;
		setFocusable(true);
		requestFocus();

		smHolder = getHolder();
		smHolder.addCallback(this);
		// A transparent format lets the map under this view show through wherever no overlay
		// draws.
		smHolder.setFormat(PixelFormat.TRANSPARENT);
	}


	@Override
	public void onDraw(Canvas canvas){
		Overlay over = null;


		for(int i=0;i<overlist.size();i++){
			over = overlist.get(i);

			// An overlay is shown while the map zoom is at or below its displayZoomLevel; for
			// example, displayZoomLevel 10 draws at zoom 8 but not at zoom 12.
			if(over.displayZoomLevel >= myview.getZoomLevel()){
				over.draw(canvas,myview,false);
			}
		}
	}

	/**
	 * Each qualifying overlay sees the event and its own result is ignored; the method always
	 * returns false, so the touch is never reported as consumed.
	 */
	public boolean onTouch(MapView mapview,MotionEvent event){
		Overlay over = null;
		for(int i=0;i<overlist.size();i++){
			over = overlist.get(i);

			if(over.displayZoomLevel >= myview.getZoomLevel()){
				over.onTouchEvent(event,myview);
			}
		}
		return false;
	}

	public boolean onTrackballEvent(MapView mapview,MotionEvent event){
		boolean result = false;
		Overlay over = null;
		for(int i=0;i<overlist.size();i++){
			over = overlist.get(i);

			if(over.displayZoomLevel >= myview.getZoomLevel()){
				result = over.onTrackballEvent(event,mapview);
				if(result == true){
					return result;
				}
			}
		}
		return false;
	}


	public boolean onKeyDown(int keyCode,KeyEvent event,MapView mapview){
		boolean result = false;
		Overlay over = null;


		for(int i=0;i<overlist.size();i++){
			over = overlist.get(i);

			if(over.displayZoomLevel >= myview.getZoomLevel()){
				result = over.onKeyDown(keyCode,event,mapview);
				if(result == true){
					return result;
				}
			}
		}
		return false;
	}
	public boolean onKeyUp(int keyCode,KeyEvent event,MapView mapview){
		boolean result = false;
		Overlay over = null;

		for(int i=0;i<overlist.size();i++){
			over = overlist.get(i);

			if(over.displayZoomLevel >= myview.getZoomLevel()){
				result = over.onKeyUp(keyCode,event,mapview);
				if(result == true){
					return result;
				}
			}
		}
		return false;
	}


	/**
	 * Walking backwards gives the topmost overlay, the one painted last, the first chance to claim
	 * the tap.
	 */
	public boolean onTap(GeoPoint p,MapView mapview){
		boolean result = false;
		Overlay over = null;
		for(int i=overlist.size()-1;i>=0;i--){
			over = overlist.get(i);

			if(over.displayZoomLevel >= myview.getZoomLevel()){
				result = over.onTap(p,mapview);
				if(result == true){
					return result;
				}
			}
		}
		return false;
	}




	public void surfaceCreated(SurfaceHolder holder){
		smHolder = holder;
		if(chk == 1){
			// The canvas must be posted with unlockCanvasAndPost after drawing, or the surface
			// stays locked and nothing appears.
			Canvas canvas = holder.lockCanvas();
			onDraw(canvas);
			holder.unlockCanvasAndPost(canvas);
		}
	}


	public void surfaceChanged(SurfaceHolder holder,int fmt,int w,int h){
	}
	public void surfaceDestroyed(SurfaceHolder holder){
	}
}
