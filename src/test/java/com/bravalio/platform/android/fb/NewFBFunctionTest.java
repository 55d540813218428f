/*
 * Tests NewFBFunction's flows end to end. Each test builds a new GameActivity pointed at a fresh
 * PlatformServer and starts a flow. It then plays the Facebook app's part by answering the
 * activity the flow started. Finally it checks what reached the listeners, the platform's maps and
 * the users database. Every listener writes into the one answers queue, so tests read answers in
 * the order the flow gave them, waiting with until because flows answer from other threads.
 * Response codes are checked as the method's mid shifted into the high 16 bits, ORed with the
 * flow's own code.
 */
package com.bravalio.platform.android.fb;

import static com.bravalio.platform.android.Await.until;
import static com.bravalio.platform.android.fb.NewFBFunction.NewFBFunctionMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.example.GameActivity;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.stub.PlatformServer;
import com.facebook.AccessToken;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class NewFBFunctionTest {
    private PlatformServer platform;
    private GameActivity activity;
    private NewFBFunction facebook;
    /**
     * Unbounded, so a flow that answers twice keeps both answers, as the cancelled invite does.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();

    /**
     * Outcomes become strings such as error 4, so one queue can hold every listener's answers
     * alongside XinydResponse objects.
     */
    private final FacebookInterface.OnUpdateTokenListener tokenListener = new FacebookInterface.OnUpdateTokenListener() {
        public void onSuccess() { answers.add("success"); }
        public void onError(int code, String message) { answers.add("error " + code); }
        public void onCancel() { answers.add("cancel"); }
    };
    private final Xinyd.OnFbInviteFriendsListener inviteListener = new Xinyd.OnFbInviteFriendsListener() {
        public void onSuccess() { answers.add("success"); }
        public void onFailed(int code, String message) { answers.add("failed " + code + " " + message); }
    };
    private final Xinyd.OnFbShareWithHashTagListener shareListener = new Xinyd.OnFbShareWithHashTagListener() {
        public void onSuccess() { answers.add("success"); }
        public void onCancel() { answers.add("cancel"); }
        public void onFailed() { answers.add("failed"); }
    };

    @Before
    public void setUp() throws Exception {
        // Constant.CURRENT_USER is static, so it is reset here; otherwise one test's login would
        // carry into the next.
        Constant.CURRENT_USER = new XinydUser();
        platform = new PlatformServer(0);
        // Set before the Activity is built, since onCreate copies it into Constant and XinydExtra.
        GameActivity.platformURL = platform.getURL();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Each test's Activity is new, so this swaps the instance and logs out.
        facebook = NewFBFunction.getInstance(activity);
        facebook.initFacebookSDK();
    }

    @After
    public void tearDown() {
        // Stops this test's server so each test starts with empty platform maps.
        platform.stop();
    }

    /** Returns the next Facebook activity's result, as the Facebook app does; gives its intent. */
    private Intent facebookReturns(int resultCode, Intent data) throws Exception {
        // Waits for the started activity, because a flow may start it only after a network call on
        // another thread. The intent is returned so the test can check the request it carried.
        ShadowActivity game = shadowOf(activity);
        ShadowActivity.IntentForResult started = until(game::getNextStartedActivityForResult);
        game.receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private static Intent account(String fbUserId) {
        // For example, account("fb-1") gives token token-fb-1, user id fb-1 and name Player fb-1.
        return new Intent().putExtra("access_token", "token-" + fbUserId).putExtra("user_id", fbUserId).putExtra("name", "Player " + fbUserId);
    }

    private XinydResponse answer() throws Exception {
        // Throws ClassCastException if the next answer is not a XinydResponse, such as a
        // listener's string.
        return (XinydResponse) until(answers::poll);
    }

    private String logIn(String fbUserId) throws Exception {
        // Signs in with the given Facebook id and returns the uid the login stored in
        // Constant.CURRENT_USER.
        facebook.login(LOGIN_MODE_NORMAL, answers::add);
        facebookReturns(Activity.RESULT_OK, account(fbUserId));
        assertEquals("login success", answer().getMessage());
        return Constant.CURRENT_USER.getUserId();
    }

    @Test
    public void loginKeepsTheUserOnThePlatformAndInTheDatabase() throws Exception {
        String uid = logIn("fb-1");

        // The platform keys Facebook accounts as fb: followed by the Facebook id.
        assertEquals(platform.uidByTpUser.get("fb:fb-1"), uid);
        assertEquals("token-fb-1", platform.tokens.get("fb:fb-1"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(UserDBManager.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Checks that the user row and its slot 1 account were both written, with the slot stored
        // as the text '1'.
        Cursor account = db.rawQuery("SELECT t.tp_user_id FROM users u JOIN tp_accounts t ON t.uid = u.uid WHERE u.uid = ? AND t.slot = '1'", new String[]{uid});
        assertTrue(account.moveToFirst());
        assertEquals("fb-1", account.getString(0));
        db.close();
    }

    @Test
    public void bindStoresAnotherFacebookAccountOnTheUser() throws Exception {
        String uid = logIn("fb-1");
        // logout ends the Facebook sign-in, but the bind below still lands on the same uid, so
        // Constant.CURRENT_USER keeps the user's id.
        facebook.logout();

        facebook.bind(LOGIN_MODE_BIND, answers::add);
        facebookReturns(Activity.RESULT_OK, account("fb-2"));

        XinydResponse response = answer();
        assertEquals("bind success", response.getMessage());
        // 7 << 16 is the bind mid with 0 in the low bits.
        assertEquals(7 << 16, response.getCode());
        assertEquals(uid, platform.uidByTpUser.get("fb:fb-2"));
        // fb-2 has replaced fb-1 in slot 1.
        assertEquals("fb-2", Constant.CURRENT_USER.getFacebookUserId());
    }

    @Test
    public void checkInfoAfterABindLeavesNoLoadingDialogShowing() throws Exception {
        logIn("fb-1");
        facebook.bind(LOGIN_MODE_BIND, answers::add);
        // Binding the account already logged in still answers bind success.
        facebookReturns(Activity.RESULT_OK, account("fb-1"));
        assertEquals("bind success", answer().getMessage());

        facebook.checkInfo("3", LOGIN_MODE_CHECK_INFO, (response, message, code, e) -> answers.add(code));
        facebookReturns(Activity.RESULT_OK, account("fb-1"));

        // Code 0 is the success answer of the check.
        assertEquals((Object) 0, until(answers::poll));
        // Waits until the latest dialog is no longer showing. If it stays open, until fails after
        // its time-out.
        until(() -> ShadowDialog.getLatestDialog().isShowing() ? null : true);
    }

    @Test
    public void checkInfoHandsBackThePlayerInfo() throws Exception {
        String uid = logIn("fb-1");

        facebook.checkInfo("3", LOGIN_MODE_CHECK_INFO, (response, message, code, e) ->
                answers.add(Arrays.asList(code, response == null ? null : response.getData())));
        facebookReturns(Activity.RESULT_OK, account("fb-1"));

        List<?> answer = (List<?>) until(answers::poll);
        assertEquals(0, answer.get(0));
        // The data is a JSON object holding the player's uid and the server id that was asked for.
        JSONObject playerInfo = new JSONObject((String) answer.get(1));
        assertEquals(uid, playerInfo.getString("uid"));
        assertEquals("3", playerInfo.getString("server_id"));
    }

    @Test
    public void checkInfoOfAnUnboundAccountAnswersThePlatformsError() throws Exception {
        facebook.checkInfo("3", LOGIN_MODE_CHECK_INFO, (response, message, code, e) -> answers.add(code + " " + message));
        facebookReturns(Activity.RESULT_OK, account("fb-9"));

        // An account the platform has no user for answers code 4 with the platform's message.
        assertEquals("4 account not bound", until(answers::poll));
    }

    @Test
    public void checkInfoWithoutServerIdFailsWithoutSignIn() throws Exception {
        facebook.checkInfo("", LOGIN_MODE_CHECK_INFO, (response, message, code, e) -> answers.add(code));

        // Polled without waiting, because an empty server id answers -1 before checkInfo returns.
        // No sign-in activity is started.
        assertEquals(-1, answers.poll());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void updateTokenSendsTheNewTokenOfTheBoundAccount() throws Exception {
        logIn("fb-1");

        facebook.updateToken(LOGIN_MODE_UPDATE_TOKEN, tokenListener);
        // Same account with a new token; the platform must end up storing token-renewed.
        facebookReturns(Activity.RESULT_OK, account("fb-1").putExtra("access_token", "token-renewed"));

        assertEquals("success", until(answers::poll));
        assertEquals("token-renewed", platform.tokens.get("fb:fb-1"));
    }

    @Test
    public void updateTokenRejectedByThePlatformLogsOut() throws Exception {
        // There is no login first, so the platform rejects the update with code 4. The flow then
        // clears both the SDK's token and Facebook's current token.
        facebook.updateToken(LOGIN_MODE_UPDATE_TOKEN, tokenListener);
        facebookReturns(Activity.RESULT_OK, account("fb-1"));

        assertEquals("error 4", until(answers::poll));
        assertNull(Constant.fbAccessToken);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void inviteSignsInThenOpensTheGameRequest() throws Exception {
        facebook.inivteFriends(LOGIN_MODE_INVITE, "Join my guild", "fb-7", inviteListener);
        // Two activities are answered in turn: first the sign-in, then the game request dialog,
        // whose intent carries the message and the recipient.
        facebookReturns(Activity.RESULT_OK, account("fb-1"));
        Intent request = facebookReturns(Activity.RESULT_OK, new Intent());

        assertEquals(GameRequestDialog.ACTION_GAME_REQUEST, request.getAction());
        assertEquals("Join my guild", request.getStringExtra("message"));
        assertEquals("fb-7", request.getStringExtra("to"));
        assertEquals("success", until(answers::poll));
    }

    @Test
    public void inviteWhoseSignInIsCancelledFails() throws Exception {
        facebook.inivteFriends(LOGIN_MODE_INVITE, "Join my guild", "fb-7", inviteListener);
        facebookReturns(Activity.RESULT_CANCELED, null);

        // A cancelled sign-in answers the listener twice: first code 10 with a message, then -4005
        // with user cancel.
        assertTrue(((String) until(answers::poll)).startsWith("failed 10 "));
        assertEquals("failed -4005 user cancel", until(answers::poll));
    }

    @Test
    public void shareShowsTheLinkThroughTheHomePageAndRecordsTheResult() throws Exception {
        // With a home page, the link goes through its fb_share.php page. The title and
        // use_app_link=0 come first, and the link itself comes last, URL-encoded, as redirect_url.
        facebook.share(false, "https://game.example/", "Castle", "https://game.example/castle", "My castle",
                "https://game.example/castle.png", "#castle", "Look", "player-9", "castle", shareListener);
        Intent dialog = facebookReturns(Activity.RESULT_OK, new Intent().putExtra("post_id", "post-1"));

        String shared = dialog.getData().toString();
        assertTrue(shared.startsWith("https://game.example/fb_share.php?use_app_link=0&title=Castle&"));
        assertTrue(shared.endsWith("&redirect_url=" + URLEncoder.encode("https://game.example/castle", "utf-8")));
        assertEquals("success", until(answers::poll));
        // The share is recorded on another thread, so the test waits for the first record.
        java.util.Map<String, String> record = until(() -> platform.shares.isEmpty() ? null : platform.shares.get(0));
        assertEquals("1", record.get("result"));
        assertEquals("player-9", record.get("player_id"));
    }

    @Test
    public void shareCancelledTellsTheListener() throws Exception {
        // With an empty home page, the dialog gets the link itself, as asserted below.
        facebook.share(false, "", null, "https://game.example/castle", null, null, "", "", "player-9", "castle", shareListener);
        Intent dialog = facebookReturns(Activity.RESULT_CANCELED, null);

        assertEquals("https://game.example/castle", dialog.getData().toString());
        assertEquals("cancel", until(answers::poll));
    }

    @Test
    public void loginCancelledOrFailedAtSignIn() throws Exception {
        facebook.login(LOGIN_MODE_NORMAL, answers::add);
        facebookReturns(Activity.RESULT_CANCELED, null);
        // A cancelled sign-in answers code 10, with no mid in the high bits.
        assertEquals(10, answer().getCode());

        facebook.login(LOGIN_MODE_NORMAL, answers::add);
        facebookReturns(Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        // An error extra on an OK result gives 0x5111d, which is 5 << 16 | 0x111d: the login mid
        // sits in the high bits.
        assertEquals(0x5111d, answer().getCode());
    }

    @Test
    public void loginWithTheFacebookAccountMissingAnswersNoProfile() throws Exception {
        facebook.login(LOGIN_MODE_NORMAL, answers::add);
        // The result has a token but no user id.
        facebookReturns(Activity.RESULT_OK, new Intent().putExtra("access_token", "token-x"));

        assertEquals(5 << 16 | 0x111f, answer().getCode());
    }

    @Test
    public void loginWithATokenTheGraphRefusesAnswersNoProfile() throws Exception {
        // A current token is set before the login, so no sign-in activity is answered; the login
        // goes on with this token alone.
        AccessToken.setCurrentAccessToken(new AccessToken("token-expired", "fb-1"));

        facebook.login(LOGIN_MODE_NORMAL, answers::add);

        assertEquals(5 << 16 | 0x111f, answer().getCode());
    }

    @Test
    public void loginWithThePlatformUnreachableAnswersItsExceptionCode() throws Exception {
        // The server is stopped before the login, so the platform request fails and the answer
        // carries 0x111e.
        platform.stop();

        facebook.login(LOGIN_MODE_NORMAL, answers::add);
        facebookReturns(Activity.RESULT_OK, account("fb-1"));

        assertEquals(5 << 16 | 0x111e, answer().getCode());
    }

    @Test
    public void bindWithoutUidFails() throws Exception {
        facebook.bind(LOGIN_MODE_BIND, answers::add);
        facebookReturns(Activity.RESULT_OK, account("fb-1"));

        XinydResponse response = answer();
        // With no user logged in, the answer is 6 << 16 | 0x2130 with the message uid not exist.
        assertEquals(6 << 16 | 0x2130, response.getCode());
        assertEquals("uid not exist", response.getMessage());
        // Waits until a dialog exists, then checks that it was dismissed.
        until(() -> ShadowDialog.getLatestDialog() == null ? null : true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutAndInstanceSwap() throws Exception {
        logIn("fb-1");
        GameActivity other = Robolectric.buildActivity(GameActivity.class).setup().get();

        // A different Activity gives a new instance and logs out. Asking again with the same
        // Activity returns that same instance.
        NewFBFunction swapped = NewFBFunction.getInstance(other);

        assertNotSame(facebook, swapped);
        assertSame(swapped, NewFBFunction.getInstance(other));
        assertNull(Constant.fbAccessToken);
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
