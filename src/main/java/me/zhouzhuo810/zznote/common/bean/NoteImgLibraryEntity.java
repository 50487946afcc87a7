/*
 * Plain holder for one image library entry: name, path, size and creation time, all kept as
 * strings, so any formatting of size or time happens before the values are stored.
 */
package me.zhouzhuo810.zznote.common.bean;

public class NoteImgLibraryEntity {
    private String imgName;
    private String imgPath;
    private String imgSize;
    private String createTime;

    public String getImgName() {
        return imgName;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getImgSize() {
        return imgSize;
    }

    public void setImgSize(String imgSize) {
        this.imgSize = imgSize;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
