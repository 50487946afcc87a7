/*
 * Sets the held view's background to the color that attrId resolves to in the given theme.
 * themeResId is not read, and a null view makes apply do nothing.
 */
package app.theme.attr;

import android.content.res.Resources;
import android.view.View;

/**
 * 背景色属性
 */
public class BackgroundColorAttr extends ThemeAttr
{
    public BackgroundColorAttr(View view, int attrId)
    {
        super(view, attrId);
    }

    @Override
    public void apply(Resources.Theme theme, int themeResId)
    {
        if (view == null) return;

        int color = resolveColor(theme);
        view.setBackgroundColor(color);
    }
}
