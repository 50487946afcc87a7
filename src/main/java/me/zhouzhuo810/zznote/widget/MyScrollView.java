/*
 * Scrolls the preview content. It remembers its background colour, and it feeds every touch to a
 * GestureDetector whose double tap posts a DoubleClickEvent on the default EventBus when the
 * setting allows it.
 */
package me.zhouzhuo810.zznote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import org.greenrobot.eventbus.EventBus;

import me.zhouzhuo810.zznote.event.DoubleClickEvent;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;

/**
 * Scroll view of the Markdown preview. It remembers its background colour, which the long
 * screenshot paints behind the content, and a double tap posts a DoubleClickEvent when the
 * read-mode double tap setting is on.
 */
public class MyScrollView extends ScrollView {

    /**
     * Stays 0 until setBackgroundColor is called.
     */
    private int bgColor;

    private final GestureDetector gestureDetector;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The setting is read on every double tap, so a change applies at once; it is on
                // by default.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_double_click", true)) {
                    EventBus.getDefault().post(new DoubleClickEvent());
                }
                return true;
            }
        });
    }

    /**
     * Remembers the colour for getBgColor even if the superclass call throws.
     */
    @Override
    public void setBackgroundColor(int color) {
        try {
            super.setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bgColor = color;
    }

    /**
     * Returns the last colour passed to setBackgroundColor.
     */
    public int getBgColor() {
        return bgColor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gestures are only watched; scrolling and links still get every event.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
