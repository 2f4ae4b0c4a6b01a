/*
 * Tests GNAdView's ad loop against the local StandInServer: the request parameters, how a returned
 * banner's page is sorted and switched in, failure counting, which browser opens and how touches
 * are routed. PageWebView shadows every WebView and records each page it loads. The tests then
 * play that page's finish and HTML dump themselves through its WebViewClient and WebChromeClient.
 * Requests are made on other threads, so helpers poll with short sleeps while idling the main
 * looper. Each view gets its own Location value, so its requests can be told apart from those of
 * views still looping from earlier tests.
 */
package jp.co.privonia.gnadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GNAdViewTest.PageWebView.class)
public class GNAdViewTest {

	/** Keeps the WebViews that load a page, so the test can play that page's callbacks. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		/**
		 * Shared by all tests and cleared in setUp; pages are kept in load order, so the last
		 * entry is the newest.
		 */
		static final List<WebView> pages = new ArrayList<WebView>();
		@RealObject WebView real;

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// javascript: loads run script in a page that is already kept, so they are not counted
			// as new pages.
			if (!url.startsWith("javascript:")) pages.add(real);
		}

		@Implementation
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			pages.add(real);
		}
	}

	/**
	 * One image with no width and one with width 0.
	 */
	private static final String BANNER_AND_BEACON = "<img src=\"a.gif\"><img src=\"b.gif\" width=\"0\">";
	/**
	 * A page with no image at all.
	 */
	private static final String NO_BANNER = "<html><body><p>none</p></body></html>";

	private Activity activity;
	/**
	 * Listener callbacks in the order they arrive; tests compare the list's text.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		StandInServer.requests.clear();
		PageWebView.pages.clear();
		activity = Robolectric.setupActivity(Activity.class);
	}

	private GNAdView view(String appId, GNTouchType touchType) {
		GNAdView view = new GNAdView(activity, GNAdSize.W320H50, touchType);
		// Log.INFO lets the SDK's info messages reach the log.
		view.setLogPriority(Log.INFO);
		view.setAppId(appId);
		// marks this view's requests apart from those of earlier tests' views, still looping
		view.setLocation("view" + System.identityHashCode(view));
		view.setListener(new GNAdEventListener() {
			public void onReceiveAd(GNAdView v) { events.add("receive"); }
			public void onFaildToReceiveAd(GNAdView v) { events.add("fail"); }
			public void onStartInternalBrowser(GNAdView v) { events.add("internal"); }
			public void onStartExternalBrowser(GNAdView v) { events.add("external"); }
			public void onTerminateInternalBrowser(GNAdView v) { events.add("terminate"); }
		});
		return view;
	}

	/** A view loaded from the stand-in server, its listener having heard the result. */
	private GNAdView loaded(String appId, GNTouchType touchType) throws Exception {
		GNAdView view = view(appId, touchType);
		activity.setContentView(view);
		view.startAdLoop();
		// startAdLoop returns before the request ends; one event means the ad was received or
		// failed.
		awaitEvents(1);
		return view;
	}

	private void awaitEvents(int count) throws Exception {
		// Waits up to 200 × 25 ms = 5 s; the final assertEquals also fails if more events arrived
		// than expected.
		for (int i = 0; i < 200 && events.size() < count; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, events.size());
	}

	private static String awaitRequest(String part) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (String request : StandInServer.requests) {
				// Only ad requests, on /yie/ld/ms, are matched, by a piece of their query.
				if (request.startsWith("/yie/ld/ms?") && request.contains(part)) return request;
			}
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		fail("no request with " + part);
		return null;
	}

	private static int requestsOf(GNAdView view) {
		int count = 0;
		for (String request : StandInServer.requests) {
			// Counts the requests carrying this view's location; tests use the count to show no
			// new request was made.
			if (request.contains("Location=" + view.getLocation())) count++;
		}
		return count;
	}

	private static WebView lastPage() {
		return PageWebView.pages.get(PageWebView.pages.size() - 1);
	}

	private static String html(WebView web) {
		// The ad HTML passed to the last loadDataWithBaseURL.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** Plays a finished page and its HTML dump, as the WebView would. */
	private static void showPage(WebView web, String html) {
		// The page finishes first; the alert starting with "[DUMP_HTML]" then carries the page's
		// HTML to the view.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://dummy.gnadsdk/");
		shadowOf(web).getWebChromeClient().onJsAlert(web, "http://dummy.gnadsdk/", "[DUMP_HTML]" + html,
				new JsResult(new JsResult.ResultReceiver() {
					public void onJsResultComplete(JsResult result) {}
				}));
	}

	/** Lets the 2 s switch timer run and the switch post land. */
	private static void afterSwitchDelay() throws Exception {
		// The timer runs in real time, so a real sleep is needed; 2300 ms leaves 300 ms over the 2
		// s delay.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView shownWebView(GNAdView view) {
		// The pager's first child is the GNAdWebView that wraps the shown WebView.
		return (WebView) ((GNAdWebView) view.pager.getChildAt(0)).getChildAt(0);
	}

	private void grantCoarseLocation() {
		// Marks coarse location as requested and granted in the app's package info.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.requestedPermissions = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};
		info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
	}

	private LocationManager locationManager() {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Test
	public void requestCarriesTheAppDeviceAndTargetingParams() throws Exception {
		// The carrier comes from the SIM operator; the last network location is fixed at 35.5,
		// 139.25.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("44010");
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

		GNAdView unpermitted = view("10001", GNTouchType.TAP_AND_FLICK);
		unpermitted.setGeoLocationEnable(true);
		unpermitted.setLocation("Osaka Kita");
		unpermitted.startAdLoop();
		// Without the permission no geo parameters are sent, even with geo location enabled;
		// a_adid is absent because tracking is off.
		String osaka = awaitRequest("Location=Osaka%20Kita");
		assertFalse(osaka.contains("geo_lat"));
		assertFalse(osaka.contains("a_adid"));

		grantCoarseLocation();
		GNAdView view = view("10001", GNTouchType.TAP_AND_FLICK);
		view.setGeneration(3);
		view.setGender(1);
		view.setLocale("ja");
		// The three-letter value is not taken: the request still says LocaleID=ja.
		view.setLocale("jpn");
		view.setLocation("Tokyo");
		view.setGeoLocationEnable(true);
		view.setTrackingTerminalEnabled(true);
		view.startAdLoop();
		String request = awaitRequest("Location=Tokyo");
		// The terminal id the view stored in the SDK's private preferences; the request must carry
		// the same value.
		String terminalId = activity.getSharedPreferences("__GNAdSDK__", Context.MODE_PRIVATE).getString("TerminalId", null);
		// Each piece keeps its ? or & boundaries, so one parameter can't match inside another.
		for (String param : new String[] {"?ver=1.4.5&", "&zoneid=10001&", "&app_id=10001&", "&yield=1",
				"&ap_id=jp.co.cyvabex.penguinfly", "&ap_name=PenguinFly", "&ua=", "&lan=en", "&carrie=44010",
				"&dv_model=robolectric", "&GenerationID=3", "&GenderID=1", "&LocaleID=ja", "&geo_lat=35.5",
				"&geo_lng=139.25", "&a_adid=" + terminalId}) {
			assertTrue(param + " in " + request, request.contains(param));
		}
		// A first request carries no adcnt.
		assertFalse(request.contains("adcnt"));

		GNAdView second = view("10001", GNTouchType.TAP_AND_FLICK);
		second.setLocation("Nagoya");
		second.setTrackingTerminalEnabled(true);
		second.startAdLoop();
		// A second view reuses the stored terminal id.
		assertTrue(awaitRequest("Location=Nagoya").contains("&a_adid=" + terminalId));
	}

	@Test
	public void loadedBannerIsShownAfterItsPageAndRotatesByItsCycle() throws Exception {
		GNAdView view = loaded("10001", GNTouchType.TAP_AND_FLICK);
		assertEquals("[receive]", events.toString());
		WebView web = lastPage();
		assertTrue(html(web).contains("banner1.gif"));
		// The banner's cycle, 20000 ms, becomes the pager's loopCycle.
		assertEquals(20000, (int) ReflectionHelpers.getField(view.pager, "loopCycle"));
		// Nothing is shown until the page has been sorted and the switch delay has passed.
		assertEquals(0, view.pager.getChildCount());

		showPage(web, html(web));
		// Still nothing right after the page finishes, because the switch waits 2 s.
		assertEquals(0, view.pager.getChildCount());
		afterSwitchDelay();
		assertSame(web, shownWebView(view));
	}

	@Test
	public void bannerHtmlIsClassified() throws Exception {
		GNAdView view = loaded("10001", GNTouchType.TAP_AND_FLICK);
		// a hyphenated zero width is no beacon: banner + beacon
		showPage(lastPage(), "<img style=\"max-width: 0px\" src=\"a.gif\"><img width=\"0\" src=\"b.gif\">");
		afterSwitchDelay();
		assertEquals(1, view.pager.getChildCount());

		// an iframe's source is loaded and its HTML classified
		view.startLoadNewAd();
		awaitEvents(2);
		WebView banner = lastPage();
		// The iframe's src is loaded in a second WebView, whose HTML is then sorted in turn.
		showPage(banner, "<iframe width=\"320\" src=\"http://127.0.0.1:18080/frame\"></iframe>");
		WebView iframe = lastPage();
		assertNotSame(banner, iframe);
		assertEquals("http://127.0.0.1:18080/frame", shadowOf(iframe).getLastLoadedUrl());
		showPage(iframe, BANNER_AND_BEACON);
		// Once its HTML is read the iframe's WebView is destroyed, and the outer page is the one
		// shown.
		assertTrue(shadowOf(iframe).wasDestroyCalled());
		afterSwitchDelay();
		assertSame(banner, shownWebView(view));

		// after a banner has been shown, no banner moves on to the next one, then restarts the loop
		view.startLoadNewAd();
		awaitEvents(3);
		showPage(lastPage(), NO_BANNER);
		// A page with no banner moves on to the next banner in the list, whose HTML holds
		// banner2.gif.
		assertTrue(html(lastPage()).contains("banner2.gif"));
		Object timer = ReflectionHelpers.getField(view.pager, "timer");
		int requests = requestsOf(view);
		showPage(lastPage(), NO_BANNER);
		// A second blank page restarts the loop with a new timer instead of making a request, so
		// the count stays the same.
		assertNotSame(timer, ReflectionHelpers.getField(view.pager, "timer"));
		assertEquals(requests, requestsOf(view));
	}

	@Test
	public void noBannerBeforeAnyIsShownReRequestsTwo() throws Exception {
		loaded("10001", GNTouchType.TAP_AND_FLICK);
		showPage(lastPage(), NO_BANNER);
		// No banner before any has been shown makes a new request that asks for two ads.
		awaitRequest("adcnt=2");
		awaitEvents(2);
	}

	@Test
	public void failuresSlowTheLoopThenStopItAndASuccessClearsTheCount() throws Exception {
		// App id 99999 makes the server answer with a failure.
		GNAdView view = view("99999", GNTouchType.TAP_AND_FLICK);
		view.startAdLoop();
		awaitEvents(1);
		view.startLoadNewAd();
		awaitEvents(2);
		// A valid id then succeeds and resets the failure count, so the run below counts from 1.
		view.setAppId("10001");
		view.startAdLoop();
		awaitEvents(3);
		assertEquals("[fail, fail, receive]", events.toString());

		int requests = requestsOf(view);
		// An empty app id fails without reaching the server, so the request count stays the same.
		view.setAppId("");
		for (int failures = 1; failures <= 5; failures++) {
			view.startLoadNewAd();
			awaitEvents(3 + failures);
			// From the 3rd failure in a row the cycle is 600000 ms instead of 20000 ms; at the 5th
			// the loop pauses.
			assertEquals(failures >= 3 ? 600000 : 20000, (int) ReflectionHelpers.getField(view.pager, "loopCycle"));
			assertEquals(failures >= 5, (boolean) ReflectionHelpers.getField(view.pager, "isPaused"));
		}
		assertEquals(requests, requestsOf(view));
	}

	@Test
	public void internalBannerLinkOpensTheInternalBrowser() throws Exception {
		GNAdView view = loaded("10001", GNTouchType.TAP_AND_FLICK);
		WebView web = lastPage();
		// True means the view takes the link itself; this banner opens GNAdWebActivity with the
		// link in the URL extra.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/landing/1"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GNAdWebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/landing/1", intent.getStringExtra("URL"));
		// Going invisible and then visible marks the return from the internal browser and gives
		// one terminate event; the repeated VISIBLE adds none.
		view.dispatchWindowVisibilityChanged(View.INVISIBLE);
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertEquals("[receive, internal, terminate]", events.toString());

		// the banner's next load still takes a tap that loads a resource as a click
		view.startLoadNewAd();
		awaitEvents(4);
		// The same WebView is reused for the next load.
		assertSame(web, lastPage());
		((GNAdWebView) web.getParent()).setLoadedFlag(true);
		((GNAdWebView) web.getParent()).onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, null));
		shadowOf(web).getWebViewClient().onLoadResource(web, "http://127.0.0.1:18080/landing/1");
		assertEquals("[receive, internal, terminate, receive, internal]", events.toString());
	}

	@Test
	public void undetectableExternalBannerSwitchesAndOpensTheExternalBrowser() throws Exception {
		// This banner opens externally; it is switched in after the delay.
		GNAdView view = loaded("10002", GNTouchType.TAP_AND_FLICK);
		WebView web = lastPage();
		showPage(web, html(web));
		afterSwitchDelay();
		assertSame(web, shownWebView(view));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/landing/3");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The external browser is opened with ACTION_VIEW and the link as its data.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://127.0.0.1:18080/landing/3"), intent.getData());
		assertEquals("[receive, external]", events.toString());
	}

	@Test
	public void touchOnTheVeilReachesTheShownBanner() throws Exception {
		// Each touch type gets its own loaded view; events are cleared at the end of each pass.
		for (GNTouchType type : GNTouchType.values()) {
			GNAdView view = loaded("10002", type);
			WebView web = lastPage();
			showPage(web, "");
			afterSwitchDelay();
			final List<Integer> received = new ArrayList<Integer>();
			web.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					received.add(event.getAction());
					return true;
				}
			});
			long now = SystemClock.uptimeMillis();
			view.veilView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// TOUCHDOWN sends both down and up to the banner on the press; TAP_AND_FLICK sends
			// nothing until the release. Either way the banner gets down and up once.
			assertEquals(type + " press", type == GNTouchType.TOUCHDOWN ? 2 : 0, received.size());
			view.veilView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
			assertEquals(type + " tap", "[" + MotionEvent.ACTION_DOWN + ", " + MotionEvent.ACTION_UP + "]", received.toString());
			events.clear();
		}
	}

	@Test
	public void stopAdLoopPausesAndRemovesLocationUpdates() throws Exception {
		grantCoarseLocation();
		GNAdView view = loaded("10001", GNTouchType.TAP_AND_FLICK);
		view.setGeoLocationEnable(true);
		// Enabling geo location after the load registers one update listener.
		assertEquals(1, shadowOf(locationManager()).getRequestLocationUpdateListeners().size());
		view.stopAdLoop();
		assertTrue(shadowOf(locationManager()).getRequestLocationUpdateListeners().isEmpty());
		// refreshAd returns false once the loop is stopped.
		assertFalse(view.pager.refreshAd());
	}

	@Test
	public void heightFollowsTheSizeRatio() {
		GNAdView view = view("10001", GNTouchType.TAP_AND_FLICK);
		// AT_MOST 640 with an open height: the width takes all 640 px and the height keeps the
		// 320:50 ratio, 640 × 50 / 320 = 100.
		view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(640, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		// fromValue matches exact sizes; a pair it doesn't know, such as 300x251, gives W320H50.
		assertSame(GNAdSize.W300H250, GNAdSize.fromValue(300, 250));
		assertSame(GNAdSize.W320H50, GNAdSize.fromValue(300, 251));
	}

	@Test
	public void bannersParseWithClampedCyclesIntoTheSameList() throws Exception {
		ArrayList<GNBanner> banners = new ArrayList<GNBanner>();
		String json = "{\"ads\":[" + ad(-5, 1) + "," + ad(10, 2) + "," + ad(200, 3) + "," + ad(60, 1) + "]}";
		// fromJson fills the list passed in and returns that same list.
		assertSame(banners, GNBanner.fromJson(json, banners));
		// Cycles given in seconds become milliseconds held between 15 and 120 s (10 → 15000, 200 →
		// 120000, 60 → 60000), while -5 gives 0.
		int[] cycles = {0, 15000, 120000, 60000};
		// browser_type 1 gives INTERNAL; 2 and 3 give EXTERNAL.
		GNBrowserType[] types = {GNBrowserType.INTERNAL, GNBrowserType.EXTERNAL, GNBrowserType.EXTERNAL, GNBrowserType.INTERNAL};
		for (int i = 0; i < 4; i++) {
			assertEquals(cycles[i], banners.get(i).cycle);
			assertEquals(types[i], banners.get(i).browserType);
		}
		// The js_tag is URL-decoded to <b> and placed inside a body.
		assertTrue(banners.get(0).tag.contains("<body><b></body>"));
		GNBanner first = banners.get(0);
		// Parsing again clears the list but reuses the first GNBanner object: one entry, the same
		// instance.
		GNBanner.fromJson("{\"ads\":[" + ad(0, 2) + "]}", banners);
		assertEquals(1, banners.size());
		assertSame(first, banners.get(0));
		assertEquals(0, first.cycle);

		for (String bad : new String[] {"{\"ads\":[]}", "not json", "{\"ads\":[{\"js_tag\":\"x\"}]}"}) {
			try {
				GNBanner.fromJson(bad, banners);
				fail(bad);
			} catch (GNAPIException e) {
				// An empty ads array gives BANNER_EMPTY; text that isn't JSON, or an ad lacking
				// fields, gives INVALID_BANNER_DATA, the enum name being the message.
				assertEquals(bad.equals("{\"ads\":[]}") ? "BANNER_EMPTY" : "INVALID_BANNER_DATA", e.getMessage());
			}
		}
	}

	private static String ad(int cycle, int browserType) {
		// Builds one ad entry with a URL-encoded js_tag, the given cycle and browser_type, and
		// detectable set to true.
		return "{\"js_tag\":\"%3Cb%3E\",\"cycle\":" + cycle + ",\"browser_type\":" + browserType + ",\"detectable\":true}";
	}
}
