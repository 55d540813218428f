/*
 * Runs Facebook sign-in through the SDK's LoginManager. Depending on which public entry point
 * started it, the user's Facebook id and token then go to the platform server to log in, bind an
 * existing account, look up player info or refresh the stored token. The class also sends game
 * requests to friends and shares links. Each entry point stores a mode in loginMode and a listener
 * in a static field, then starts the SDK login. The callback registered in initFacebookSDK sends
 * success, error and cancel to handlers that switch on that mode. The profile comes from
 * Profile.getCurrentProfile, or from a Graph "me" request when that is null. Server calls run on
 * new threads through XinydUtils.makeRequest, and their outcome goes back through the listener.
 * State is shared through Constant (activity, callbackManager, fbAccessToken, CURRENT_USER,
 * fbShareDialog), so initFacebookSDK must run before any flow.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.XinydTracking;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One live instance per Context, handed out by getInstance. The instance field loginMode is the
 * switch that decides what a finished SDK login does next, so only one flow at a time can be
 * routed correctly.
 */
public class NewFBFunction {

    /**
     * Cached instance returned by getInstance. It is replaced, after a logout, whenever
     * getInstance is called with a different Context.
     */
    private static NewFBFunction mNewFBFunction;
    private Context mContext;
    public static String TAG = "NewFacebookFunction";
    /**
     * These listener fields are static, so they outlive a replaced instance. Each call to a
     * matching entry point overwrites the stored listener, even if an earlier flow has not yet
     * reported.
     */
    private static FacebookInterface.FbLoginListener fbLoginListener;
    private static FacebookInterface.OnBindCompleteListener fbBindListener;
    private static FacebookInterface.OnCheckInfoListener fbCheckInfoListener;
    private static FacebookInterface.OnUpdateTokenListener fbUpdateTokenListener;
    private static Xinyd.OnFbInviteFriendsListener fbInviteFriendsListener;
    private static Xinyd.OnFbShareWithHashTagListener fbShareListener;
    /**
     * Set by checkInfo and read later on the worker thread. The value "-1" means no server_id
     * parameter is sent.
     */
    private String serverId;
    /**
     * Loading dialog shared by the bind flows and checkInfo. Only the bind paths create one.
     * checkInfo shows it only if an earlier bind left an instance behind.
     */
    private Dialog waitingDialog = null;
    /**
     * Starts at -1, which matches no case, so any SDK login result that arrives before an entry
     * point has set a mode falls to the default branches and does nothing.
     */
    private int loginMode = -1;
    /**
     * playerId and type are kept from the last share call so the share callback in initFacebookSDK
     * can pass them to recordShareData.
     */
    private String playerId;
    private String type;

    /**
     * Mode values that callers pass as loginMode. No switch in this class has a case for
     * LOGIN_MODE_SHARE, and share does not set loginMode.
     */
    public class NewFBFunctionMode {
        public static final int LOGIN_MODE_NORMAL = 0;
        public static final int LOGIN_MODE_BIND = 1;
        public static final int LOGIN_MODE_CHECK_INFO = 2;
        public static final int LOGIN_MODE_UPDATE_TOKEN = 3;
        public static final int LOGIN_MODE_INVITE = 4;
        public static final int LOGIN_MODE_SHARE = 5;
    }

    /**
     * The context is cast to Activity in bind and checkInfo, so instances that reach those flows
     * must be created with an Activity.
     */
    public NewFBFunction(Context context) {
        mContext = context;
    }

