/*
 * The watcher remembers the start and length of the latest change in onTextChanged and, once the
 * text has settled in afterTextChanged, reports that range as start to start plus count.
 */
package app.jalvovia;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that tells its callback which range was just typed or pasted, so the editor can
 * give the new text the styles in force at the cursor.
 */
public class RichTextWatcher implements TextWatcher {

    private final Callback callback;

    private int insertStart;

    private int insertCount;

    public RichTextWatcher(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        insertStart = start;
        // count is the number of new characters: pasting abc at offset 5 reports 5 to 8, and
        // replacing two characters with one reports a one-character range.
        insertCount = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Deletions report nothing: only new characters need styling.
        if (callback != null && insertCount > 0) {
            callback.onTextInserted(s, insertStart, insertStart + insertCount);
        }
    }

    public interface Callback {
        void onTextInserted(Editable s, int start, int end);
    }
}
