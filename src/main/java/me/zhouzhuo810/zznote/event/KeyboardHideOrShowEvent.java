/*
 * Immutable message: the constructor fixes both values and the getters read them back, with no
 * check on the height.
 */
package me.zhouzhuo810.zznote.event;

/**
 * Soft keyboard shown or hidden, with the keyboard height in pixels as last measured.
 */
public class KeyboardHideOrShowEvent {

    private boolean show;
    private int height;

    public KeyboardHideOrShowEvent(boolean show, int height) {
        this.show = show;
        this.height = height;
    }

    public boolean isShow() {
        return show;
    }

    public int getHeight() {
        return height;
    }
}
