package autodispose.bridge;

import autodispose2.AutoDisposePlugins;
import autodispose2.lifecycle.LifecycleEndedException;
import autodispose2.lifecycle.LifecycleNotStartedException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.Comparator;

/**
 * Static utilities for working with {@link CompletableSource}s based on a {@link LifecycleSource}.
 */
public abstract class ScopeCompletables {

    /**
     * Used only when the target event is Comparable, so later events end the scope too.
     */
    private static final Comparator naturalOrder =
            (Comparator<Comparable>) Comparable::compareTo;

    /**
     * Resolves a {@link LifecycleSource} into a {@link CompletableSource} that completes when the
     * source ends
     *
     * @param lifecycle the lifecycle to convert
     * @return the completable representing this lifecycle.
     */
    public static CompletableSource completeOnScopeEnd(LifecycleSource lifecycle) {
        return resolveCompletable(lifecycle, true);
    }

    /**
     * Resolves a {@link LifecycleSource} into a {@link CompletableSource}
     *
     * @param lifecycle        the lifecycle to convert
     * @param fromScopeDispose whether an ended lifecycle is passed to the outside scope handler
     *                         instead of being reported as an error
     * @return the completable representing this lifecycle.
     */
    public static CompletableSource resolveCompletable(LifecycleSource lifecycle, boolean fromScopeDispose) {
        Object currentEvent = lifecycle.getCurrentEvent();
        ValueMapper mapper = lifecycle.getEventMapper();
        Object mapped;
        // A lifecycle that has not emitted yet cannot be mapped, so it throws at once instead of
        // returning an error completable.
        if (currentEvent == null) {
            throw new LifecycleNotStartedException();
        }
        try {
            mapped = mapper.apply(currentEvent);
        } catch (Exception e) {
            // Only an ended lifecycle with fromScopeDispose set goes to the plugin handler; every
            // other mapping failure becomes an error completable.
            if (fromScopeDispose && (e instanceof LifecycleEndedException)) {
                Consumer handler = AutoDisposePlugins.getOutsideScopeHandler();
                if (handler != null) {
                    try {
                        handler.accept((LifecycleEndedException) e);
                        return Completable.complete(); // Return now
                    } catch (Throwable t) {
                        return Completable.error(t); // Return now
                    }
                } else {
                    // With no handler installed, the LifecycleEndedException is thrown to the
                    // caller.
                    throw e;
                }
            }
            return Completable.error(e);
        }
        return completeWhenEmitted(lifecycle.getLifecycleEvents(), mapped);
    }

    /**
     * Return a {@link CompletableSource} that completes when {@code yieldUntilEvent} is emitted on
     * {@code lifecycle}.
     *
     * @param lifecycle       the lifecycle
     * @param yieldUntilEvent the event to compare to and look for to trigger completion
     * @return the completable
     */
    public static CompletableSource completeWhenEmitted(Observable lifecycle, Object yieldUntilEvent) {
        return completeWhenEmittedWith(lifecycle, yieldUntilEvent, yieldUntilEvent instanceof Comparable ? naturalOrder : null);
    }

    /**
     * Return a {@link CompletableSource} that completes when {@code untilLifecycleEvent} is emitted on
     * {@code lifecycle} or the item compares {@code >=} to it using the optional {@code comparator} if
     * one is provided.
     *
     * @param lifecycle           the lifecycle
     * @param untilLifecycleEvent the event to compare to and look for to trigger completion
     * @param comparator          allows for a comparator to do match checks or {@code null} to use
     *                            object equality. The first emitted item is skipped.
     * @return the completable
     */
    public static CompletableSource completeWhenEmittedWith(Observable lifecycle, Object untilLifecycleEvent, Comparator comparator) {
        Predicate predicate;
        if (comparator != null) {
            predicate = (e) -> comparator.compare(e, untilLifecycleEvent) >= 0;
        } else {
            predicate = (e) -> e.equals(untilLifecycleEvent);
        }

        // skip(1) drops the first item, which is expected to be the current state replayed on
        // subscribe; completion then comes on the first matching event, and the completable stays
        // open if none arrives.
        return lifecycle.skip(1L).takeUntil(predicate).ignoreElements();
    }
}
