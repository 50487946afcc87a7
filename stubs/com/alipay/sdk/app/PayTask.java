/* Stand-in for Alipay SDK (service not available here): payV2 answers at once, unpaid, with
   resultStatus "6002" (Alipay's "network connection error": the pay service can't be reached). */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String STATUS_NOT_REACHED = "6002";

    private static volatile String resultStatusForTests;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: makes later payV2 calls answer this resultStatus instead of the unpaid
     * "6002"; null restores it. The app never calls this.
     */
    public static void setResultStatusForTests(String resultStatus) {
        resultStatusForTests = resultStatus;
    }

    /**
     * Answers the result map Alipay hands back: resultStatus, result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = resultStatusForTests;
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status != null ? status : STATUS_NOT_REACHED);
        result.put("result", "");
        result.put("memo", status != null ? "" : "Alipay is not available here: nothing was paid");
        return result;
    }
}
