/*
 * Base for theme-driven view attributes. Each subclass keeps a view and an attribute id, and its
 * apply pushes the theme's value for that attribute onto the view. resolveColor is the shared
 * color lookup used by the color subclasses.
 */
package app.theme.attr;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

/**
 * 皮肤属性抽象类
 */
public abstract class ThemeAttr
{
    protected View view;
    protected int attrId;

    public ThemeAttr(View view, int attrId)
    {
        this.view = view;
        this.attrId = attrId;
    }

    public abstract void apply(Resources.Theme theme, int themeResId);

    protected int resolveColor(Resources.Theme theme)
    {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, references are followed to the final value. The boolean result is
        // ignored, so an attribute missing from the theme returns the untouched data field, 0.
        theme.resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }
}
