/* Stand-in for Tencent GDT ads SDK (service not available here): base of the ad objects. No ad is ever loaded, so there is no
   price and no bid to report. */
package com.qq.e.ads;

import com.qq.e.comm.pi.IBidding;

import java.util.Map;

public abstract class LiteAbstractAD implements IBidding {

    /**
     * The ad's eCPM; -1 because no ad was loaded and so no price is known.
     */
    public int getECPM() {
        return -1;
    }

    /**
     * Nothing was loaded, so there is no bid to report a win for.
     */
    @Override
    public void sendWinNotification(Map<String, Object> map) {
    }

    /**
     * Nothing was loaded, so there is no bid to report a loss for.
     */
    @Override
    public void sendLossNotification(Map<String, Object> map) {
    }
}
