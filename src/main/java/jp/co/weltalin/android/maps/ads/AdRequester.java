/*
 * Builds the ad query from the space and its positions and sends it with shared timeouts,
 * User-Agent and B cookie. It then turns the JSON answer's ads array into Ad objects keyed by
 * position. Every image is downloaded within the same call, so requestAd blocks for the whole
 * exchange and has to run off the main thread.
 */
package jp.co.weltalin.android.maps.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Asks the ad server (the string adview_url) for the ads of a space's positions, and sends
 * beacons.
 */
public class AdRequester {

	/**
	 * Gives the ad of each position the server returned, none where it has no ad. An HTTP error
	 * or an answer that cannot be read throws.
	 */
	public static Map<String, Ad> requestAd(Context context, String spaceid, String position)
			throws IOException, JSONException {
		// Looked up by name at run time, so a missing adview_url throws
		// Resources.NotFoundException.
		String adviewUrl = context.getResources().getString(context.getResources().getIdentifier(
				"adview_url", "string", context.getPackageName()));
		// Both values are URL-encoded, so a position list such as TOP,BOTTOM goes out with its
		// comma escaped.
		HttpURLConnection con = open(adviewUrl + "?spaceid=" + URLEncoder.encode(spaceid, "UTF-8")
				+ "&position=" + URLEncoder.encode(position, "UTF-8")
				+ (AdManager.inTestMode ? "&test=1" : ""));
		InputStream in = con.getInputStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole body as
		// one token.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		String setCookie = con.getHeaderField("Set-Cookie");
		// Takes the B value from a Set-Cookie header that starts with B=. With no header, the
		// empty string is matched instead.
		String bcookie = AdUtil.matchString("^B=([^;]*)", setCookie == null ? "" : setCookie);
		// This check treats "-1" as no match, and the cookie from an earlier answer is then kept.
		if (!"-1".equals(bcookie)) {
			AdManager.userId = bcookie;
		}

		Map<String, Ad> ads = new HashMap<String, Ad>();
		// Throws JSONException unless the body is an object holding an ads array.
		JSONArray list = new JSONObject(body).getJSONArray("ads");
		for (int i = 0; i < list.length(); i++) {
			JSONObject json = list.getJSONObject(i);
			Ad ad = new Ad();
			// Required: getString throws when an entry has no position. Every other field is
			// optional and defaults to "", false or null.
			ad.position = json.getString("position");
			ad.portrait = fetchImage(json.optString("portrait"));
			ad.expand = fetchImage(json.optString("expand"));
			ad.pr = json.optBoolean("pr");
			ad.href = slots(json.optJSONArray("href"));
			ad.portraitCoords = slots(json.optJSONArray("coords"));
			ad.waitsec = json.optString("waitsec");
			ad.intervalmin = json.optString("intervalmin");
			ad.adcsc = json.optString("adcsc");
			ad.open = json.optString("open");
			ad.expandBeacon = json.optString("expandbeacon");
			// A later entry with the same position replaces the earlier one.
			ads.put(ad.position, ad);
		}
		AdUtil.logCreate(Log.DEBUG, "Ads received : " + ads.keySet());
		return ads;
	}

	/**
	 * Sends a beacon and only logs a failure.
	 */
	public static void requestBeacon(Context context, String url) {
		try {
			HttpURLConnection con = open(url);
			// getResponseCode is what sends the request; the body is never read.
			AdUtil.logCreate(Log.DEBUG, "Beacon " + con.getResponseCode() + " : " + url);
			con.disconnect();
		} catch (IOException e) {
			AdUtil.logCreate(Log.WARN, "Beacon failed : " + url, e);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		// Every connection gets the same timeouts and User-Agent, and the cookie header is added
		// only once a non-empty cookie has been stored.
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(AdConst.REQUEST_TIMEOUT);
		con.setReadTimeout(AdConst.REQUEST_TIMEOUT);
		con.setRequestProperty("User-Agent", AdManager.getUserAgent());
		String bcookie = AdManager.getUserId();
		if (bcookie != null && !"".equals(bcookie)) {
			con.setRequestProperty(AdConst.BHEADER, "B=" + bcookie);
		}
		return con;
	}

	/** null where the ad has no such image. */
	private static Bitmap fetchImage(String url) throws IOException {
		// No URL means no download; optString gives "" for a missing key.
		if (AdUtil.isEmpty(url)) {
			return null;
		}
		InputStream in = open(url).getInputStream();
		// decodeStream returns null for data it cannot decode, and the Ad then holds no image.
		Bitmap image = BitmapFactory.decodeStream(in);
		in.close();
		return image;
	}

	/** The five slots of href or coords, "" where one is empty. */
	private static String[] slots(JSONArray array) {
		String[] slots = {"", "", "", "", ""};
		// Example: ["a", "b"] gives {"a", "b", "", "", ""}. A longer array is cut to five entries,
		// and null leaves all five empty.
		for (int i = 0; array != null && i < array.length() && i < slots.length; i++) {
			slots[i] = array.optString(i);
		}
		return slots;
	}
}
