/*
 * Holds an image path, a long id and an int start and end position; the constructor sets all four,
 * and each can be read or replaced through its own getter and setter.
 */
package me.zhouzhuo810.zznote.event;

public class EditMindMapImageEvent {

    /**
     * Arguments come in the order path, id, start, end, so swapping the two int positions still
     * compiles without any error.
     */
    public EditMindMapImageEvent(String imgPath, long tableId, int imgStart, int imgEnd) {
        this.imgPath = imgPath;
        this.tableId = tableId;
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

    public long getTableId() {
        return tableId;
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

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }

    private String imgPath;//图片路径
    /**
     * The id is stored unchecked, so 0 or a negative value is kept as passed.
     */
    private long tableId;//ID
    private int imgStart;//图片开始位置
    private int imgEnd;//图片结束位置

}