    /**
     * Creates the SDK callback manager once, then wires both the login outcome and the share
     * outcome to this instance. Every entry point relies on this having run: the login flows need
     * the registered callback, and share uses the dialog stored here.
     */
    public void initFacebookSDK() {
        // The SDK start and the creation of the CallbackManager are posted to the UI thread, and
        // only when no manager exists yet. Later calls reuse the existing manager.
        if (Constant.callbackManager == null) {
            Constant.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FacebookSdk.sdkInitialize(Constant.activity);
                    Constant.callbackManager = CallbackManager.Factory.create();
                }
            });
        }

        // Each call registers the LoginManager callback on Constant.callbackManager. All three
        // outcomes go to this instance's handlers, which choose their action by the loginMode
        // current at that moment.
        LoginManager.getInstance().registerCallback(Constant.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        loginOnSuccess(loginResult);
                    }

                    @Override
                    public void onError(FacebookException fbException) {
                        loginOnError(fbException);
                    }

                    @Override
                    public void onCancel() {
                        loginOnCancel();
                    }
                });

        // A new ShareDialog replaces any earlier one in Constant. share() shows whatever dialog is
        // stored here, so it uses the callback registered just below.
        Constant.fbShareDialog = new ShareDialog(Constant.activity);
        Constant.fbShareDialog.registerCallback(Constant.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                XinydUtils.logE("fb share success , getPostId: " + result.getPostId());
                if(fbShareListener != null){
                    fbShareListener.onSuccess();
                }
                // Records a successful share against the playerId and type saved by the last share
                // call. onError below records the same pair with false.
                XinydUtils.recordShareData(true, playerId, type);
            }

            @Override
            public void onCancel() {
                if (fbShareListener != null) {
                    fbShareListener.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                XinydUtils.logE("onError: "+error.toString());
                if(fbShareListener != null){
                    fbShareListener.onFailed();
                }
                XinydUtils.recordShareData(false, playerId, type);
            }
        });

        // Set only after both callbacks are registered, so the flag means the login and share
        // wiring are in place.
        Constant.isFacebookSdkInited = true;
    }

    /**
     * Continues the flow named by loginMode once the SDK login succeeds. Each mode needs a
     * Profile; when the SDK has none cached, getProfile fetches id and name and the same mode
     * handler resumes in its callback. A missing profile becomes a mode-specific failure.
     */
    private void loginOnSuccess(LoginResult loginResult){
        // Each successful login stores the token it returned, so login, bind and updateToken
        // send the newest one.
        if (loginResult.getAccessToken() != null) {
            Constant.fbAccessToken = loginResult.getAccessToken();
            AccessToken.setCurrentAccessToken(Constant.fbAccessToken);
            AccessToken.refreshCurrentAccessTokenAsync();
        }

        // A cached profile lets the flow go on at once, without waiting for a network round trip.
        Profile profile = Profile.getCurrentProfile();
        XinydUtils.logE("profile is null --> " + (profile == null));
        // Routes on the mode set by the last public entry point. LOGIN_MODE_SHARE and unknown
        // values reach default and do nothing.
        switch (loginMode) {
            case NewFBFunctionMode.LOGIN_MODE_NORMAL:
                if (profile != null) {
                    login(profile);
                } else {
                    getProfile(loginResult.getAccessToken(), new onGetProfileListener() {
                        @Override
                        public void onSuccess(Profile profile) {
                            XinydUtils.logE("getProfile profile is null --> " + (profile == null));
                            if (profile == null) {
                                XinydUtils.logE("profile is null");
                                if (fbLoginListener != null) {
                                    // The code puts the module id into the upper 16 bits and the
                                    // error in the low bits. If mid returned 3, this would be 3 <<
                                    // 16 = 196608, OR 0x111f (4383) = 200991.
                                    fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x111f, "no profile response", null));
                                }
                            } else {
                                login(profile);
                            }
                        }
                    });
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_BIND:
                if (profile != null) {
                    bind(profile);
                } else {
                    getProfile(loginResult.getAccessToken(), new onGetProfileListener() {
                        @Override
                        public void onSuccess(Profile profile) {
                            XinydUtils.logE("getProfile profile is null --> " + (profile == null));
                            if (profile == null) {
                                XinydUtils.logE("fb bind failed: profile is null");
                                if (fbBindListener != null) {
                                    // A bind with no profile uses the same code as bind(Profile)
                                    // uses when the uid is missing: the get_user_tp_info module in
                                    // the high bits with 0x2130 in the low bits.
                                    fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info") << 16 | 0x2130, "facebook id not exist", null));
                                }
                            } else {
                                bind(profile);
                            }
                        }
                    });
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_CHECK_INFO:
                if (profile != null) {
                    checkInfo(profile);
                } else {
                    getProfile(loginResult.getAccessToken(), new onGetProfileListener() {
                        @Override
                        public void onSuccess(Profile profile) {
                            XinydUtils.logE("getProfile profile is null --> " + (profile == null));
                            if (profile == null) {
                                XinydUtils.logE("check info failed: profile is null");
                                if (fbCheckInfoListener != null) {
                                    // Check info reports through the four-argument listener: no
                                    // response object, a message, the code -3001 and no exception.
                                    fbCheckInfoListener.onComplete(null, "profile is null", -3001, null);
                                }
                            } else {
                                checkInfo(profile);
                            }
                        }
                    });
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_UPDATE_TOKEN:
                if (profile != null) {
                    updateToken(profile);
                } else {
                    getProfile(loginResult.getAccessToken(), new onGetProfileListener() {
                        @Override
                        public void onSuccess(Profile profile) {
                            XinydUtils.logE("getProfile profile is null --> " + (profile == null));
                            if (profile == null) {
                                XinydUtils.logE("update token failed: profile is null");
                                if (fbUpdateTokenListener != null) {
                                    // A missing profile in update-token mode is reported as error
                                    // -5001 with the "cancel" word, not through onCancel.
                                    fbUpdateTokenListener.onError(-5001, XinydUtils.getWords("cancel"));
                                }
                            } else {
                                updateToken(profile);
                            }
                        }
                    });
                }
                break;
            // Invite mode calls no listener here. Constant.fbAccessToken was set above, which ends
            // the polling loop in fbInviteFriends.
            case NewFBFunctionMode.LOGIN_MODE_INVITE:
                // Hands the fresh token to FacebookUtils.updateFbToken and calls no listener from
                // here.
                FacebookUtils.updateFbToken(loginResult.getAccessToken());
                break;
            default:
                break;
        }
    }

    /**
     * Maps an SDK login error to the failure callback of the flow in loginMode. Each flow keeps
     * its own code: a shifted module code for login and bind, -101 for check info and update
     * token, and -233 for invite.
     */
    private void loginOnError(FacebookException fbException){
        switch (loginMode) {
            case NewFBFunctionMode.LOGIN_MODE_NORMAL:
                XinydUtils.logE("fb login failed:login failed");
                if (fbLoginListener != null) {
                    // Example with mid 3: 196608 OR 0x111d (4381) = 200989. The message is the
                    // localized "exception" word, not the SDK's error text.
                    fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x111d, XinydUtils.getWords("exception"), null));
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_BIND:
                XinydUtils.logE("fb bind failed:login failed");
                if (fbBindListener != null) {
                    fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info") << 16 | 0x113d, XinydUtils.getWords("exception"), null));
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_CHECK_INFO:
                XinydUtils.logE("check facebook info failed:login failed");
                if (fbCheckInfoListener != null) {
                    fbCheckInfoListener.onComplete(null, XinydUtils.getWords("exception"), -101, null);
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_UPDATE_TOKEN:
                XinydUtils.logE("update facebook token failed: login failed");
                if (fbUpdateTokenListener != null) {
                    fbUpdateTokenListener.onError(-101, XinydUtils.getWords("exception"));
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_INVITE:
                // Setting the failure flag and message ends the 500 ms polling loop in
                // fbInviteFriends, which then reports -4005 with this message to its listener.
                Constant.isUpdateFbTokenFailed = true;
                Constant.updateFbTokenMessage = fbException.getMessage();
                XinydUtils.logE("invite facebook friend failed: login failed");
                if (fbInviteFriendsListener != null) {
                    fbInviteFriendsListener.onFailed(-233, XinydUtils.getWords("exception"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a cancelled SDK login to each flow's cancel report. Login, bind and invite use the
     * plain code 10. Check info passes code 10 inside the response but -5001 as its code argument.
     * Update token calls onCancel.
     */
    private void loginOnCancel(){
        switch (loginMode) {
            case NewFBFunctionMode.LOGIN_MODE_NORMAL:
                XinydUtils.logE("fb login failed:login cancel");
                if (fbLoginListener != null) {
                    fbLoginListener.onComplete(new XinydResponse(10, XinydUtils.getWords("cancel"), null));
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_BIND:
                XinydUtils.logE("fb bind failed:login cancel");
                if (fbBindListener != null) {
                    fbBindListener.onComplete(new XinydResponse(10, XinydUtils.getWords("cancel"), null));
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_CHECK_INFO:
                XinydUtils.logE("fb check info failed:login cancel");
                if (fbCheckInfoListener != null) {
                    fbCheckInfoListener.onComplete(new XinydResponse(10, XinydUtils.getWords("cancel"), null), XinydUtils.getWords("cancel"), -5001, null);
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_UPDATE_TOKEN:
                XinydUtils.logE("fb update token failed:login cancel");
                if (fbUpdateTokenListener != null) {
                    fbUpdateTokenListener.onCancel();
                }
                break;
            case NewFBFunctionMode.LOGIN_MODE_INVITE:
                Constant.isUpdateFbTokenFailed = true;
                // Like loginOnError, this flags the invite wait loop as failed, but with the fixed
                // message "user cancel" instead of an exception message.
                Constant.updateFbTokenMessage = "user cancel";
                XinydUtils.logE("fb invite friends failed:login cancel");
                if (fbInviteFriendsListener != null) {
                    fbInviteFriendsListener.onFailed(10, XinydUtils.getWords("cancel"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the cached instance when the context equals the stored one. A different context logs
     * out first (clearing the cached token and the SDK session) and gets a fresh instance. When an
     * instance exists, equals is called on context, so context must not be null.
     */
    public static NewFBFunction getInstance(Context context) {
        if (mNewFBFunction == null) {
            mNewFBFunction = new NewFBFunction(context);
        } else {
            if (!context.equals(mNewFBFunction.getContext())) {
                mNewFBFunction.logout();
                mNewFBFunction = null;
                mNewFBFunction = new NewFBFunction(context);
            }
        }
        return mNewFBFunction;
    }

    /**
     * Clears the token cached in Constant and ends the SDK session, but calls logOut only when the
     * SDK still holds a current token.
     */
    public void logout() {
        if (Constant.fbAccessToken != null) {
            Constant.fbAccessToken = null;
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    // 正常登录
    public void login(int loginMode, FacebookInterface.FbLoginListener listener) {
        this.loginMode = loginMode;
        fbLoginListener = listener;

        if(AccessToken.getCurrentAccessToken() == null) {
            LoginManager.getInstance().logInWithReadPermissions(Constant.activity,
                    Arrays.asList("public_profile", "user_friends", "email"));
        } else {
            Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                login(profile);
            } else {
                getProfile(AccessToken.getCurrentAccessToken(), new onGetProfileListener() {
                    @Override
                    public void onSuccess(Profile profile) {
                        XinydUtils.logE("getProfile profile is null --> " + (profile == null));
                        if (profile == null) {
                            XinydUtils.logE("profile is null");
                            if (fbLoginListener != null) {
                                fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x111f, "no profile response", null));
                            }
                        } else {
                            login(profile);
                        }
                    }
                });
            }
        }
    }

    /**
     * Signs in to the platform on a worker thread with the Facebook id, a tp_data JSON holding
     * only the name, the game id, the app id and the access token. On success it builds a new
     * XinydUser, makes it current, stores it and reports through fbLoginListener from that thread.
     */
    private void login(Profile profile) {
        final String id = profile.getId();
        final String username = profile.getName();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("name", username);
                    // Email and gender are always sent as empty strings, since the Graph request
                    // in getProfile asks only for id and name.
                    data.put("email", "");
                    data.put("gender", "");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tp_code", "fb");
                    params.put("tp_data", data.toString());
                    params.put("tp_user_id", id);
                    params.put("game_id", String.valueOf(Constant.gameID));
                    params.put("tp_app_id",Constant.fbAppID);

                    String token;
                    // Takes the token from Constant.fbAccessToken when it holds one, and otherwise
                    // from the SDK's current token. Constant.fbAccessToken is dereferenced here,
                    // so it must already be set, as loginOnSuccess does.
                    if(Constant.fbAccessToken.getToken() == null){
                        token = AccessToken.getCurrentAccessToken().getToken();
                    }
                    else{
                        token = Constant.fbAccessToken.getToken();
                    }

                    params.put("access_token", token);

                    // Runs before the request, so the previous session is cleared even when the
                    // login then fails.
                    Constant.CURRENT_USER.getSession().clearSession();

                    String result = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_login"));

                    JSONObject resultObject = new JSONObject(result);

                    int error_code = resultObject.getInt("error_code");
                    if (error_code == 0) {
                        XinydDebug.log(TAG, "facebook normal login success", 2);
                        String user_id = resultObject.getString("uid");
                        XinydUser newUser = new XinydUser();
                        newUser.setUserId(user_id);
                        // The session is derived by getLoginSession from the same params and
                        // module id sent in the request.
                        newUser.setSession(XinydUtils.getLoginSession(params, XinydMid.mid("tp_user_login"), 0));
                        newUser.setLastLoginTime(System.currentTimeMillis() / 1000);
                        // Type 1 and tp slot 1 stand for Facebook throughout this class.
                        // bind(Profile) writes slot 1 and bind() reads getTpUser(1), so these
                        // indices must stay in step.
                        newUser.setUserType(1);
                        newUser.addTpUser(1, id, data.toString());
                        // Swapping CURRENT_USER before the listener is called means callers see
                        // the new user when the callback arrives. insertUser stores the user with
                        // the Context given to getInstance.
                        Constant.CURRENT_USER = newUser;
                        UserDBManager.insertUser(mContext, newUser);

                        // The server's is_reg flag picks the tracking event: 1 means a new account
                        // and a register event. A missing flag defaults to -1 and, like any other
                        // value, logs a login event.
                        if (resultObject.optInt("is_reg", -1) == 1) {
                            XinydTracking.registerTracking(newUser);
                        } else {
                            XinydTracking.loginTracking(newUser);
                        }

                        if (fbLoginListener != null) {
                            // Success carries the bare module code with zero low bits; for mid 3
                            // this is 196608.
                            fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16, "login success", null));
                        }
                    } else {
                        XinydUtils.logE("fb login error_code != 0");
                        String msg = resultObject.optString("error_msg", "login fail");
                        XinydDebug.log(TAG, "error_code != 0", 2);
                        if (fbLoginListener != null) {
                            // A server refusal uses low code 0x11b and the server's error_msg, or
                            // "login fail" when it is absent.
                            fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x11b,msg,null));
                        }
                    }
                } catch (Exception e) {
                    if( fbLoginListener != null ){
                        fbLoginListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_login") << 16 | 0x111e,XinydUtils.getWords("exception"), null));
                    }
                }
            }
        }).start();
    }

    // 绑定
    public void bind(int loginMode, FacebookInterface.OnBindCompleteListener listener) {
        this.loginMode = loginMode;
        fbBindListener = listener;
        LoginManager.getInstance().logInWithReadPermissions(Constant.activity,
                Arrays.asList("public_profile", "user_friends", "email"));
    }

    /**
     * Two-stage bind. On a worker thread it shows the loading dialog, checks with get_user_tp_info
     * that the current platform uid exists, then saves the Facebook id and name into tp slot 1 of
     * CURRENT_USER and in the local database. It then posts bind() to the UI thread to submit the
     * actual bind request.
     */
    private void bind(Profile profile) {
        final String id = profile.getId();
        final String username = profile.getName();
        XinydUtils.logE("id: " + id + ", name: " + username);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                waitingDialog = XinydUtils.createLoadingDialog(mContext, XinydUtils.getWords("loading"));
                                if (waitingDialog != null && !waitingDialog.isShowing()) {
                                    waitingDialog.show();
                                }
                            } catch (Exception e) {

                            }
                        }
                    });
                } catch (Exception e) {

                }

                // An empty uid means no platform account to bind to, so no request is made. The
                // dismiss is posted after the show, as the dialog may not exist yet.
                if (Constant.CURRENT_USER.getUserId().equals("")) {
                    dismissWaitingDialog();
                    XinydUtils.logE("fb bind failed: uid not exist");
                    if (fbBindListener != null) {
                        fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info") << 16 | 0x2130, "uid not exist", null));
                    }
                } else {
                    // 获取用户facebookID
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", Constant.CURRENT_USER.getUserId());
                    params.put("tp_code", "fb");
                    params.put("tp_app_id", Constant.fbAppID);
                    try {
                        // The tp data is built here but stored only after the server confirms the
                        // uid, so a failed check leaves CURRENT_USER unchanged.
                        JSONObject data = new JSONObject();
                        data.put("name", username);
                        data.put("email", "");
                        data.put("gender", "");
                        String r = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_user_tp_info"));
                        XinydUtils.logE("get_user_tp_info result: " + r);
                        JSONObject rJsonObject = new JSONObject(r);
                        int retcode = rJsonObject.getInt("error_code");
                        if (retcode == 0) {
                            XinydDebug.log(TAG, "用户账户正确，准备绑定", 2);

                            // bind() later sends getTpUser(1).getTpData() as tp_data, so this
                            // store must happen before bind() is posted below.
                            Constant.CURRENT_USER.addTpUser(1, id, data.toString());
                            UserDBManager.updateUserTpAccount(mContext, Constant.CURRENT_USER.getUserId(), String.valueOf(1), Constant.CURRENT_USER.getTpUser(1));
                            Constant.CURRENT_USER.show();
                            if (waitingDialog != null && waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    NewFBFunction.this.bind();
                                }
                            });
                        } else {
                            // On a failed uid check the raw response JSON goes to the listener as
                            // data, along with the server's message or "user not exists".
                            String msg = rJsonObject.optString("error_msg", "user not exists");
                            XinydDebug.log(TAG, "用户uid不存在", 2);
                            if (waitingDialog != null && waitingDialog.isShowing()) {
                                waitingDialog.dismiss();
                            }
                            XinydUtils.logE("fb bind failed: uid not exist");
                            if (fbBindListener != null) {
                                fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info") << 16 | 0x2130, msg, rJsonObject.toString()));
                            }
                        }
                    } catch (IOException e) {
                        // Network and JSON failures share low code 0x113e, the same value that
                        // bind() builds as 0xe | 0x1000 | 0x130.
                        XinydDebug.log(TAG, "facebook bind get a exception", 2);
                        if (fbBindListener != null) {
                            fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info") << 16 | 0x113e, XinydUtils.getWords("exception"), null));
                        }
                        e.printStackTrace();
                    } catch (JSONException e) {
                        XinydDebug.log(TAG, "facebook bind get a exception", 2);
                        if (fbBindListener != null) {
                            fbBindListener.onComplete(new XinydResponse(XinydMid.mid("get_user_tp_info") << 16 | 0x113e, XinydUtils.getWords("exception"), null));
                        }
                        e.printStackTrace();
                    } finally {
                        // The finally block dismisses the dialog again after either branch; the
                        // isShowing check makes a repeated dismiss a no-op.
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                }
            }
        }).start();
    }

    // 显示加载框并提交绑定请求
    public void bind() {
        XinydDebug.log(TAG, "bind 操作开始", 2);
        Constant.CURRENT_USER.show();
        final String user_app_id = Constant.CURRENT_USER.getFacebookUserId();
        // A null or empty Facebook id stops the bind before any request is made or any dialog is
        // shown.
        if (user_app_id == null || "".equals(user_app_id)) {
            XinydDebug.log(TAG, "user app id 为空！！", 2);
            XinydUtils.logE("fb bind failed: user has no app id");
            if (fbBindListener != null) {
                // 0xe | 0x1000 | 0x130 equals 0x113e (14 + 4096 + 304 = 4414). With mid 2 the code
                // is 131072 + 4414 = 135486.
                fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0xe | 0x1000 | 0x130, XinydUtils.getWords("exception"), null));
            }
        } else {
            waitingDialog = XinydUtils.createLoadingDialog(mContext, XinydUtils.getWords("loading"));
            if (waitingDialog != null && !waitingDialog.isShowing()) {
                waitingDialog.show();
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> params = new HashMap<String, String>();
                    Constant.CURRENT_USER.getUserType();
                    try {
                        String token;
                        // Same token choice as in login(Profile): the cached Constant token first,
                        // then the SDK's current one.
                        if(Constant.fbAccessToken.getToken() == null){
                            token = AccessToken.getCurrentAccessToken().getToken();
                        }
                        else{
                            token = Constant.fbAccessToken.getToken();
                        }

                        params.put("access_token", token);
                        params.put("uid", Constant.CURRENT_USER.getUserId());
                        params.put("tp_code", "fb");
                        // tp_data comes from slot 1, filled by bind(Profile). tp_user_id comes
                        // from getFacebookUserId, read before the thread started.
                        String tp_data = Constant.CURRENT_USER.getTpUser(1).getTpData();
                        params.put("tp_data", tp_data);
                        params.put("tp_user_id", user_app_id);
                        params.put("tp_app_id", Constant.fbAppID);
                        XinydDebug.log(TAG, "tp_data:" + tp_data, 1);

                        String r = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("tp_user_bind"));
                        XinydDebug.log(TAG, "reponsefrom server:" + r, 1);
                        JSONObject rJsonObject = new JSONObject(r);
                        int retcode = rJsonObject.getInt("error_code");

                        if (retcode == 0) {
                            if (fbBindListener != null) {
                                XinydUtils.logE("facebook bind success");
                                fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16, "bind success", null));
                            }
                        } else {
                            String msg = rJsonObject.optString("error_msg");
                            XinydUtils.logE("fb bind failed: error_code != 0");
                            if (fbBindListener != null) {
                                // A server refusal gives 0x130 | 0xb = 0x13b in the low bits, with
                                // the server's error_msg, which optString returns as an empty
                                // string when absent.
                                fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0x130 | 0xb, msg, null));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        XinydUtils.logE("fb bind failed: network error");
                        if (fbBindListener != null) {
                            fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0xe | 0x1000 | 0x130, XinydUtils.getWords("exception"), null));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        XinydUtils.logE("fb bind failed: network error");
                        if (fbBindListener != null) {
                            fbBindListener.onComplete(new XinydResponse(XinydMid.mid("tp_user_bind") << 16 | 0xe | 0x1000 | 0x130, XinydUtils.getWords("exception"), null));
                        }
                    } finally {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Needs a server id. TextUtils.isEmpty treats both null and "" as empty and fails at once with
     * code -1, without starting a login. Otherwise the SDK login always runs, and
     * checkInfo(Profile) follows through loginOnSuccess.
     */
    public void checkInfo(String serverId, int loginMode, FacebookInterface.OnCheckInfoListener listener) {
        this.serverId = serverId;
        this.loginMode = loginMode;
        fbCheckInfoListener = listener;

        if (!TextUtils.isEmpty(serverId)) {
            LoginManager.getInstance().logInWithReadPermissions(Constant.activity,
                    Arrays.asList("public_profile", "user_friends", "email"));
        } else {
            XinydUtils.logE("check facebook info failed: serverId is null");
            if (fbCheckInfoListener != null) {
                fbCheckInfoListener.onComplete(null, "check facebook info failed: serverId is null", -1, null);
            }
        }
    }

    /**
     * Looks up player info for the Facebook id on a worker thread, optionally limited to serverId,
     * and reports the outcome through fbCheckInfoListener. No token is sent, and makeRequest is
     * called with a false fourth argument.
     */
    private void checkInfo(Profile profile) {
        final String tp_user_id = profile.getId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only shows a dialog that a bind flow already created, and never when
                            // Constant.mode is "anonymous_only". The show is posted, so the
                            // request below does not wait for it.
                            if (waitingDialog != null && !waitingDialog.isShowing()) {
                                if (!Constant.mode.equals("anonymous_only")) {
                                    waitingDialog.show();
                                }
                            }
                        }
                    });

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tp_code", "fb");
                    if (!serverId.equals("-1")) {
                        params.put("server_id", serverId);
                    }
                    params.put("tp_user_id", tp_user_id);

                    String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_player_info_by_tp_user_id"), false);
                    XinydUtils.logE("get_player_info_by_tp_user_id : " + res);

                    JSONObject json = new JSONObject(res);
                    // A missing error_code counts as -1 and goes to the generic failure branch.
                    int errorCode = json.optInt("error_code", -1);
                    // Code 0 and code 9 both pass player_info inside the response. Any other code
                    // gives a null response with the server's message and the raw code.
                    if (errorCode == 0) {
                        String playerInfo = json.optString("player_info", "");
                        XinydUtils.logE("facebook check info success");
                        if (fbCheckInfoListener != null) {
                            fbCheckInfoListener.onComplete(new XinydResponse(0, "", playerInfo), "check info success", errorCode, null);
                        }
                    } else if (errorCode == 9) {
                        String playerInfo = json.optString("player_info", "");
                        String errorMsg = json.optString("error_msg", "");
                        if (fbCheckInfoListener != null) {
                            fbCheckInfoListener.onComplete(new XinydResponse(errorCode, errorMsg, playerInfo), errorMsg, errorCode, null);
                        }
                    } else {
                        XinydUtils.logE("getTpUserGameInfo failed, errorCode ！= 0");
                        if (fbCheckInfoListener != null) {
                            fbCheckInfoListener.onComplete(null, json.optString("error_msg", ""), errorCode, null);
                        }
                    }
                } catch (Exception e) {
                    XinydUtils.logE("getTpUserGameInfo failed, Exception");
                    // Any exception, including a null serverId or response parse errors, is
                    // reported as -1 and the exception itself is passed to the listener.
                    if (fbCheckInfoListener != null) {
                        fbCheckInfoListener.onComplete(null, "check info failed", -1, e);
                    }
                    e.printStackTrace();
                } finally {
                    // Dismisses through the UI thread, where the show above was posted, so the
                    // dismiss runs after it.
                    dismissWaitingDialog();
                }
            }
        }).start();
    }

    /**
     * Always starts a fresh SDK login. updateToken(Profile) then runs through loginOnSuccess with
     * the token just returned.
     */
    public void updateToken(int loginMode, FacebookInterface.OnUpdateTokenListener listener) {
        this.loginMode = loginMode;
        fbUpdateTokenListener = listener;
        LoginManager.getInstance().logInWithReadPermissions(Constant.activity,
                Arrays.asList("public_profile", "user_friends", "email"));
    }

    /**
     * Sends update_third_token with the platform uid, the Facebook id, the app id and the current
     * token on a worker thread, then reports the result to fbUpdateTokenListener.
     */
    private void updateToken(Profile profile) {
        final String tp_user_id = profile.getId();
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", Constant.CURRENT_USER.getUserId());
                params.put("tp_user_id", tp_user_id);
                params.put("tp_app_id", Constant.fbAppID);
                params.put("tp_code", "fb");

                String token;
                if(Constant.fbAccessToken.getToken() == null){
                    token = AccessToken.getCurrentAccessToken().getToken();
                }
                else{
                    token = Constant.fbAccessToken.getToken();
                }

                params.put("access_token", token);

                try {
                    String res = XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("update_third_token"));
                    XinydUtils.logE("update fb token res:" + res);
                    JSONObject json = new JSONObject(res);
                    int errorCode = json.optInt("error_code", -1);
                    if (errorCode == 0) {
                        if (fbUpdateTokenListener != null) {
                            fbUpdateTokenListener.onSuccess();
                        }
                    } else {
                        // A server refusal logs out, clearing the cached token and the SDK
                        // session, before the server's code and message reach the listener.
                        String msg = json.optString("error_msg", "unknown error");
                        NewFBFunction.this.logout();
                        if (fbUpdateTokenListener != null) {
                            fbUpdateTokenListener.onError(errorCode, msg);
                        }
                    }
                } catch (Exception e) {
                    // Network, JSON and other failures are reported as -101 with the "exception"
                    // word.
                    if (fbUpdateTokenListener != null) {
                        fbUpdateTokenListener.onError(-101, XinydUtils.getWords("exception"));
                    }
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Setting LOGIN_MODE_INVITE first lets a login started while the token is fetched report
     * through loginOnSuccess, loginOnError and loginOnCancel. The listener is stored both in the
     * static field for those handlers and passed directly to fbInviteFriends.
     */
    public void inivteFriends(int loginMode, String message, String friendsId, Xinyd.OnFbInviteFriendsListener listener) {
        this.loginMode = loginMode;
        fbInviteFriendsListener = listener;
        fbInviteFriends(message, friendsId, listener);
    }

    /**
     * Sends a game request from the current Facebook user. With no cached token, it asks
     * FacebookUtils.getFbTokenFromServer for one and waits on a background thread until the token
     * appears or the failure flag is set. With a token, it shows the request dialog on the UI
     * thread.
     */
    public void fbInviteFriends(final String message, final String friendsId, final Xinyd.OnFbInviteFriendsListener listener){
        if (Constant.fbAccessToken == null) {
            FacebookUtils.getFbTokenFromServer();
            // 轮询等待服务器返回 token 或失败
            new Thread(){
                @Override
                public void run() {
                    // Checks every 500 ms. The loop ends only when Constant.fbAccessToken is set
                    // or isUpdateFbTokenFailed is true; both are set by loginOnSuccess,
                    // loginOnError and loginOnCancel in invite mode.
                    do{
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }while(Constant.fbAccessToken == null && !Constant.isUpdateFbTokenFailed);

                    if(Constant.isUpdateFbTokenFailed){
                        if(listener != null){
                            listener.onFailed(-4005, Constant.updateFbTokenMessage);
                        }
                    }
                    else{
                        // The token is now set, so this second call takes the dialog branch
                        // instead of waiting again.
                        fbInviteFriends(message, friendsId, listener);
                    }
                }
            }.start();
        }
        else{
            Constant.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Makes the cached token the SDK's current one so the request dialog acts as
                    // that user.
                    AccessToken.setCurrentAccessToken(Constant.fbAccessToken);
                    AccessToken.refreshCurrentAccessTokenAsync();
                    GameRequestContent content = new GameRequestContent.Builder()
                            .setMessage(message)
                            .setTo(friendsId)
                            .build();

                    // Each invite builds a new dialog whose callback is registered on the shared
                    // callbackManager, and reports to the listener passed to this call.
                    GameRequestDialog requestDialog = new GameRequestDialog(Constant.activity);
                    requestDialog.registerCallback(Constant.callbackManager,
                            new FacebookCallback<GameRequestDialog.Result>() {
                                public void onSuccess(GameRequestDialog.Result result) {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                }

                                public void onCancel() {
                                    if (listener != null) {
                                        // Cancelling the dialog reports -5001 and an error reports
                                        // -233, the same codes used elsewhere for cancel and
                                        // error.
                                        listener.onFailed(-5001, "user cancel");
                                    }
                                }

                                public void onError(FacebookException error) {
                                    if (listener != null) {
                                        listener.onFailed(-233, "unknow error");
                                    }
                                }

                            });
                    requestDialog.show(content);
                }
            });
        }
    }

    /**
     * Shares a link through the ShareDialog created in initFacebookSDK, whose callback reports to
     * fbShareListener and records playerId and type. The listener and those values are stored
     * before the canShow check, so they reflect the latest call.
     */
    public void share(boolean isToApp, String homePage, String title, String link, String des, String img_link, String tag, final String quote, String player_id, String type, Xinyd.OnFbShareWithHashTagListener listener){
        fbShareListener = listener;
        playerId = player_id;
        this.type = type;

        // When the link content cannot be shown, the listener argument is called directly, so it
        // must not be null on this path.
        if (!ShareDialog.canShow(ShareLinkContent.class)) {
            listener.onFailed();
            return;
        }

        try {
            ShareLinkContent.Builder linkContentBuilder = new ShareLinkContent.Builder();
            String s;
            // With no homePage, the given link is shared unchanged. Otherwise the link points to a
            // share page on homePage that carries the title, description, image, app id and the
            // real link as query parameters. For example, with isToApp true and title "A B" the
            // query starts "use_app_link=1&title=A+B".
            if (TextUtils.isEmpty(homePage)) {
                s = link;
            } else {
                // homePage is joined as-is, so it must end right where "fb_share.php" can follow.
                // With homePage set, a null title, des or img_link makes encode throw; the catch
                // below tells the listener that the share failed.
                s = homePage + "fb_share.php?" +
                        "use_app_link=" + (isToApp ? 1 : 0) +
                        "&title=" + URLEncoder.encode(title, "utf-8") +
                        "&description=" + URLEncoder.encode(des, "utf-8") +
                        "&image=" + URLEncoder.encode(img_link, "utf-8") +
                        "&app_id=" + URLEncoder.encode(Constant.fbAppID, "utf-8") +
                        "&redirect_url=" + URLEncoder.encode(link, "utf-8");
            }
            XinydUtils.logE("contentUrl: " + s);
            linkContentBuilder.setContentUrl(Uri.parse(s));
            // Hashtag and quote are added only when non-empty, so null and "" both leave them out.
            if (!TextUtils.isEmpty(tag)) {
                linkContentBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(tag).build());
            }
            if (!TextUtils.isEmpty(quote)) {
                linkContentBuilder.setQuote(quote);
            }
            ShareLinkContent linkContent = linkContentBuilder.build();

            // The share result arrives later through the callback registered in initFacebookSDK,
            // not through a return value.
            Constant.fbShareDialog.show(linkContent);
        }catch (Exception e) {
            e.printStackTrace();
            if (fbShareListener != null) {
                fbShareListener.onFailed();
            }
        }
    }

    /**
     * Fetches the user's id and name with an asynchronous Graph "me" request for that token. It
     * then builds a Profile from them, sets it as the SDK's current profile and passes it to the
     * listener. The login flows use this when Profile.getCurrentProfile is null.
     */
    public void getProfile(AccessToken accessToken, final onGetProfileListener listener){
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                        try {
                            // A failed request gives no object, which ends like an empty id.
                            String id = jsonObject == null ? "" : jsonObject.optString("id", "");
                            String name = jsonObject == null ? "" : jsonObject.optString("name", "");
                            Profile profile = null;
                            if (!TextUtils.isEmpty(id)) {
                                // Only id and name are filled. First, middle and last names are
                                // empty and the link is null, since only id and name are
                                // requested.
                                profile = new Profile(id, "", "", "", name, null);
                            }
                            // A null profile is set too, so a failed request also clears the SDK's
                            // current profile.
                            Profile.setCurrentProfile(profile);

                            listener.onSuccess(profile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Limits the response to the id and name fields that the callback reads.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /** Dismisses the loading dialog on the UI thread, after any show that a flow posted there. */
    private void dismissWaitingDialog() {
        Constant.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Single callback for getProfile. It receives null when the Graph response has no id, and the
     * callers treat that as a failure for their mode.
     */
    public interface onGetProfileListener{
        void onSuccess(Profile profile);
    }

    /**
     * getInstance compares this context with the one it is given to decide whether to reuse the
     * instance.
     */
    public Context getContext(){
        return mContext;
    }
}
