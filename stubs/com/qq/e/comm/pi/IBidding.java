/* Stand-in for Tencent GDT ads SDK (service not available here): the bidding-notice type the app's BiddingNotifier sends to. */
package com.qq.e.comm.pi;

import java.util.Map;

public interface IBidding {
    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);
}
