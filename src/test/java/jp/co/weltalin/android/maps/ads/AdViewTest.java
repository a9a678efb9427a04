/*
 * Robolectric tests of the ad view against the local ad server. They cover per-position results
 * and their codes, the full-screen SITS ad and its interval, and opening landing pages from a
 * banner and from an expand layout. They also check the beacons sent along the way and how the B
 * cookie is stored. Each request goes through AdViewForInstance with a listener, and the test
 * pumps the main looper with MapViewTest.run until the listener's end callback fires. The
 * activity's content is a FrameLayout that banners are added to. Started activities are read back
 * through Robolectric to get the URL handed to the browser.
 */
package jp.co.weltalin.android.maps.ads;

import static jp.co.weltalin.android.maps.MapViewTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.TreeSet;

import jp.co.weltalin.android.maps.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWorkerAnimatedView.class)
public class AdViewTest {
    private Activity activity;
    private AdServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // An empty FrameLayout as the app's content. show adds banners to it, and the expand test
        // counts content children around it.
        activity.setContentView(new FrameLayout(activity));
        server = new AdServer(activity.getString(R.string.adview_url));
        // Removes "/ad" from the ad URL, so the expected landing URLs come from the same resource
        // the server was started with.
        base = activity.getString(R.string.adview_url).replace("/ad", "");
    }

    @After
    public void tearDown() {
        // Every test gets its own server and stops it here, even when the test fails.
        server.stop();
    }

    /** Requests as an app does and gives what the listener was handed at the end. */
    static Map<String, AdResponse> request(Context context, String spaceid, String position,
            boolean pageless) throws InterruptedException {
        // Filled by onAdViewActivityEnd and null until then.
        final Object[] end = new Object[1];
        AdViewForInstance view = new AdViewForInstance(context, spaceid, position, pageless, false);
        view.setAdViewListener(new AdViewBase.AdViewListener() {
            public void onAdViewActivityStart() {
                // The start callback must come before the end; a start after the end fails here.
                assertNull(end[0]);
            }

            public void onAdViewActivityEnd(Map<String, AdResponse> adResponses) {
                end[0] = adResponses;
            }
        });
        view.requestFreshAd();
        // At most 100 rounds, about 10 s of looper time. If the end never fires, null comes back.
        for (int i = 0; i < 100 && end[0] == null; i++) {
            run(100);
        }
        @SuppressWarnings("unchecked")
        Map<String, AdResponse> responses = (Map<String, AdResponse>) end[0];
        return responses;
    }

    private Map<String, AdResponse> request(String position) throws InterruptedException {
        return request(activity, "space1", position, false);
    }

    /** Taps a view and gives the URL handed to the browser. */
    private String open(View view) throws InterruptedException {
        // performClick returns true only when the view has a click listener.
        assertTrue(view.performClick());
        Intent intent = null;
        // Up to 200 rounds, about 20 s of looper time, for the intent to be started.
        for (int i = 0; i < 200 && intent == null; i++) {
            run(100);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        // The intent's data string is the landing URL.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private AdContainer show(AdResponse response) {
        AdContainer container = response.getAdlayout();
        ((FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .addView(container);
        // Lets the main looper settle after the container is added, before the test clicks it.
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    @Test
    public void eachPositionEndsWith200AContainerAndItsRslog() throws Exception {
        Map<String, AdResponse> responses = request("TOP,BOTTOM");
        // The two positions of one request answer separately. Their rslogs differ in A and L.
        assertEquals(2, responses.size());
        for (String pos : new String[] {"TOP", "BOTTOM"}) {
            assertEquals("200", responses.get(pos).getCode());
            assertEquals("AdView Success", responses.get(pos).getMessage());
            // Every successful container holds the portrait view.
            assertNotNull(responses.get(pos).getAdlayout().findViewById(AdConst.PORTRAIT_ID));
        }
        assertEquals("A=100&M=m1&L=TOP&S=space1", responses.get("TOP").getRslog());
        assertEquals("A=101&M=m1&L=BOTTOM&S=space1", responses.get("BOTTOM").getRslog());
        // An ad with no portrait image gives an empty container.
        AdResponse middle = request("MIDDLE").get("MIDDLE");
        assertEquals("200", middle.getCode());
        assertEquals(0, middle.getAdlayout().getChildCount());
    }

    @Test
    public void refusedAndFailedRequestsEndWith400201Or500() throws Exception {
        // Order matters here. The pageless request relies on the one before it having just ended,
        // and the server is stopped only after the requests that need it. An empty spaceid is
        // refused with 400, and its only response is keyed by null instead of by TOP.
        assertEquals("400", request(activity, "", "TOP", false).get(null).getCode());
        // A pageless request within 5 s of the last request's end.
        assertEquals("400", request(activity, "space1", "TOP", true).get("TOP").getCode());
        // LEFT answers with 201.
        assertEquals("201", request("LEFT").get("LEFT").getCode());
        // An application context instead of the activity makes the same TOP request fail with 500.
        assertEquals("500", request(activity.getApplicationContext(), "space1", "TOP", false)
                .get("TOP").getCode());
        server.stop();
        // A failed SITS request takes its placeholder away.
        assertEquals("500", request("SITS").get("SITS").getCode());
        assertNull(activity.findViewById(AdConst.SUBIMAGE_ID));
        // In landscape a TOP request is refused with 400.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("400", request("TOP").get("TOP").getCode());
    }

    @Test
    public void aFullScreenAdFadesInOverThePlaceholderAndIsRemovedAfterWaitsec() throws Exception {
        // After a successful SITS, both the placeholder and its parent are in the activity.
        assertEquals("200", request("SITS").get("SITS").getCode());
        assertNotNull(activity.findViewById(AdConst.SUBIMAGE_ID));
        assertNotNull(activity.findViewById(AdConst.SITSPARENT_ID));
        // 300 ms later the window has gone full screen and the ad's interval is saved: 30 minutes,
        // stored as 30 * 60 * 1000 = 1800000 ms.
        run(300);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(30 * 60 * 1000L, activity.getSharedPreferences("yjadviewpref",
                Context.MODE_PRIVATE).getLong("intervalms", -1));

        // After waitsec the ad, its parent and the full-screen flag are gone; 3000 ms of looper
        // time is enough here.
        run(3000);
        assertNull(activity.findViewById(AdConst.SUBIMAGE_ID));
        assertNull(activity.findViewById(AdConst.SITSPARENT_ID));
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Within the interval after the app stopped, SITS is left out of the next request, once.
        new AdViewForInstance(activity, "space1", "SITS").setAppStopTime();
        // With SITS dropped, no position is left, so the request is refused and its response is
        // keyed by "".
        assertEquals("400", request("SITS").get("").getCode());
        // The next request keeps SITS and answers both positions, sorted through a TreeSet for a
        // stable string.
        assertEquals("[BOTTOM, SITS]", new TreeSet<String>(request("SITS,BOTTOM").keySet()).toString());
    }

    @Test
    public void aBannerTapOpensTheLandingUrlInTheBrowser() throws Exception {
        // The banner's portrait opens the landing page of its own position.
        AdContainer bottom = show(request("BOTTOM").get("BOTTOM"));
        assertEquals(base + "/landing/BOTTOM", open(bottom.findViewById(AdConst.PORTRAIT_ID)));
    }

    @Test
    public void expandOpensOverTheContentWithItsLinksAndSlidesAwayOnClose() throws Exception {
        AdContainer top = show(request("TOP").get("TOP"));
        View app = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the TOP portrait opens the expand layout and hides the app's content beneath it.
        top.findViewById(AdConst.PORTRAIT_ID).performClick();
        View expand = activity.findViewById(AdConst.EXPANDLAYOUT_ID);
        assertEquals(View.VISIBLE, expand.getVisibility());
        assertEquals(View.INVISIBLE, app.getVisibility());

        ViewGroup links = (ViewGroup) expand.findViewById(AdConst.MALTI_LINK_ID);
        // The expand layout has two links, and the second opens TOP2's landing page.
        assertEquals(2, links.getChildCount());
        assertEquals(base + "/landing/TOP2", open(links.getChildAt(1)));

        expand.findViewById(AdConst.CLOSE_ID).performClick();
        // One second for the slide-away to run before the visibilities are checked.
        run(1000);
        assertEquals(View.GONE, expand.getVisibility());
        assertEquals(View.VISIBLE, app.getVisibility());
        // The server log shows the open call and both the expand and close beacons for TOP.
        String requests = server.requests.toString();
        assertTrue(requests, requests.contains("/open?pos=TOP"));
        assertTrue(requests, requests.contains("/beacon?pos=TOP&IVaction=expand"));
        assertTrue(requests, requests.contains("/beacon?pos=TOP&IVaction=close"));

        // Another tap replaces the expand layout instead of stacking a second one.
        top.findViewById(AdConst.PORTRAIT_ID).performClick();
        // Content holds the app's FrameLayout and one expand layout.
        assertEquals(2, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void theBCookieFromTheServerGoesIntoTheCookieStore() throws Exception {
        // Made before the request, yet getBcookie reads the cookie that the request received.
        AdViewForInstance view = new AdViewForInstance(activity, "space1", "TOP", true);
        request("TOP");
        // The cookie the local server hands out for space1: "b" followed by the hex of the
        // string's hashCode.
        String bcookie = "b" + Integer.toHexString("space1".hashCode());
        assertEquals(bcookie, view.getBcookie());
        // The first request the server logged carries test=1.
        assertTrue(server.requests.get(0), server.requests.get(0).endsWith("&test=1"));

        AdViewForInstance.startSyncBcookie(activity);
        // After startSyncBcookie, CookieManager holds B= with that cookie for the ad site's
        // domain.
        assertTrue(CookieManager.getInstance().getCookie("weltalin.co.jp").contains("B=" + bcookie));
        AdViewForInstance.stopSyncBcookie();
    }
}
