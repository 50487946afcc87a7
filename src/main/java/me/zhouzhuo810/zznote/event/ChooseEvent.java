/*
 * Wraps one boolean flag that is given at construction and can be read or replaced through the
 * getter and setter.
 */
package me.zhouzhuo810.zznote.event;

public class ChooseEvent {

    public ChooseEvent(boolean isChoose) {
        this.isChoose = isChoose;
    }

    private boolean isChoose;

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }
}
