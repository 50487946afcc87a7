/*
 * Mutable row of a backup pick list, filled through setters and read back when the list is shown
 * or a pick is made.
 */
package me.zhouzhuo810.zznote.common.bean;

import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;

/**
 * One backup in a pick list: the data file (name, path), its image archive when there is one
 * (imageName, imagePath), the chosen mark, and for an Aliyun drive backup the drive item itself.
 */
public class ChooseBackup {

    private String name;
    private String path;
    /**
     * imageName and imagePath stay null when the backup has no image archive.
     */
    private String imageName;
    private String imagePath;
    /**
     * False by default, so a new row starts unpicked.
     */
    private boolean choosed;
    /**
     * Null unless set, so code reaching the drive item must check it first.
     */
    private AliyunCloudListResult.ItemsEntity entity;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isChoosed() {
        return choosed;
    }

    public void setChoosed(boolean choosed) {
        this.choosed = choosed;
    }

    public AliyunCloudListResult.ItemsEntity getEntity() {
        return entity;
    }

    /**
     * Stores the reference itself, so later changes to the item show through this row.
     */
    public void setEntity(AliyunCloudListResult.ItemsEntity entity) {
        this.entity = entity;
    }
}
