package com.journeyapps.barcodescanner;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoSplitTextView extends AppCompatTextView {
    private boolean autoSplitEnabled;

    private boolean needsSplit;

    private String originalText;

    private String splitTextToWidth(String str, int i) {
        Paint paint = getPaint();
        // Width available for text is the measured width minus horizontal padding.
        float paddingLeft = (float) ((i - getPaddingLeft()) - getPaddingRight());
        String[] split = str.replaceAll("\r", "").split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i2 = 0; i2 < split.length; i2++) {
            if (i2 > 0) {
                sb.append("\n");
            }
            String str2 = split[i2];
            // A line narrower than the available width is kept whole; otherwise it is broken
            // character by character.
            if (paint.measureText(str2) < paddingLeft) {
                sb.append(str2);
            } else {
                float f = 0.0f;
                for (int i3 = 0; i3 != str2.length(); i3++) {
                    char charAt = str2.charAt(i3);
                    float charWidth = paint.measureText(String.valueOf(charAt));
                    f += charWidth;
                    if (f < paddingLeft || f == charWidth) {
                        sb.append(charAt);
                    } else {
                        sb.append("\n");
                        // Retries the character that overflowed on the new line after the break. A
                        // character that starts a line is always kept, even if wider than the width.
                        i3--;
                        f = 0.0f;
                    }
                }
            }
        }
        return sb.toString();
    }

    private void splitTextIfNeeded() {
        if (this.autoSplitEnabled && this.needsSplit) {
            // Cleared before splitting so the super.setText below, which bypasses this class's
            // setText, causes no repeat split.
            this.needsSplit = false;
            if (!TextUtils.isEmpty(this.originalText)) {
                int measuredWidth = getMeasuredWidth();
                int measuredHeight = getMeasuredHeight();
                // Splitting waits for a real measurement; zero size leaves needsSplit cleared
                // without splitting.
                if (measuredWidth > 0 && measuredHeight > 0) {
                    String splitTextToWidth = splitTextToWidth(this.originalText, measuredWidth);
                    if (!TextUtils.isEmpty(splitTextToWidth)) {
                        super.setText(splitTextToWidth, TextView.BufferType.NORMAL);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        splitTextIfNeeded();
    }

    public void setAutoSplitEnabled(boolean z) {
        this.autoSplitEnabled = z;
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        boolean z = true;
        if (charSequence == null) {
            if (TextUtils.isEmpty(this.originalText)) {
                z = false;
            }
            this.needsSplit = z;
        } else {
            // Identical text is ignored, so setting the same string again neither re-splits nor
            // resets the view.
            this.needsSplit = !charSequence.toString().equals(this.originalText);
        }
        if (this.needsSplit) {
            // Stores the unsplit text; splitting always starts from this, never from displayed
            // wrapped text.
            this.originalText = charSequence == null ? null : charSequence.toString();
            super.setText(charSequence, bufferType);
        }
    }

    protected AutoSplitTextView() {
        super(null);
    }
}
