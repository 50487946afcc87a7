/* Stand-in for Huawei HMF tasks (service not available here): the success callback of a Task. */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
