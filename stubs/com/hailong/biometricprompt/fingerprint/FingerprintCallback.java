/* Stand-in for hailong BiometricPrompt (fingerprint hardware not available here): the prompt's
   callbacks; only onHwUnavailable is ever called. */
package com.hailong.biometricprompt.fingerprint;

public interface FingerprintCallback {
    /** No fingerprint hardware, or it can't be used. */
    void onHwUnavailable();

    /** The device has no fingerprint enrolled. */
    void onNoneEnrolled();

    void onSucceeded();

    void onFailed();

    /** The user chose to enter the password instead. */
    void onUsepwd();

    void onCancel();
}
