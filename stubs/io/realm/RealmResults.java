/* Stand-in for Realm (not runnable here: native code + bytecode transformer): the live result of
 * a query. It holds the stored objects themselves and runs its query again whenever the store
 * has changed (insert, delete, commit, rollback), so it follows the data as Realm's results do;
 * an iterator walks the objects as they were when it was made. It cannot be changed through the
 * List methods. asFlowable emits it at once and again after every commit. */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> cache;
    private long cacheVersion;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> current() {
        if (!isValid()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        RealmStore store = realm.store();
        synchronized (this) {
            long version = store.version();
            if (cache == null || cacheVersion != version) {
                cache = query.evaluate();
                cacheVersion = version;
            }
            return cache;
        }
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(current())).iterator();
    }

    /**
     * Queries run synchronously here, so results are always loaded.
     */
    public boolean isLoaded() {
        // Always true in this stub; in Realm, results from an async query report false here until
        // that query has finished.
        return true;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    /**
     * The same objects sorted by these fields first; an earlier sort only breaks ties.
     */
    public RealmResults<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames == null || sortOrders == null || fieldNames.length == 0 || fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (String name : fieldNames) {
            query.table.field(name);
        }
        current();
        return new RealmResults<>(realm, query.withSortFirst(fieldNames, sortOrders));
    }

    /**
     * Emits these results on subscription and again after each commit to the Realm, on the
     * subscribing thread's looper; it never completes. Emission stops when the subscription is
     * cancelled or the Realm is closed.
     */
    public Flowable<RealmResults<E>> asFlowable() {
        final RealmResults<E> results = this;
        final RealmStore store = realm.store();
        return Flowable.create(emitter -> {
            Looper looper = Looper.myLooper();
            final Handler handler = looper != null ? new Handler(looper) : null;
            final Runnable deliver = () -> {
                if (!emitter.isCancelled() && results.isValid()) {
                    emitter.onNext(results);
                }
            };
            final RealmStore.ChangeListener listener = () -> {
                if (handler != null) {
                    handler.post(deliver);
                } else {
                    deliver.run();
                }
            };
            store.addListener(listener);
            emitter.setCancellable(() -> store.removeListener(listener));
            deliver.run();
        }, BackpressureStrategy.LATEST);
    }
}
