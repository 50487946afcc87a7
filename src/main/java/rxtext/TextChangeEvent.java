/*
 * Immutable value for one text change, built by TextChangeSource from the TextWatcher arguments.
 */
package rxtext;

import android.widget.TextView;

/**
 * One change of a TextView's text: its text after the change, and where it changed.
 */
public final class TextChangeEvent {

    private final TextView view;
    /**
     * The CharSequence as it was passed in; it is not copied here.
     */
    private final CharSequence text;
    private final int start;
    /**
     * Following onTextChanged: before characters starting at start were replaced by count new
     * ones. The first event on subscribe has all three set to 0.
     */
    private final int before;
    private final int count;

    public TextChangeEvent(TextView view, CharSequence text, int start, int before, int count) {
        this.view = view;
        this.text = text;
        this.start = start;
        this.before = before;
        this.count = count;
    }

    public TextView getView() {
        return view;
    }

    public CharSequence getText() {
        return text;
    }

    public int getStart() {
        return start;
    }

    public int getBefore() {
        return before;
    }

    public int getCount() {
        return count;
    }
}
