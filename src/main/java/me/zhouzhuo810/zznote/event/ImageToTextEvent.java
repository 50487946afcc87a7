/*
 * Holds an image path together with an int start and an int end position; the constructor sets all
 * three, and each has its own getter and setter.
 */
package me.zhouzhuo810.zznote.event;

/**
 * 图片识别事件
 */
public class ImageToTextEvent {

    /**
     * Values are stored as given: nothing checks that imgStart is not greater than imgEnd or that
     * imgPath is non-null.
     */
    public ImageToTextEvent(String imgPath, int imgStart, int imgEnd) {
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

    public int getImgStart() {
        return imgStart;
    }

    public void setImgEnd(int imgEnd) {
        this.imgEnd = imgEnd;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setImgStart(int imgStart) {
        this.imgStart = imgStart;
    }

    private String imgPath;
    private int imgStart;
    private int imgEnd;

}
