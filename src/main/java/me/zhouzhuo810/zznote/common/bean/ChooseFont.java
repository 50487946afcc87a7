/*
 * Describes one font option in a font chooser: its id and name, the font and preview image URLs, a
 * local file path for custom fonts, and flags for whether it is chosen, the default, custom or
 * already downloaded.
 */
package me.zhouzhuo810.zznote.common.bean;

public class ChooseFont {

    private String name;
    private String id;
    /**
     * Kept separately from imgUrl and realImgUrl, and the setters do not tie any of these URLs
     * together.
     */
    private String realFontUrl;
    private String imgUrl;
    private String realImgUrl;
    private boolean choosed;
    private boolean isDef; //是否是默认字体

    /**
     * Set for custom fonts, which isCustom flags.
     */
    private String fontPath; //自定义字体地址
    private boolean isCustom; //是自定义字体地址

    /**
     * Records whether the font file is already present, separate from whether it is chosen.
     */
    private boolean hasDownload;

    public String getFontPath() {
        return fontPath;
    }

    public String getId() {
        return id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getName() {
        return name;
    }

    public String getRealFontUrl() {
        return realFontUrl;
    }

    public String getRealImgUrl() {
        return realImgUrl;
    }

    public boolean isChoosed() {
        return choosed;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public boolean isDef() {
        return isDef;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
    }

    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    public void setDef(boolean def) {
        isDef = def;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public void setHasDownload(boolean hasDownload) {
        this.hasDownload = hasDownload;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRealFontUrl(String realFontUrl) {
        this.realFontUrl = realFontUrl;
    }

    public void setRealImgUrl(String realImgUrl) {
        this.realImgUrl = realImgUrl;
    }
}
