/*
 * Holds the two listener types FingerprintHelper reports to: errors thrown by service calls, and
 * the outcome of one identification run.
 */
package fingerprintbase;

/**
 * Listeners of fingerprint.FingerprintHelper.
 */
public final class FingerprintCallbacks {

    private FingerprintCallbacks() {
    }

    /** Errors met while talking to the fingerprint service. */
    public interface ExceptionListener {
        void onException(Throwable throwable);
    }

    /** Outcome of one identification. */
    public interface IdentifyListener {

        /**
         * Ends the run; after it, resume() starts nothing.
         */
        void onSucceed();

        /** A finger did not match; availableTimes tries are left. */
        void onNotMatch(int availableTimes);

        /** Identification ended without a match; deviceLocked when the sensor is locked out. */
        void onFailed(boolean deviceLocked);

        /** Identification could not start (no usable sensor or no enrolled finger). */
        void onStartFailed();
    }
}
