/*
 * Immutable message with one flag fixed at construction; true means hide.
 */
package me.zhouzhuo810.zznote.event;

/**
 * Hide (keyboard shown) or show (keyboard hidden) the small picture box under the editor.
 */
public class SmallPicHideOrShowEvent {

    private boolean hide;

    public SmallPicHideOrShowEvent(boolean hide) {
        this.hide = hide;
    }

    public boolean isHide() {
        return hide;
    }
}
