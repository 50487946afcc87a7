/* Small replacement for hjq Toast (com.hjq.toast, not served): white text on a dark rounded
 * background. */
package com.hjq.toast.style;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BlackToastStyle implements IToastStyle {

    @Override
    public TextView createView(Context context) {
        TextView textView = new TextView(context);
        textView.setId(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xEEFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(context));
        int h = (int) dp(context, 24);
        int v = (int) dp(context, 16);
        textView.setPadding(h, v, h, v);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xB3000000);
        background.setCornerRadius(dp(context, 10));
        textView.setBackground(background);
        return textView;
    }

    /** Text size in pixels. */
    protected float getTextSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics());
    }

    private static float dp(Context context, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
