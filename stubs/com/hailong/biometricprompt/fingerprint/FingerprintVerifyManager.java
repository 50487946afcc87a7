/* Stand-in for hailong BiometricPrompt (fingerprint hardware not available here): building the
   prompt finds no fingerprint hardware and answers onHwUnavailable; no prompt is shown. */
package com.hailong.biometricprompt.fingerprint;

import android.app.Activity;

public class FingerprintVerifyManager {

    private FingerprintVerifyManager(Builder builder) {
        // Building here always answers onHwUnavailable at once and shows no prompt, whatever
        // enableAndroidP and usepwdVisible say, while the library shows a fingerprint prompt where
        // the hardware allows it.
        if (builder.callback != null) {
            builder.callback.onHwUnavailable();
        }
    }

    public static class Builder {
        private final Activity activity;
        private FingerprintCallback callback;
        private boolean enableAndroidP;
        private boolean usepwdVisible;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder callback(FingerprintCallback callback) {
            this.callback = callback;
            return this;
        }

        /** Whether to use the system biometric prompt on Android P and later. */
        public Builder enableAndroidP(boolean enableAndroidP) {
            this.enableAndroidP = enableAndroidP;
            return this;
        }

        /** Whether the prompt shows a "use password" button. */
        public Builder usepwdVisible(boolean usepwdVisible) {
            this.usepwdVisible = usepwdVisible;
            return this;
        }

        public FingerprintVerifyManager build() {
            return new FingerprintVerifyManager(this);
        }
    }
}
