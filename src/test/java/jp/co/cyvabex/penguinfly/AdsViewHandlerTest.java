/*
 * Launches PenguinFly under Robolectric and checks what AdsViewHandler's static calls put on
 * screen, request from the local StandInServer and write to the log. Each test launches the
 * activity, calls a handler method and then idles the main looper, because the handler's work
 * shows only after that. The icon downloads share AsyncTask's serial executor with queue(), so a
 * task queued behind them tells the test when they are done. The server's icon bytes are saved
 * before each test and put back after it, so a test that swaps the icon leaves the others
 * unchanged.
 */
package jp.co.cyvabex.penguinfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import jp.co.privonia.gnadsdk.GNAdView;
import net.nend.android.NendAdIconLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdsViewHandlerTest {

	/**
	 * Set by launch(); a test that launches twice checks the newest activity.
	 */
	private PenguinFly activity;
	private byte[] gif;
	/**
	 * Turns the dp sizes in the expected layouts into pixels, e.g. 70 dp at density 1.5 gives 105
	 * px.
	 */
	private float density;

	@Before
	public void startServer() throws Exception {
		StandInServer.start();
		// Cleared so that each test sees only the requests made during that test.
		StandInServer.requests.clear();
		// Kept so restoreIcon can undo a test's change to StandInServer.icon.
		gif = StandInServer.icon;
	}

	@After
	public void restoreIcon() {
		StandInServer.icon = gif;
	}

	private void launch() {
		// setupActivity creates, starts and resumes the activity, so AdsViewHandler has been built
		// when it returns.
		activity = Robolectric.setupActivity(PenguinFly.class);
		density = activity.getResources().getDisplayMetrics().density;
	}

	private static void idle() {
		// Runs the main-looper tasks that are due without moving the clock; delayed posts need
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a task in the icon downloads' serial queue, so that it runs after them. */
	private static AsyncTask<Void, Void, Void> queue(final Runnable work) {
		// execute() with no executor uses AsyncTask's serial executor, so this task starts only
		// after every task queued before it has ended.
		return new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				work.run();
				return null;
			}
		}.execute();
	}

	/** Waits for the icon downloads queued so far, then lets their results land. */
	private static void awaitDownloads() throws Exception {
		queue(new Runnable() {
			public void run() {}
		}).get(10, TimeUnit.SECONDS);
		// AsyncTask hands its results to the main thread, so they take effect only once the looper
		// is idled.
		idle();
	}

	private static String latestMessage() {
		// Reads the text of the newest alert dialog; it fails when no alert has been shown since
		// the last reset.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static List<String> logs(String tag) {
		// Keeps only the message texts of one tag, in order, so a test can compare the whole
		// sequence as a string such as "[started]".
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	private String iconSize(int id) {
		Drawable d = ((ImageView) activity.findViewById(id)).getDrawable();
		// The drawable's intrinsic size in pixels, as "WxH"; an ImageView with no drawable makes
		// this throw.
		return d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
	}

	private FrameLayout frame(int id) {
		return (FrameLayout) activity.findViewById(id);
	}

	@Test
	public void startDownloadsGifIconsAndSetsUpTheNetworks() throws Exception {
		// a slow network: the downloads wait behind this task, and the start must not wait for them
		final CountDownLatch running = new CountDownLatch(1);
		// Holds the blocker until the test releases it, or until 5 s pass if it never does.
		final CountDownLatch slow = new CountDownLatch(1);
		// While this task runs it occupies the serial executor, so downloads queued during launch
		// have to wait behind it.
		queue(new Runnable() {
			public void run() {
				running.countDown();
				try {
					slow.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		// Waits until the blocker has started, so the executor is known to be busy when launch
		// queues the downloads.
		running.await(10, TimeUnit.SECONDS);
		StandInServer.requests.clear();
		launch();
		// No icon request yet shows that launch returned without waiting for the downloads.
		assertFalse(StandInServer.requests.toString().contains("/crossroad/icon"));
		// Releasing the blocker lets the waiting downloads run.
		slow.countDown();
		awaitDownloads();
		// The server's default icon decodes to 60x60, and the same image is set on both icons.
		assertEquals("60x60", iconSize(R.id.crossroad_icon_home));
		assertEquals("60x60", iconSize(R.id.crossroad_icon_result));
		// The icon request carries the id, version, device and tag parameters in exactly this
		// form.
		assertTrue(StandInServer.requests.contains("/crossroad/icon?id=crossroad-placeholder&v=1.0&device=1&tag=1"));
		assertEquals("[conversion crossroad-placeholder]", logs("CrossRoad").toString());
		assertEquals("[started]", logs("AppC").toString());
		assertEquals("[media code aid-media-placeholder, creative style PLAIN_TEXT, preloading]",
				logs("AiD").toString());
		// No dialog is shown right after start.
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		// Moving the looper clock on by 3 s runs the delayed post that shows the first dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("AiD ON_DEMAND dialog (PLAIN_TEXT)", latestMessage());
		// The fourth message under that tag records the switch to POPUP_IMAGE after the first
		// dialog.
		assertEquals("creative style POPUP_IMAGE", logs("AiD").get(3));
	}

	@Test
	public void pngIconIsSetAfterTheDownloadAndOtherBodiesFallBack() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 30x20 RGB PNG built in memory, so the decoded size is known.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		StandInServer.icon = png.toByteArray();
		launch();
		awaitDownloads();
		assertEquals("30x20", iconSize(R.id.crossroad_icon_home));
		assertEquals("30x20", iconSize(R.id.crossroad_icon_result));

		// Bytes that are not an image; both icons then show a 48x48 image.
		StandInServer.icon = "not an image".getBytes();
		launch();
		awaitDownloads();
		assertEquals("48x48", iconSize(R.id.crossroad_icon_home));
		assertEquals("48x48", iconSize(R.id.crossroad_icon_result));
	}

	@Test
	public void iconClickAndAstwallShowTheCrossRoadWall() {
		launch();
		// performClick runs the click listener at once, so the wall dialog is there without
		// idling.
		activity.findViewById(R.id.crossroad_icon_home).performClick();
		assertEquals("CrossRoad wall", latestMessage());
		// Reset clears the latest dialog, so the next assertion can't pass on the previous one.
		ShadowDialog.reset();
		activity.findViewById(R.id.crossroad_icon_result).performClick();
		assertEquals("CrossRoad wall", latestMessage());
		ShadowDialog.reset();
		AdsViewHandler.startAstwallView();
		// Unlike the clicks, startAstwallView needs an idle before its dialog appears.
		idle();
		assertEquals("CrossRoad wall", latestMessage());
	}

	@Test
	public void topLeftBarIsLaidOutOnceWithANendIconAndToggles() {
		launch();
		AdsViewHandler.startTopLeftBarView();
		idle();
		FrameLayout frame = frame(R.id.top_left_banner_frame);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// A 70 dp square frame; the cast truncates, e.g. 70 × 1.5 = 105 px.
		assertEquals((int) (70 * density), params.width);
		assertEquals((int) (70 * density), params.height);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// The left margin is the screen width less 460 dp, split in four: a 480 px screen at
		// density 1 gives (480 - 460) / 4 = 5.
		assertEquals((int) (width - 460 * density) / 4, params.leftMargin);
		NendAdIconLayout icons = (NendAdIconLayout) frame.getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, icons.getOrientation());
		// The icon layout stacks two icons vertically.
		assertEquals(2, icons.getChildCount());
		assertEquals(View.VISIBLE, frame.getVisibility());

		AdsViewHandler.stopTopLeftBarView();
		idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		AdsViewHandler.startTopLeftBarView();
		idle();
		assertEquals(View.VISIBLE, frame.getVisibility());
		// Starting again only shows the frame once more; it still holds one child, so the layout
		// is not added twice.
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void topRightBarIsAlignedRightAndToggles() {
		launch();
		AdsViewHandler.startTopRightBarView();
		idle();
		FrameLayout frame = frame(R.id.top_right_banner_frame);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// getRules() is indexed by verb, and RelativeLayout.TRUE means the rule is set.
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Mirrors the left bar: width 480 at density 1 gives a right margin of 5 px.
		assertEquals((int) ((width - 460 * density) / 4), params.rightMargin);
		assertEquals(View.VISIBLE, frame.getVisibility());
		AdsViewHandler.stopTopRightBarView();
		idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
	}

	@Test
	public void bottomLeftBarIsAlignedToTheBottomAndToggles() {
		launch();
		AdsViewHandler.startBottomLeftBarView();
		idle();
		FrameLayout frame = frame(R.id.bottom_left_banner_frame);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// 20 dp from the left edge, e.g. 30 px at density 1.5.
		assertEquals((int) (20 * density), params.leftMargin);
		assertEquals(View.VISIBLE, frame.getVisibility());
		AdsViewHandler.stopBottomLeftBarView();
		idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
	}

	@Test
	public void bottomRightBarIsPinnedBottomRightWithANendIconAndToggles() {
		launch();
		AdsViewHandler.startBottomRightBarView();
		idle();
		FrameLayout frame = frame(R.id.bottom_right_banner_frame);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// The top margin puts the 70 dp frame's bottom on the screen's bottom edge: height 800 at
		// density 1 gives 730.
		assertEquals(height - (int) (70 * density), params.topMargin);
		assertTrue(frame.getChildAt(0) instanceof NendAdIconLayout);
		assertEquals(View.VISIBLE, frame.getVisibility());
		AdsViewHandler.stopBottomRightBarView();
		idle();
		assertEquals(View.INVISIBLE, frame.getVisibility());
		AdsViewHandler.startBottomRightBarView();
		idle();
		assertEquals(1, frame.getChildCount());
	}

	@Test
	public void bottomCenterBarLoadsANewGNAdViewEachTime() throws Exception {
		launch();
		// Idling first lets launch's own posts make their requests before the list is cleared.
		idle();
		StandInServer.requests.clear();
		AdsViewHandler.startBottomCenterBarView();
		idle();
		FrameLayout frame = frame(R.id.bottom_center_banner_frame);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		assertEquals((int) (320 * density), params.width);
		assertEquals((int) (50 * density), params.height);
		// Centred horizontally: width 480 at density 1 gives (480 - 320) / 2 = 80; the top margin
		// sets the 50 dp banner on the bottom edge.
		assertEquals((width - (int) (320 * density)) / 2, params.leftMargin);
		assertEquals(height - (int) (50 * density), params.topMargin);
		GNAdView first = (GNAdView) frame.getChildAt(0);
		assertEquals("10001", first.getAppId());
		assertEquals(View.VISIBLE, frame.getVisibility());
		boolean requested = false;
		// The ad request arrives at the server with a delay, so the test polls up to 50 × 100 ms =
		// 5 s.
		for (int i = 0; i < 50 && !requested; i++) {
			Thread.sleep(100);
			for (String request : StandInServer.requests) {
				// The |= keeps requested true once any request matches.
				requested |= request.startsWith("/yie/ld/ms?ver=1.4.5&zoneid=10001&app_id=10001");
			}
		}
		assertTrue(requested);

		// A second start puts a fresh GNAdView in the frame: still one child, but a different one,
		// and the old view is detached.
		AdsViewHandler.startBottomCenterBarView();
		idle();
		assertEquals(1, frame.getChildCount());
		assertNotSame(first, frame.getChildAt(0));
		assertEquals(null, first.getParent());
	}

	@Test
	public void gameFeatIsActivatedAndShown() {
		launch();
		AdsViewHandler.startGFView();
		idle();
		assertEquals("[activated]", logs("GameFeat").toString());
		assertEquals("GameFeat offer wall", latestMessage());
	}

	@Test
	public void appcShowsItsWebOffer() {
		launch();
		AdsViewHandler.startAppcView();
		idle();
		assertEquals("AppC web offer", latestMessage());
	}

	@Test
	public void crossRoadInterstitialShows() {
		launch();
		AdsViewHandler.showCrossRoadInterstitial();
		idle();
		assertEquals("CrossRoad interstitial", latestMessage());
	}

	@Test
	public void gaHitsReachTheTracker() {
		launch();
		AdsViewHandler.startGAView("title");
		AdsViewHandler.startGAEvent("game", "over", "stage1");
		idle();
		// Both hits arrive under one tracking id in call order; the event's fourth field prints
		// null because no value was given.
		assertEquals("[UA-00000000-1 view title, UA-00000000-1 event game/over/stage1/null]",
				logs("GAv2").toString());
	}

	@Test
	public void aidShowsEveryThirdOnDemandDialogAndAlwaysTheExitDialog() {
		launch();
		// Lets the first, timed dialog pass, so the attempts below count on from 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		for (int attempt = 2; attempt <= 7; attempt++) {
			ShadowDialog.reset();
			AdsViewHandler.startAidView();
			idle();
			// A dialog appears only when attempt % 3 == 1, which is attempts 4 and 7 of 2 to 7.
			assertEquals("attempt " + attempt, attempt % 3 == 1, ShadowDialog.getLatestDialog() != null);
		}
		// By now the creative style is POPUP_IMAGE.
		assertEquals("AiD ON_DEMAND dialog (POPUP_IMAGE)", latestMessage());
		// The exit dialog appears on every call, unlike the on-demand one, and can't be cancelled.
		for (int i = 0; i < 2; i++) {
			ShadowDialog.reset();
			AdsViewHandler.exitAidView();
			idle();
			Dialog exit = ShadowDialog.getLatestDialog();
			assertEquals("AiD ON_EXIT dialog (POPUP_IMAGE)", latestMessage());
			assertFalse(shadowOf(exit).isCancelable());
		}
	}
}
