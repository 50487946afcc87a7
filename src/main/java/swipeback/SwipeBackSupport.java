/*
 * Keeps a static registry of PageSettings, matched to activities by identity. onCreate registers a
 * page and onPostCreate attaches its layout once the content exists. onDestroy drops the page.
 * getPage finds the page for a context's activity, creating one if none is registered.
 */
package swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-back for activities: a drag from the left edge slides the page out and finishes the
 * activity. Each activity calls onCreate, onPostCreate and onDestroy; getPage gives its settings.
 */
public final class SwipeBackSupport {

    /**
     * Searched linearly by reference equality; onDestroy removes entries, so finished activities
     * do not stay in the list.
     */
    private static final List<PageSettings> PAGES = new ArrayList<>();

    private SwipeBackSupport() {
    }

    public static void onCreate(Activity activity) {
        if (find(activity) == null) {
            PAGES.add(new PageSettings(activity));
        }
    }

    /**
     * Puts the activity's content inside the swipe layout, once the content view is set.
     */
    public static void onPostCreate(Activity activity) {
        PageSettings page = find(activity);
        if (page != null) {
            page.attach();
        }
    }

    public static void onDestroy(Activity activity) {
        PageSettings page = find(activity);
        if (page != null) {
            PAGES.remove(page);
        }
    }

    /**
     * The settings of the page of the activity (the context is the activity or wraps it).
     */
    public static PageSettings getPage(Context context) {
        Activity activity = activityOf(context);
        PageSettings page = find(activity);
        // A page created here is still attached only if onPostCreate runs for the activity
        // afterwards.
        if (page == null) {
            page = new PageSettings(activity);
            PAGES.add(page);
        }
        return page;
    }

    private static PageSettings find(Activity activity) {
        for (PageSettings page : PAGES) {
            if (page.activity == activity) {
                return page;
            }
        }
        return null;
    }

    private static Activity activityOf(Context context) {
        // Unwraps ContextWrapper layers until an Activity is reached. A context that wraps no
        // activity fails the cast below with ClassCastException.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
