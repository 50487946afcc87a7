/*
 * Connects one BaseActivity to CoreService and its state reports. start and stop only start and
 * stop the service through the activity. The reports come back as local broadcasts carrying a
 * ServiceNotifier state and message, and the receiver passes them to the activity's onServerStart,
 * onServerStop or onServerError. They reach the activity only between resume and release, so the
 * screen should pair those calls with its own lifecycle.
 */
package net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.zhouzhuo810.zznote.api.CoreService;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import notifier.ServiceNotifier;

/**
 * The PC link server of a screen: start() and stop() run CoreService (AndServer on port 8080),
 * and while the screen listens (resume() until release()) the server's reports reach its
 * onServerStart, onServerStop and onServerError.
 */
public class TransferServer {

    private final BaseActivity activity;
    private final Intent serviceIntent;
    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(ServiceNotifier.EXTRA_MESSAGE);
            // An intent without a state reads as 0, which matches no case and is dropped, as is
            // any unknown state.
            switch (intent.getIntExtra(ServiceNotifier.EXTRA_STATE, 0)) {
                case ServiceNotifier.STATE_STARTED:
                    // The message here is the host address that ServiceNotifier.onServerStarted
                    // sent.
                    activity.onServerStart(message);
                    break;
                case ServiceNotifier.STATE_STOPPED:
                    activity.onServerStop();
                    break;
                case ServiceNotifier.STATE_ERROR:
                    activity.onServerError(message);
                    break;
                default:
                    break;
            }
        }
    };

    public TransferServer(BaseActivity activity) {
        this.activity = activity;
        this.serviceIntent = new Intent(activity, CoreService.class);
    }

    /** Listens for the server's reports; calling it again while listening does nothing. */
    public void resume() {
        if (!listening) {
            // Local registration only receives broadcasts sent inside this app process, which is
            // how ServiceNotifier sends them.
            LocalBroadcastManager.getInstance(activity)
                    .registerReceiver(receiver, new IntentFilter(ServiceNotifier.ACTION));
            listening = true;
        }
    }

    /** Stops listening for the server's reports. */
    public void release() {
        if (listening) {
            // Unregistering drops the receiver's hold on the activity, so release should run
            // before the activity goes away.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
            listening = false;
        }
    }

    /** Starts the server, or has it report its address again when it already runs. */
    public void start() {
        // startService on a service that already runs does not create a second one; the running
        // service gets the intent again in onStartCommand.
        activity.startService(serviceIntent);
    }

    /** Stops the server; it reports onServerStop once it has shut down. */
    public void stop() {
        // The intent names only the class, so this stops the same service that start started.
        activity.stopService(serviceIntent);
    }
}
