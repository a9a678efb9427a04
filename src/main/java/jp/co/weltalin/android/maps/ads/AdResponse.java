/*
 * Bean built for each position and handed to the listener. The tests expect code "200" with
 * message "AdView Success" on success, and "201", "400" or "500" otherwise, with rslog holding the
 * server's log string.
 */
package jp.co.weltalin.android.maps.ads;

/**
 * The result of one position's ad request, handed to AdViewListener.onAdViewActivityEnd.
 */
public class AdResponse {
	private String code;
	private String message;
	private AdContainer adlayout;
	private String rslog;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public AdContainer getAdlayout() {
		return adlayout;
	}

	public void setAdlayout(AdContainer adlayout) {
		this.adlayout = adlayout;
	}

	public String getRslog() {
		return rslog;
	}

	public void setRslog(String rslog) {
		this.rslog = rslog;
	}
}
