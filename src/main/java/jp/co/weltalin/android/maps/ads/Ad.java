/*
 * Data holder that AdRequester.requestAd fills field by field and callers read through the
 * getters. The fields are package-private, so only this package sets them.
 */
package jp.co.weltalin.android.maps.ads;

import android.graphics.Bitmap;

/**
 * One ad of a position, as AdRequester reads it from the ad server.
 */
public class Ad {
	String position;
	/**
	 * null when the answer named no image for it.
	 */
	Bitmap portrait;
	Bitmap expand;
	boolean pr;
	/**
	 * requestAd always fills five entries and uses "" for the unused ones.
	 */
	String[] href;
	String[] portraitCoords;
	/**
	 * Kept as the server sent them; "" when the answer left them out.
	 */
	String waitsec;
	String intervalmin;
	String adcsc;
	String open;
	String expandBeacon;

	public String getPosition() {
		return position;
	}

	public Bitmap getPortrait() {
		return portrait;
	}

	public int getPortraitHeight() {
		// Needs a portrait, which requestAd leaves null when the answer has none.
		return portrait.getHeight();
	}

	public Bitmap getExpand() {
		return expand;
	}

	public boolean getPr() {
		return pr;
	}

	public String[] getHref() {
		return href;
	}

	public String[] getPortraitCoords() {
		return portraitCoords;
	}

	public String getWaitsec() {
		return waitsec;
	}

	public String getIntervalmin() {
		return intervalmin;
	}

	public String getAdcsc() {
		return adcsc;
	}

	public String getOpen() {
		return open;
	}

	public String getExpandBeacon() {
		return expandBeacon;
	}
}
