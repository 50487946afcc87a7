/*
 * Holds an image path together with an int start and an int end position; the constructor sets all
 * three, and each has its own getter and setter.
 */
package me.zhouzhuo810.zznote.event;

public class TuYaImageEvent {

    /**
     * Values are stored as given: nothing checks that imgStart is not greater than imgEnd or that
     * imgPath is non-null.
     */
    public TuYaImageEvent(String imgPath, int imgStart, int imgEnd) {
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

    private String imgPath;//图片路径
    private int imgStart;//图片开始位置
    private int imgEnd;//图片结束位置

}
