/*
 * One selectable colour swatch, holding a colour int and a selected flag.
 */
package me.zhouzhuo810.zznote.common.bean;

public class ChooseDirColorEntity {
    private boolean choose;
    private int color;

    public ChooseDirColorEntity(boolean choose, int color) {
        this.choose = choose;
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
