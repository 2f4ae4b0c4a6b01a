/*
 * Stand-in for nend's NendAdIconLayout (the ad network's SDK is not served by a registry):
 * loadAd() adds the given number of plain icon views, each a solid square with an "AD" title.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NendAdIconLayout extends LinearLayout {

	private final int spotId;
	private final int iconCount;
	private boolean iconSpaceEnabled = true;
	private boolean titleVisible = false;
	private int titleColor = Color.BLACK;

	/**
	 * The apiKey argument is ignored in this stub and no request is made, unlike nend's SDK, which
	 * uses the spot id and API key to fetch icon ads from its server.
	 */
	public NendAdIconLayout(Context context, int spotId, String apiKey, int iconCount) {
		super(context);
		this.spotId = spotId;
		this.iconCount = iconCount;
	}

	public void setIconSpaceEnabled(boolean enabled) {
		iconSpaceEnabled = enabled;
	}

	public void setTitleVisible(boolean visible) {
		titleVisible = visible;
	}

	public void setTitleColor(int color) {
		titleColor = color;
	}

	public void loadAd() {
		float density = getResources().getDisplayMetrics().density;
		int size = (int) (48 * density);
		int space = iconSpaceEnabled ? (int) (4 * density) : 0;
		for (int i = 0; i < iconCount; i++) {
			ImageView icon = new ImageView(getContext());
			icon.setBackgroundColor(Color.rgb(0x2E, 0xA0, 0x4A));
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(space, space, space, space);
			addView(icon, params);
			if (titleVisible) {
				TextView title = new TextView(getContext());
				title.setText("AD");
				title.setTextColor(titleColor);
				title.setTextSize(10);
				addView(title);
			}
		}
		Log.i("nend", "spot " + spotId + " loaded " + iconCount + " icon(s)");
	}
}
