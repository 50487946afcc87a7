/*
 * Drives QQ login through the Tencent SDK and reads the user's profile afterwards. login creates
 * the shared Tencent client if needed, stores an AuthListener and starts the SDK login; the
 * hosting activity must pass its results to onActivityResult so the SDK can deliver them to that
 * listener. A successful response is applied to the client by handleLoginResult before
 * fetchQqAvatar requests the profile, which stores gender, birth year and city in preferences and
 * hands the avatar URL to the caller. Client and listener are static and shared by all callers.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.application.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ授权工具类
 */
public abstract class QqAuthUtils {

    /**
     * Set by login and cleared by logout; onActivityResult forwards results only while it is
     * non-null.
     */
    private static IUiListener loginListener;
    /**
     * Created lazily by isQqInstalled with the application instance or by login with the activity,
     * whichever runs first, and reused afterwards.
     */
    private static Tencent tencentClient;

    /**
     * Bound means a non-empty open id is stored under this key; nothing in this class writes that
     * key.
     */
    public static boolean isQqBound() {
        String openId = PreferenceUtils.getString2("sp_key_of_qq_open_id");
        return !MagpieStrings.isEmpty(openId);
    }

    public static boolean isQqInstalled() {
        if (tencentClient == null) {
            tencentClient = Tencent.createInstance("YOUR_QQ_APP_ID", MyApplication.getINSTANCE(), "me.zhouzhuo810.zznote.fileprovider");
        }
        return tencentClient.isQQInstalled(MyApplication.getINSTANCE());
    }

    /**
     * Only these two request codes are forwarded to the SDK, and only while a login listener
     * exists; other results are ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11101
                || requestCode == 10102) {
            if (loginListener != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
            }
        }
    }

    public static void login(final Activity activity, final LoginCallback loginCallback, final AvatarCallback avatarCallback) {
        if (tencentClient == null) {
            tencentClient = Tencent.createInstance("YOUR_QQ_APP_ID", activity, "me.zhouzhuo810.zznote.fileprovider");
        }
        // An existing valid session is logged out first, so each call starts a fresh
        // authorization.
        if (tencentClient.isSessionValid()) {
            tencentClient.logout(activity);
        }
        Tencent.setIsPermissionGranted(true);
        HashMap<String, Object> params = new HashMap<>();
        // The landscape flag is added only for SCREEN_ORIENTATION_SENSOR_LANDSCAPE, not for other
        // landscape modes.
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            params.put(Constants.KEY_RESTORE_LANDSCAPE, true);
        }
        params.put(Constants.KEY_SCOPE, "all");
        if (tencentClient != null) {
            loginListener = new AuthListener() {

                @Override
                protected void handleLoginObject(JSONObject response) {
                    Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
                    // The token and open id must be set on the client first, because fetchQqAvatar
                    // checks isSessionValid and uses the client's token.
                    QqAuthUtils.handleLoginResult(response, loginCallback);
                    QqAuthUtils.fetchQqAvatar(activity, avatarCallback);
                }
            };
            tencentClient.login(activity, loginListener, params);
        }
        Log.d("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
    }

    public static void logout(Context context) {
        if (tencentClient != null) {
            tencentClient.logout(context);
        }
        loginListener = null;
    }

    /**
     * Requests the profile only with a valid session, otherwise reports onAvatarFailed. A response
     * without "figureurl" is ignored; otherwise all four fields are read before anything is
     * stored, so one missing field raises JSONException, stores nothing and skips the callback. An
     * SDK error shows a toast without calling the callback, and cancel does nothing.
     */
    private static void fetchQqAvatar(final Context context, final AvatarCallback callback) {
        if (tencentClient != null && tencentClient.isSessionValid()) {
            IUiListener listener = new DefaultUiListener() {
                @Override
                public void onComplete(Object response) {
                    JSONObject json = (JSONObject) response;
                    if (json.has("figureurl")) {
                        try {
                            String url = json.getString("figureurl_qq_2");
                            String gender = json.getString("gender");
                            String year = json.getString("year");
                            String city = json.getString("city");
                            PreferenceUtils.putString2("gender", gender);
                            PreferenceUtils.putString2("birth_year", year);
                            PreferenceUtils.putString2("city", city);

                            if (callback != null) {
                                callback.onAvatarUrl(url);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(UiError uiError) {
                    ToastHelper.showShortToast("获取头像失败：" + uiError.errorMessage);
                }

                @Override
                public void onCancel() {
                }
            };
            new UserInfo(context, tencentClient.getQQToken()).getUserInfo(listener);
        } else {
            if (callback != null) {
                callback.onAvatarFailed();
            }
        }
    }

    /**
     * Applies the token only when all three fields are non-empty; a missing key makes getString
     * throw, which the catch swallows, so the callback is not called and no failure is reported.
     */
    public static void handleLoginResult(JSONObject response, LoginCallback callback) {
        try {
            String accessToken = response.getString("access_token");
            String expiresIn = response.getString("expires_in");
            String openId = response.getString("openid");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn)
                    && !TextUtils.isEmpty(openId)) {
                if (tencentClient != null) {
                    tencentClient.setAccessToken(accessToken, expiresIn);
                    tencentClient.setOpenId(openId);
                }
                if (callback != null) {
                    callback.onLoginSuccess(openId);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Filters SDK responses: a null or empty JSON object gives only a failure toast, while
     * anything else shows success and goes to handleLoginObject. Error and cancel also end with a
     * toast.
     */
    public static abstract class AuthListener extends DefaultUiListener {

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                ToastHelper.showShortToast("登录失败～");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                ToastHelper.showShortToast("登录失败～");
                return;
            }
            ToastHelper.showShortToast("登录成功~");
            handleLoginObject(jsonResponse);
        }

        protected abstract void handleLoginObject(JSONObject response);

        @Override
        public void onError(UiError e) {
            ToastHelper.showShortToast("登录失败～" + (e == null ? "" : e.errorMessage));
        }

        @Override
        public void onCancel() {
            ToastHelper.showShortToast("已取消登录～");
        }
    }

    /**
     * Receives the open id after the token has been applied to the client.
     */
    public interface LoginCallback {
        void onLoginSuccess(String openId);
    }

    /**
     * onAvatarFailed is called only when no valid session exists; an SDK error or a missing
     * profile field calls neither method.
     */
    public interface AvatarCallback {
        void onAvatarUrl(String url);

        void onAvatarFailed();
    }
}
