/* Small replacement for MagicIndicator (net.lucode.hackware.magicindicator, not served): a tab's
 * title, told when its page is selected or left. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Unlike the library's interface, this one has no onEnter or onLeave swipe callbacks, so titles
 * change only on selection.
 */
public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
