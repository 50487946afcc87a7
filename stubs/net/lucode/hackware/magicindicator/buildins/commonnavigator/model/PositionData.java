/* Small replacement for MagicIndicator (net.lucode.hackware.magicindicator, not served): where a
 * tab and its text lie, in the strip's coordinates. */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

public class PositionData {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int contentLeft;
    public int contentRight;
}
