/*
 * Copies the three entries of the pay result map into fields read through getters.
 */
package me.zhouzhuo810.zznote.api.entity;

import java.util.Map;

/**
 * Result of an Alipay payV2 call, read from the map it returns: resultStatus ("9000" when the pay
 * sheet reports success), result (the raw result text) and memo (the message to show).
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        // A null map leaves all three fields null rather than throwing.
        if (rawResult == null) {
            return;
        }
        // A key missing from the map leaves that field null too.
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
