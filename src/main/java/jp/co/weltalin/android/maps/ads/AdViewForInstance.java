/*
 * Ad view built in code with a spaceid and position list. It also has static helpers that write
 * the AdManager user id into the WebView cookie store as a B cookie and start or stop a shared
 * CookieSyncManager. startSyncBcookie creates the sync manager that stopSyncBcookie later stops.
 */
package jp.co.weltalin.android.maps.ads;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class AdViewForInstance extends AdViewBase {
	private static CookieSyncManager cookieSync;
	/**
	 * %s is filled with the user id, and the remaining attributes set expiry, path and domain.
	 */
	private static final String BCOOKIETEMP = "B=%s; expires=Tue, 02-Jun-2037 20:00:00 GMT; path=/; domain=.weltalin.co.jp";
	
	public AdViewForInstance(Context context, String spaceid, String position) {
		this(context, spaceid, position, false, false);
	}
	
	public AdViewForInstance(Context context, String spaceid, String position, boolean testing) {
		this(context, spaceid, position, false, testing);
	}
	
	public AdViewForInstance(Context context, String spaceid, String position, boolean pageless, boolean testing) {
		super(context);
		
		// Invalid values are only logged and the fields stay unset, so a later requestFreshAd ends
		// as a bad request.
		if ("".equals(spaceid) || spaceid == null || "".equals(position) || position == null) {
			AdUtil.logCreate(Log.ERROR, "Not set spaceid or position.");
		} else {
			this.spaceid = spaceid;
			this.position = position;
		}
		
		// pageless and testing are only ever switched on here; passing false keeps the current
		// setting, and test mode is set through AdManager.
		if (pageless) {
			this.pageless = pageless;
		}
		
		if (testing) {
			AdManager.setInTestMode(testing);  
		}
	}
	
	public void setAdData(String spaceid, String position) {
		setAdData(spaceid, position, false);
	}
	
	/**
	 * Passing false does not clear an earlier pageless setting.
	 */
	public void setAdData(String spaceid, String position, boolean pageless) {
		if ("".equals(spaceid) || spaceid == null || "".equals(position) || position == null) {
			AdUtil.logCreate(Log.WARN, "Not set spaceid or position.");
		} else {
			this.spaceid = spaceid;
			this.position = position;
		}
		
		if (pageless) {
			this.pageless = pageless;
		}
	}
	
	public String getBcookie() {
		return AdManager.getUserId();
	}

	/**
	 * Stores the B cookie in the WebView cookie store and starts cookie sync.
	 *
	 * @param context: Activity publisher context.
	 */
	public static void startSyncBcookie(Context context) {
		// Nothing is written when the user id is null or empty.
		String bcookie = AdManager.getUserId();
		if (bcookie != null && !"".equals(bcookie)) {
			cookieSync = CookieSyncManager.createInstance(context);
		    cookieSync.startSync();
	
		    CookieManager cookie = CookieManager.getInstance();
			cookie.setAcceptCookie(true);
		    cookie.removeExpiredCookie();
	        String bcookies = String.format(BCOOKIETEMP, bcookie);
		    cookie.setCookie("weltalin.co.jp", bcookies);
		    AdUtil.logCreate(Log.DEBUG, "Sync Bcookie: " + bcookies);
		    
		    AdUtil.logCreate(Log.DEBUG, "Sync Bcookie start");
		    // Asks for the cookie to be written now instead of waiting for the next periodic sync.
		    cookieSync.sync();
		} else {
			AdUtil.logCreate(Log.INFO, "Bat sync Bcookie! Not set Bcookie");
		}
	}

	public static void stopSyncBcookie() {
		// cookieSync stays set after stopping, so repeated calls stop it again.
		if (cookieSync != null) {
      AdUtil.logCreate(Log.DEBUG, "Sync Bcookie stop");
	    cookieSync.stopSync();
		} else {
			AdUtil.logCreate(Log.DEBUG, "Not sync Bcookie");
		}
	}
}
