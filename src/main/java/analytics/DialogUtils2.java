/*
 * A stateless static helper: onEvent ignores its context and writes the event text at debug level
 * under one fixed Logcat tag.
 */
package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Usage events of the editors (which feature was used). There is no analytics service here: each
 * event is written to Logcat and nothing is sent.
 */
public final class DialogUtils2 {

    private static final String TAG = "ZzNoteEvent";

    private DialogUtils2() {
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, event);
    }
}
