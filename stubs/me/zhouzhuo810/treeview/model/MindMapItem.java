/* Stand-in for the maker's library treeview (not served): what a mind-map node holds: its text and the colours and size it is drawn with. */
package me.zhouzhuo810.treeview.model;

public abstract class MindMapItem {

    public abstract String getValue();

    public abstract void setValue(String value);

    /**
     * Text size in sp.
     */
    public abstract int getTextSize();

    public abstract void setTextSize(int textSize);

    public abstract int getTextColor();

    public abstract void setTextColor(int textColor);

    public abstract int getBgColor();

    public abstract void setBgColor(int bgColor);

    public abstract int getBorderColor();

    public abstract void setBorderColor(int borderColor);

    /**
     * Colour of the line from the parent to this node.
     */
    public abstract int getLineColor();

    public abstract void setLineColor(int lineColor);
}
