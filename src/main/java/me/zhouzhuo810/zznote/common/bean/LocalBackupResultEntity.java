/*
 * Holds four strings: a name and a path for the img entry, and a name and a path for the json
 * entry of a local backup. The fields are package-private and start as null, so same-package code
 * can set them directly, and each getter returns null until its value is set.
 */
package me.zhouzhuo810.zznote.common.bean;

/**
 * 本地备份结果类
 */
public class LocalBackupResultEntity {


    String imgName;
    String jsonName;
    String imgPath;
    String jsonPath;

    public String getImgName() {
        return imgName;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getJsonName() {
        return jsonName;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setImgName(String imgName) {
        this.imgName = imgName;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setJsonName(String jsonName) {
        this.jsonName = jsonName;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }
}
