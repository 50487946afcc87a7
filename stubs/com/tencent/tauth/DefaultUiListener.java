/* Stand-in for Tencent QQ Connect SDK (service not available here): the listener base the app extends. */
package com.tencent.tauth;

public abstract class DefaultUiListener implements IUiListener {
}
