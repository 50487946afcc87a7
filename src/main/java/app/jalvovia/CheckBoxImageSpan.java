/*
 * Draws a to-do checkbox icon in note text: getSize first measures the note-list font to fix
 * textHeight, and createDrawable then loads the icon resource, bounds it to a textHeight square
 * and tints it. Both steps share the textHeight field, so the icon follows the list font size
 * setting.
 */
package app.jalvovia;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import me.zhouzhuo810.zznote.R;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;

/**
 * Checkbox icon sized to the current note-list text height, tinted by checked state.
 */
public class CheckBoxImageSpan extends DrawableSpan {
    /**
     * Drawable resource of the icon; comparing it with R.drawable.cb_checked picks which tint
     * applies.
     */
    private int iconRes;

    /**
     * Passed to the unchecked tint colour lookup; the cb_checked icon ignores it.
     */
    private boolean checked;

    public CheckBoxImageSpan(int iconRes, int verticalAlignment, boolean checked) {
        super(verticalAlignment);
        this.iconRes = iconRes;
        this.checked = checked;
    }

    @Override
    public Drawable createDrawable() {
        Drawable drawable = null;
        try {
            drawable = ContextCompat.getDrawable(AppContextHolder.getContext(), iconRes);
            if (drawable != null) {
                // textHeight is only set in getSize. A drawable created before the first getSize
                // call gets 0x0 bounds.
                drawable.setBounds(0, 0, textHeight, textHeight);
                // mutate gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                Drawable wrappedDrawable = drawable.mutate();
                // The checked icon uses the theme color. Other icons use the color chosen for the
                // checked flag.
                if (R.drawable.cb_checked == iconRes) {
                    int color = DrawableUtils.getThemeIconColor();
                    DrawableUtils.tintDrawable(wrappedDrawable, color);
                } else {
                    int color = DrawableUtils.getTodoUncheckColor(checked);
                    DrawableUtils.tintDrawable(wrappedDrawable, color);
                }
            }
        } catch (Exception e) {
            // A failure leaves drawable null, or untinted if tinting threw.
            Log.e("sms", "Unable to find resource: " + iconRes);
        }
        return drawable;
    }


    /**
     * Pixel height of one line of the note-list font; each getSize call replaces it, so a later
     * font size change is picked up on the next measure.
     */
    private int textHeight;


    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // The paint is set to the note-list font and size so that the icon height matches that
        // text and not the caller's paint.
        paint.setTypeface(MyApplication.getFont());
        // The size preference is in dp with a default of 16, and is converted to pixels.
        paint.setTextSize(UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16)));
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // ascent is negative, so for example an ascent of -19 and a descent of 5 give a 24-pixel
        // square icon.
        textHeight = fontMetrics.descent - fontMetrics.ascent;
        return super.getSize(paint, text, start, end, fontMetricsInt);
    }
}
