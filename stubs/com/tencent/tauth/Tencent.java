/* Stand-in for Tencent QQ Connect SDK (service not available here): the QQ client entry. Login can't reach QQ, so it answers
   onError on the main thread; a login result arriving in onActivityResult answers onCancel.
   The session holds only what the app sets. isQQInstalled asks the package manager. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    /** Code of the error answered when QQ can't be reached. */
    private static final int ERROR_SERVICE_NOT_AVAILABLE = -1;

    private static boolean permissionGranted;

    private final QQToken qqToken;

    private Tencent(String appId) {
        this.qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    /**
     * Records the user's consent to the SDK's privacy terms.
     */
    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return qqToken.isSessionValid();
    }

    public int login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError(ERROR_SERVICE_NOT_AVAILABLE, "QQ login is not available here", null)));
        }
        return ERROR_SERVICE_NOT_AVAILABLE;
    }

    public void logout(Context context) {
        qqToken.clear();
    }

    /**
     * No login is ever started here, so a login result can only be a cancel.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
        return true;
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }
}
