/* Stand-in for Huawei HMS ML Kit text recognition (service not available here): a recognition result; never made
   here, recognition always fails. */
package com.huawei.hms.mlsdk.text;

public class MLText {
    private String stringValue;

    public String getStringValue() {
        return stringValue;
    }
}
