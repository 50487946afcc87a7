/* Small replacement for MagicIndicator (net.lucode.hackware.magicindicator, not served): the mark
 * under the tabs, told where the tabs are and how far the pager has scrolled. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/**
 * Unlike the library's interface, this one has no onPageSelected or onPageScrollStateChanged.
 */
public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPositionDataProvide(List<PositionData> dataList);
}
