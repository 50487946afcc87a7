/*
 * Register of showing dialogs. Callers report each dialog through onShown and onDismissed, and
 * dismissAll closes whatever is still open. Entries are held weakly, so a dialog that is gone from
 * memory drops out without being removed.
 */
package popup;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's own popups that are showing (such as the loading dialog), so all can be closed at
 * once when the app is left.
 */
public final class PopupManager {

    /**
     * The set is backed by a WeakHashMap, so it holds no dialog alive and compares by equals and
     * hashCode.
     */
    private static final Set<Dialog> SHOWING = Collections.newSetFromMap(new WeakHashMap<>());

    private PopupManager() {
    }

    public static void onShown(Dialog dialog) {
        SHOWING.add(dialog);
    }

    public static void onDismissed(Dialog dialog) {
        SHOWING.remove(dialog);
    }

    public static void dismissAll() {
        // Copied and cleared first, so the loop is unaffected if a dismiss reports back through
        // onDismissed.
        List<Dialog> dialogs = new ArrayList<>(SHOWING);
        SHOWING.clear();
        for (Dialog dialog : dialogs) {
            // A dialog already closed without reporting is skipped rather than dismissed again.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
