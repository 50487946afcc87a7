/* Small replacement for MagicIndicator (net.lucode.hackware.magicindicator, not served): a tab
 * title that takes the selected or the normal colour (without the colour blend while swiping). */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;

/**
 * In this stub the class adds nothing to SimplePagerTitleView, because the onEnter and onLeave
 * hooks that the library's class overrides do not exist here.
 */
public class ColorTransitionPagerTitleView extends SimplePagerTitleView {

    public ColorTransitionPagerTitleView(Context context) {
        super(context);
    }
}
