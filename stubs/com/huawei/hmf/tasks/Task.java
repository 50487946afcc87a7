/* Stand-in for Huawei HMF tasks (service not available here): a task that has already failed.
   Success listeners are never called; each failure listener gets the failure on the main thread,
   as HMF delivers to the UI thread by default. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final Exception failure;

    public Task(Exception failure) {
        this.failure = failure;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(failure));
        }
        return this;
    }
}
