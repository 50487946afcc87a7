/* Stand-in for LitePal (not served by any registry): the handle of an async save. The save
 * runs on its own thread; the listener, if one is set, is called back on the main thread. */
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.SaveCallback;

import java.util.concurrent.Callable;

public class SaveExecutor {

    private volatile SaveCallback listener;

    public void listen(SaveCallback callback) {
        listener = callback;
    }

    /**
     * Starts the save on a new thread and reports its result to the listener.
     */
    public SaveExecutor submit(final Callable<Boolean> task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    success = task.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
                final SaveCallback callback = listener;
                if (callback != null) {
                    final boolean result = success;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(result);
                        }
                    });
                }
            }
        }, "litepal-save").start();
        return this;
    }
}
