/*
 * Opens activities for tests and records their controllers, so closeAll can take every one through
 * pause, stop and destroy afterwards.
 */
package me.zhouzhuo810.zznote;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support: starts screens and closes them after the test, so no screen of one test stays
 * registered on the EventBus for the next.
 */
public final class Screens {

    /**
     * Static, so it gathers screens across a whole test class until closeAll empties it.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> type) {
        // setup takes the screen up to resumed and visible before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        OPEN.add(controller);
        return controller.get();
    }

    public static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            try {
                // Each failure is printed and skipped, so one screen that throws on teardown does
                // not leave the rest open.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        OPEN.clear();
    }
}
