/* Stand-in for Huawei HMS ML Kit text recognition (service not available here): the on-device text setting; kept as
   given. */
package com.huawei.hms.mlsdk.text;

public class MLLocalTextSetting {
    private final int ocrMode;
    private final String language;

    private MLLocalTextSetting(int ocrMode, String language) {
        this.ocrMode = ocrMode;
        this.language = language;
    }

    public static class Factory {
        private int ocrMode;
        private String language;

        public Factory setOCRMode(int ocrMode) {
            this.ocrMode = ocrMode;
            return this;
        }

        public Factory setLanguage(String language) {
            this.language = language;
            return this;
        }

        public MLLocalTextSetting create() {
            return new MLLocalTextSetting(ocrMode, language);
        }
    }
}
