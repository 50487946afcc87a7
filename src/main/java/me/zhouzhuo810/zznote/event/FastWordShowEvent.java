/*
 * Carries a hide flag and an int height; both are set by the constructor that is declared after
 * the accessors, and each can be replaced through its setter.
 */
package me.zhouzhuo810.zznote.event;

/**
 * 快捷输入显示事件
 */
public class FastWordShowEvent {

    public boolean isHide() {
        return hide;
    }

    public int getHeight() {
        return height;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private boolean hide;
    private int height;

    /**
     * Both values are stored as given, with no check on the height.
     */
    public FastWordShowEvent(boolean hide, int height) {
        this.hide = hide;
        this.height = height;
    }
}
