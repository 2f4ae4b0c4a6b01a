/*
 * Prints a text picture of the launched screen: the view tree with ids, visibility and image
 * sizes, the messages of open dialogs, and the log lines of chosen tags. The loop moves real time
 * and the looper clock on together, so work finished on background threads can post back before
 * anything is printed.
 */
package jp.co.cyvabex.penguinfly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The start command (mvn -q test -Dtest=PenguinFlyStart): launches PenguinFly as Android would,
 * lets 3 s pass and prints what the screen holds. Not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PenguinFlyStart {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		PenguinFly activity = Robolectric.setupActivity(PenguinFly.class);
		// 3 s pass on the clock as on the main looper, so that the icon downloads land too
		for (int i = 0; i < 30; i++) {
			// The real sleep gives background work time to finish; idleFor then moves the looper
			// clock by the same 100 ms, and 30 steps make 3 s.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		System.out.println("== " + activity.getString(R.string.app_name) + " launched");
		// The content frame's first child is the overlay the activity adds.
		print((View) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), "");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only dialogs still showing are printed.
			if (dialog.isShowing()) {
				System.out.println("== dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
			}
		}
		System.out.println("== stand-ins' log");
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The regex alternation keeps only the lines of these tags.
			if (item.tag.matches("GAv2|GameFeat|AppC|CrossRoad|AiD|nend")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
	}

	private static void print(View view, String indent) {
		// Views with no id print no name; getResourceEntryName gives the id's name without its
		// package.
		String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String image = "";
		if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			image = d == null ? " no image" : " image " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
		}
		// Any visibility other than VISIBLE or INVISIBLE prints as gone.
		String visibility = view.getVisibility() == View.VISIBLE ? "visible"
				: view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
		System.out.println(indent + view.getClass().getSimpleName() + name + " " + visibility + image);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Walks the tree depth first, indenting two more spaces at each level.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
