/*
 * Holds fixed values shared by an ad SDK: a version and log tag, preference and hash key names,
 * HTTP header names, the request timeout, integer view IDs, and paired response codes and
 * messages.
 */
package jp.co.weltalin.android.maps.ads;

public class AdConst {

    public static final String SDK_VERSION = "2.1";
    public static final String LOG = "YJAdSDK";

    /**
     * 「プリファレンス」でのタグ名
     */
    public static final String YJADPREF = "yjadviewpref";
    /**
     * ハッシュ文字列のタグ名
     */
    public static final String HASHSTRING = "ysmaudid";

    /**
     * リクエストHTTPヘッダに追加する広告情報連携用タグ
     */
    public static final String UIHEADER = "X-Ysma-Hc";
    /**
     * The Cookie header name sits beside the two custom headers, so all three header names are
     * kept together here.
     */
    public static final String RBCHEADER = "X-Ysma-Bc2";
    public static final String BHEADER = "Cookie";

    /**
     * emulatorのANDROID_IDを判別するのに使う
     */
    public static final String ANDROID_ID_EMULATOR = "9774d56d682e549c";

    /**
     * サーバとの通信のタイムアウト(ミリ秒)
     */
    public static final int REQUEST_TIMEOUT = 20 * 1000;

    /**
     * View に割り当てるID
     */
    public static final int PORTRAIT_ID = 1;
    /**
     * The view IDs run from 1 to 11 with no repeats, so each ID within this set names one view.
     */
    public static final int EXPAND_ID = 2;
    public static final int LOADING_BAR_ID = 3;
    public static final int CLOSE_ID = 4;
    public static final int SPACE_ID = 5;
    public static final int EXPANDLAYOUT_ID = 6;
    public static final int MALTI_LINK_ID = 7;
    public static final int SUBIMAGE_ID = 8;
    public static final int SITSLAYOUT_ID = 9;
    public static final int SITS_ID = 10;
    public static final int SITSPARENT_ID = 11;

    /**
     * レスポンスコード
     */
    public static final String RES_CODE_KEY = "code";
    /**
     * Codes are strings, so comparisons must be made against text such as "200", not against ints.
     */
    public static final String RES_CODE_SUCCESS = "200";
    public static final String RES_CODE_ADNULL = "201";
    public static final String RES_CODE_BADREQUEST = "400";
    public static final String RES_CODE_SYSTEMERR = "500";
    public static final String RES_MESS_KEY = "message";
    /**
     * Each message lines up with the code in the same position above, from success through system
     * error.
     */
    public static final String RES_MESS_SUCCESS = "AdView Success";
    public static final String RES_MESS_ADNULL = "Adview is Null";
    public static final String RES_MESS_BADREQUEST = "Bad request Adview";
    public static final String RES_MESS_SYSTEMERR = "Adview System Error";

}
