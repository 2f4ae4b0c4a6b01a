/*
 * Runs FaceBookActivity's login, publish permission and posting steps under Robolectric with the
 * Facebook SDK's own Session classes. Each test starts with no active session and builds the
 * activity with a shareMessage extra. It then feeds the activity login results through
 * onActivityResult, or waits on the main looper until the SDK's request calls back. Each flow ends
 * with the activity finishing, after a toast for a failed login or a failed post, or silently when
 * publishing is declined.
 */
package jp.co.cyvabex.penguinfly.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class FaceBookActivityTest {

	/**
	 * The exact toast texts for a failed login and a failed post.
	 */
	private static final String CANT_CONNECT = "Facebookに接続できません。ネットワークの状態を確認してください。";
	private static final String CANT_POST = "Facebookに投稿できません。ネットワークの状態を確認してください。";

	@Before
	public void noSavedSession() {
		// Closing and clearing the token also drops the saved token, so a session left by an
		// earlier test can't open in this one.
		Session active = Session.getActiveSession();
		if (active != null) active.closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	private static ActivityController<FaceBookActivity> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaceBookActivity.class)
				.putExtra("shareMessage", "PenguinFly: 120 m!");
		// setup() creates, starts and resumes the activity, so its login or post has begun by the
		// time it returns.
		return Robolectric.buildActivity(FaceBookActivity.class, intent).setup();
	}

	private static AccessToken token(String... permissions) {
		// A token holding only the given permissions, with no expiry or refresh time.
		return AccessToken.createFromExistingAccessToken("tok", null, null, AccessTokenSource.TEST_USER,
				Arrays.asList(permissions));
	}

	/** Idles the main looper until the activity finishes, as the status update's callback arrives. */
	private static void awaitFinish(Activity activity) throws Exception {
		// Polls up to 200 × 25 ms = 5 s, idling each time, because the request runs on the SDK's
		// executor and its callback comes back through the main looper.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
	}

	private static ShadowActivity.IntentForResult assertLoginStarted(Activity activity) {
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		// The SDK asks for login by starting its LoginActivity for a result.
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		return login;
	}

	@Test
	public void withoutSessionLoginStartsAndItsFailureClosesTheActivity() {
		FaceBookActivity activity = start().get();
		assertEquals("100000000000000", activity.session.getApplicationId());
		// OPENING: the session is waiting for the login result, and pendingRequest is set in the
		// meantime.
		assertEquals(SessionState.OPENING, activity.session.getState());
		assertTrue(activity.pendingRequest);
		ShadowActivity.IntentForResult login = assertLoginStarted(activity);

		// A cancelled login makes the activity show the connect toast and finish.
		activity.onActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CANT_CONNECT, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savedTokenWithoutPublishAsksForItAndTheApprovalLeadsToThePost() throws Exception {
		// an earlier login saved its token
		new Session(RuntimeEnvironment.getApplication()).open(token("public_profile"), null);
		Session.setActiveSession(null);

		FaceBookActivity activity = start().get();
		// The saved token opens the session without a login, but it lacks publish_actions, so a
		// permission request is started.
		assertTrue(activity.session.isOpened());
		ShadowActivity.IntentForResult request = assertLoginStarted(activity);
		// Exactly one request is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(activity.isFinishing());

		// Builds AuthorizationClient's Result through reflection, carrying a token that now holds
		// publish_actions.
		Object approved = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.AuthorizationClient$Result"),
				"createTokenResult",
				ClassParameter.from(Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), null),
				ClassParameter.from(AccessToken.class, token("public_profile", "publish_actions")));
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.LoginActivity:Result", (java.io.Serializable) approved));
		// pendingRequest clears once the approval is handled, before the post ends.
		assertFalse(activity.pendingRequest);
		awaitFinish(activity);
		assertEquals(CANT_POST, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void declinedPublishPermissionClosesTheActivityInsteadOfAskingAgain() {
		new Session(RuntimeEnvironment.getApplication()).open(token("public_profile"), null);
		Session.setActiveSession(null);

		FaceBookActivity activity = start().get();
		ShadowActivity.IntentForResult request = assertLoginStarted(activity);
		// A declined permission request finishes the activity and starts no new login.
		activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openSessionWithPublishPostsTheSharedText() throws Exception {
		// The session already holds publish_actions, so the activity posts without any login.
		Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(), token("publish_actions"), null);
		// The executor sees each request task as it is handed on: AsyncTask's future refers to it.
		final List<String> tasks = new ArrayList<String>();
		final Executor executor = Settings.getExecutor();
		Settings.setExecutor(new Executor() {
			public void execute(Runnable future) {
				// Records the text of each request task, its graph path and parameters included,
				// then passes the runnable on unchanged.
				tasks.add(ReflectionHelpers.getField(future, "this$0").toString());
				executor.execute(future);
			}
		});
		try {
			FaceBookActivity activity = start().get();
			assertFalse(activity.pendingRequest);
			assertNull(shadowOf(activity).getNextStartedActivityForResult());
			awaitFinish(activity);
			assertEquals(CANT_POST, ShadowToast.getTextOfLatestToast());
		} finally {
			// Puts the SDK's executor back even when an assertion fails, so later tests use it.
			Settings.setExecutor(executor);
		}
		// Exactly one task, a post to me/feed with the message from the intent.
		assertEquals(1, tasks.size());
		assertTrue(tasks.get(0), tasks.get(0).contains("graphPath: me/feed"));
		assertTrue(tasks.get(0), tasks.get(0).contains("message=PenguinFly: 120 m!"));
	}

	@Test
	public void pendingFlagSurvivesARecreation() {
		ActivityController<FaceBookActivity> controller = start();
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// The flag is saved under PENDING_REQUEST_BUNDLE_KEY while the login is pending.
		assertTrue(state.getBoolean(FaceBookActivity.PENDING_REQUEST_BUNDLE_KEY));
		// Recreating goes through save and restore; the flag comes back true and the activity does
		// not finish.
		controller.recreate();
		assertTrue(controller.get().pendingRequest);
		assertFalse(controller.get().isFinishing());
		// the restored value is the saved one
		state.putBoolean(FaceBookActivity.PENDING_REQUEST_BUNDLE_KEY, false);
		// Restoring a state that holds false shows the field takes the bundle's value.
		controller.restoreInstanceState(state);
		assertFalse(controller.get().pendingRequest);
	}
}
