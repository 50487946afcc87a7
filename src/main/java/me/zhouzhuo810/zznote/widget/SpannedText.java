/*
 * Builds on SpannableStringBuilder and adds nothing of its own.
 */
package me.zhouzhuo810.zznote.widget;

import android.text.SpannableStringBuilder;

/**
 * Styled text that can be edited and appended to: what SpanUtils builds and what the editors copy
 * a line into before restyling it.
 */
public class SpannedText extends SpannableStringBuilder {

    public SpannedText() {
        super();
    }

    /**
     * Copies the text together with its spans.
     */
    public SpannedText(CharSequence text) {
        super(text);
    }

    /**
     * Copies only the characters from start to end, together with the spans in that range.
     */
    public SpannedText(CharSequence text, int start, int end) {
        super(text, start, end);
    }
}
