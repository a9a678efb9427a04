/*
 * Static state that every ad request in the process shares. requestAd reads inTestMode to add
 * "&test=1" and stores the server's B cookie in userId, which every connection then sends back.
 */
package jp.co.weltalin.android.maps.ads;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * What all ad requests share: the test mode, the B cookie the ad server gave, the User-Agent and
 * the display size.
 */
public class AdManager {
	static boolean inTestMode;
	/** The B cookie value from the ad server's last answer that set one. */
	static String userId;

	public static void setInTestMode(boolean testing) {
		inTestMode = testing;
	}

	public static String getUserId() {
		return userId;
	}

	public static String getUserAgent() {
		// Built from the device's release and model plus the library's log name and SDK version.
		return "Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
				+ ") " + AdConst.LOG + "/" + AdConst.SDK_VERSION;
	}

	public static HashMap<String, Float> getDisplayInfo(Context context) {
		// Holds only widthPixels, as a float.
		HashMap<String, Float> info = new HashMap<String, Float>();
		info.put("widthPixels", (float) context.getResources().getDisplayMetrics().widthPixels);
		return info;
	}
}
