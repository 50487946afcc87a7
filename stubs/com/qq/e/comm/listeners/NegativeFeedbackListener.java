/* Stand-in for Tencent GDT ads SDK (service not available here): the ad complaint callback; never called, no ad is shown. */
package com.qq.e.comm.listeners;

public interface NegativeFeedbackListener {
    void onComplainSuccess();
}
