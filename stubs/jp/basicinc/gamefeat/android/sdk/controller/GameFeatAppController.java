/*
 * Stand-in for GameFeat's GameFeatAppController (the ad network's SDK is not served by a
 * registry): once activated, its offer wall shows as a plain dialog.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class GameFeatAppController {

	private boolean activated = false;

	public void activateGF(Activity activity, boolean useCustom, boolean useIcon, boolean usePopup) {
		activated = true;
		Log.i("GameFeat", "activated");
	}

	public void show(Activity activity) {
		if (activated) {
			new AlertDialog.Builder(activity).setTitle("GameFeat").setMessage("GameFeat offer wall").show();
		}
	}
}
