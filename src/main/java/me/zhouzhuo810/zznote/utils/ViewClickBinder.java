/*
 * Binds click and long-click handlers through RxJava streams of view events, each lasting until
 * the lifecycle owner reaches ON_DESTROY.
 */
package me.zhouzhuo810.zznote.utils;

import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.concurrent.TimeUnit;

import rxview.ViewClicks;

public abstract class ViewClickBinder {
    /**
     * throttleFirst passes the first click, then drops any further clicks during the next second.
     * AutoDispose ends the subscription at ON_DESTROY, and errors from the action are printed
     * rather than thrown.
     */
    public static void bindClick(LifecycleOwner lifecycleOwner, View view, Consumer action) {
        ViewClicks.clicks(view)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(action, Throwable::printStackTrace);
    }

    /**
     * Long clicks get the same one-second throttle, lifetime and error handling as plain clicks.
     */
    public static void bindLongClick(LifecycleOwner lifecycleOwner, View view, Consumer action) {
        ViewClicks.longClicks(view)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner, Lifecycle.Event.ON_DESTROY)))
                .subscribe(action, Throwable::printStackTrace);
    }

}
