/*
 * Holds an image path plus one of two kinds of location, either a start and end pair or an
 * image-box flag with a position. Which pair is set depends on the constructor used; the fields
 * the other constructor would fill keep the Java defaults of 0 or false. All fields stay mutable
 * through setters, so a receiver can adjust them after construction.
 */
package me.zhouzhuo810.zznote.event;

public class TurnLeftEvent {
    private String imgPath;
    private int imgStart;
    private int imgEnd;
    private boolean imageBox;
    private int imgPosition;

    /**
     * Range form: imageBox stays false and imgPosition stays 0.
     */
    public TurnLeftEvent(String imgPath, int imgStart, int imgEnd) {
        this.imgPath = imgPath;
        this.imgStart = imgStart;
        this.imgEnd = imgEnd;
    }

    public int getImgEnd() {
        return imgEnd;
    }

    public String getImgPath() {
        return imgPath;
    }

    public int getImgPosition() {
        return imgPosition;
    }

    public int getImgStart() {
        return imgStart;
    }

    public boolean isImageBox() {
        return imageBox;
    }

    public void setImageBox(boolean imageBox) {
        this.imageBox = imageBox;
    }

    public void setImgEnd(int imgEnd) {
        this.imgEnd = imgEnd;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setImgPosition(int imgPosition) {
        this.imgPosition = imgPosition;
    }

    public void setImgStart(int imgStart) {
        this.imgStart = imgStart;
    }

    /**
     * Image-box form: imgStart and imgEnd stay 0.
     */
    public TurnLeftEvent(boolean imageBox, int imgPosition, String imgPath) {
        this.imageBox = imageBox;
        this.imgPosition = imgPosition;
        this.imgPath = imgPath;
    }
}
