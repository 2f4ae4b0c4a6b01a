/*
 * Posts the text from the launching intent's "shareMessage" extra as a Facebook status update,
 * then closes itself. onCreate reuses or builds the active session and calls onClickRequest, which
 * publishes at once when the session is open and otherwise starts a read login with single sign-on
 * suppressed. performPublish asks for publish_actions when it is missing, and onActivityResult
 * resumes publishing once a login or permission flow returns. The pendingRequest flag links these
 * steps: it marks that such a flow is in flight and is kept across activity recreation.
 */
package jp.co.cyvabex.penguinfly.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import jp.co.cyvabex.penguinfly.R;

public class FaceBookActivity extends Activity {
    /**
     * Key under which pendingRequest is written to and read back from the saved-instance bundle.
     */
    static final String PENDING_REQUEST_BUNDLE_KEY = "jp.co.cyvabex.penguinfly:PendingRequest";
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * True from the moment a login or permission request starts until a status update is actually
     * sent; onActivityResult ignores results while it is false.
     */
    boolean pendingRequest;
    Session session;
    private String shareMessage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onClickRequest, which dereferences session without a null check.
        session = createSession();
        // メッセージを受け取る
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Bundle.getString gives null when the key is absent, and that null is passed on to the
        // status request unchanged.
        shareMessage = extras.getString("shareMessage");
        // The flow starts straight from onCreate, so this activity shows no screen of its own.
        onClickRequest();
    }
    private void onClickRequest() {
        if (session.isOpened()) {
            // ログイン済みの場合
            performPublish();
        } else {
            // 未ログインの場合
            Session.StatusCallback statusCallback = new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // ログイン失敗時、投稿ダイアログを出す前に処理
                    if(exception != null) {
                        String eMessage = "Facebookに接続できません。ネットワークの状態を確認してください。";
                        Toast.makeText(FaceBookActivity.this,eMessage,Toast.LENGTH_LONG).show();
                        // On success nothing happens here; publishing continues through
                        // onActivityResult when the login screen returns.
                        FaceBookActivity.this.finish();
                    }
                }
            };
            // Set before opening, so the login result coming back through onActivityResult is
            // recognised as this activity's.
            pendingRequest = true;
            Session.OpenRequest openRequest = new Session.OpenRequest(this)
                    .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO)
                    .setCallback(statusCallback);
            // Only read access is requested here; publish_actions is asked for separately in
            // performPublish.
            session.openForRead(openRequest);
        }
    }
    private void sendRequests() {
        // 送るメッセージ内容
        Request request = Request.newStatusUpdateRequest(session, shareMessage, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                String eMessage = "";
                // getResponseCode can throw IOException; then only a stack trace is printed, no
                // toast appears, and the activity still finishes.
                try {
                    // 通信できない時の処理
                    if (response.getConnection() == null) {
                        eMessage = "Facebookに投稿できません。ネットワークの状態を確認してください。";
                        Toast messageToast = Toast.makeText(FaceBookActivity.this, eMessage,Toast.LENGTH_LONG);
                        messageToast.show();
                    } else if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // OK
                        eMessage = "Facebookに投稿しました";
                        Toast.makeText(FaceBookActivity.this,eMessage,Toast.LENGTH_LONG).show();
                    } else {
                        // エラーメッセージ表示
                        if (response.getError() != null) {
                            // 重複投稿の時
                            if(response.getError().getErrorCode() == 506) {
                                eMessage = "Facebookに投稿できません。投稿内容が重複しています。";
                                Toast.makeText(FaceBookActivity.this, eMessage,Toast.LENGTH_LONG).show();
                            }else{
                                eMessage = "Facebookに投稿できません。ネットワークの状態を確認してください。";
                                Toast.makeText(FaceBookActivity.this, eMessage,Toast.LENGTH_LONG).show();
                            }
                        }else{
                            eMessage = "Facebookに投稿できません。ネットワークの状態を確認してください。";
                            Toast.makeText(FaceBookActivity.this, eMessage,Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Every branch, including the exception path, ends the activity here.
                FaceBookActivity.this.finish();
            }
        });
        // Cleared before the async call, so a later onActivityResult cannot trigger a second post.
        pendingRequest = false;
        request.executeAsync();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The current value is the default, so it is kept when the bundle lacks the key.
        pendingRequest = savedInstanceState.getBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PENDING_REQUEST_BUNDLE_KEY, pendingRequest);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // session.onActivityResult is evaluated first, so the session always receives the result
        // even when nothing is pending.
        if (session.onActivityResult(this, requestCode, resultCode, data) && pendingRequest &&
                session.getState().isOpened()) {
            // 再度ログイン後の処理; a declined request closes the activity instead of asking again.
            if (resultCode == RESULT_OK) {
                performPublish();
            } else {
                finish();
            }
        }
    }

    private Session createSession() {
        Session session = Session.getActiveSession();
        // An active session that is open or still opening is reused; a new one is built only when
        // there is none or it is closed.
        if (session == null || session.getState().isClosed()) {
            // ここに app id を設定
            session = new Session.Builder(this).setApplicationId(getResources().getString(R.string.face_book_app_id)).build();
            Session.setActiveSession(session);
            SessionState state = session.getState();
            // When a token was loaded from the cache, the new session is opened right away with a
            // plain read request.
            if (state.equals(SessionState.CREATED_TOKEN_LOADED)){
                session.openForRead(new Session.OpenRequest(this));
            }
        }
        return session;
    }
    private boolean hasPublishPermission() {
        // Checks only the permissions the current session reports as granted.
        return session != null && session.getPermissions().contains("publish_actions");
    }
    private void performPublish() {
        // With a null session nothing is sent or requested, and the activity stays open.
        if (session != null) {
            if (hasPublishPermission()) {
                sendRequests();
            } else {
                // 新しいパーミッションが必要と要求する
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS)
                        .setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                // Set first, so that approving this brings control back through onActivityResult on
                // to performPublish.
                pendingRequest = true;
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }

    }
}
