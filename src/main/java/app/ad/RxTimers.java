/*
 * Static helpers that build RxJava timers which do their work on the io scheduler and deliver on
 * the Android main thread. Each returns a Disposable that the caller keeps in order to cancel it.
 * The countdown helpers emit once per second, and the delay helpers emit once after a set time.
 */
package app.ad;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public abstract class RxTimers {
    public static Disposable countdown(long countdown, Consumer<Long> onNext,
                                       Action onComplete) {
        return intervalCountdown(countdown, null, onNext, onComplete);
    }

    public static Disposable intervalCountdown(long countdown, Consumer<Disposable> doOnSubscribe,
                                               Consumer<Long> onNext, Action onComplete) {
        // Emits 0 up to countdown-1, the first value at once and then one per second; a countdown
        // of 3 gives 0, 1 and 2 at 0, 1 and 2 seconds, then completes.
        Observable<Long> countDownObservable = Observable.intervalRange(0, countdown, 0, 1 , TimeUnit.SECONDS)
                .compose(RxTimers.ioToMainScheduler());
        if (doOnSubscribe != null) {
            countDownObservable = countDownObservable.doOnSubscribe(doOnSubscribe);
        }
        if (onComplete != null) {
            countDownObservable = countDownObservable.doOnComplete(onComplete);
        }
        // Errors are only printed, and since doOnComplete runs only on normal completion,
        // onComplete does not run after a failure.
        return countDownObservable.subscribe(onNext, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public static ObservableTransformer ioToMainScheduler() {
        return new ObservableTransformer() {
            @Override
            public Observable apply(Observable upstream) {
                // subscribeOn moves the upstream work onto io threads and observeOn hands each
                // item to the main thread, so the subscriber's callbacks may touch views.
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    public static Disposable delay(long delay, TimeUnit unit, Consumer<Long> onNext) {
        // timer emits a single 0L after the delay and then completes.
        return Observable.timer(delay, unit)
                .compose(RxTimers.ioToMainScheduler())
                .subscribe(onNext, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    public static Disposable delayWithError(long delay, TimeUnit unit, Consumer<Long> onNext, Consumer<Throwable> onError) {
        return Observable.timer(delay, unit)
                .compose(RxTimers.ioToMainScheduler())
                .subscribe(onNext, onError);
    }

}
