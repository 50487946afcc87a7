/* Stand-in for the maker's library magpiex (not served): posts events on the default EventBus. */
package me.zhouzhuo810.magpiex.utils;

import org.greenrobot.eventbus.EventBus;

public final class EventUtils {

    private EventUtils() {
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
