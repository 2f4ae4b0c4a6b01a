/*
 * Stand-in for the CrossRoad cross-promotion SDK (not served by a registry): the conversion is
 * logged instead of sent, and the wall and the interstitial show as plain dialogs.
 */
package jp.co.cyvabex.crossroad;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class CrossRoad {

	private final String appId;

	public CrossRoad(Activity activity, String appId) {
		this.appId = appId;
	}

	public void sendConversion(Activity activity) {
		Log.i("CrossRoad", "conversion " + appId);
	}

	public void showWall(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("CrossRoad").setMessage("CrossRoad wall").show();
	}

	public void showInterstitial(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("CrossRoad").setMessage("CrossRoad interstitial").show();
	}
}
