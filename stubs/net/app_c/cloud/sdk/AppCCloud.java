/*
 * Stand-in for AppC Cloud's AppCCloud (the ad network's SDK is not served by a registry): start()
 * is logged and Ad.callWebActivity() shows the web offer as a plain dialog.
 */
package net.app_c.cloud.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class AppCCloud {

	private final Activity activity;
	public final Ad Ad = new Ad();

	public AppCCloud(Activity activity) {
		this.activity = activity;
	}

	public AppCCloud start() {
		Log.i("AppC", "started");
		return this;
	}

	public class Ad {
		public void callWebActivity() {
			new AlertDialog.Builder(activity).setTitle("AppC").setMessage("AppC web offer").show();
		}
	}
}
