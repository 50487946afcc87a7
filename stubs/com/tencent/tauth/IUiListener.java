/* Stand-in for Tencent QQ Connect SDK (service not available here): the result callbacks of login and API calls. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
