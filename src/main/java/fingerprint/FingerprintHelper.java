/*
 * Wraps FingerprintManagerCompat. init obtains the manager, isSupported checks hardware and
 * enrollment, and startIdentify runs an authentication session whose callbacks drive the
 * IdentifyListener. A countdown of allowed mismatches ends the run with onFailed. A cancel() is
 * silent and leaves the run marked as identifying, so resume() can restart it with the tries that
 * are left. Every service call is wrapped, so a thrown Throwable goes to the ExceptionListener
 * instead of the caller.
 */
package fingerprint;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import fingerprintbase.FingerprintCallbacks;

/**
 * Fingerprint identification over the platform's fingerprint service (Android 6 and later):
 * supported when a sensor is present and a finger is enrolled. A tried identification allows a
 * number of non-matching fingers, and can be cancelled and resumed.
 */
public class FingerprintHelper {

    /** FingerprintManager's error codes that matter here. */
    private static final int ERROR_CANCELED = 5;
    private static final int ERROR_LOCKOUT = 7;
    private static final int ERROR_LOCKOUT_PERMANENT = 9;

    private final Context context;
    private boolean compatMode;
    private FingerprintCallbacks.ExceptionListener exceptionListener;
    private FingerprintManagerCompat manager;

    /**
     * Signal of the live session. cancel() nulls it, and that null is what tells resume() a paused
     * run exists.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintCallbacks.IdentifyListener identifyListener;
    /**
     * Mismatches left in this run. resume() does not reset it, so a restarted session continues
     * the same count.
     */
    private int availableTimes;
    private boolean identifying;

    public FingerprintHelper(Context context) {
        this.context = context;
    }

    /**
     * Whether devices older than Android 6 may use a vendor fingerprint API. This build has no
     * vendor API, so such devices stay unsupported either way.
     */
    public void setCompatMode(boolean compatMode) {
        this.compatMode = compatMode;
    }

    public void setExceptionListener(FingerprintCallbacks.ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    /**
     * Must run before isSupported or startIdentify. Without it manager stays null, and every
     * identification ends in onStartFailed.
     */
    public void init() {
        try {
            manager = FingerprintManagerCompat.from(context);
        } catch (Throwable t) {
            report(t);
        }
    }

    /** A sensor is present and at least one finger is enrolled. */
    public boolean isSupported() {
        if (manager == null) {
            return false;
        }
        try {
            return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (Throwable t) {
            report(t);
            return false;
        }
    }

    /** Starts identifying; after maxAvailableTimes non-matching fingers it ends with onFailed. */
    public void startIdentify(int maxAvailableTimes, FingerprintCallbacks.IdentifyListener listener) {
        identifyListener = listener;
        availableTimes = maxAvailableTimes;
        authenticate();
    }

    private void authenticate() {
        // The listener and signal are copied into finals. A late callback from an older, cancelled
        // session then acts on its own signal, not on a newer one started by resume().
        final FingerprintCallbacks.IdentifyListener listener = identifyListener;
        if (listener == null) {
            return;
        }
        if (!isSupported()) {
            identifying = false;
            listener.onStartFailed();
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        identifying = true;
        try {
            manager.authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    identifying = false;
                    listener.onSucceed();
                }

                @Override
                public void onAuthenticationFailed() {
                    // With maxAvailableTimes 3, the first two mismatches report onNotMatch(2) and
                    // onNotMatch(1), and the third ends the run. A start value of 0 or less ends
                    // it on the first mismatch.
                    availableTimes--;
                    if (availableTimes <= 0) {
                        identifying = false;
                        // Cancelling first sends the service's following cancel error into the
                        // early return below, so onFailed is not reported twice.
                        signal.cancel();
                        listener.onFailed(false);
                    } else {
                        listener.onNotMatch(availableTimes);
                    }
                }

                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    // This return leaves identifying true, which is what lets resume() restart the
                    // run.
                    if (errMsgId == ERROR_CANCELED || signal.isCanceled()) {
                        // Ended by cancel(); resume() may start it again.
                        return;
                    }
                    identifying = false;
                    // Any other error ends the run; only the two lockout codes set deviceLocked.
                    listener.onFailed(errMsgId == ERROR_LOCKOUT || errMsgId == ERROR_LOCKOUT_PERMANENT);
                }
            }, null);
        } catch (Throwable t) {
            identifying = false;
            report(t);
            listener.onStartFailed();
        }
    }

    /** Stops a running identification; resume() starts it again. */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /** Starts again an identification that cancel() stopped before it ended. */
    public void resume() {
        // After success or failure identifying is false, and while a session runs the signal is
        // non-null. Only a run paused by cancel() restarts.
        if (identifying && cancellationSignal == null) {
            authenticate();
        }
    }

    private void report(Throwable t) {
        if (exceptionListener != null) {
            exceptionListener.onException(t);
        }
    }
}
