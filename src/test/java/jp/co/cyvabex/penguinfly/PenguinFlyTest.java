/*
 * Checks that launching puts every ad frame and both icons into one overlay, the content frame's
 * first child, and that a handler call made after launch shows its frame once the main looper
 * runs.
 */
package jp.co.cyvabex.penguinfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PenguinFlyTest {

	@Test
	public void startPutsTheOverlayOnTheContentFrame() {
		PenguinFly activity = Robolectric.setupActivity(PenguinFly.class);
		ViewGroup content = activity.findViewById(android.R.id.content);
		View overlay = content.getChildAt(0);
		for (int id : new int[] {R.id.top_left_banner_frame, R.id.top_right_banner_frame,
				R.id.bottom_left_banner_frame, R.id.bottom_center_banner_frame,
				R.id.bottom_right_banner_frame, R.id.crossroad_icon_home, R.id.crossroad_icon_result}) {
			// assertSame on the parent shows that all seven views share that one overlay.
			assertSame(overlay, activity.findViewById(id).getParent());
		}
		AdsViewHandler.startTopRightBarView();
		// The frame becomes visible only after the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.top_right_banner_frame).getVisibility());
	}
}
