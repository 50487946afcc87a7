/* Stand-in for Realm (not runnable here: native code + bytecode transformer): a Realm instance,
 * one per thread and file (getInstance counts, close uncounts), over the shared RealmStore that
 * keeps the objects and writes them to the file on commit. Queries, write transactions
 * (begin/commit/cancel, executeTransaction, executeTransactionAsync with its callbacks posted to
 * the caller's looper) and insert work on the stored objects. */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.exceptions.RealmException;

public class Realm {

    static volatile Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private final RealmConfiguration configuration;
    /**
     * An instance whose transaction is run and ended by the store or by executeTransactionAsync
     * (initialData, the async writer); closing it does not end that transaction.
     */
    private final boolean scoped;
    int refCount;
    private volatile boolean closed;
    private boolean inTransaction;

    Realm(RealmStore store, RealmConfiguration configuration, boolean scoped) {
        this.store = store;
        this.configuration = configuration;
        this.scoped = scoped;
        if (scoped) {
            inTransaction = true;
        }
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /**
     * Keeps the application context (the Realm files live in its files dir) and sets the default
     * configuration. Stores opened before are forgotten, as in a new process, so the next open
     * reads the file again.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        RealmStore.reset();
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = getDefaultConfiguration();
        if (configuration == null) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            throw new IllegalStateException("Set default configuration by using `Realm.setDefaultConfiguration(RealmConfiguration)`.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return RealmStore.open(configuration).acquire();
    }

    /**
     * Rewrites the file; false while an instance of it is open, as in Realm.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return RealmStore.compact(configuration);
    }

    /**
     * Only closing is checked in this stub. Realm's own check also throws IllegalStateException
     * when an instance is used from a thread other than the one that opened it, and this stub
     * never does that.
     */
    private void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    RealmStore store() {
        return store;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Counts down one getInstance; the last close closes the instance and rolls back a write
     * transaction left open.
     */
    public void close() {
        if (closed) {
            return;
        }
        if (scoped) {
            closed = true;
            return;
        }
        if (--refCount > 0) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        store.release(this);
    }

    /**
     * Every query reads the store as it is now, so there is nothing to bring up to date.
     */
    public void refresh() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("Cannot refresh a Realm instance inside a transaction.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public boolean isInTransaction() {
        return !closed && inTransaction;
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + configuration.getPath());
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        inTransaction = false;
        store.cancel();
    }

    /**
     * Stores a copy of the object; the object passed stays unmanaged. A primary key value that is
     * already stored throws RealmPrimaryKeyConstraintException.
     */
    public void insert(RealmObject object) {
        checkIfValid();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        store.insert(object);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkIfValid();
        if (!configuration.isAllowWritesOnUiThread() && Looper.getMainLooper() != null
                && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RealmException("Running transactions on the UI thread has been disabled. It can be enabled by setting 'allowWritesOnUiThread(true)' in the RealmConfiguration.");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return executeTransactionAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        if (onSuccess == null) {
            throw new IllegalArgumentException("onSuccess callback can't be null");
        }
        return executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction now, on this thread, in a Realm instance of its own (Realm runs it on a
     * background thread), and posts onSuccess or onError to this thread's looper, so they come
     * after the current message as in Realm. When this thread is itself inside a write
     * transaction, the async one waits on the looper until that has ended. A cancelled task that
     * has not run yet does not run.
     */
    public RealmAsyncTask executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                                  final Transaction.OnError onError) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final Looper looper = Looper.myLooper();
        if ((onSuccess != null || onError != null) && looper == null) {
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transaction callbacks cannot be delivered.");
        }
        final Handler handler = looper != null ? new Handler(looper) : null;
        final boolean[] cancelled = new boolean[1];
        RealmAsyncTask task = new RealmAsyncTask() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }

            @Override
            public boolean isCancelled() {
                return cancelled[0];
            }
        };
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (cancelled[0]) {
                    return;
                }
                if (store.isWriting()) {
                    handler.post(this);
                    return;
                }
                runAsyncTransaction(transaction, onSuccess, onError, handler);
            }
        };
        if (store.isWriting()) {
            if (handler == null) {
                throw new IllegalStateException("An async transaction cannot wait for the write transaction of a thread without a Looper.");
            }
            handler.post(run);
        } else {
            run.run();
        }
        return task;
    }

    private void runAsyncTransaction(Transaction transaction, final Transaction.OnSuccess onSuccess,
                                     final Transaction.OnError onError, Handler handler) {
        Realm writer = new Realm(store, configuration, true);
        Throwable failure = null;
        store.begin();
        try {
            transaction.execute(writer);
        } catch (Throwable e) {
            failure = e;
        }
        if (failure == null) {
            try {
                writer.inTransaction = false;
                store.commit();
            } catch (Throwable e) {
                failure = e;
            }
        } else {
            writer.inTransaction = false;
            store.cancel();
        }
        writer.closed = true;
        final Throwable error = failure;
        if (error == null) {
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        } else if (onError != null) {
            handler.post(() -> onError.onError(error));
        } else if (handler != null) {
            handler.post(() -> {
                throw new RealmException("Async transaction failed", error);
            });
        } else {
            throw new RealmException("Async transaction failed", error);
        }
    }
}
