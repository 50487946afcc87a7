/*
 * Sets the held TextView's text color from the color that attrId resolves to in the given theme.
 * themeResId is not read, and a null view is skipped.
 */
package app.theme.attr;

import android.content.res.Resources;
import android.widget.TextView;

/**
 * 文字颜色属性
 */
public class TextColorAttr extends ThemeAttr
{
    public TextColorAttr(TextView view, int attrId)
    {
        super(view, attrId);
    }

    @Override
    public void apply(Resources.Theme theme, int themeResId)
    {
        if (view == null) return;
        // The constructor accepts only a TextView, so this cast holds as long as view is not
        // reassigned.
        TextView tv = (TextView) view;
        int color = resolveColor(theme);
        tv.setTextColor(color);
    }
}
