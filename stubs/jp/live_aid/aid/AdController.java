/*
 * Stand-in for AiD's AdController (the ad network's SDK is not served by a registry): each
 * showDialog attempt is counted per type, the blocker is asked, and an unblocked dialog is created
 * as a plain dialog naming its type and creative style, handed to dialogDidCreated and shown.
 */
package jp.live_aid.aid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class AdController {

	public enum CreativeStyle { PLAIN_TEXT, POPUP_IMAGE }

	public enum DialogType { ON_DEMAND, ON_EXIT }

	public interface DialogBlocker {
		boolean shouldBlock(AdController source, DialogType dialogType);
	}

	private final Activity activity;
	private final Map<DialogType, Integer> attempts = new EnumMap<DialogType, Integer>(DialogType.class);
	private CreativeStyle creativeStyle = CreativeStyle.POPUP_IMAGE;
	private DialogBlocker blocker;

	public AdController(String mediaCode, Activity activity) {
		this.activity = activity;
		Log.i("AiD", "media code " + mediaCode);
	}

	public void setCreativeStyle(CreativeStyle style) {
		creativeStyle = style;
		Log.i("AiD", "creative style " + style);
	}

	public void startPreloading() {
		Log.i("AiD", "preloading");
	}

	public void setDialogBlocker(DialogBlocker blocker) {
		this.blocker = blocker;
	}

	public int countAttemptsToShowDialogOfType(DialogType dialogType) {
		Integer count = attempts.get(dialogType);
		return count == null ? 0 : count;
	}

	public void showDialog(DialogType dialogType) {
		attempts.put(dialogType, countAttemptsToShowDialogOfType(dialogType) + 1);
		if (blocker != null && blocker.shouldBlock(this, dialogType)) {
			return;
		}
		Dialog dialog = new AlertDialog.Builder(activity).setTitle("AiD")
				.setMessage("AiD " + dialogType + " dialog (" + creativeStyle + ")").create();
		dialogDidCreated(dialog);
		dialog.show();
	}

	protected void dialogDidCreated(Dialog dialog) {
	}
}
