/*
 * Shows a clear button as the end compound drawable while the box has focus and holds text. It
 * rechecks this after every text change and every focus change. A tap that lands in the end strip
 * while the button shows empties the box.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import me.zhouzhuo810.zznote.widget.theme.CustomFontEditText;

/**
 * Search box that shows a clear button at its end while it holds text and has focus; tapping the
 * button empties the box.
 */
public class SearchEditText extends CustomFontEditText {

    /**
     * Stays null if the drawable cannot be loaded, in which case the button never shows.
     */
    private Drawable clearDrawable;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        if (clearDrawable != null) {
            // The button is a square 1.2 times the text size; 20 px text gives 24 px.
            int size = (int) (getTextSize() * 1.2f);
            clearDrawable.setBounds(0, 0, size, size);
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        // Text set from XML arrives before the watcher is added, so the button state is checked
        // once here.
        updateClearButton();
    }

    private void updateClearButton() {
        boolean show = clearDrawable != null && hasFocus() && getText() != null && getText().length() > 0;
        Drawable[] drawables = getCompoundDrawablesRelative();
        // Only the end slot changes; the start, top and bottom drawables are kept.
        setCompoundDrawablesRelative(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The end slot holds the button only while it is shown.
        Drawable end = getCompoundDrawablesRelative()[2];
        if (end != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            float x = event.getX();
            // The hit strip is the drawable width plus the drawable padding and the end-side
            // padding. For example, 24 + 8 + 16 = 48, so in left-to-right layout a tap at x >=
            // width - 48 hits it.
            int buttonWidth = end.getBounds().width() + getCompoundDrawablePadding() + (rtl ? getPaddingLeft() : getPaddingRight());
            // In right-to-left layout the end is on the left, so the strip is measured from x = 0.
            boolean onButton = rtl ? x <= buttonWidth : x >= getWidth() - buttonWidth;
            if (onButton) {
                // Emptying the text fires afterTextChanged, which hides the button.
                setText("");
                // The tap is consumed, so it neither moves the cursor nor reaches the superclass.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
