/*
 * Hosts an ad's HTML in a WebView inside a FrameLayout and judges from the page's own markup
 * whether the ad actually rendered. After each page finishes, a JavaScript alert carrying the
 * page's outerHTML is caught by the chrome client, and its img tags are sorted into banners or
 * beacons by zero-width markers. Iframe URLs found in the markup are queued and loaded one at a
 * time in unattached helper WebViews, whose HTML feeds the same shared flags. The outcome goes to
 * the pager as either a switch timer or a request for the next banner. Touches are replayed into
 * the WebView as synthetic taps, and the next resource load decides whether a click is reported.
 */
package jp.co.privonia.gnadsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GNAdWebView extends FrameLayout {

	/**
	 * Loaded as a URL after each page finishes: the page raises an alert whose text is the prefix
	 * below followed by its whole markup, which onJsAlert intercepts and strips.
	 */
	private final String JS_DUMP_HTML = "javascript:alert(\"[DUMP_HTML]\" + document.documentElement.outerHTML.toString());";
	private final String PREFIX_JS_DUMP_HTML = "[DUMP_HTML]";
	private static final String TAG = "GNAdWebView";

	private GNBanner banner;
	private final GNAdLogger log;

	private final WebView webView;
	private GNAdPager switchPager;

	// デバック用正規表現：img,Beacon,iframe
	private final static Pattern PATTERN_IMG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * A beacon is an img whose markup contains a zero width, either as a style "width: 0px" or as
	 * an attribute width="0".
	 */
	private final static Pattern PATTERN_BEACON1 = Pattern.compile("width: 0px", Pattern.CASE_INSENSITIVE);
	private final static Pattern PATTERN_BEACON2 = Pattern.compile("width=\"0\"", Pattern.CASE_INSENSITIVE);
	/**
	 * These match the same text preceded by a hyphen, such as "max-width: 0px", which
	 * checkImageTag counts as a banner rather than a beacon.
	 */
	private final static Pattern PATTERN_BEACON1_NONE = Pattern.compile("-width: 0px", Pattern.CASE_INSENSITIVE);
	private final static Pattern PATTERN_BEACON2_NONE = Pattern.compile("-width=\"0\"", Pattern.CASE_INSENSITIVE);
	private final static Pattern PATTERN_IFRAME = Pattern.compile("<iframe[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Both flags accumulate across the main page and every iframe page, and only init() clears
	 * them; decideBanner needs both set to report success.
	 */
	private boolean mIsBanner = false;	// 画像バナーか
	private boolean mIsBeacon = false;	// ビーコンか

	protected interface GNAdWebViewEventListener {
		public void onShowWebPage(GNBrowserType browserType, String url);
	}

	/**
	 * Builds the only visible WebView this view owns, with zoom and vertical scrolling off and
	 * JavaScript enabled, which the HTML dump needs because it runs as a javascript: URL.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public GNAdWebView(Context context, GNAdLogger logger, GNAdSize size, GNBanner banner, GNAdWebViewEventListener listener, GNAdPager aPager) {
		super(context);

		this.log = logger;
		this.banner = banner;

		this.webView = new WebView(context);

		webView.setWebViewClient(new CustomClient());
		webView.setVerticalScrollBarEnabled(false);
		switchPager = aPager;

		WebSettings settings = this.webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setPluginsEnabled(true);

		addView(this.webView);

		this.listener = listener;

		this.webView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11, hence the version guard.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		this.webView.setWebChromeClient(new GNAdWebChromeClient());
	}

	/**
	 * The touch point is replayed into the WebView as a synthetic down and up pair, after arming
	 * the hit test so that onLoadResource inspects the next resource load; returning true keeps
	 * the real event from reaching the WebView.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		setEnableHitTest(true);
		float x = ev.getX();
		float y = ev.getY();
		MotionEvent motionDown = MotionEvent.obtain(5, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		webView.dispatchTouchEvent(motionDown);
		motionDown.recycle();
		MotionEvent motionUp = MotionEvent.obtain(5, 0, MotionEvent.ACTION_UP, x, y, 0);
		webView.dispatchTouchEvent(motionUp);
		motionUp.recycle();
		return true;
	}

	/**
	 * Resets per-banner state and creates a fresh iframe URL queue; it must run before any page
	 * HTML arrives, because searchIframeTag adds to that list.
	 */
	public void init() {
		setEnableHitTest(false);
		setShowedFlag(false);
		setLoadedFlag(false);
		mIsBanner = false;
		mIsBeacon = false;
		bClicked = false;
		miframeSrcs = new ArrayList<String>();
	}

	/**
	 * Hit tests stay off while the banner loads, so the ad's own resource loads are not taken as
	 * clicks; banner.tag is the full HTML page that GNBanner.fromJson built.
	 */
	public void loadData() {
		setEnableHitTest(false);
		webView.loadDataWithBaseURL("http://dummy.gnadsdk", banner.tag, "text/html", "UTF-8", null);
	}

	public void stopLoading() {
		webView.stopLoading();
		setEnableHitTest(true);
	}

	/**
	 * In milliseconds, as GNBanner stores it, and 0 when the server's cycle was zero or negative.
	 */
	public int getCycle() {
		return banner.cycle;
	}

	public void setBanner(GNBanner argBanner) {
		this.banner = argBanner;
	}

	/**
	 * bClicked blocks onLoadResource while a click is being reported, bEnableHitTest is armed by a
	 * touch and disarmed after one resource load, and bShowedFlag and bLoaded gate the pager
	 * notice; bLoaded also gates click detection.
	 */
	private GNAdWebViewEventListener listener;
	private boolean bClicked = false;
	private boolean bEnableHitTest = false;
	private boolean bShowedFlag = false;
	private boolean bLoaded = false;

	public void setEnableHitTest(boolean bHitTest) {
		this.bEnableHitTest = bHitTest;
	}

	public void setShowedFlag(boolean bShowed) {
		this.bShowedFlag = bShowed;
	}

	public void setLoadedFlag(boolean bLoadedFlag) {
		this.bLoaded = bLoadedFlag;
	}

	private class CustomClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			log.i(TAG, "shouldOverrideUrlLoading : " + url);
			// Any navigation the page attempts is reported to the listener as a click, using the
			// banner's browser type, and bClicked keeps onLoadResource from reporting it a second
			// time.
			if (listener != null) {
				bClicked = true;
				listener.onShowWebPage(banner.browserType, url);
			}
			// WebViewでの画面遷移はしないため、常にtrueを返す
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Starts the HTML dump; the markup comes back later through
			// GNAdWebChromeClient.onJsAlert, not here.
			view.loadUrl(JS_DUMP_HTML);
			log.i(TAG, "onPageFinished : " + url);

			// The pager is notified only when the view has been shown and not yet marked loaded.
			if (bShowedFlag && !bLoaded) {
				switchPager.prepareLoadFinish();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			log.i(TAG, "onPageStarted : " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			log.w(TAG, "onReceivedError : " + errorCode + " : " + description + " : " + failingUrl + "[W005]");
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
			log.w(TAG, "onTooManyRedirects : " + cancelMsg + " : " + continueMsg + "[W006]");
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			log.i(TAG, "onLoadResource : " + url);
			// A resource load counts as a click only once per touch: the touch arms
			// bEnableHitTest, the view must already be marked loaded, and the flag is cleared
			// below whatever the hit type turns out to be.
			if (!bClicked && bEnableHitTest && bLoaded) {
				if (view.getHitTestResult() != null) {
					int type = view.getHitTestResult().getType();
					log.i(TAG, "onLoadResource() HitTestResult Type:" + Integer.toString(type));
					// タイプが画像リンクまたはタイプなしの場合はクリックとみなす
					if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE || type == WebView.HitTestResult.UNKNOWN_TYPE) {
						if (listener != null) {
							bClicked = true;
							view.stopLoading();
							log.i(TAG, "onLoadResource : " + "onShowWebPage");
							listener.onShowWebPage(banner.browserType, url);
						}
					// Cleared right after the listener call, so the guard covers only the report
					// itself and a later touch can be reported again.
					bClicked = false;
					}
				}
				setEnableHitTest(false);
			}
		}
	}

	private class GNAdWebChromeClient extends WebChromeClient {

		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			log.w(TAG, "onConsoleMessage : " + message + "[W007]");
			super.onConsoleMessage(message, lineNumber, sourceID);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Only alerts that start with the dump prefix are consumed; confirming the result and
			// returning true means no dialog appears, while every other alert falls through to the
			// default handling.
			if(message.startsWith(PREFIX_JS_DUMP_HTML)){
				onReceiveHtml(message.substring(PREFIX_JS_DUMP_HTML.length()));
				result.confirm();
				return true;
			} else {
				log.w(TAG, "onJSAlert : "+message + "[W008]");
				return super.onJsAlert(view, url, message, result);
			}
		}

		@Override
		public boolean onJsTimeout() {
			log.w(TAG, "onJSTimeout"+"[W009]");
			return super.onJsTimeout();
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota,
				WebStorage.QuotaUpdater quotaUpdater) {
			log.w(TAG, "onReachedMaxAppCacheSize"+"[W010]");
			super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
		}
	}

	/**
	 * Entry point for the main page's markup: each img tag sets the banner or beacon flag, and
	 * then decideBanner reports the outcome to the pager.
	 */
	private void onReceiveHtml(String html) {
		log.i(TAG, "get banner html.\n" + html);

		if (isNotDetectable(html)) {
			return;
		}

		// debug 画像情報の取得
		Matcher m = PATTERN_IMG.matcher(html);
		while (m.find()) {
			String strImageTag = m.group();
			log.i(TAG, "matched:" + strImageTag);
			// 画像情報の整理
			checkImageTag(TAG, strImageTag);
		}
		// バナー状態の判定
		decideBanner(TAG, html);
	}

	/**
	 * バナーデータをJSで取得できたか判定。
	 * @param html
	 * @return 失敗時:true 成功時:false
	 */
	private boolean isNotDetectable(String html) {
		// When detection is off for this banner, or the dump came back null or empty, the pager
		// gets a 2000 switch timer and no tags are examined.
		if (banner.isDetectable == false || html == null || html.isEmpty() == true) {
			log.i(TAG, "Not Detectable.");
			// 判定できない場合はタイマーセットし処理終了
			switchPager.setSwitchViewTimer(2000);
			return true;
		}
		return false;
	}

	/**
	 * バナー画像の判定処理
	 * @param tag
	 * @param strImageTag
	 */
	private void checkImageTag(String tag, String strImageTag) {
		// Example: <img width="0"> matches PATTERN_BEACON2 but not its hyphen form, so it is a
		// beacon; <img style="max-width: 0px"> matches PATTERN_BEACON1 and also "-width: 0px", so
		// it is a banner; an img with no zero width is always a banner.
		if (PATTERN_BEACON1.matcher(strImageTag).find() || PATTERN_BEACON2.matcher(strImageTag).find()) {
			if (PATTERN_BEACON1_NONE.matcher(strImageTag).find() || PATTERN_BEACON2_NONE.matcher(strImageTag).find()) {
				log.i(tag, "This Image is a Banner.");
				mIsBanner = true;
			} else {
				log.i(tag, "This Image is a Beacon.");
				mIsBeacon = true;
			}

		} else {
			log.i(tag, "This Image is a Banner.");
			mIsBanner = true;
		}
	}

	/**
	 * バナー状態を判定
	 * @param html
	 */
	private void decideBanner(String tag, String html) {
		// Success needs at least one banner image and at least one beacon, found on this page or
		// on earlier iframe pages; otherwise iframes are tried before moving on to the next
		// banner.
		if (mIsBeacon && mIsBanner) {
			log.i(tag, "Successful acquisition of the banner.");
			// バナー表示処理成功でタイマーセットし処理終了
			switchPager.setSwitchViewTimer(2000);
		} else {
			// Returns true while any iframe URL is queued, including ones left from earlier pages,
			// so each iframe gets checked in turn before tryNextBannerLoad.
			if (searchIframeTag(tag, html)) {
				return;
			}
			log.i(tag, "This is EMPTY Banner.");
			// バナーの切り替え処理
			switchPager.tryNextBannerLoad();
		}
	}

	/**
	 * A first-in, first-out queue of iframe URLs that IframeWebView takes from at its head; init()
	 * creates it, so it is null until init has run.
	 */
	private List<String> miframeSrcs; // iframeのsrc用url保持

	/**
	 * 広告の判定処理
	 * ~iframeでバナーデータを取得していないか判定~
	 * @param tag
	 * @param html
	 * @return iframeでWebViewを動作させるのでtrue
	 */
	private boolean searchIframeTag(String tag, String html) {
		// iframeタグの取得
		final Pattern PATTERN_IFRAME_SRC = Pattern.compile("https{0,1}://.+?\"", Pattern.CASE_INSENSITIVE);
		Matcher m_iframe_body = PATTERN_IFRAME.matcher(html);
		while (m_iframe_body.find()) {
			String iframeBody = m_iframe_body.group();

			Matcher m_iframe_src = PATTERN_IFRAME_SRC.matcher(iframeBody);
			if (m_iframe_src.find()) {
				String iframeSrc = m_iframe_src.group().replace("\"", "");
				log.i(tag, "iframe tag found.\n" + iframeSrc);
				this.miframeSrcs.add(iframeSrc);
			}
		}

		log.i(TAG, "iframe src count : " + miframeSrcs.size());
		if (miframeSrcs.size() > 0 ) {
			// The view is never attached; its constructor loads the first queued source, and later
			// results come back through onReceiveIframeHtml, after which the view is destroyed.
			new IframeWebView(getContext());
			return true;
		}

		log.i(tag, "iframe tag not found.");
		return false;
	}

	/**
	 * An offscreen WebView that loads one queued iframe URL, dumps its markup with the same alert
	 * prefix, and feeds the result into the shared flags and decideBanner.
	 */
	private class IframeWebView extends WebView {

	    private final static String TAG = "IframeWebView";

	    @SuppressLint("SetJavaScriptEnabled")
		IframeWebView(Context context) {
	        super(context);

	        getSettings().setJavaScriptEnabled(true);

	        // JavaScriptのアラートでHTMLを受け取る
	        setWebChromeClient(new WebChromeClient() {
	            @Override
	            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
	                if(message.startsWith(PREFIX_JS_DUMP_HTML)){
	                    onReceiveIframeHtml(message.substring(PREFIX_JS_DUMP_HTML.length()));
	                    result.confirm();
	                    // Each iframe view serves one page: it is released once that page is read.
	                    view.destroy();
	                    return true;
	                } else {
	                    return super.onJsAlert(view, url, message, result);
	                }
	            }
	        });
	        setWebViewClient(new WebViewClient() {
	            @Override
	            public void onPageFinished(WebView view, String url) {
	                super.onPageFinished(view, url);
	                // ページ読み込みが終わるとJavaScriptでアラートを呼び出す
	                view.loadUrl(JS_DUMP_HTML);
	            }
	        });

	        // Dequeues at construction, so each instance loads exactly one URL; the queue must be
	        // non-empty, which searchIframeTag checks before creating one.
	        loadUrl(miframeSrcs.get(0));
	        miframeSrcs.remove(0);
	    }

	    private void onReceiveIframeHtml(String html) {
	    	log.i(TAG, "get iframe html." + "\n" + html);

	    	if (isNotDetectable(html)) {
	    		return;
	    	}

	    	// デバック；画像情報の取得
	    	if (!mIsBanner) {
				Matcher m = PATTERN_IMG.matcher(html);
				while (m.find()) {
					String imgTag = m.group();
					log.i(TAG, "matched (iframe):" + imgTag);
					// 画像情報の整理
					checkImageTag(TAG, imgTag);
				}
	    	} else {
	    		log.i(TAG, "This Image is a Beacon.");
	    		mIsBeacon = true;
	    	}

	    	// バナー状態の判定
	    	decideBanner(TAG, html);
		}
	}
}
