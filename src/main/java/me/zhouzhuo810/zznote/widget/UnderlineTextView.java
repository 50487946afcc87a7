/*
 * A text view that underlines everything it displays. It wraps each incoming text in a
 * SpannableString with one UnderlineSpan over its whole length, then passes it to the parent
 * setText.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.zhouzhuo810.zznote.widget.theme.CustomFontTextView;

public class UnderlineTextView extends CustomFontTextView {

    public UnderlineTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Null text becomes an empty string, so the span then covers 0 to 0.
        SpannableString str = new SpannableString(text == null ? "" : text);
        // With INCLUSIVE_EXCLUSIVE, text inserted at the span's start is underlined but text
        // appended at its end is not.
        str.setSpan(new UnderlineSpan(), 0, str.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        super.setText(str, type);
    }
}
