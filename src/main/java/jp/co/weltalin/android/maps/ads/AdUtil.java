/*
 * Static helpers used by the ad views: hex digests of strings, level-filtered logging under one
 * tag, posting work back to the caller's thread, writes to a private preference file, and pulling
 * fields out of a URL-encoded ad string with regular expressions. createRSlog builds on
 * matchString, and most helpers log through logCreate.
 */
package jp.co.weltalin.android.maps.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdUtil {

	/**
	 * Hashes the platform-default bytes of val with the named algorithm and formats the digest as
	 * a non-negative BigInteger, so a format such as %032x gives zero-padded hex. Null or empty
	 * val, an unknown algorithm or a bad format all return null.
	 */
	public static String hashCon(String val, String digest, String fm) {
		String result = null;
		if (val != null && val.length() > 0) {
			try {
				MessageDigest md = MessageDigest.getInstance(digest);
				md.update(val.getBytes());
				result = String.format(fm, new BigInteger(1, md.digest()));
			} catch (Exception e) {
				Log.d("YJAdSDK", "Could not generate hash of " + val, e);
			}
		}
		logCreate(Log.DEBUG, "create hash : " + result);
		return result;
	}

	public static void logCreate(int kind, String mess) {
        logCreate(kind, mess, null);
	}

	public static void logCreate(int kind, String mess, Throwable tr) {
        // INFO, WARN and ERROR are always written, while DEBUG and VERBOSE are written only when
        // the tag is loggable at that level. A VERBOSE call that passes, or any kind above ERROR,
        // reaches the default branch and is logged as an error about the kind.
        if (kind >= Log.INFO || Log.isLoggable("YJAdSDK", kind)) {
            switch(kind) {
                case Log.DEBUG:
                    Log.d("YJAdSDK", mess, tr);
                    break;
                case Log.INFO:
                    Log.i("YJAdSDK", mess, tr);
                    break;
                case Log.WARN:
                    Log.w("YJAdSDK", mess, tr);
                    break;
                case Log.ERROR:
                    Log.e("YJAdSDK", mess, tr);
                    break;
	            default:
	            	Log.e("YJAdSDK", "Not valid prameter kind : " + kind);
	            	break;
            }
        }
    }

    /**
     * Logs at ERROR and then throws, so it never returns normally.
     */
    public static void clientError(String message) {
        logCreate(Log.ERROR, message);
        throw new IllegalArgumentException(message);
    }
    
	public static void addUiHandler(Runnable runnable) {
		addUiHandler(runnable, 0);
	}
    
    /**
     * The Handler is created on the calling thread and bound to its Looper, so the caller must be
     * on a Looper thread such as the UI thread. The new thread only posts, and the runnable itself
     * runs back on the caller's thread. A delay of zero uses post, and any other value uses
     * postDelayed.
     */
    public static void addUiHandler(final Runnable runnable, final long delayMillis) {
	    final Handler handler = new Handler();
	    new Thread() {
	        @Override
	        public void run() {
	            try {
	                if (0 == delayMillis) {
	                    handler.post(runnable);
	                } else {
	                    handler.postDelayed(runnable, delayMillis);
	                }
	            } catch (Exception e) {
	                logCreate(Log.ERROR, "Unhandled exception requesting a fresh ad.", e);
	            }
	        }
	    }.start();
    }
    
    public static void writePreference(Context context, String key, Object value) {
    	SharedPreferences pref = context.getSharedPreferences("yjadview", Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = pref.edit();
        // Only String, Integer, Long, Float and Boolean values are stored. A null value or any
        // other type writes nothing, but commit still runs synchronously.
        if (value instanceof String)
            e.putString(key, (String) value);
        else if (value instanceof Integer)
            e.putInt(key, (Integer) value);
        else if (value instanceof Long)
            e.putLong(key, (Long) value);
        else if (value instanceof Float)
            e.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        e.commit();
    }
    
    /**
     * Returns group 1 of the first match, so regex needs at least one capturing group. When
     * nothing matches, it returns the string -1.
     */
    public static String matchString(String regex, String target) {
        String result = "";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(target);
        if (matcher.find()) {
            result = matcher.group(1);
        } else {
        	result = "-1";
        }
        return result;
    }
    
    /**
     * After URL-decoding, takes the text after E=, C= and D= up to the next slash, and the digits
     * after B=, then reorders them. For example, B=12/C=m/D=p/E=s/ gives A=12&M=m&L=p&S=s. If any
     * field is absent or decoding fails, the result is the empty string.
     */
    public static String createRSlog(String adcsc) {
    	String rslog = "";
        String decodecsc;
        try {
			decodecsc = URLDecoder.decode(adcsc, "UTF-8");
			logCreate(Log.DEBUG, "adcsc decode UTF-8 : " + decodecsc);
			
			String spaceid = AdUtil.matchString("E=(.*?)/", decodecsc);
			String matchid = AdUtil.matchString("C=(.*?)/", decodecsc);
			String position = AdUtil.matchString("D=(.*?)/", decodecsc);
			String adid = AdUtil.matchString("B=([0-9]+)/?", decodecsc);
            if (!"-1".equals(spaceid) &&
            	!"-1".equals(matchid) && 
            	!"-1".equals(position) &&
            	!"-1".equals(adid)) {
            	rslog = "A=" + adid + "&M=" + matchid + "&L=" + position + "&S=" + spaceid;
            	logCreate(Log.DEBUG, "create rs log : " + rslog);
            } else {
            	logCreate(Log.DEBUG, "bat create rs log");
            }
		} catch (UnsupportedEncodingException e) {
			logCreate(Log.ERROR, "Bat adcsc decode UTF-8." + e);
		}
    	
    	return rslog;
    }
    
    public static boolean isEmpty(String value) {
    	boolean isEmpty = false;
    	if ("".equals(value) || value == null) {
    		isEmpty = true;
    	}
    	return isEmpty;
    }	
}
