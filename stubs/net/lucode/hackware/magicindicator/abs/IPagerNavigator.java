/* Small replacement for MagicIndicator (net.lucode.hackware.magicindicator, not served): what a
 * MagicIndicator shows and tells about page changes. */
package net.lucode.hackware.magicindicator.abs;

/**
 * Unlike the library's interface, this one has no attach, detach or notifyDataSetChanged calls.
 */
public interface IPagerNavigator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
