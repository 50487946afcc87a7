/*
 * Text view that inserts hard line breaks so each line fits the measured width. setText records
 * the raw text and flags a split only when the text differs from the last one. onMeasure then, if
 * splitting is enabled and the view has a positive size, breaks the text character by character.
 * It hands the result straight to the parent setter, so originalText stays the unsplit copy.
 */
package com.journeyapps.barcodescanner;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoSplitTextView extends AppCompatTextView {
    private boolean autoSplitEnabled;

    private boolean needsSplit;

    private String originalText;

    /**
     * Available width excludes horizontal padding, carriage returns are dropped and existing
     * newlines are kept. A line narrower than the width is copied whole. Otherwise character
     * widths are summed until the total reaches the width: at width 100 with 30-pixel characters,
     * three fit per line, since the fourth brings the sum to 120.
     */
    private String splitTextToWidth(String text, int width) {
        Paint paint = getPaint();
        float availableWidth = (float) ((width - getPaddingLeft()) - getPaddingRight());
        String[] split = text.replaceAll("\r", "").split("\n");
        StringBuilder sb = new StringBuilder();
        for (int lineIndex = 0; lineIndex < split.length; lineIndex++) {
            if (lineIndex > 0) {
                sb.append("\n");
            }
            String line = split[lineIndex];
            if (paint.measureText(line) < availableWidth) {
                sb.append(line);
            } else {
                float lineWidth = 0.0f;
                for (int charIndex = 0; charIndex != line.length(); charIndex++) {
                    char ch = line.charAt(charIndex);
                    float charWidth = paint.measureText(String.valueOf(ch));
                    lineWidth += charWidth;
                    if (lineWidth < availableWidth || lineWidth == charWidth) {
                        sb.append(ch);
                    } else {
                        sb.append("\n");
                        // Retries the character that overflowed on the new line after the break. A
                        // character that starts a line is always kept, even if wider than the width.
                        charIndex--;
                        lineWidth = 0.0f;
                    }
                }
            }
        }
        return sb.toString();
    }

    private void splitTextIfNeeded() {
        if (this.autoSplitEnabled && this.needsSplit) {
            // Cleared before the work so the split runs once per text change, not on every measure
            // pass.
            this.needsSplit = false;
            if (!TextUtils.isEmpty(this.originalText)) {
                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();
                if (measuredWidth > 0 && measuredHeight > 0) {
                    String splitText = splitTextToWidth(this.originalText, measuredWidth);
                    if (!TextUtils.isEmpty(splitText)) {
                        // Calls the parent setter directly; this class's setText would treat the
                        // split text as new and overwrite originalText with it.
                        super.setText(splitText, TextView.BufferType.NORMAL);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        splitTextIfNeeded();
    }

    public void setAutoSplitEnabled(boolean enabled) {
        this.autoSplitEnabled = enabled;
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        // Null counts as a change only when there was non-empty text before; text equal to the
        // stored text never reaches the parent at all.
        boolean changed = true;
        if (charSequence == null) {
            if (TextUtils.isEmpty(this.originalText)) {
                changed = false;
            }
            this.needsSplit = changed;
        } else {
            this.needsSplit = !charSequence.toString().equals(this.originalText);
        }
        if (this.needsSplit) {
            this.originalText = charSequence == null ? null : charSequence.toString();
            super.setText(charSequence, bufferType);
        }
    }

    protected AutoSplitTextView() {
        super(null);
    }
}
