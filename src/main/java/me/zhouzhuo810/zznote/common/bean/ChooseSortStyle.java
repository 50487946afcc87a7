/*
 * One sort option in a list, with a numeric id, a display name and a chosen flag.
 */
package me.zhouzhuo810.zznote.common.bean;

public class ChooseSortStyle {
    private int id;
    /**
     * A CharSequence, so styled text can serve as the label.
     */
    private CharSequence name;
    private boolean choosed;

    public ChooseSortStyle(int id, CharSequence name, boolean choosed) {
        this.id = id;
        this.name = name;
        this.choosed = choosed;
    }

    public int getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public boolean isChoosed() {
        return choosed;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(CharSequence name) {
        this.name = name;
    }
}
