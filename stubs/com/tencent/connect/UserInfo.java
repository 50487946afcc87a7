/* Stand-in for Tencent QQ Connect SDK (service not available here): the user info request. QQ's service can't be reached, so it
   answers onError on the main thread. */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    /** Code of the error answered when the service can't be reached. */
    private static final int ERROR_SERVICE_NOT_AVAILABLE = -1;

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(new UiError(ERROR_SERVICE_NOT_AVAILABLE, "QQ is not available here", null)));
        }
    }
}
