/*
 * Turns a view's click or long-click listener into an Observable that emits Unit once per event.
 * Each subscription first runs checkMainThread; off the main thread the observer receives an empty
 * disposable and then an error, and no listener is set. On the main thread a MainThreadDisposable
 * is passed to the observer, and the listener is installed after it. Disposing clears the listener
 * by setting it to null. A view holds one listener of each kind, so a later subscription replaces
 * the listener of an earlier one.
 */
package rxview;

import android.os.Looper;
import android.view.View;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import kotlin.Unit;

/**
 * Clicks and long clicks of a view as Observables. Subscribing sets the view's listener;
 * disposing removes it. Subscribe on the main thread.
 */
public final class ViewClicks {

    private ViewClicks() {
    }

    public static Observable<Unit> clicks(View view) {
        return new Observable<Unit>() {
            @Override
            protected void subscribeActual(Observer<? super Unit> observer) {
                if (!checkMainThread(observer)) {
                    return;
                }
                MainThreadDisposable disposable = new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        view.setOnClickListener(null);
                    }
                };
                observer.onSubscribe(disposable);
                view.setOnClickListener(v -> {
                    // A MainThreadDisposable disposed from another thread posts its cleanup to the
                    // main thread, so a click can still arrive after disposal; this check drops
                    // it.
                    if (!disposable.isDisposed()) {
                        observer.onNext(Unit.INSTANCE);
                    }
                });
            }
        };
    }

    /**
     * Long clicks; each one is consumed.
     */
    public static Observable<Unit> longClicks(View view) {
        return new Observable<Unit>() {
            @Override
            protected void subscribeActual(Observer<? super Unit> observer) {
                if (!checkMainThread(observer)) {
                    return;
                }
                MainThreadDisposable disposable = new MainThreadDisposable() {
                    @Override
                    protected void onDispose() {
                        view.setOnLongClickListener(null);
                    }
                };
                observer.onSubscribe(disposable);
                view.setOnLongClickListener(v -> {
                    if (disposable.isDisposed()) {
                        // Returning false leaves the long click unconsumed once the subscription
                        // is disposed, so the view treats it as if no listener were set.
                        return false;
                    }
                    observer.onNext(Unit.INSTANCE);
                    // Returning true consumes the long click, so the view does not also handle it
                    // as a plain click.
                    return true;
                });
            }
        };
    }

    /**
     * The Observable contract requires onSubscribe before onError, hence the empty disposable; a
     * false result tells subscribeActual to stop without installing a listener.
     */
    static boolean checkMainThread(Observer<?> observer) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(Disposable.empty());
            observer.onError(new IllegalStateException(
                    "Expected to be called on the main thread but was " + Thread.currentThread().getName()));
            return false;
        }
        return true;
    }
}
