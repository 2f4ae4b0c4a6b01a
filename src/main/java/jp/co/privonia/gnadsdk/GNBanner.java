/*
 * Holds one ad's settings and turns the ad server's JSON into a list of them. fromJson reads the
 * "ads" array, URL-decodes each js_tag and wraps it in a full-size HTML page. It then rewrites the
 * caller's list in place: existing entries are updated by index, extra ones are appended and
 * surplus ones are removed. The constructor and setGNBanner clamp the cycle and convert it to
 * milliseconds in the same way.
 */
package jp.co.privonia.gnadsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GNBanner {

	private static final String KEY_ADS = "ads";
	private static final String KEY_JS_TAG = "js_tag";
	private static final String KEY_CYCLE = "cycle";
	private static final String KEY_BROWSER_TYPE = "browser_type";
	private static final String KEY_DETECTABLE = "detectable";

	/**
	 * %% is String.format's escape for a literal %, so the styles read 100%, and %s receives the
	 * decoded tag.
	 */
	private static final String HTML_FORMAT = "<html><head>" +
			"<style type=\"text/css\">html, body{height: 100%%;} " +
			"body{padding: 0px; margin: 0px;}" +
			"img{width:100%%; height: 100%%;} " +
			"</style></head><body>%s</body></html>";

	int cycle;
	GNBrowserType browserType;
	String tag;
	boolean isDetectable;

	/**
	 * Example: cycle 5 becomes 15 and then 15000, 200 becomes 120000, and 0 or -3 stays 0.
	 */
	private GNBanner(int cycle, int browserType, String tag, boolean isDetectable) {
		if (cycle < 0) {
			cycle = 0;
		} else if ((0 < cycle) && (cycle < 15)) {
			cycle = 15;
		} else if (cycle > 120) {
			cycle = 120;
		}
		this.cycle = (cycle > 0) ? cycle * 1000 : 0;

		this.browserType = GNBrowserType.fromId(browserType);

		this.tag = tag;
		this.isDetectable = isDetectable;
	}

	private void setGNBanner(int cycle, int browserType, String tag, boolean isDetectable) {
		if (cycle < 0) {
			cycle = 0;
		} else if ((0 < cycle) && (cycle < 15)) {
			cycle = 15;
		} else if (cycle > 120) {
			cycle = 120;
		}
		this.cycle = (cycle > 0) ? cycle * 1000 : 0;

		this.browserType = GNBrowserType.fromId(browserType);

		this.tag = tag;
		this.isDetectable = isDetectable;
	}

	static ArrayList<GNBanner> fromJson(String json, ArrayList<GNBanner> banners) throws GNAPIException {

		final JSONArray adArray;

		try {
			JSONObject jso = new JSONObject(json);
			adArray = jso.getJSONArray(KEY_ADS);
		} catch (JSONException je) {
			throw new GNAPIException(GNAPIException.Type.INVALID_BANNER_DATA, je);
		}

		final int newBannerSize = adArray.length();

		// An empty array is rejected before the list is touched.
		if (newBannerSize <  1) {
			throw new GNAPIException(GNAPIException.Type.BANNER_EMPTY);
		}
		final int oldBannerSize = banners.size();

		try {
			for (int i = 0; i < newBannerSize; i++) {
				JSONObject banner = adArray.getJSONObject(i);

				String tag = banner.getString(KEY_JS_TAG);
				tag = String.format(HTML_FORMAT, URLDecoder.decode(tag, "UTF-8"));

				final int cycle = banner.getInt(KEY_CYCLE);
				final int browserType = banner.getInt(KEY_BROWSER_TYPE);
				final boolean isDetectable = banner.getBoolean(KEY_DETECTABLE);
				// If a later entry fails to parse, the earlier list entries have already been
				// replaced or appended.
				if (i < oldBannerSize) {
					banners.get(i).setGNBanner(cycle, browserType, tag, isDetectable);
				} else {
					banners.add(new GNBanner(cycle, browserType, tag, isDetectable));
				}
			}
			// Example: with 5 old entries and 3 new ones, indexes 4 and then 3 are removed,
			// leaving 3.
			for (int j = oldBannerSize; j > newBannerSize; j--) {
				banners.remove(j - 1);
			}
		} catch (JSONException je) {
			throw new GNAPIException(GNAPIException.Type.INVALID_BANNER_DATA, je);
		} catch (UnsupportedEncodingException urle) {
			throw new GNAPIException(GNAPIException.Type.INVALID_BANNER_DATA, urle);
		}

		return banners;
	}
}
