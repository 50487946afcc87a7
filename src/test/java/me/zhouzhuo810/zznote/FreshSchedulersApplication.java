/*
 * Restarts RxJava's schedulers before the app's own onCreate, so timers left by earlier tests die
 * with the old threads.
 */
package me.zhouzhuo810.zznote;

import io.reactivex.rxjava3.schedulers.Schedulers;
import me.zhouzhuo810.zznote.application.MyApplication;

/**
 * The app as each test starts it (robolectric.properties). Screens of earlier tests are never
 * destroyed, so their timers on RxJava's schedulers (the editors' 60-second auto-save) would go on
 * and save their notes into this test's data; the schedulers are restarted first to end them.
 */
public class FreshSchedulersApplication extends MyApplication {

    @Override
    public void onCreate() {
        // Must come before super.onCreate, so anything the app schedules while starting lands on
        // the new schedulers.
        Schedulers.shutdown();
        Schedulers.start();
        super.onCreate();
    }
}
