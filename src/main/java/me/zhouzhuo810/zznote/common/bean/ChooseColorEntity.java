/*
 * One entry in a colour picker list, with a display name, a colour code and whether the entry is
 * selected.
 */
package me.zhouzhuo810.zznote.common.bean;

public class ChooseColorEntity {
    /**
     * The colour codes run from 0 to 5, and COLOR_CODE_CUSTOM stands for a user-defined colour
     * rather than a preset.
     */
    public static final int COLOR_CODE_STAND = 0;
    public static final int COLOR_CODE_YELLOW = 1;
    public static final int COLOR_CODE_BLUE = 2;
    public static final int COLOR_CODE_GREEN = 3;
    public static final int COLOR_CODE_RED = 4;
    public static final int COLOR_CODE_CUSTOM = 5;

    private String colorName;
    /**
     * Expected to hold one of the COLOR_CODE constants above, although the setter accepts any int.
     */
    private int colorCode;
    private boolean choose;

    public ChooseColorEntity(String colorName, int colorCode, boolean choose) {
        this.colorName = colorName;
        this.colorCode = colorCode;
        this.choose = choose;
    }

    public int getColorCode() {
        return colorCode;
    }

    public String getColorName() {
        return colorName;
    }

    public boolean isChoose() {
        return choose;
    }

    public void setChoose(boolean choose) {
        this.choose = choose;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }
}
