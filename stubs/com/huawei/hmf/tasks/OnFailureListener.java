/* Stand-in for Huawei HMF tasks (service not available here): the failure callback of a Task. */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
