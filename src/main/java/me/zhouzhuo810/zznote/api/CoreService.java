/*
 * Android service that owns the embedded HTTP server for the desktop link. onCreate builds the
 * server once, and each start command either starts it or, if it is already running, re-announces
 * its host address. onDestroy shuts it down. The listener callbacks and the address check report
 * start, stop and failure through ServiceNotifier.
 */
package me.zhouzhuo810.zznote.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.IpUtils;

import notifier.ServiceNotifier;

public class CoreService extends Service {

    private Server server;

    /**
     * Runs on every start command, so a running server is not started again; that case only
     * re-posts the address. A missing address or server is reported as an error carrying a string
     * resource.
     */
    private void startOrShowAddress() {
        if (server != null) {
            if (server.isRunning()) {
                if (server.getInetAddress() != null) {
                    String hostAddress = server.getInetAddress().getHostAddress();
                    ServiceNotifier.onServerStarted(this, hostAddress);
                } else {
                    ServiceNotifier.onServerError(this, ResourceUtils.getString(2131887531));
                }
            } else {
                // The address is not reported here; the listener's onStarted reports it once the
                // server is up.
                server.startup();
            }
        } else {
            ServiceNotifier.onServerError(this, ResourceUtils.getString(2131887531));
        }
    }

    private void stopServer() {
        if (server != null) {
            server.shutdown();
        }
    }

    @Override
    public void onCreate() {
        // The server is built but not started here. Its port comes from the JVM system property
        // zznote.pclink.port, falling back to 8080 when that property is unset or not an integer,
        // and it uses a 10-second timeout.
        server = AndServer.webServer(this)
                .inetAddress(IpUtils.getLocalAddress())
                .port(Integer.getInteger("zznote.pclink.port", 8080))
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // The callbacks read the server field, which is assigned as soon as build
                        // returns, before any start command can call startup.
                        if (server.getInetAddress() != null) {
                            String hostAddress = server.getInetAddress().getHostAddress();
                            ServiceNotifier.onServerStarted(CoreService.this, hostAddress);
                        } else {
                            ServiceNotifier.onServerError(CoreService.this, ResourceUtils.getString(2131887531));
                        }
                    }

                    @Override
                    public void onStopped() {
                        ServiceNotifier.onServerStopped(CoreService.this);
                    }

                    @Override
                    public void onException(Exception e) {
                        ServiceNotifier.onServerError(CoreService.this, e.getMessage());
                    }
                })
                .build();
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startOrShowAddress();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and so restarts the server.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to the service; it is driven only by start
        // commands and destruction.
        return null;
    }
}
