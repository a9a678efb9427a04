/*
 * Ad view that requests ads for a spaceid and a comma-separated position list on a worker thread.
 * It wraps each returned ad in an AdContainer and reports one AdResponse per position key to an
 * AdViewListener on the UI thread. requestFreshAd runs checkAdRequest and then either starts
 * AdViewCreateThread or finishes at once, and each path ends in endAdViewListener. Positions
 * containing SITS get extra handling: a placeholder image and the SITS container go into the
 * activity's content root, and a stored interval plus the app stop time in the yjadviewpref
 * preferences can drop SITS from a request. The UI handler and the last request end time are
 * static and shared by every instance.
 */
package jp.co.weltalin.android.maps.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class AdViewBase extends RelativeLayout {
	
	protected String spaceid;
	/**
	 * Comma-separated position names. checkAdRequest may rewrite this field to remove SITS
	 * entries.
	 */
	protected String position;
	/**
	 * Results keyed by position name. The map is replaced on each request and handed to the
	 * listener when the request ends.
	 */
	protected Map<String, AdResponse> adResponses;
	protected boolean pageless;
	
	/** Listener use for callback during AdView Activity. */
	public static interface AdViewListener {
		public void onAdViewActivityStart();
		public void onAdViewActivityEnd(Map<String, AdResponse> adResponses);
	}
	
	private AdViewListener adViewListener;
	
	public AdViewListener getAdViewListener() {
		return adViewListener;
	}
	
	public void setAdViewListener(AdViewListener adViewListener) {
		this.adViewListener = adViewListener;
	}
	
	protected AdViewBase(Context context) {
		super(context);
	}
	
	protected AdViewBase(Context context, AttributeSet attrs) {
	  super(context, attrs);
	}

	protected AdViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private static final int PAGELESS_INTERVAL = 5000;	/* AdRequest interval ms */
	/**
	 * Starts at 0, so the first pageless request is never throttled.
	 */
	private static long adreqendtime;					/* AdRequest end time */
	/**
	 * Created on the thread of the first requestFreshAd call and then reused by every instance.
	 * That first call must run on the UI thread for the posted view changes to work.
	 */
	private static Handler uiThreadHandler;
	private ViewGroup contentRoot;
	private ImageView subImgView;
	
	/**
	 * Reports the start, then either launches the worker or, when checkAdRequest refuses, finishes
	 * at once with a BADREQUEST response under the current position.
	 */
	public void requestFreshAd() {
		
		Log.d("nano","nanoK"+position);
		
		if (this.adViewListener != null) {
			this.adViewListener.onAdViewActivityStart();
		}
		
		adResponses = new HashMap<String, AdResponse>();
		
		if (uiThreadHandler == null) {
			uiThreadHandler = new Handler();
		}
		
		if (this.checkAdRequest()) {
			AdUtil.logCreate(Log.DEBUG, "Create AdView start.");
			
			Thread thread = new Thread(new AdViewCreateThread());
			thread.start();
			
		} else {
			// By this point position may already have lost its SITS entries, and it is empty when
			// SITS was the only entry.
			AdResponse adres = new AdResponse();
			adres.setCode(AdConst.RES_CODE_BADREQUEST);
			adres.setMessage(AdConst.RES_MESS_BADREQUEST);
			adResponses.put(position, adres);
			endAdViewListener();
		}
	}
	
	private class AdViewCreateThread implements Runnable {
		public void run() {
			
			try {
				// getContext must be an Activity, and any other context throws into the
				// system-error path.
				Activity activity = (Activity)getContext();
				contentRoot = (ViewGroup) activity.findViewById(android.R.id.content);
				
				// indexOf finds SITS anywhere in the list. The placeholder's drawable name is read
				// from the adview_subimg string resource, and only attaching the image is posted
				// to the UI thread.
				if (position.indexOf("SITS") != -1) {
					Resources resources = getResources();
					String subimgname = resources.getString(resources.getIdentifier(
							"adview_subimg", "string", getContext().getPackageName()));
					final Bitmap subimg = BitmapFactory.decodeResource(resources, 
							resources.getIdentifier(subimgname, "drawable", getContext().getPackageName()));
					
					subImgView = new ImageView(getContext());
					subImgView.setImageBitmap(subimg);
					subImgView.setScaleType(ImageView.ScaleType.MATRIX);
					subImgView.setId(AdConst.SUBIMAGE_ID);
					uiThreadHandler.post(new Runnable() {
						public void run() {
							contentRoot.addView(subImgView);
						}
					});
				}
				
				Map<String, Ad> ads = AdRequester.requestAd(getContext(), spaceid, position);
				
				if (!ads.isEmpty()) {
					synchronized (this) {
						for (Map.Entry<String, Ad> e : ads.entrySet()) {
							String pos = e.getKey();
							Ad ad = e.getValue();
							
							/* Store the SITS refresh interval in preferences. */
							if ("SITS".equals(pos) &&
									ad.getIntervalmin() != null &&
									!"".equals(ad.getIntervalmin())) {
								// The interval arrives in minutes: 5 becomes 5*60*1000 = 300000
								// ms. A non-numeric value throws into the system-error path.
								long intervalmin = Long.valueOf(ad.getIntervalmin());
								setIntervalms(intervalmin*60*1000);
							}

							final AdContainer newAdContainer = new AdContainer(ad, getContext());
							newAdContainer.setVisibility(VISIBLE);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							newAdContainer.setLayoutParams(params);
							
							// Only the SITS container is attached to the content root here; the
							// others reach the caller only through their AdResponse.
							if ("SITS".equals(pos)) {
								uiThreadHandler.post(new Runnable() {
									public void run() {
										newAdContainer.setId(AdConst.SITSPARENT_ID);
										contentRoot.addView(newAdContainer);
									}
								});
							}
							
							AdResponse adres = new AdResponse();
							adres.setAdlayout(newAdContainer);
							adres.setRslog(AdUtil.createRSlog(ad.getAdcsc()));
							adres.setCode(AdConst.RES_CODE_SUCCESS);
							adres.setMessage(AdConst.RES_MESS_SUCCESS);
							adResponses.put(pos, adres);
						}
						
						// The placeholder is removed only when SITS was requested and no SITS
						// entry came back.
						if (position.indexOf("SITS") != -1 &&
								!adResponses.containsKey("SITS")) {
							uiThreadHandler.post(new Runnable() {
								public void run() {
									contentRoot.removeView(subImgView);
								}
							});
						}
					}
				} else {
					if (position.indexOf("SITS") != -1) {
						uiThreadHandler.post(new Runnable() {
							public void run() {
								contentRoot.removeView(subImgView);
							}
						});
					}
					
					// An empty result gives a single ADNULL response keyed by the whole position
					// string, not one per position.
					AdResponse adres = new AdResponse();
					adres.setCode(AdConst.RES_CODE_ADNULL);
					adres.setMessage(AdConst.RES_MESS_ADNULL);
					adResponses.put(position, adres);
				}

				endAdViewListener();
			} catch (Exception e) {
				AdUtil.logCreate(Log.WARN, "Unhandled exception requesting a fresh ad.", e);
				
				// A placeholder shown for SITS is taken away again.
				if (subImgView != null) {
					uiThreadHandler.post(new Runnable() {
						public void run() {
							contentRoot.removeView(subImgView);
						}
					});
				}
				
				// Responses already added are discarded, so the listener sees only the system
				// error.
				adResponses = new HashMap<String, AdResponse>();
				
				AdResponse adres = new AdResponse();
				adres.setCode(AdConst.RES_CODE_SYSTEMERR);
				adres.setMessage(AdConst.RES_MESS_SYSTEMERR);
				adResponses.put(position, adres);
				// endAdViewListener is also called on this path, so the listener gets an end
				// callback after success, an empty result or a failure.
				endAdViewListener();
			}
		}
	}
	
	/**
	 * Stored in ms for the next checkAdRequest, which reads the value and then clears it.
	 */
	private void setIntervalms(long intervalms) {
		SharedPreferences pref = getContext().getSharedPreferences("yjadviewpref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putLong("intervalms", intervalms);
		e.commit();
		AdUtil.logCreate(Log.DEBUG, "Set intervalms : " + intervalms);
	}
	
	/**
	 * Returns -1 when no interval has been stored. A stored interval is cleared once read.
	 */
	private long getIntervalms() {
		SharedPreferences pref = getContext().getSharedPreferences("yjadviewpref", Context.MODE_PRIVATE);
		long intervalms = pref.getLong("intervalms", -1);
		AdUtil.logCreate(Log.DEBUG, "Get intervalms : " + intervalms);
		pref.edit().remove("intervalms").commit();
		return intervalms;
	}
	
	/**
	 * Records the current time, to which checkAdRequest adds the stored interval to decide whether
	 * SITS may be refreshed.
	 */
	public void setAppStopTime() {
		SharedPreferences pref = getContext().getSharedPreferences("yjadviewpref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		long appStopTime = System.currentTimeMillis();
		e.putLong("appStopTime", appStopTime);
		e.commit();
		AdUtil.logCreate(Log.DEBUG, "Set appStopTime : " + appStopTime);
	}
	
	public long getAppStopTime() {
		SharedPreferences pref = getContext().getSharedPreferences("yjadviewpref", Context.MODE_PRIVATE);
		long appStopTime = pref.getLong("appStopTime", -1);
		AdUtil.logCreate(Log.DEBUG, "Get appStopTime : " + appStopTime);
		return appStopTime; 
	}
	
	/**
	 * Every check runs even after an earlier one fails. So a stored SITS interval is read and
	 * cleared even when landscape has already refused the request.
	 */
	private boolean checkAdRequest() {
		boolean check = true;
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			AdUtil.logCreate(Log.INFO, "Not supporting landscape.");
			check = false;
		}
		
		if ("".equals(spaceid) || spaceid == null || "".equals(position) || position == null) {
			AdUtil.logCreate(Log.WARN, "Not set spaceid or position.");
			check = false;
		}
		
		if (position != null && position.indexOf("SITS") != -1) {
			long intervalms = getIntervalms();
			long appStopTime = getAppStopTime();
			long appStartTime = System.currentTimeMillis();
			// Example: stop at 1000000 ms with an interval of 300000 and a start at 1200000 gives
			// 1300000 >= 1200000, so SITS is skipped. If either stored value is missing (-1), SITS
			// goes through.
			if (appStopTime != -1 && intervalms != -1 &&
					(appStopTime + intervalms) >= appStartTime) {
				AdUtil.logCreate(Log.INFO, "Not SITS Ad refresh.");
				
				// Rebuilds the field without exact SITS tokens, so SITS,TOP becomes TOP, and the
				// change lasts for later requests until setAdData sets the field again. If SITS
				// was the only entry, the result is empty and the request is refused.
				String[] posarr = position.split(",");
				position = "";
				for (int i = 0; posarr.length > i; i++) {
					if (!"SITS".equals(posarr[i])) {
						position += posarr[i] + ",";
					}
				}
				position = position.replaceFirst(",$", "");
				
				if ("".equals(position)) {
					check = false;
				}
			}
		}
		
		if (pageless) {
			long adreqstarttime = System.currentTimeMillis();
			// adreqendtime is static, so the gap is measured from the last request of any
			// instance. A request ending at 10000 and a new one at 13000 gives 3000 < 5000, which
			// is refused.
			if ((adreqstarttime - adreqendtime) < PAGELESS_INTERVAL) {
				AdUtil.logCreate(Log.INFO, "Not pageless Ad refresh. (" +
						(adreqstarttime - adreqendtime) + "ms)");
				check = false;
			}
		}
		
		return check;
	}
	
	private void endAdViewListener() {
		// The end time is recorded even without a listener, because the pageless check depends on
		// it.
		adreqendtime = System.currentTimeMillis();
		AdUtil.logCreate(Log.DEBUG, "Ad Request End Time : " +
				adreqendtime);
		AdUtil.logCreate(Log.DEBUG, "Create AdView end.");
		if (this.adViewListener != null) {
			AdUtil.logCreate(Log.DEBUG, "call Adview activity end listener.");
			// The listener runs on the UI handler's thread and receives the map as it stands.
			uiThreadHandler.post(new Runnable() {
				public void run() {
					adViewListener.onAdViewActivityEnd(adResponses);
				}
			});
		}
	}
	
	/**
	 * Measures as RelativeLayout does and sets the same size again; the only addition is logging.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		AdUtil.logCreate(Log.DEBUG, "Call onMeasure : " +
				widthMeasureSpec + " , " + heightMeasureSpec);
		AdUtil.logCreate(Log.DEBUG, "Call onMeasure : " +
				width + " , " + height);
		
		setMeasuredDimension(width, height);
	}
}
