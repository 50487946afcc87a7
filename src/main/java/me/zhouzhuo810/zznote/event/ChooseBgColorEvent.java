/*
 * Holds one public, mutable boolean flag that is passed to the constructor.
 */
package me.zhouzhuo810.zznote.event;

public class ChooseBgColorEvent {
    public ChooseBgColorEvent(boolean isBg) {
        this.isBg = isBg;
    }

    public boolean isBg;


}
