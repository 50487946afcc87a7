/* Stand-in for the maker's library magpiex (not served): RxJava helpers that run work off the main thread and deliver on it. */
package me.zhouzhuo810.magpiex.utils;

import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleTransformer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class AsyncUtils {

    private AsyncUtils() {
    }

    /**
     * Subscribes upstream on the io scheduler and observes on the main thread; usable with
     * compose() on Observable, Flowable, Single, Maybe and Completable.
     */
    public static <T> SchedulersTransformer<T> applySchedulers() {
        return new SchedulersTransformer<>();
    }

    /**
     * Runs {@code function} on {@code input} on the io scheduler; the result (null included) or the
     * error is delivered on the main thread.
     */
    @SuppressWarnings("unchecked")
    public static <T, R> Disposable runAsync(T input, Function<T, R> function,
                                             Consumer<? super R> onNext, Consumer<? super Throwable> onError) {
        return Observable.just(input)
                .map(value -> new Object[]{function.apply(value)})
                .compose(AsyncUtils.<Object[]>applySchedulers())
                .subscribe(result -> onNext.accept((R) result[0]), onError);
    }

    /**
     * Calls {@code onNext} once on the main thread after the delay.
     */
    public static Disposable delay(long delay, TimeUnit unit, Consumer<Long> onNext) {
        return delay(delay, unit, onNext, Throwable::printStackTrace);
    }

    public static Disposable delay(long delay, TimeUnit unit, Consumer<Long> onNext, Consumer<? super Throwable> onError) {
        return Observable.timer(delay, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }

    /**
     * Calls {@code onNext} on the main thread every period, the first time after one period.
     */
    public static Disposable interval(long period, TimeUnit unit, Consumer<Long> onNext) {
        return interval(period, period, unit, onNext);
    }

    /**
     * Calls {@code onNext} on the main thread every period, the first time after initialDelay.
     */
    public static Disposable interval(long initialDelay, long period, TimeUnit unit, Consumer<Long> onNext) {
        return Observable.interval(initialDelay, period, unit)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, Throwable::printStackTrace);
    }

    public static final class SchedulersTransformer<T> implements ObservableTransformer<T, T>,
            FlowableTransformer<T, T>, SingleTransformer<T, T>, MaybeTransformer<T, T>, CompletableTransformer {

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public org.reactivestreams.Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public CompletableSource apply(Completable upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }
}
