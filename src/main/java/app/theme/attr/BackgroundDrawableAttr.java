/*
 * Sets the held view's background to the drawable that attrId references in the style resource
 * themeResId, skipping a null view.
 */
package app.theme.attr;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * drawable属性
 */
public final class BackgroundDrawableAttr extends ThemeAttr
{
    public BackgroundDrawableAttr(View view, int attrId)
    {
        super(view, attrId);
    }

    @Override
    public void apply(Resources.Theme theme, int themeResId)
    {
        if (view == null) return;

        // Reads the attribute from the themeResId style, not from theme; getResourceId falls back
        // to 0 when the style lacks it.
        TypedArray a = theme.obtainStyledAttributes(themeResId, new int[]{attrId});
       int resId = a.getResourceId(0, 0);
        Drawable d = view.getResources().getDrawable(resId);
        // The TypedArray is recycled only after the id is read, and it must not be used
        // afterwards.
        a.recycle();

       view.setBackgroundDrawable(d);
    }
}
