package jp.co.cyvabex.penguinfly;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity. The game's engine view is not part of this project; the activity only
 * sets up the ad overlay.
 */
public class PenguinFly extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs after super.onCreate, so the activity is fully created before the ad overlay
		// is added to it.
		new AdsViewHandler(this);
	}
}
