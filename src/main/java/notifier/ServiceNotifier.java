/*
 * Single channel from CoreService back to the screen. Each public method wraps a state code and an
 * optional message in an intent with ACTION and sends it through LocalBroadcastManager, so only
 * receivers in the same process, such as net.TransferServer, see it. The constants are the
 * contract both sides read.
 */
package notifier;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the screen that started the PC link server what became of it: CoreService reports here,
 * and the report goes out as a local broadcast that net.TransferServer receives.
 */
public final class ServiceNotifier {

    /**
     * Sender and receiver must use this exact string; TransferServer builds its IntentFilter from
     * it.
     */
    public static final String ACTION = "me.zhouzhuo810.zznote.action.SERVER_STATE";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_MESSAGE = "message";

    public static final int STATE_STARTED = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private ServiceNotifier() {
    }

    /** The server listens; hostAddress is the address to show for it. */
    public static void onServerStarted(Context context, String hostAddress) {
        send(context, STATE_STARTED, hostAddress);
    }

    public static void onServerStopped(Context context) {
        // A stop carries no message; the extra is stored as null.
        send(context, STATE_STOPPED, null);
    }

    public static void onServerError(Context context, String message) {
        send(context, STATE_ERROR, message);
    }

    private static void send(Context context, int state, String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_MESSAGE, message);
        // A local broadcast never leaves the process, and a receiver that is not registered at the
        // time of sending misses the report.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
